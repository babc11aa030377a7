/*
 * Holds one transaction type code in a single field, empty by default.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A transaction type.
public class SysTxTp implements Serializable
{
    public String TxTp = "";

    public SysTxTp()
    {
    }
}
