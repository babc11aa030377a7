/*
 * Plain data record for one sub-line: every field is public and starts at zero or an empty string,
 * so a new instance holds no null text and callers set fields directly, with no setters.
 * Serializable lets the whole record be written with standard Java serialization.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// A line folded under a trolley line (Item_RecID), e.g. an item consumed by a combo.
public class TrolleyItemSubs implements Serializable
{
    public int RecID = 0;
    /**
     * Stays 0 until a caller sets it to the parent line's key.
     */
    public int Item_RecID = 0;
    public String SUBTYPE = "";
    public String COMBONO = "";
    public String PROMOCODE = "";
    public String PROMONO = "";
    public String STATUS = "";
    public String STOCKTYPE = "";
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String SPLITCODE = "";
    public String VARIANTCODE = "";
    public String DESCRIPTION1 = "";
    public String DESCRIPTION2 = "";
    public String BARCODE = "";
    public String PRICECODE = "";
    public String VATCODE = "";
    public String TILESIZE = "";
    public String TILEGRADE = "";
    public int UNITS = 0;
    public int NOOFBOX = 0;
    public float QUANTITY = 0;
    public float INCL = 0;
    public float EXCL = 0;
    public float COSTINCL = 0;
    public float COSTEXCL = 0;
    public float VATRATE = 0;
    public float SQMBOX = 0;
    public float CASES = 0;
    public float PALETTES = 0;
    public float WEIGHT = 0;

    public TrolleyItemSubs()
    {
    }
}
