/*
 * Single callback for a back press that returns a boolean result.
 */
package com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack;

public interface OnBackPressListener {

    boolean onBackPressed();
}
