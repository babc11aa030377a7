package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A contract price of an item for a quantity range.
public class STKCprDet implements Serializable
{
    public String CPRNO = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String DESCRIPTION1 = "";
    public float FROMQTY = 0;
    public float TOQTY = 0;
    public float PRICEEXCL = 0;
    public float PRICEINCL = 0;

    public STKCprDet()
    {
    }
}
