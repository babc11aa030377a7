/*
 * Holds a sales rep's code, name and sales category, each starting empty.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A sales representative.
public class SysSalesRep implements Serializable
{
    public String RepCode = "";
    public String RepName = "";
    public String SalesCategory = "";

    public SysSalesRep()
    {
    }
}
