package com.solrinix.genesis_core.model;

import java.io.Serializable;

// One item of a combo promotion, with the quantity the combo needs and the quantity gathered (GRIDQTY).
public class PROMO_COMBO_PRICE implements Serializable
{
    public String COMBONO = "";
    public String VARIANTCODE = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String DESCRIPTION = "";
    public String STATUS = "";
    public float QUANTITY = 0;
    public float GRIDQTY = 0;
    public float COSTEXCL = 0;
    public float COSTINCL = 0;
    public float SELLEXCL = 0;
    public float SELLINCL = 0;
    public float DEFSELLEXCL = 0;
    public float DEFSELLINCL = 0;

    public PROMO_COMBO_PRICE()
    {
    }
}
