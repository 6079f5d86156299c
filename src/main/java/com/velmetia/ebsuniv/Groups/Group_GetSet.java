/*
 * Plain group record; list parsing fills only id, name and imageColor.
 */
package com.velmetia.ebsuniv.Groups;

import java.io.Serializable;

public class Group_GetSet implements Serializable {

    public String id, type, name;
    public int imageColor;
    public String owner_id;
}
