package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A till (point of sale terminal).
public class POSTillMaster implements Serializable
{
    public String TILLNO = "";
    public String NAME = "";

    public POSTillMaster()
    {
    }
}
