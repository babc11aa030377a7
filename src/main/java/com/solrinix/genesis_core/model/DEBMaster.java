/*
 * A debtor account record whose fields all start as empty strings, so a field reads as "" rather
 * than null until something sets it. Being Serializable, the whole record can be written out and
 * read back as one object.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A debtor (customer account).
public class DEBMaster implements Serializable
{
    public String Account = "";
    public String AccountType = "";
    public String Branch = "";
    /**
     * Four business address lines, with the postcode kept in its own field.
     */
    public String BusAddress1 = "";
    public String BusAddress2 = "";
    public String BusAddress3 = "";
    public String BusAddress4 = "";
    public String BusPostCode = "";
    public String CO = "";
    public String CORegNo = "";
    public String CellPhone = "";
    public String Contact = "";
    public String DebtorType = "";
    public String DefBranch = "";
    public String Email = "";
    public String GroupCode = "";
    public String Name = "";
    public String PriceCat = "";
    public String Status = "";
    public String Telephone = "";
    public String Telephone2 = "";
    public String TradeName = "";
    public String VATIndicator = "";
    public String VATNumber = "";

    public DEBMaster()
    {
    }
}
