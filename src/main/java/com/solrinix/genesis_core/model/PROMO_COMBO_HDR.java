package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A combo promotion header: the combo's price and its limit per customer.
public class PROMO_COMBO_HDR implements Serializable
{
    public String CO = "";
    public String BRANCH = "";
    public String COMBONO = "";
    public String DESCRIPTION = "";
    public float COSTEXCL = 0;
    public float COSTINCL = 0;
    public float SELLEXCL = 0;
    public float SELLINCL = 0;
    public float DEFSELLEXCL = 0;
    public float DEFSELLINCL = 0;
    public float MAXCUST = 0;

    public PROMO_COMBO_HDR()
    {
    }
}
