package com.solrinix.genesis_core.model;

import java.io.Serializable;

// An alternative barcode of a stock item.
public class STKAltBarcodes implements Serializable
{
    public String BARCODE = "";

    public STKAltBarcodes()
    {
    }
}
