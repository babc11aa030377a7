package com.solrinix.genesis_core.model;

import java.io.Serializable;

// The balance of a stock item in one branch's warehouse.
public class StockBalance implements Serializable
{
    public String Branch = "";
    public String BRName = "";
    public String WH = "";
    public float OnHand = 0;

    public StockBalance()
    {
    }
}
