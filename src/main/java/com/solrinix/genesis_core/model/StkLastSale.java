package com.solrinix.genesis_core.model;

// A stock item the debtor bought before (used to pre-fill a new order's trolley).
public class StkLastSale extends StkMaster
{
    public StkLastSale()
    {
    }
}
