package com.solrinix.genesis_core.model;

import java.io.Serializable;

// One price that may apply to an item for a debtor (contract, promotion, deal or scale price).
public class PriceGrid implements Serializable
{
    public String Code = "";
    public String Description = "";
    public String Prty = "";
    public String PromoCode = "";
    public String PromoNo = "";
    public String DebDeal = "";
    public String DealUser = "";
    public String Scale_Contract = "";
    public String FreeStCode = "";
    public String FreeLCode = "";
    public String FreeDescr = "";
    public float FromQty = 0;
    public float ToQty = 0;
    public float Max_Cust = 0;
    public float PriceExcl = 0;
    public float PriceIncl = 0;
    public float FreePer = 0;
    public float FreeQty = 0;

    public PriceGrid()
    {
    }
}
