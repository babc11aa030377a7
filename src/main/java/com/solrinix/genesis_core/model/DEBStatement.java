package com.solrinix.genesis_core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A debtor's statement for a period: opening and closing balance and the transactions between.
public class DEBStatement implements Serializable
{
    public float OPEN_BALANCE = 0;
    public float CLOSE_BALANCE = 0;
    public List<DEBTxan> TRANSACTIONS = new ArrayList<>();

    public DEBStatement()
    {
    }
}
