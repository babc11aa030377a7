package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A variant promotion tier: price for a bought quantity range of a variant.
public class PROMO_VARIANT_PRICE implements Serializable
{
    public int VARIANTPROMO = 0;
    public String VARIANTCODE = "";
    public String STATUS = "";
    public float FROMQTY = 0;
    public float TOQTY = 0;
    public float PERQTY = 0;
    public float PRICEEXCL = 0;
    public float PRICEINCL = 0;
    public float ORIGSELLEXCL = 0;
    public float ORIGSELLINCL = 0;
    public float TOTAL_BUY_QTY = 0;

    public PROMO_VARIANT_PRICE()
    {
    }
}
