/*
 * Pairs a warehouse code with its name, both empty by default.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A warehouse.
public class SYSWH implements Serializable
{
    public String WH = "";
    public String WHNAME = "";

    public SYSWH()
    {
    }
}
