/*
 * Builds one genesis_core model from one JSON row. Each method creates a new model and fills the
 * listed fields through text and number, so a null row, a missing key or a JSON null gives "" or 0
 * instead of throwing.
 */
package com.solrinix.genesis_core.control;

import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKMstSizes;
import com.solrinix.genesis_core.model.STKSizeMaster;
import com.solrinix.genesis_core.model.StockBalance;

import org.json.JSONObject;

/**
 * Turns one JSON row from the ERP server into a model. The keys are the model's field names;
 * a missing or null key leaves the field at its default ("" or 0).
 */
public class JSONObjectConvert
{
    public static STKAltBarcodes JSON2STOCKBARCODE(JSONObject row)
    {
        STKAltBarcodes barcode = new STKAltBarcodes();
        barcode.BARCODE = text(row, "BARCODE");
        return barcode;
    }

    public static StockBalance JSON2STOCKBALANCE(JSONObject row)
    {
        StockBalance balance = new StockBalance();
        balance.Branch = text(row, "Branch");
        balance.BRName = text(row, "BRName");
        balance.WH = text(row, "WH");
        balance.OnHand = number(row, "OnHand");
        return balance;
    }

    public static STKMstSizes JSON2STKSIZE(JSONObject row)
    {
        STKMstSizes size = new STKMstSizes();
        size.SizeCode = text(row, "SizeCode");
        size.Quantity = number(row, "Quantity");
        return size;
    }

    public static STKSizeMaster JSON2STKSIZEMASTER(JSONObject row)
    {
        STKSizeMaster sizes = new STKSizeMaster();
        sizes.SIZECODE = text(row, "SIZECODE");
        sizes.DESCRIPTION = text(row, "DESCRIPTION");
        // Reads the keys SIZE1 up to "SIZE" followed by STKSizeMaster.SLOTS; for example, three
        // slots read SIZE1, SIZE2 and SIZE3 into slots 1 to 3.
        for (int i = 1; i <= STKSizeMaster.SLOTS; i++)
        {
            sizes.setSize(i, text(row, "SIZE" + i));
        }
        return sizes;
    }

    private static String text(JSONObject row, String key)
    {
        // isNull is true both for an absent key and for a JSON null, so both read as "".
        if (row == null || row.isNull(key))
        {
            return "";
        }
        // optString also turns a number into text, so 12 reads as "12".
        return row.optString(key, "");
    }

    private static float number(JSONObject row, String key)
    {
        if (row == null || row.isNull(key))
        {
            return 0;
        }
        // optDouble coerces numeric text such as "3.5" and returns 0 for text that is not a
        // number; the result is narrowed to float.
        return (float) row.optDouble(key, 0);
    }
}
