/*
 * A sales document header: identity fields start as empty strings, and totals and tender amounts
 * are floats starting at zero. The class keeps no link between DETAILLINES and any line list, nor
 * among TOTALEXCL, TOTALVAT and TOTALINCL, so whatever fills it must keep them consistent.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A sales document header (order, quotation, delivery order, invoice).
public class DOCHeader implements Serializable
{
    public String CO = "";
    public String BRANCH = "";
    public String TXTP = "";
    public String DOCNO = "";
    public String ACCOUNT = "";
    public String NAME = "";
    public String REFERENCE = "";
    public String DETAILS = "";
    public String SALESREP = "";
    public String STATUS = "";
    public String TILLNO = "";
    public String TRANDATE = "";
    public String TRANTIME = "";
    public String VATINDICATOR = "";
    public String Vipno = "";
    public int DETAILLINES = 0;
    public float TOTALEXCL = 0;
    public float TOTALVAT = 0;
    public float TOTALINCL = 0;
    public float TENDERED = 0;
    public float CASH = 0;
    public float CHEQUES = 0;
    public float CREDITCARDS = 0;
    public float VOUCHERS = 0;
    public float TRANSFERS = 0;
    /**
     * Four numbered tender slots, kept alongside the named tender totals above.
     */
    public float TENDERAMOUNT1 = 0;
    public float TENDERAMOUNT2 = 0;
    public float TENDERAMOUNT3 = 0;
    public float TENDERAMOUNT4 = 0;
    public float TENDERCHANGE = 0;

    public DOCHeader()
    {
    }
}
