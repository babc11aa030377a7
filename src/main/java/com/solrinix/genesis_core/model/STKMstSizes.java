package com.solrinix.genesis_core.model;

import java.io.Serializable;

// The quantity of an item in one size.
public class STKMstSizes implements Serializable
{
    public String SizeCode = "";
    public float Quantity = 0;

    public STKMstSizes()
    {
    }
}
