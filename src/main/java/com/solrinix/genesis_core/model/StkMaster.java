/*
 * Holds one stock item's codes, prices, cost and on-hand balance as a mutable record filled field
 * by field. Strings start empty and numbers at zero, and StkLastSale extends it without adding
 * anything.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A stock item as found by a stock search, with its price and balance.
public class StkMaster implements Serializable
{
    public String StockCode = "";
    public String LinkCode = "";
    public String Barcode = "";
    public String Description1 = "";
    public String PackSize = "";
    public String SupplierCode = "";
    public String ScaleItem = "";
    public String Status = "";
    public String StockType = "";
    public String Variant = "";
    public String SIZEGRPCODE = "";
    public String COLORCODE = "";
    public String WH = "";
    /**
     * Units and SellDecimal hold whole numbers, while the price, cost and balance fields are
     * float.
     */
    public int Units = 0;
    public int SellDecimal = 0;
    public float Excl = 0;
    public float Incl = 0;
    public float CostExcl = 0;
    public float CostIncl = 0;
    public float OnHand = 0;

    public StkMaster()
    {
    }
}
