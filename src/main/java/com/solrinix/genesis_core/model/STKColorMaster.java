/*
 * Holds one colour record keyed by company and colour code; the two-argument constructor sets that
 * key and leaves DESCRIPTION empty.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A colour of the company's colour master.
public class STKColorMaster implements Serializable
{
    public String CO = "";
    public String COLORCODE = "";
    public String DESCRIPTION = "";

    public STKColorMaster()
    {
    }

    public STKColorMaster(String CO, String COLORCODE)
    {
        this.CO = CO;
        this.COLORCODE = COLORCODE;
    }
}
