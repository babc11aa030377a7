package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A document number handed out by a number sequence.
public class SysNumbers implements Serializable
{
    public int Number = 0;

    public SysNumbers()
    {
    }
}
