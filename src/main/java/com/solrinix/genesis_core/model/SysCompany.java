package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A company with its registration and VAT numbers.
public class SysCompany implements Serializable
{
    public String COREGNO = "";
    public String COVATNO = "";

    public SysCompany()
    {
    }
}
