package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A VIP reward: points earned for buying an item in a quantity range.
public class POSVIPRewardDet implements Serializable
{
    public String RewardCode = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String DESCRIPTION1 = "";
    public float FROMQTY = 0;
    public float TOQTY = 0;
    public float Points = 0;

    public POSVIPRewardDet()
    {
    }
}
