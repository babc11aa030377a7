/*
 * A sales document line: quantity, price, line total, VAT rate and weight are floats starting at
 * zero, and nothing here derives LINETOTAL from the others.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

// One line of a sales document.
public class DOCDetails implements Serializable
{
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String BARCODE = "";
    public String DESCRIPTION1 = "";
    public float QUANTITY = 0;
    public float PRICE = 0;
    public float LINETOTAL = 0;
    public float VATRATE = 0;
    public float WEIGHT = 0;

    public DOCDetails()
    {
    }
}
