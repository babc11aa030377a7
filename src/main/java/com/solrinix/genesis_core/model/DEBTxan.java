/*
 * A debtor statement transaction line: text fields start empty, Amount starts at zero, and DrCr is
 * kept as its own string.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// One transaction line of a debtor statement.
public class DEBTxan implements Serializable
{
    public String TranDate = "";
    public String DocNo = "";
    public String Reference = "";
    public String Details = "";
    public String DrCr = "";
    public float Amount = 0;

    public DEBTxan()
    {
    }
}
