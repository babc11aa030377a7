package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A contract price list (CPRNO) that applies to an account.
public class PROMO_CONTRACT_SUPPLIER implements Serializable
{
    public String CPRNO = "";
    public String ACCOUNT = "";

    public PROMO_CONTRACT_SUPPLIER()
    {
    }
}
