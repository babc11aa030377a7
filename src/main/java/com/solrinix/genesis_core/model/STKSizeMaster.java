package com.solrinix.genesis_core.model;

import java.io.Serializable;
import java.util.Arrays;

// A size group (SIZECODE) with its size labels in slots 1..50 (JSON/column names SIZE1..SIZE50).
public class STKSizeMaster implements Serializable
{
    public static final int SLOTS = 50;

    public String SIZECODE = "";
    public String DESCRIPTION = "";
    private final String[] sizes = new String[SLOTS];

    public STKSizeMaster()
    {
        Arrays.fill(sizes, "");
    }

    // The label in slot index (1..50); "" for an empty or unknown slot.
    public String getSize(int index)
    {
        if (index < 1 || index > SLOTS || sizes[index - 1] == null)
        {
            return "";
        }
        return sizes[index - 1];
    }

    public void setSize(int index, String size)
    {
        if (index >= 1 && index <= SLOTS)
        {
            sizes[index - 1] = size == null ? "" : size;
        }
    }
}
