/*
 * Receives call status text and formatted timer text from CallingService.
 */
package com.velmetia.ebsuniv.Calling;

public interface ServiceCallback {
    void ShowStatus(String msg);

    void ShowTime(String format);
}
