/*
 * Plain member record whose public text fields all start as empty strings, so a new instance reads
 * as blank rather than null; Serializable allows standard Java serialization.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A VIP (loyalty) member.
public class VIPMembers implements Serializable
{
    public String VIPNo = "";
    public String Name = "";
    public String DEBAccount = "";
    public String Status = "";
    public String Address1 = "";
    public String Address2 = "";
    public String Address3 = "";
    public String Address4 = "";
    public String PostCode = "";
    public String Area = "";
    public String EMail = "";
    public String CellNo = "";
    public String Telephone = "";

    public VIPMembers()
    {
    }
}
