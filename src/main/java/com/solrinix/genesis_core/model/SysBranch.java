/*
 * Holds one branch as a mutable record: company and branch codes, category, name, four free
 * address lines and contact details, all strings starting empty rather than null.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A branch (store) with its address and contacts.
public class SysBranch implements Serializable
{
    public String CO = "";
    public String Branch = "";
    public String BranchCategory = "";
    public String BRName = "";
    public String BRBusAddress1 = "";
    public String BRBusAddress2 = "";
    public String BRBusAddress3 = "";
    public String BRBusAddress4 = "";
    public String BRTel = "";
    public String BRFax = "";
    public String BREmail = "";

    public SysBranch()
    {
    }
}
