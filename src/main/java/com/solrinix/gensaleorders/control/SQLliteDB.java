/*
 * Stores the order trolley in SQLite: line items in table my_trolley and their sub-lines in
 * my_trolley_sub, tied to a parent by COLUMN_TrolleyID holding the parent's _recid. One
 * SQLiteDatabase handle serves all queries. open() fetches it lazily and close() drops it, so
 * calls made between BeginQuery and EndQuery share that transaction. Writers copy a TrolleyItem or
 * TrolleyItemSubs into ContentValues; readers query with allTrolley or allTrolleySub and rebuild
 * objects through the two cursorTo methods. Most writers and every existence check report through
 * a SparseArray with a status code at key 0, "0" meaning success, and a message, row count or row
 * id at key 1.
 */
package com.solrinix.gensaleorders.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The only mutable state here is the database handle; all trolley data lives in the two tables.
 * Most methods surface failures as log warnings plus a default or error result rather than as
 * exceptions.
 */
public class SQLliteDB {

    private final Context context;
    /**
     * Supplies the handle through getWritableDatabase in open(); close() closes it after closing
     * the handle itself.
     */
    private final db dbHelper;
    /**
     * Used by every query and write. It is null before the first open() and after close(), so
     * methods reach it through open(), which reuses it while it is still open. That reuse is what
     * lets a transaction begun on it span later calls.
     */
    private SQLiteDatabase database;
    private static final String TAG = "SQLliteDB";

    /**
     * Projection for every my_trolley read that feeds cursorToTrolleyItem. Each column that method
     * looks up by name must be listed here, since getColumnIndex returns -1 for a column the
     * cursor lacks. The order of names does not matter because reads go by name, not position.
     */
    private final String[] allTrolley = new String[]{
            "_recid",
            "_PromoToQTY",
            "_TileItem",
            "_PromoFromQTY",
            "_CUSTOM_VATRATE",
            "_ScaleLine",
            "_EDITABLE",
            "_ScaleValue",
            "_scaleitem",
            "_ScaleType",
            "_KIT_FUNCTION",

            "_OrdItemUnits",
            "_OLD_PRICE",
            "_OLD_EXCL",
            "_OLD_INCL",
            "_VarPromCount",
            "_VarPromMulti",
            "_SplitRemQty",
            "_PriceChange",

            "_co",
            "_branch",
            "_stockcode",
            "_barcode",
            "_packunit",
            "_desc1",
            "_desc2",
            "_priceincl",

            "_priceexcl",
            "_qty",
            "_packsize",
            "_pricecode",
            "_linkcode",
            "_freeqty",
            "_wh",
            "_mup",
            "_gp",
            "_discp",
            "_discv",
            "_maxdiscp",
            "_maxdiscv",
            "_mingp",
            "_rounding",
            "_stocktype",
            "_costincl",
            "_costexcl",
            "_promoincl",
            "_promoexcl",
            "_discvalue",
            "_discType",
            "_promo",
            "_promoCode",
            "_promoType",
            "_RebAmnt",
            "_max",
            "_status",

            "_pin",
            "_pintype",
            "_reference",
            "_serial",

            "_textbody",
            "_textfooter",
            "_textheader",
            "_texthelp",

            "_SalesRep",
            "_LineVAT",
            "_LineTotalExcl",
            "_LineTotalIncl",
            "_LineTotalCostExcl",
            "_LineTotalCostIncl",
            "_Profit",
            "_AvgCostIncl",
            "_AvgCostExcl",
            "_LineTotal",
            "_QtyDecimal",
            "_CostDecimal",
            "_SellDecimal",
            "_QTYInvoice",
            "_PRICE",
            "_PROMONO" ,
            "_DEBDeal",
            "_SellBelow" ,
            "_TrueMiscItem",
            "_Dept" ,
            "_SubDept",
            "_MiscGP",
            "_Excl01",
            "_Incl01",
            "_Price01" ,
            "_vatcode",
            "_vatrate" ,
            "_SaleGroup",
            "_DIMENSIONS",
            "_DRCR",
            "_SQMBOX",
            "_TILESIZE",
            "_TILEGRADE",
            "_NOOFBOX",
            "_CASES",
            "_PALETTES",
            "_WEIGHT",
            "_LINEWEIGHT",
            "_SplitCode",
            "_LoyaltyPnts",

            "_SplitQty",
            "_SplitUnits",
            "_SplitPriceExcl",
            "_SplitPriceIncl",

            "_PickQty",
            "_PickBox",
            "_SerialTrack",
            "_Variant",
            "_SerialCount",
            "_OnHand",
            "_NegativeQty",
            "_FreeStockCode",
            "_FreeLinkCode",
            "_FreeDescription01",
            "_FreeStockQty",
            "_FreePerQty",
            "_BINLOCATION",

            "_RebAvgAmnt",
            "_DispatchBox",
            "_DispatchBranch",
            "_QTYBalance",
            "_QTYRETURNED",
            "_SUPERVISOR",
            "_Supervisor2",
            "_BaseType",
            "_BaseRef",
            "_BasePriceCode",
            "_BasePrice",
            "_CHANGEPRICE",

            "_DebDealExcl",
            "_DebDealIncl",
            "_AuthoriseCode",

            "_ONLAYBYE",
            "_ONDISPATCH",
            "_AVAILABLE",
            "_SINGLES",

            "COLUMN_SizeItem",
            "COLUMN_DispatchItem",
            "COLUMN_SizeCode",
            "COLUMN_ColorCode",
            "COLUMN_SizeGrpCode",
            "COLUMN_DispatchID",

    };

    /**
     * Projection for my_trolley_sub reads. It covers each column cursorToTrolleyItemSub looks up
     * by name, including the parent link COLUMN_TrolleyID and the sub-line's own _recid.
     */
    private final String[] allTrolleySub = new String[]{

            "_recid",

            "COLUMN_TrolleyID",
            "COLUMN_SUBTYPE",
            "COLUMN_COMBONO",

            "_vatrate",
            "_vatcode",

            "_costexcl",
            "_costincl",
            "_desc1",
            "_desc2",

            "_stocktype",
            "_stockcode",
            "_barcode",
            "_pricecode",

            "_linkcode",
            "_promoCode",
            "_PROMONO" ,

            "_status",

            "_packunit",
            "_SQMBOX",
            "_TILESIZE",
            "_TILEGRADE",
            "_NOOFBOX" ,
            "_CASES",
            "_PALETTES",
            "_WEIGHT" ,
            "_priceincl",
            "_priceexcl",
            "_SplitCode",
            "_Variant",
            "_qty"

    };

    /**
     * Only builds the helper from the context; no handle is fetched until a method calls open().
     */
    public SQLliteDB(Context context) {
        dbHelper = new db(context);
        this.context = context;
    }

    /**
     * Fetches a writable handle only when none is held or the held one has been closed. That makes
     * calling it at the start of every method cheap and keeps any running transaction on the same
     * handle. Unlike most methods here it does not catch, so a failure in getWritableDatabase
     * reaches the caller or the caller's own catch block.
     */
    public void open() {
        if (database == null || !database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }

    }

    /**
     * Closes the handle first and nulls it so the next open() fetches a new one, then closes the
     * helper; errors are logged, not thrown. Calling it between BeginQuery and EndQuery would
     * close the handle the transaction runs on.
     */
    public void close() {
        try{
            if (database != null){
                database.close();
                database = null;
            }
            if(dbHelper != null){
                dbHelper.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    /**
     * Opens a non-exclusive transaction on the shared handle; every trolley call made afterwards
     * on this instance joins it until EndQuery. Each BeginQuery needs exactly one matching
     * EndQuery. A failure to begin is only logged, so the caller is not told that later calls will
     * run outside a transaction.
     */
    public void BeginQuery(){
        try{
            open();
            database.beginTransactionNonExclusive();
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }
    /**
     * Marks the transaction successful and then ends it in the finally block, which commits the
     * work. If marking fails, the exception is swallowed and endTransaction rolls the work back
     * instead of committing it.
     */
    public void EndQuery() {
        try{
            open();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is still ended below, without being marked successful
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }

    }


    /**
     * Deletes every line in my_trolley but leaves my_trolley_sub untouched; clearTrolleySub
     * empties that table separately.
     */
    public void clearTrolley(){

        try {
            open();
            // A null condition makes delete remove every row; the count it returns is discarded
            // here.
            database.delete("my_trolley", null, null);
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }

    }

    /**
     * Deletes the line whose _recid equals iRecId and returns how many my_trolley rows were
     * removed. It returns 0 when nothing matched, when iRecId is zero or below (the database is
     * then never touched), or when an error was logged.
     */
    public int deleteTrolley(int iRecId) {
        int iResult = 0;

        try{

            open();
            if (iRecId > 0){
                iResult = database.delete("my_trolley", "_recid=" + iRecId + " " , null);
                // Only an actual deletion triggers the sub-line cleanup, so an unknown id leaves
                // my_trolley_sub alone. The number of sub-lines removed by deleteTrolleySubs is
                // not reported back.
                if (iResult > 0){
                    deleteTrolleySubs(iRecId);
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return iResult;
    }


    /**
     * Tests whether a my_trolley row with the product's _recid exists, fetching full rows but
     * using only the count. Key 0 becomes "0" when at least one row matches, "1" when none does,
     * "2" if the query gave no cursor, "E-0004" for a null product, and "E-0006" with the
     * exception message on failure. Key 1 holds the matching text.
     */
    private SparseArray<String> checkTrolleyItem_ID(TrolleyItem oProduct) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{
            if (oProduct != null){

                open();

                // The id is quoted into the condition text, and no arguments are bound.
                String WHEREMySQL = "_recid= '" + oProduct.getRecID()  + "' ";

                Cursor cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        null,
                        null,
                        null,
                        null);

                // A null cursor gives code "2" with the same text as code "1", so callers must
                // test the code, not the message, to tell the two apart.
                if (cursor != null){
                    if (cursor.getCount() > 0){
                        oUpdateResults.put(0, "0");
                        oUpdateResults.put(1, "Item found.");
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "The item could not be found.");
                    }
                    // make sure to close the cursor
                    cursor.close();

                } else {
                    oUpdateResults.put(0, "2");
                    oUpdateResults.put(1, "The item could not be found.");
                }

            } else {
                // E-0004 is the checks' null-product code; the update and insert methods use
                // E-0002 for the same case.
                oUpdateResults.put(0, "E-0004");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            // Exceptions become code "E-0006" with getMessage as the text, which can be null for
            // exceptions created without a message.
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Tests whether the trolley already holds an editable line with the same identity as oProduct:
     * stock code, link code, split code, size code, colour code and barcode all equal, with
     * _EDITABLE either 'Y' or empty. Result codes follow checkTrolleyItem_ID. updateTrolleyItem
     * reuses this exact condition for its update, so the rows it changes are the ones counted
     * here.
     */
    private SparseArray<String> checkTrolleyItem(TrolleyItem oProduct) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{
            if (oProduct != null){
                open();

                // The _EDITABLE test is in parentheses because AND binds tighter than OR; without
                // them any row with _EDITABLE='' would match whatever its codes. A NULL _EDITABLE
                // satisfies neither comparison, so such rows count as locked. The split code is
                // spliced into the text, while the other five values are bound in the order of
                // their placeholders.
                String WHEREMySQL = "_stockcode= ? AND _linkcode=? AND _SplitCode='" + oProduct.getSplitCode() + "' AND COLUMN_SizeCode=? AND COLUMN_ColorCode=? AND _barcode=? AND (_EDITABLE='Y' OR _EDITABLE='')";
                // String.valueOf turns a null field into the four-letter text null, which then has
                // to match literally; it never matches a NULL column.
                String[] WHEREArgs = new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.SizeCode), String.valueOf(oProduct.COLORCODE), String.valueOf(oProduct.getBarcode())};

                Cursor cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        WHEREArgs,
                        null,
                        null,
                        null);

                if (cursor != null){
                    if (cursor.getCount() > 0){
                        oUpdateResults.put(0, "0");
                        oUpdateResults.put(1, "Item found.");
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "The item could not be found.");
                    }
                    // make sure to close the cursor
                    cursor.close();

                } else {
                    oUpdateResults.put(0, "2");
                    oUpdateResults.put(1, "The item could not be found.");
                }

            } else {
                oUpdateResults.put(0, "E-0004");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Looks for an editable line that shares stock code, link code, split code and barcode with
     * oProduct but whose _recid is not RecID. This lets a caller editing one line find a different
     * line it would duplicate. Size and colour codes are not compared here, unlike in
     * checkTrolleyItem. Result codes are the same as in the other checks.
     */
    private SparseArray<String> checkTrolleyItem_IgnoreID(TrolleyItem oProduct, int RecID) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{
            if (oProduct != null){
                open();

                // Both the split code and RecID go into the text; only stock code, link code and
                // barcode are bound, in that order.
                String WHEREMySQL = "_stockcode= ? AND _linkcode=? AND _SplitCode=" + oProduct.getSplitCode() + " AND _barcode=? AND (_EDITABLE='Y' OR _EDITABLE='') AND _recid<>'" + RecID + "'";
                String[] WHEREArgs = new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.getBarcode())};

                Cursor cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        WHEREArgs,
                        null,
                        null,
                        null);

                if (cursor != null){
                    if (cursor.getCount() > 0){
                        oUpdateResults.put(0, "0");
                        oUpdateResults.put(1, "Item found.");
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "The item could not be found.");
                    }
                    // make sure to close the cursor
                    cursor.close();

                } else {
                    oUpdateResults.put(0, "2");
                    oUpdateResults.put(1, "The item could not be found.");
                }

            } else {
                oUpdateResults.put(0, "E-0004");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Same test as checkTrolleyItem minus the _EDITABLE condition, so locked lines count as
     * matches too.
     */
    private SparseArray<String> checkTrolleyItemNoEdit(TrolleyItem oProduct) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{
            if (oProduct != null){

                // The guard repeats the test open() already makes, so the handle is fetched only
                // if it is missing or closed.
                if (database == null || !database.isOpen()) {
                    open();
                }

                String WHEREMySQL = "_stockcode= ? AND _linkcode=? AND _SplitCode='" + oProduct.getSplitCode() + "' AND COLUMN_SizeCode=? AND COLUMN_ColorCode=? AND _barcode=?  ";
                String[] WHEREArgs = new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.SizeCode), String.valueOf(oProduct.COLORCODE), String.valueOf(oProduct.getBarcode())};

                Cursor cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        WHEREArgs,
                        null,
                        null,
                        null);

                if (cursor != null){
                    if (cursor.getCount() > 0){
                        oUpdateResults.put(0, "0");
                        oUpdateResults.put(1, "Item found.");
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "The item could not be found.");
                    }
                    // make sure to close the cursor
                    cursor.close();

                } else {
                    oUpdateResults.put(0, "2");
                    oUpdateResults.put(1, "The item could not be found.");
                }

            } else {
                oUpdateResults.put(0, "E-0004");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * If the editable line matching oProduct's identity exists, first writes oProduct into its row
     * by _recid, then resets every editable line of the same _Variant to its _OLD_PRICE with the
     * promotion cleared. sVAT, compared without case, chooses how _OLD_PRICE is read: 'I' as
     * VAT-inclusive, 'E' as VAT-exclusive, 'N' as having no VAT. The write's result codes are
     * ignored and other errors are only logged. If no matching line exists, the table stays
     * unchanged.
     */
    private void VariantTrolleyItemUpdate(TrolleyItem oProduct, String sVAT) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        StringBuilder stringBuilder = new StringBuilder();
        String sQuery;

        try{

            open();

            // Only status "0" from the check leads on; "1", "2" or an error code skip both writes.
            oUpdateResults = checkTrolleyItem(oProduct);
            String sExists = Utils.Number_Map_String(oUpdateResults, 0);

            if (sExists.equalsIgnoreCase("0")) {

                // The write goes first so that the bulk update below reads the _OLD_PRICE,
                // _vatrate and _qty just stored from oProduct for its own row.
                updateTrolleyItem_ID(oProduct);

                stringBuilder = new StringBuilder();
                // Inclusive case: the stored price keeps its VAT, and the exclusive price is
                // derived and rounded to two places. With _OLD_PRICE 9.99, _vatrate 15 and _qty 3,
                // _priceexcl is ROUND(9.99/1.15,2) = 8.69 and _LineTotalExcl is 8.69 * 3 = 26.07,
                // because the rounded unit price is multiplied rather than the line being rounded.
                // _LineTotalIncl is 29.97.
                if (sVAT.equalsIgnoreCase("I")){
                    stringBuilder.append("_priceexcl=ROUND((_OLD_PRICE / (1 + (_vatrate/100))),2) , _priceincl=_OLD_PRICE, _LineTotalIncl=_OLD_PRICE * _qty,  _LineTotalExcl=ROUND((_OLD_PRICE / (1 + (_vatrate/100))),2) * _qty ");

                } else if (sVAT.equalsIgnoreCase("E")){
                    // Exclusive case: _OLD_PRICE is the exclusive price and VAT is added to it.
                    // For _OLD_PRICE 100, _vatrate 15 and _qty 2, _priceincl is ROUND(100*1.15,2)
                    // = 115, and the line totals are 230 inclusive and 200 exclusive.
                    stringBuilder.append("_priceexcl=_OLD_PRICE , _priceincl=ROUND((_OLD_PRICE * (1 + (_vatrate/100))),2), _LineTotalIncl=ROUND((_OLD_PRICE * (1 + (_vatrate/100))),2) * _qty,  _LineTotalExcl=_OLD_PRICE * _qty ");

                }

                // No-VAT case: both unit prices take _OLD_PRICE unchanged, and both line totals
                // become _OLD_PRICE times _qty. This is a separate if rather than an else, but 'N'
                // cannot also match 'I' or 'E', so at most one clause is appended.
                if (sVAT.equalsIgnoreCase("N")){
                    stringBuilder.append("_priceincl=_OLD_PRICE, _priceexcl=_OLD_PRICE, _LineTotalExcl=_OLD_PRICE * _qty, _LineTotalIncl=_OLD_PRICE * _qty  ");
                }

                // Besides the price columns built above, each affected row gets _PRICE copied from
                // _OLD_PRICE, _promo set to 'N', and empty _promoType and _promoCode. Only
                // editable rows are touched, so locked lines of the variant keep their prices and
                // promotions.
                sQuery = "UPDATE my_trolley " + "SET " +
                        "_PRICE=_OLD_PRICE" + ", " +
                        "_promo" + "='" + "N" + "', " +
                        "_promoType" + "='" + "" + "', " +
                        "_promoCode" + "='" + "" + "', " +
                        "_promoCode" + "='" + "" + "', " +
                        stringBuilder + " WHERE " + "_Variant" + "=?" + " AND (_EDITABLE='Y' OR _EDITABLE='')";
                // Only the variant code is bound. This can reset lines other than oProduct's own,
                // and execSQL returns nothing, so the number of rows reset is not known here.
                database.execSQL(sQuery, new Object[]{String.valueOf(oProduct.getVariant())});
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }

    }


    /**
     * Overwrites the my_trolley row whose _recid equals oProduct's with every field of oProduct,
     * _qty included, without checking first and without ever adding a row. Key 0 is "0" with the
     * updated row count in key 1, "E-0001" when no row has that id, "E-0002" for a null product,
     * and "E-0006" with the message on failure. VariantTrolleyItemUpdate relies on it to store the
     * product before resetting the variant's prices.
     */
    public SparseArray<String> updateTrolleyItem_ID(TrolleyItem oProduct) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{
            if (oProduct != null){

                open();

                // Keys are my_trolley column names, and a column not put here keeps its stored
                // value. _recid is never put, so the row keeps its id.
                ContentValues cv00 = new ContentValues();
                cv00.put("_TileItem", oProduct.getTileItem());
                cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                cv00.put("_ScaleLine", oProduct.getScaleLine());
                cv00.put("_ScaleValue", oProduct.getScaleValue());
                cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                cv00.put("_SINGLES", oProduct.getSingles()); //int
                cv00.put("_scaleitem", oProduct.getScaleItem());
                cv00.put("_ScaleType", oProduct.getScaleType());
                cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                // _OLD_PRICE is the value VariantTrolleyItemUpdate later restores prices from, so
                // writing it here also sets what a later variant reset returns to.
                cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                cv00.put("_OLD_INCL", oProduct.getOldIncl());
                cv00.put("_VarPromCount", oProduct.getVarPromCount());
                cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                cv00.put("_PriceChange", oProduct.getPriceChange());
                cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                cv00.put("_co", oProduct.getCO());
                cv00.put("_branch", oProduct.getBranch());
                cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                cv00.put("_stocktype", oProduct.getStockType());
                cv00.put("_stockcode", oProduct.getStockCode());
                cv00.put("_packunit", oProduct.getUnits());
                cv00.put("_barcode", oProduct.getBarcode());
                cv00.put("_priceexcl", oProduct.getExcl());
                cv00.put("_priceincl", oProduct.getIncl());
                cv00.put("_qty", oProduct.getQuantity());
                cv00.put("_desc1", oProduct.getDescription1());
                cv00.put("_desc2", oProduct.getDescription2());
                cv00.put("_packsize", oProduct.getPackSize());
                cv00.put("_pricecode", oProduct.getPriceCode());
                cv00.put("_linkcode", oProduct.getLinkCode());
                cv00.put("_freeqty", oProduct.getFreeQuantity());
                cv00.put("_wh", oProduct.getWH());
                cv00.put("_mup", oProduct.getMUP());
                cv00.put("_gp", oProduct.getGP());
                cv00.put("_discp", oProduct.getDiscP());
                cv00.put("_discv", oProduct.getDiscV());
                cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                cv00.put("_mingp", oProduct.getMinGP());
                cv00.put("_rounding", oProduct.getRounding());
                cv00.put("_costexcl", oProduct.getCostExcl());
                cv00.put("_costincl", oProduct.getCostIncl());
                cv00.put("_promoexcl", oProduct.getPromoExcl());
                cv00.put("_promoincl", oProduct.getPromoIncl());
                cv00.put("_discvalue", oProduct.getDiscountValue());
                cv00.put("_discType", oProduct.getDiscountType());
                cv00.put("_promo", oProduct.getPromotion());
                cv00.put("_promoCode", oProduct.getPromotionCode());
                cv00.put("_promoType", oProduct.getPromotionType());
                cv00.put("_RebAmnt", oProduct.getRebAmnt());
                cv00.put("_max", oProduct.getMaxQuantity());
                cv00.put("_status", oProduct.getStatus());
                cv00.put("_pin", oProduct.getPin());
                cv00.put("_pintype", oProduct.getPinType());
                cv00.put("_reference", oProduct.getReference());
                cv00.put("_serial", oProduct.getSerial());
                cv00.put("_textbody", oProduct.getPinBody());
                cv00.put("_textheader", oProduct.getPinHeader());
                cv00.put("_texthelp", oProduct.getPinHelp());
                cv00.put("_textfooter", oProduct.getPinFooter());
                cv00.put("_SalesRep", oProduct.getSalesRep());
                cv00.put("_LineVAT", oProduct.getLineVAT());
                cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                cv00.put("_Profit", oProduct.getProfit());
                cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                cv00.put("_LineTotal", oProduct.getLineTotal());
                cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                cv00.put("_CostDecimal", oProduct.getCostDecimal());
                cv00.put("_SellDecimal", oProduct.getSellDecimal());
                cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                cv00.put("_PRICE", oProduct.getPrice());
                cv00.put("_PROMONO", oProduct.getPromotionNo());
                cv00.put("_DEBDeal", oProduct.getDEBDeal());
                cv00.put("_SellBelow", oProduct.getSellBelow());
                cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                cv00.put("_Dept", oProduct.getDept());
                cv00.put("_SubDept", oProduct.getSubDept());
                cv00.put("_MiscGP", oProduct.getMiscGP());
                cv00.put("_Excl01", oProduct.getExcl01());
                cv00.put("_Incl01", oProduct.getIncl01());
                cv00.put("_Price01", oProduct.getPrice01());
                cv00.put("_vatrate", oProduct.getVATRate());
                cv00.put("_vatcode", oProduct.getVATCode());
                cv00.put("_SaleGroup", oProduct.getSaleGroup());
                cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                cv00.put("_DRCR", oProduct.getDRCR());
                cv00.put("_SQMBOX", oProduct.getSQMBOX());
                cv00.put("_TILESIZE", oProduct.getTILESIZE());
                cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                cv00.put("_CASES", oProduct.getCASES());
                cv00.put("_PALETTES", oProduct.getPALETTES());
                cv00.put("_WEIGHT", oProduct.getWEIGHT());
                cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                cv00.put("_SplitQty", oProduct.getSplitQty());
                cv00.put("_SplitUnits", oProduct.getSplitUnits());
                cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());
                cv00.put("_PickQty", oProduct.getPickQty());
                cv00.put("_PickBox", oProduct.getPickBox());
                cv00.put("_SerialTrack", oProduct.getSerialTrack());
                cv00.put("_Variant", oProduct.getVariant());
                cv00.put("_SerialCount", oProduct.getSerialCount());
                cv00.put("_SplitCode", oProduct.getSplitCode());
                cv00.put("_OnHand", oProduct.getOnHand());
                cv00.put("_NegativeQty", oProduct.getNegativeQty());
                cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                cv00.put("_FreePerQty", oProduct.getFreePerQty());
                cv00.put("_BINLOCATION", oProduct.getBinLocation());
                cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                cv00.put("_DispatchBox", oProduct.getDispatchBox());
                cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                cv00.put("_QTYBalance", oProduct.getQTYBalance());
                cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                cv00.put("_Supervisor2", oProduct.getSupervisor2());
                cv00.put("_BaseType", oProduct.getBaseType());
                cv00.put("_BaseRef", oProduct.getBaseRef());
                cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                cv00.put("_BasePrice", oProduct.getBasePrice());
                cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                // _EDITABLE takes oProduct's own flag. Writing a value other than 'Y' or empty
                // makes the row invisible to the editable-only lookups and updates from then on.
                cv00.put("_EDITABLE", oProduct.getEditable());
                cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());
                // These six columns come from public fields of TrolleyItem rather than getters;
                // cursorToTrolleyItem reads them back through Utils helpers.
                cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                // Quoted id, no bound arguments; only rows carrying exactly this _recid change.
                long rows = database.update(
                        "my_trolley",
                        cv00,
                        "_recid= '" + oProduct.getRecID()  + "' ",
                        null);

                if (rows > 0){
                    oUpdateResults.put(0, "0");
                    oUpdateResults.put(1, String.valueOf(rows));
                } else {
                    oUpdateResults.put(0, "E-0001");
                    oUpdateResults.put(1, "Failed To Update 'my_trolley'," + "And I Don't Know Why.");
                }

            } else {
                oUpdateResults.put(0, "E-0002");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Writes every field of oProduct, _qty included, to an existing line. With a positive id it
     * selects the line by _recid alone; otherwise it uses the same identity key as
     * checkTrolleyItem, limited to editable rows. Nothing is inserted when no row matches, which
     * gives "E-0001". A null product or an empty stock code gives "E-0002", and a null stock code
     * throws inside the try and gives "E-0006".
     */
    public SparseArray<String> updateTrolleyItem_Editable(TrolleyItem oProduct) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{

            if (oProduct != null && !oProduct.getStockCode().isEmpty()){

                open();

                ContentValues cv00 = new ContentValues();
                // Same column list as updateTrolleyItem_ID, _qty included; only the row selection
                // below differs.
                cv00.put("_TileItem", oProduct.getTileItem());
                cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                cv00.put("_ScaleLine", oProduct.getScaleLine());
                cv00.put("_ScaleValue", oProduct.getScaleValue());
                cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                cv00.put("_SINGLES", oProduct.getSingles()); //int
                cv00.put("_scaleitem", oProduct.getScaleItem());
                cv00.put("_ScaleType", oProduct.getScaleType());
                cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                cv00.put("_OLD_INCL", oProduct.getOldIncl());
                cv00.put("_VarPromCount", oProduct.getVarPromCount());
                cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                cv00.put("_PriceChange", oProduct.getPriceChange());
                cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                cv00.put("_co", oProduct.getCO());
                cv00.put("_branch", oProduct.getBranch());
                cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                cv00.put("_stocktype", oProduct.getStockType());
                cv00.put("_stockcode", oProduct.getStockCode());
                cv00.put("_packunit", oProduct.getUnits());
                cv00.put("_barcode", oProduct.getBarcode());
                cv00.put("_priceexcl", oProduct.getExcl());
                cv00.put("_priceincl", oProduct.getIncl());
                cv00.put("_qty", oProduct.getQuantity());
                cv00.put("_desc1", oProduct.getDescription1());
                cv00.put("_desc2", oProduct.getDescription2());
                cv00.put("_packsize", oProduct.getPackSize());
                cv00.put("_pricecode", oProduct.getPriceCode());
                cv00.put("_linkcode", oProduct.getLinkCode());
                cv00.put("_freeqty", oProduct.getFreeQuantity());
                cv00.put("_wh", oProduct.getWH());
                cv00.put("_mup", oProduct.getMUP());
                cv00.put("_gp", oProduct.getGP());
                cv00.put("_discp", oProduct.getDiscP());
                cv00.put("_discv", oProduct.getDiscV());
                cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                cv00.put("_mingp", oProduct.getMinGP());
                cv00.put("_rounding", oProduct.getRounding());
                cv00.put("_costexcl", oProduct.getCostExcl());
                cv00.put("_costincl", oProduct.getCostIncl());
                cv00.put("_promoexcl", oProduct.getPromoExcl());
                cv00.put("_promoincl", oProduct.getPromoIncl());
                cv00.put("_discvalue", oProduct.getDiscountValue());
                cv00.put("_discType", oProduct.getDiscountType());
                cv00.put("_promo", oProduct.getPromotion());
                cv00.put("_promoCode", oProduct.getPromotionCode());
                cv00.put("_promoType", oProduct.getPromotionType());
                cv00.put("_RebAmnt", oProduct.getRebAmnt());
                cv00.put("_max", oProduct.getMaxQuantity());
                cv00.put("_status", oProduct.getStatus());
                cv00.put("_pin", oProduct.getPin());
                cv00.put("_pintype", oProduct.getPinType());
                cv00.put("_reference", oProduct.getReference());
                cv00.put("_serial", oProduct.getSerial());
                cv00.put("_textbody", oProduct.getPinBody());
                cv00.put("_textheader", oProduct.getPinHeader());
                cv00.put("_texthelp", oProduct.getPinHelp());
                cv00.put("_textfooter", oProduct.getPinFooter());
                cv00.put("_SalesRep", oProduct.getSalesRep());
                cv00.put("_LineVAT", oProduct.getLineVAT());
                cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                cv00.put("_Profit", oProduct.getProfit());
                cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                cv00.put("_LineTotal", oProduct.getLineTotal());
                cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                cv00.put("_CostDecimal", oProduct.getCostDecimal());
                cv00.put("_SellDecimal", oProduct.getSellDecimal());
                cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                cv00.put("_PRICE", oProduct.getPrice());
                cv00.put("_PROMONO", oProduct.getPromotionNo());
                cv00.put("_DEBDeal", oProduct.getDEBDeal());
                cv00.put("_SellBelow", oProduct.getSellBelow());
                cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                cv00.put("_Dept", oProduct.getDept());
                cv00.put("_SubDept", oProduct.getSubDept());
                cv00.put("_MiscGP", oProduct.getMiscGP());
                cv00.put("_Excl01", oProduct.getExcl01());
                cv00.put("_Incl01", oProduct.getIncl01());
                cv00.put("_Price01", oProduct.getPrice01());
                cv00.put("_vatrate", oProduct.getVATRate());
                cv00.put("_vatcode", oProduct.getVATCode());
                cv00.put("_SaleGroup", oProduct.getSaleGroup());
                cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                cv00.put("_DRCR", oProduct.getDRCR());
                cv00.put("_SQMBOX", oProduct.getSQMBOX());
                cv00.put("_TILESIZE", oProduct.getTILESIZE());
                cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                cv00.put("_CASES", oProduct.getCASES());
                cv00.put("_PALETTES", oProduct.getPALETTES());
                cv00.put("_WEIGHT", oProduct.getWEIGHT());
                cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                cv00.put("_SplitQty", oProduct.getSplitQty());
                cv00.put("_SplitUnits", oProduct.getSplitUnits());
                cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());
                cv00.put("_PickQty", oProduct.getPickQty());
                cv00.put("_PickBox", oProduct.getPickBox());
                cv00.put("_SerialTrack", oProduct.getSerialTrack());
                cv00.put("_Variant", oProduct.getVariant());
                cv00.put("_SerialCount", oProduct.getSerialCount());
                cv00.put("_SplitCode", oProduct.getSplitCode());
                cv00.put("_OnHand", oProduct.getOnHand());
                cv00.put("_NegativeQty", oProduct.getNegativeQty());
                cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                cv00.put("_FreePerQty", oProduct.getFreePerQty());
                cv00.put("_BINLOCATION", oProduct.getBinLocation());
                cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                cv00.put("_DispatchBox", oProduct.getDispatchBox());
                cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                cv00.put("_QTYBalance", oProduct.getQTYBalance());
                cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                cv00.put("_Supervisor2", oProduct.getSupervisor2());
                cv00.put("_BaseType", oProduct.getBaseType());
                cv00.put("_BaseRef", oProduct.getBaseRef());
                cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                cv00.put("_BasePrice", oProduct.getBasePrice());
                cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                cv00.put("_EDITABLE", oProduct.getEditable());
                cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());
                cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                String WHEREMySQL;
                String[] WHEREArgs = null;
                // With a positive id the _EDITABLE test is not applied, so even a locked line is
                // overwritten when addressed by id. For example, getRecID() 12 gives the condition
                // _recid=12 and a null argument array.
                if (oProduct.getRecID() > 0) {
                    WHEREMySQL = "_recid=" + oProduct.getRecID() ;
                } else {
                    // For an id of 0 or below, fall back to the identity key, with the five bound
                    // values in the same order as their placeholders.
                    WHEREMySQL = "_stockcode= ? AND _linkcode=? AND _SplitCode='" + oProduct.getSplitCode() + "' AND COLUMN_SizeCode=? AND COLUMN_ColorCode=? AND _barcode=? AND (_EDITABLE='Y' OR _EDITABLE='')";
                    WHEREArgs = new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.SizeCode), String.valueOf(oProduct.COLORCODE), String.valueOf(oProduct.getBarcode())};
                }

                long rows = database.update(
                        "my_trolley",
                        cv00,
                        WHEREMySQL,
                        WHEREArgs);

                if (rows > 0){
                    oUpdateResults.put(0, "0");
                    oUpdateResults.put(1, String.valueOf(rows));
                } else {
                    oUpdateResults.put(0, "E-0001");
                    oUpdateResults.put(1, "Failed To Update 'my_trolley'," + "And I Don't Know Why.");
                }

            } else {
                oUpdateResults.put(0, "E-0002");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Merges oProduct into the trolley. For a non-scale item it looks for an editable line with
     * the same identity. If one is found, all matching lines get oProduct's values, with _qty only
     * when bQuantity is true. If none is found, the item is inserted when bAddifNonExist is true;
     * otherwise key 0 is "1". Any other check result, such as "2" or "E-0006", is returned
     * unchanged.
     */
    public SparseArray<String> updateTrolleyItem(TrolleyItem oProduct, boolean bQuantity, boolean bAddifNonExist) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{

            if (oProduct != null){

                open();

                // getScaleItem() is compared without case; a null value throws and ends in
                // "E-0006". Scale items skip the lookup entirely and go to the insert branch at
                // the bottom.
                if (!oProduct.getScaleItem().equalsIgnoreCase("Y")){

                    // The check's result object is kept and only replaced on the paths below,
                    // which is why unhandled codes reach the caller as they are.
                    oUpdateResults = checkTrolleyItem(oProduct);
                    String sExists = Utils.Number_Map_String(oUpdateResults, 0);

                    if (sExists.equalsIgnoreCase("0")) {

                        ContentValues cv00 = new ContentValues();
                        // Built only after the check found a match, so a missing item never
                        // reaches this block.
                        cv00.put("_TileItem", oProduct.getTileItem());
                        cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                        cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                        cv00.put("_ScaleLine", oProduct.getScaleLine());
                        cv00.put("_ScaleValue", oProduct.getScaleValue());
                        cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                        cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                        cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                        cv00.put("_SINGLES", oProduct.getSingles()); //int
                        cv00.put("_scaleitem", oProduct.getScaleItem());
                        cv00.put("_ScaleType", oProduct.getScaleType());
                        cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                        cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                        cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                        cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                        cv00.put("_OLD_INCL", oProduct.getOldIncl());
                        cv00.put("_VarPromCount", oProduct.getVarPromCount());
                        cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                        cv00.put("_PriceChange", oProduct.getPriceChange());
                        cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                        cv00.put("_co", oProduct.getCO());
                        cv00.put("_branch", oProduct.getBranch());
                        cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                        cv00.put("_stocktype", oProduct.getStockType());
                        cv00.put("_stockcode", oProduct.getStockCode());
                        cv00.put("_packunit", oProduct.getUnits());
                        cv00.put("_barcode", oProduct.getBarcode());
                        cv00.put("_priceexcl", oProduct.getExcl());
                        cv00.put("_priceincl", oProduct.getIncl());
                        // With bQuantity false the _qty key is absent, so the stored quantity
                        // survives while everything else is replaced. For example, a stored _qty
                        // of 3 stays 3 whatever oProduct.getQuantity() returns.
                        if (bQuantity) {
                            cv00.put("_qty", oProduct.getQuantity());
                        }
                        cv00.put("_desc1", oProduct.getDescription1());
                        cv00.put("_desc2", oProduct.getDescription2());
                        cv00.put("_packsize", oProduct.getPackSize());
                        cv00.put("_pricecode", oProduct.getPriceCode());
                        cv00.put("_linkcode", oProduct.getLinkCode());
                        cv00.put("_freeqty", oProduct.getFreeQuantity());
                        cv00.put("_wh", oProduct.getWH());
                        cv00.put("_mup", oProduct.getMUP());
                        cv00.put("_gp", oProduct.getGP());
                        cv00.put("_discp", oProduct.getDiscP());
                        cv00.put("_discv", oProduct.getDiscV());
                        cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                        cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                        cv00.put("_mingp", oProduct.getMinGP());
                        cv00.put("_rounding", oProduct.getRounding());
                        cv00.put("_costexcl", oProduct.getCostExcl());
                        cv00.put("_costincl", oProduct.getCostIncl());
                        cv00.put("_promoexcl", oProduct.getPromoExcl());
                        cv00.put("_promoincl", oProduct.getPromoIncl());
                        cv00.put("_discvalue", oProduct.getDiscountValue());
                        cv00.put("_discType", oProduct.getDiscountType());
                        cv00.put("_promo", oProduct.getPromotion());
                        cv00.put("_promoCode", oProduct.getPromotionCode());
                        cv00.put("_promoType", oProduct.getPromotionType());
                        cv00.put("_RebAmnt", oProduct.getRebAmnt());
                        cv00.put("_max", oProduct.getMaxQuantity());
                        cv00.put("_status", oProduct.getStatus());
                        cv00.put("_pin", oProduct.getPin());
                        cv00.put("_pintype", oProduct.getPinType());
                        cv00.put("_reference", oProduct.getReference());
                        cv00.put("_serial", oProduct.getSerial());
                        cv00.put("_textbody", oProduct.getPinBody());
                        cv00.put("_textheader", oProduct.getPinHeader());
                        cv00.put("_texthelp", oProduct.getPinHelp());
                        cv00.put("_textfooter", oProduct.getPinFooter());
                        cv00.put("_SalesRep", oProduct.getSalesRep());
                        cv00.put("_LineVAT", oProduct.getLineVAT());
                        cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                        cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                        cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                        cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                        cv00.put("_Profit", oProduct.getProfit());
                        cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                        cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                        cv00.put("_LineTotal", oProduct.getLineTotal());
                        cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                        cv00.put("_CostDecimal", oProduct.getCostDecimal());
                        cv00.put("_SellDecimal", oProduct.getSellDecimal());
                        cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                        cv00.put("_PRICE", oProduct.getPrice());
                        cv00.put("_PROMONO", oProduct.getPromotionNo());
                        cv00.put("_DEBDeal", oProduct.getDEBDeal());
                        cv00.put("_SellBelow", oProduct.getSellBelow());
                        cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                        cv00.put("_Dept", oProduct.getDept());
                        cv00.put("_SubDept", oProduct.getSubDept());
                        cv00.put("_MiscGP", oProduct.getMiscGP());
                        cv00.put("_Excl01", oProduct.getExcl01());
                        cv00.put("_Incl01", oProduct.getIncl01());
                        cv00.put("_Price01", oProduct.getPrice01());
                        cv00.put("_vatrate", oProduct.getVATRate());
                        cv00.put("_vatcode", oProduct.getVATCode());
                        cv00.put("_SaleGroup", oProduct.getSaleGroup());
                        cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                        cv00.put("_DRCR", oProduct.getDRCR());
                        cv00.put("_SQMBOX", oProduct.getSQMBOX());
                        cv00.put("_TILESIZE", oProduct.getTILESIZE());
                        cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                        cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                        cv00.put("_CASES", oProduct.getCASES());
                        cv00.put("_PALETTES", oProduct.getPALETTES());
                        cv00.put("_WEIGHT", oProduct.getWEIGHT());
                        cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                        cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                        cv00.put("_SplitQty", oProduct.getSplitQty());
                        cv00.put("_SplitUnits", oProduct.getSplitUnits());
                        cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                        cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());
                        cv00.put("_PickQty", oProduct.getPickQty());
                        cv00.put("_PickBox", oProduct.getPickBox());
                        cv00.put("_SerialTrack", oProduct.getSerialTrack());
                        cv00.put("_Variant", oProduct.getVariant());
                        cv00.put("_SerialCount", oProduct.getSerialCount());
                        cv00.put("_SplitCode", oProduct.getSplitCode());
                        cv00.put("_OnHand", oProduct.getOnHand());
                        cv00.put("_NegativeQty", oProduct.getNegativeQty());
                        cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                        cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                        cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                        cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                        cv00.put("_FreePerQty", oProduct.getFreePerQty());
                        cv00.put("_BINLOCATION", oProduct.getBinLocation());
                        cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                        cv00.put("_DispatchBox", oProduct.getDispatchBox());
                        cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                        cv00.put("_QTYBalance", oProduct.getQTYBalance());
                        cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                        cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                        cv00.put("_Supervisor2", oProduct.getSupervisor2());
                        cv00.put("_BaseType", oProduct.getBaseType());
                        cv00.put("_BaseRef", oProduct.getBaseRef());
                        cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                        cv00.put("_BasePrice", oProduct.getBasePrice());
                        cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                        cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                        cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                        cv00.put("_EDITABLE", oProduct.getEditable());
                        cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());
                        cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                        cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                        cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                        cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                        cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                        cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                        // checkTrolleyItem already called open(), so this guard only matters if
                        // the handle was closed since.
                        if (database == null || !database.isOpen()) {
                            open();
                        }

                        // Same condition and argument order as checkTrolleyItem, so every editable
                        // duplicate of the identity is updated, and the returned count can exceed
                        // 1.
                        long rows = database.update(
                                "my_trolley",
                                cv00,
                                "_stockcode= ? AND _linkcode=? AND _SplitCode='" + oProduct.getSplitCode() + "' AND COLUMN_SizeCode=? AND COLUMN_ColorCode=? AND _barcode=? AND (_EDITABLE='Y' OR _EDITABLE='')",
                                new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.SizeCode), String.valueOf(oProduct.COLORCODE), String.valueOf(oProduct.getBarcode())});

                        if (rows > 0){
                            oUpdateResults.put(0, "0");
                            oUpdateResults.put(1, String.valueOf(rows));
                        } else {
                            oUpdateResults.put(0, "E-0001");
                            oUpdateResults.put(1, "Failed To Update 'my_trolley'," + "And I Don't Know Why.");
                        }

                    } else if (sExists.equalsIgnoreCase("1")) {
                        // Nothing matched. With bAddifNonExist the product is inserted, and
                        // createTrolleyItem's result, carrying the new row id, replaces the check
                        // result; otherwise the fixed "1" status and message are returned.
                        if (bAddifNonExist){
                            oUpdateResults = createTrolleyItem(oProduct);
                        } else {
                            oUpdateResults.put(0, "1");
                            oUpdateResults.put(1, "This item is already in the trolley.");
                        }

                    }


                } else {
                    // Scale branch: no lookup is made. Two scale items with the same codes become
                    // two separate lines when bAddifNonExist is true, and nothing is written when
                    // it is false.
                    if (bAddifNonExist){
                        oUpdateResults = createTrolleyItem(oProduct);
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "This item is already in the trolley.");
                    }
                }

            } else {
                oUpdateResults.put(0, "E-0002");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }


        return oUpdateResults;

    }

    /**
     * Like updateTrolleyItem, except that the existence check and the update both skip the line
     * whose _recid is RecID and ignore size and colour codes. If other editable lines share stock
     * code, link code, split code and barcode, those lines receive oProduct's values, not the
     * RecID line. If none do, the product is inserted when bAddifNonExist is true. Scale items
     * again go straight to the insert branch.
     */
    public SparseArray<String> updateTrolleyItem_IgnoreID(TrolleyItem oProduct, int RecID, boolean bQuantity, boolean bAddifNonExist) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{

            if (oProduct != null){

                open();

                if (!oProduct.getScaleItem().equalsIgnoreCase("Y")){

                    // The check and the update below use the same exclusion, so the lines found
                    // here are the ones overwritten.
                    oUpdateResults = checkTrolleyItem_IgnoreID(oProduct, RecID);
                    String sExists = Utils.Number_Map_String(oUpdateResults, 0);

                    if (sExists.equalsIgnoreCase("0")) {

                        ContentValues cv00 = new ContentValues();
                        // Field list matches updateTrolleyItem, including the optional _qty.
                        cv00.put("_TileItem", oProduct.getTileItem());
                        cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                        cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                        cv00.put("_ScaleLine", oProduct.getScaleLine());
                        cv00.put("_ScaleValue", oProduct.getScaleValue());
                        cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                        cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                        cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                        cv00.put("_SINGLES", oProduct.getSingles()); //int
                        cv00.put("_scaleitem", oProduct.getScaleItem());
                        cv00.put("_ScaleType", oProduct.getScaleType());
                        cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                        cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                        cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                        cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                        cv00.put("_OLD_INCL", oProduct.getOldIncl());
                        cv00.put("_VarPromCount", oProduct.getVarPromCount());
                        cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                        cv00.put("_PriceChange", oProduct.getPriceChange());
                        cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                        cv00.put("_co", oProduct.getCO());
                        cv00.put("_branch", oProduct.getBranch());
                        cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                        cv00.put("_stocktype", oProduct.getStockType());
                        cv00.put("_stockcode", oProduct.getStockCode());
                        cv00.put("_packunit", oProduct.getUnits());
                        cv00.put("_barcode", oProduct.getBarcode());
                        cv00.put("_priceexcl", oProduct.getExcl());
                        cv00.put("_priceincl", oProduct.getIncl());
                        // With bQuantity false, each target line keeps its own _qty.
                        if (bQuantity) {
                            cv00.put("_qty", oProduct.getQuantity());
                        }
                        cv00.put("_desc1", oProduct.getDescription1());
                        cv00.put("_desc2", oProduct.getDescription2());
                        cv00.put("_packsize", oProduct.getPackSize());
                        cv00.put("_pricecode", oProduct.getPriceCode());
                        cv00.put("_linkcode", oProduct.getLinkCode());
                        cv00.put("_freeqty", oProduct.getFreeQuantity());
                        cv00.put("_wh", oProduct.getWH());
                        cv00.put("_mup", oProduct.getMUP());
                        cv00.put("_gp", oProduct.getGP());
                        cv00.put("_discp", oProduct.getDiscP());
                        cv00.put("_discv", oProduct.getDiscV());
                        cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                        cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                        cv00.put("_mingp", oProduct.getMinGP());
                        cv00.put("_rounding", oProduct.getRounding());
                        cv00.put("_costexcl", oProduct.getCostExcl());
                        cv00.put("_costincl", oProduct.getCostIncl());
                        cv00.put("_promoexcl", oProduct.getPromoExcl());
                        cv00.put("_promoincl", oProduct.getPromoIncl());
                        cv00.put("_discvalue", oProduct.getDiscountValue());
                        cv00.put("_discType", oProduct.getDiscountType());
                        cv00.put("_promo", oProduct.getPromotion());
                        cv00.put("_promoCode", oProduct.getPromotionCode());
                        cv00.put("_promoType", oProduct.getPromotionType());
                        cv00.put("_RebAmnt", oProduct.getRebAmnt());
                        cv00.put("_max", oProduct.getMaxQuantity());
                        cv00.put("_status", oProduct.getStatus());
                        cv00.put("_pin", oProduct.getPin());
                        cv00.put("_pintype", oProduct.getPinType());
                        cv00.put("_reference", oProduct.getReference());
                        cv00.put("_serial", oProduct.getSerial());
                        cv00.put("_textbody", oProduct.getPinBody());
                        cv00.put("_textheader", oProduct.getPinHeader());
                        cv00.put("_texthelp", oProduct.getPinHelp());
                        cv00.put("_textfooter", oProduct.getPinFooter());
                        cv00.put("_SalesRep", oProduct.getSalesRep());
                        cv00.put("_LineVAT", oProduct.getLineVAT());
                        cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                        cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                        cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                        cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                        cv00.put("_Profit", oProduct.getProfit());
                        cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                        cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                        cv00.put("_LineTotal", oProduct.getLineTotal());
                        cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                        cv00.put("_CostDecimal", oProduct.getCostDecimal());
                        cv00.put("_SellDecimal", oProduct.getSellDecimal());
                        cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                        cv00.put("_PRICE", oProduct.getPrice());
                        cv00.put("_PROMONO", oProduct.getPromotionNo());
                        cv00.put("_DEBDeal", oProduct.getDEBDeal());
                        cv00.put("_SellBelow", oProduct.getSellBelow());
                        cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                        cv00.put("_Dept", oProduct.getDept());
                        cv00.put("_SubDept", oProduct.getSubDept());
                        cv00.put("_MiscGP", oProduct.getMiscGP());
                        cv00.put("_Excl01", oProduct.getExcl01());
                        cv00.put("_Incl01", oProduct.getIncl01());
                        cv00.put("_Price01", oProduct.getPrice01());
                        cv00.put("_vatrate", oProduct.getVATRate());
                        cv00.put("_vatcode", oProduct.getVATCode());
                        cv00.put("_SaleGroup", oProduct.getSaleGroup());
                        cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                        cv00.put("_DRCR", oProduct.getDRCR());
                        cv00.put("_SQMBOX", oProduct.getSQMBOX());
                        cv00.put("_TILESIZE", oProduct.getTILESIZE());
                        cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                        cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                        cv00.put("_CASES", oProduct.getCASES());
                        cv00.put("_PALETTES", oProduct.getPALETTES());
                        cv00.put("_WEIGHT", oProduct.getWEIGHT());
                        cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                        cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                        cv00.put("_SplitQty", oProduct.getSplitQty());
                        cv00.put("_SplitUnits", oProduct.getSplitUnits());
                        cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                        cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());
                        cv00.put("_PickQty", oProduct.getPickQty());
                        cv00.put("_PickBox", oProduct.getPickBox());
                        cv00.put("_SerialTrack", oProduct.getSerialTrack());
                        cv00.put("_Variant", oProduct.getVariant());
                        cv00.put("_SerialCount", oProduct.getSerialCount());
                        cv00.put("_SplitCode", oProduct.getSplitCode());
                        cv00.put("_OnHand", oProduct.getOnHand());
                        cv00.put("_NegativeQty", oProduct.getNegativeQty());
                        cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                        cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                        cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                        cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                        cv00.put("_FreePerQty", oProduct.getFreePerQty());
                        cv00.put("_BINLOCATION", oProduct.getBinLocation());
                        cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                        cv00.put("_DispatchBox", oProduct.getDispatchBox());
                        cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                        cv00.put("_QTYBalance", oProduct.getQTYBalance());
                        cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                        cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                        cv00.put("_Supervisor2", oProduct.getSupervisor2());
                        cv00.put("_BaseType", oProduct.getBaseType());
                        cv00.put("_BaseRef", oProduct.getBaseRef());
                        cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                        cv00.put("_BasePrice", oProduct.getBasePrice());
                        cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                        cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                        cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                        cv00.put("_EDITABLE", oProduct.getEditable());
                        cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());
                        cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                        cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                        cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                        cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                        cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                        cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                        if (database == null || !database.isOpen()) {
                            open();
                        }

                        // The split code sits in the text unquoted and RecID is quoted; stock
                        // code, link code and barcode are bound in that order, matching
                        // checkTrolleyItem_IgnoreID.
                        long rows = database.update(
                                "my_trolley",
                                cv00,
                                "_stockcode= ? AND _linkcode=? AND _SplitCode=" + oProduct.getSplitCode() + " AND _barcode=? AND (_EDITABLE='Y' OR _EDITABLE='') AND _recid<>'" + RecID + "'",
                                new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.getBarcode())});

                        if (rows > 0){
                            oUpdateResults.put(0, "0");
                            oUpdateResults.put(1, String.valueOf(rows));
                        } else {
                            oUpdateResults.put(0, "E-0001");
                            oUpdateResults.put(1, "Failed To Update 'my_trolley'," + "And I Don't Know Why.");
                        }

                    } else if (sExists.equalsIgnoreCase("1")) {
                        if (bAddifNonExist){
                            oUpdateResults = createTrolleyItem(oProduct);
                        } else {
                            oUpdateResults.put(0, "1");
                            oUpdateResults.put(1, "This item is already in the trolley.");
                        }

                    }


                } else {
                    if (bAddifNonExist){
                        oUpdateResults = createTrolleyItem(oProduct);
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "This item is already in the trolley.");
                    }
                }

            } else {
                oUpdateResults.put(0, "E-0002");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Id-based merge: looks up the line by oProduct's _recid and, if it is present, overwrites it
     * with oProduct, with _qty only when bQuantity is true. A missing id leads to an insert when
     * bAddifNonExist is true. createTrolleyItem does not copy oProduct's _recid into the new line.
     * Scale items skip the lookup and take the insert branch, as in the other merge methods.
     */
    public SparseArray<String> updateTrolleyItem_ID(TrolleyItem oProduct, boolean bQuantity, boolean bAddifNonExist) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{

            if (oProduct != null){

                open();

                if (!oProduct.getScaleItem().equalsIgnoreCase("Y")){

                    // Status "0" here means the id exists, whether or not the line is editable;
                    // unlike the identity checks, no _EDITABLE test is made.
                    oUpdateResults = checkTrolleyItem_ID(oProduct);
                    String sExists = Utils.Number_Map_String(oUpdateResults, 0);

                    if (sExists.equalsIgnoreCase("0")) {

                        // Same mapping as in the other merge methods; the target row is chosen by
                        // id below.
                        ContentValues cv00 = new ContentValues();
                        cv00.put("_TileItem", oProduct.getTileItem());
                        cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                        cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                        cv00.put("_ScaleLine", oProduct.getScaleLine());
                        cv00.put("_ScaleValue", oProduct.getScaleValue());
                        cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                        cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                        cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                        cv00.put("_SINGLES", oProduct.getSingles()); //int
                        cv00.put("_scaleitem", oProduct.getScaleItem());
                        cv00.put("_ScaleType", oProduct.getScaleType());
                        cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                        cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                        cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                        cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                        cv00.put("_OLD_INCL", oProduct.getOldIncl());
                        cv00.put("_VarPromCount", oProduct.getVarPromCount());
                        cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                        cv00.put("_PriceChange", oProduct.getPriceChange());
                        cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                        cv00.put("_co", oProduct.getCO());
                        cv00.put("_branch", oProduct.getBranch());
                        cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                        cv00.put("_stocktype", oProduct.getStockType());
                        cv00.put("_stockcode", oProduct.getStockCode());
                        cv00.put("_packunit", oProduct.getUnits());
                        cv00.put("_barcode", oProduct.getBarcode());
                        cv00.put("_priceexcl", oProduct.getExcl());
                        cv00.put("_priceincl", oProduct.getIncl());
                        if (bQuantity) {
                            cv00.put("_qty", oProduct.getQuantity());
                        }
                        cv00.put("_desc1", oProduct.getDescription1());
                        cv00.put("_desc2", oProduct.getDescription2());
                        cv00.put("_packsize", oProduct.getPackSize());
                        cv00.put("_pricecode", oProduct.getPriceCode());
                        cv00.put("_linkcode", oProduct.getLinkCode());
                        cv00.put("_freeqty", oProduct.getFreeQuantity());
                        cv00.put("_wh", oProduct.getWH());
                        cv00.put("_mup", oProduct.getMUP());
                        cv00.put("_gp", oProduct.getGP());
                        cv00.put("_discp", oProduct.getDiscP());
                        cv00.put("_discv", oProduct.getDiscV());
                        cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                        cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                        cv00.put("_mingp", oProduct.getMinGP());
                        cv00.put("_rounding", oProduct.getRounding());
                        cv00.put("_costexcl", oProduct.getCostExcl());
                        cv00.put("_costincl", oProduct.getCostIncl());
                        cv00.put("_promoexcl", oProduct.getPromoExcl());
                        cv00.put("_promoincl", oProduct.getPromoIncl());
                        cv00.put("_discvalue", oProduct.getDiscountValue());
                        cv00.put("_discType", oProduct.getDiscountType());
                        cv00.put("_promo", oProduct.getPromotion());
                        cv00.put("_promoCode", oProduct.getPromotionCode());
                        cv00.put("_promoType", oProduct.getPromotionType());
                        cv00.put("_RebAmnt", oProduct.getRebAmnt());
                        cv00.put("_max", oProduct.getMaxQuantity());
                        cv00.put("_status", oProduct.getStatus());
                        cv00.put("_pin", oProduct.getPin());
                        cv00.put("_pintype", oProduct.getPinType());
                        cv00.put("_reference", oProduct.getReference());
                        cv00.put("_serial", oProduct.getSerial());
                        cv00.put("_textbody", oProduct.getPinBody());
                        cv00.put("_textheader", oProduct.getPinHeader());
                        cv00.put("_texthelp", oProduct.getPinHelp());
                        cv00.put("_textfooter", oProduct.getPinFooter());
                        cv00.put("_SalesRep", oProduct.getSalesRep());
                        cv00.put("_LineVAT", oProduct.getLineVAT());
                        cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                        cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                        cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                        cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                        cv00.put("_Profit", oProduct.getProfit());
                        cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                        cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                        cv00.put("_LineTotal", oProduct.getLineTotal());
                        cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                        cv00.put("_CostDecimal", oProduct.getCostDecimal());
                        cv00.put("_SellDecimal", oProduct.getSellDecimal());
                        cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                        cv00.put("_PRICE", oProduct.getPrice());
                        cv00.put("_PROMONO", oProduct.getPromotionNo());
                        cv00.put("_DEBDeal", oProduct.getDEBDeal());
                        cv00.put("_SellBelow", oProduct.getSellBelow());
                        cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                        cv00.put("_Dept", oProduct.getDept());
                        cv00.put("_SubDept", oProduct.getSubDept());
                        cv00.put("_MiscGP", oProduct.getMiscGP());
                        cv00.put("_Excl01", oProduct.getExcl01());
                        cv00.put("_Incl01", oProduct.getIncl01());
                        cv00.put("_Price01", oProduct.getPrice01());
                        cv00.put("_vatrate", oProduct.getVATRate());
                        cv00.put("_vatcode", oProduct.getVATCode());
                        cv00.put("_SaleGroup", oProduct.getSaleGroup());
                        cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                        cv00.put("_DRCR", oProduct.getDRCR());
                        cv00.put("_SQMBOX", oProduct.getSQMBOX());
                        cv00.put("_TILESIZE", oProduct.getTILESIZE());
                        cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                        cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                        cv00.put("_CASES", oProduct.getCASES());
                        cv00.put("_PALETTES", oProduct.getPALETTES());
                        cv00.put("_WEIGHT", oProduct.getWEIGHT());
                        cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                        cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                        cv00.put("_SplitQty", oProduct.getSplitQty());
                        cv00.put("_SplitUnits", oProduct.getSplitUnits());
                        cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                        cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());
                        cv00.put("_PickQty", oProduct.getPickQty());
                        cv00.put("_PickBox", oProduct.getPickBox());
                        cv00.put("_SerialTrack", oProduct.getSerialTrack());
                        cv00.put("_Variant", oProduct.getVariant());
                        cv00.put("_SerialCount", oProduct.getSerialCount());
                        cv00.put("_SplitCode", oProduct.getSplitCode());
                        cv00.put("_OnHand", oProduct.getOnHand());
                        cv00.put("_NegativeQty", oProduct.getNegativeQty());
                        cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                        cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                        cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                        cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                        cv00.put("_FreePerQty", oProduct.getFreePerQty());
                        cv00.put("_BINLOCATION", oProduct.getBinLocation());
                        cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                        cv00.put("_DispatchBox", oProduct.getDispatchBox());
                        cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                        cv00.put("_QTYBalance", oProduct.getQTYBalance());
                        cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                        cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                        cv00.put("_Supervisor2", oProduct.getSupervisor2());
                        cv00.put("_BaseType", oProduct.getBaseType());
                        cv00.put("_BaseRef", oProduct.getBaseRef());
                        cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                        cv00.put("_BasePrice", oProduct.getBasePrice());
                        cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                        cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                        cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                        cv00.put("_EDITABLE", oProduct.getEditable());
                        cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());
                        cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                        cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                        cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                        cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                        cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                        cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                        if (database == null || !database.isOpen()) {
                            open();
                        }

                        // Updates by id only, so this touches at most the rows that carry
                        // oProduct's _recid.
                        long rows = database.update(
                                "my_trolley",
                                cv00,
                                "_recid= '" + oProduct.getRecID() + "'",
                                null);

                        if (rows > 0){
                            oUpdateResults.put(0, "0");
                            oUpdateResults.put(1, String.valueOf(rows));
                        } else {
                            oUpdateResults.put(0, "E-0001");
                            oUpdateResults.put(1, "Failed To Update 'my_trolley'," + "And I Don't Know Why.");
                        }

                    } else if (sExists.equalsIgnoreCase("1")) {
                        if (bAddifNonExist){
                            oUpdateResults = createTrolleyItem(oProduct);
                        } else {
                            oUpdateResults.put(0, "1");
                            oUpdateResults.put(1, "This item is already in the trolley.");
                        }

                    }


                } else {
                    if (bAddifNonExist){
                        oUpdateResults = createTrolleyItem(oProduct);
                    } else {
                        oUpdateResults.put(0, "1");
                        oUpdateResults.put(1, "This item is already in the trolley.");
                    }
                }

            } else {
                oUpdateResults.put(0, "E-0002");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }
         return oUpdateResults;

    }

    /**
     * Inserts oProduct as a new my_trolley line without looking for duplicates; the merge methods
     * call it once their lookup fails. Key 0 is "0" with the new row id in key 1, "E-0001" when
     * insert reports a failure, "E-0002" for a null product, and "E-0006" on exceptions.
     */
    public SparseArray<String> createTrolleyItem(TrolleyItem oProduct) {

        SparseArray<String> oUpdateResults = new SparseArray<>();

        try{

            // The handle is opened before the null test, so even a null product fetches it.
            open();

            if (oProduct != null){

                ContentValues cv00 = new ContentValues();
                // Puts the same columns as the updates, in a slightly different order that has no
                // effect on the stored row.
                cv00.put("_TileItem", oProduct.getTileItem());
                cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                cv00.put("_ScaleLine", oProduct.getScaleLine());
                cv00.put("_ScaleValue", oProduct.getScaleValue());
                cv00.put("_scaleitem", oProduct.getScaleItem());
                cv00.put("_ScaleType", oProduct.getScaleType());
                cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                cv00.put("_SINGLES", oProduct.getSingles()); //int
                cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                cv00.put("_OLD_INCL", oProduct.getOldIncl());
                cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                cv00.put("_VarPromCount", oProduct.getVarPromCount());
                cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                cv00.put("_PriceChange", oProduct.getPriceChange());
                cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                cv00.put("_co", oProduct.getCO());
                cv00.put("_branch", oProduct.getBranch());
                cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                cv00.put("_stocktype", oProduct.getStockType());
                cv00.put("_stockcode", oProduct.getStockCode());
                cv00.put("_packunit", oProduct.getUnits());
                cv00.put("_barcode", oProduct.getBarcode());
                cv00.put("_priceexcl", oProduct.getExcl());
                cv00.put("_priceincl", oProduct.getIncl());
                // Unlike the merge updates, _qty is always written on insert.
                cv00.put("_qty", oProduct.getQuantity());
                cv00.put("_desc1", oProduct.getDescription1());
                cv00.put("_desc2", oProduct.getDescription2());
                cv00.put("_packsize", oProduct.getPackSize());
                cv00.put("_pricecode", oProduct.getPriceCode());
                cv00.put("_linkcode", oProduct.getLinkCode());
                cv00.put("_freeqty", oProduct.getFreeQuantity());
                cv00.put("_wh", oProduct.getWH());
                cv00.put("_mup", oProduct.getMUP());
                cv00.put("_gp", oProduct.getGP());
                cv00.put("_discp", oProduct.getDiscP());
                cv00.put("_discv", oProduct.getDiscV());
                cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                cv00.put("_mingp", oProduct.getMinGP());
                cv00.put("_rounding", oProduct.getRounding());
                cv00.put("_costexcl", oProduct.getCostExcl());
                cv00.put("_costincl", oProduct.getCostIncl());
                cv00.put("_promoexcl", oProduct.getPromoExcl());
                cv00.put("_promoincl", oProduct.getPromoIncl());
                cv00.put("_discvalue", oProduct.getDiscountValue());
                cv00.put("_discType", oProduct.getDiscountType());
                cv00.put("_promo", oProduct.getPromotion());
                cv00.put("_promoCode", oProduct.getPromotionCode());
                cv00.put("_promoType", oProduct.getPromotionType());
                cv00.put("_RebAmnt", oProduct.getRebAmnt());
                cv00.put("_max", oProduct.getMaxQuantity());
                cv00.put("_status", oProduct.getStatus());
                cv00.put("_pin", oProduct.getPin());
                cv00.put("_pintype", oProduct.getPinType());
                cv00.put("_reference", oProduct.getReference());
                cv00.put("_serial", oProduct.getSerial());
                cv00.put("_textbody", oProduct.getPinBody());
                cv00.put("_textheader", oProduct.getPinHeader());
                cv00.put("_texthelp", oProduct.getPinHelp());
                cv00.put("_textfooter", oProduct.getPinFooter());
                cv00.put("_SalesRep", oProduct.getSalesRep());
                cv00.put("_LineVAT", oProduct.getLineVAT());
                cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                cv00.put("_Profit", oProduct.getProfit());
                cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                cv00.put("_LineTotal", oProduct.getLineTotal());
                cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                cv00.put("_CostDecimal", oProduct.getCostDecimal());
                cv00.put("_SellDecimal", oProduct.getSellDecimal());
                cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                cv00.put("_PRICE", oProduct.getPrice());
                cv00.put("_PROMONO", oProduct.getPromotionNo());
                cv00.put("_DEBDeal", oProduct.getDEBDeal());
                cv00.put("_SellBelow", oProduct.getSellBelow());
                cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                cv00.put("_Dept", oProduct.getDept());
                cv00.put("_SubDept", oProduct.getSubDept());
                cv00.put("_MiscGP", oProduct.getMiscGP());
                cv00.put("_Excl01", oProduct.getExcl01());
                cv00.put("_Incl01", oProduct.getIncl01());
                cv00.put("_Price01", oProduct.getPrice01());
                cv00.put("_vatrate", oProduct.getVATRate());
                cv00.put("_vatcode", oProduct.getVATCode());
                cv00.put("_SaleGroup", oProduct.getSaleGroup());
                cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                cv00.put("_DRCR", oProduct.getDRCR());
                cv00.put("_SQMBOX", oProduct.getSQMBOX());
                cv00.put("_TILESIZE", oProduct.getTILESIZE());
                cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                cv00.put("_CASES", oProduct.getCASES());
                cv00.put("_PALETTES", oProduct.getPALETTES());
                cv00.put("_WEIGHT", oProduct.getWEIGHT());
                cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                cv00.put("_SplitQty", oProduct.getSplitQty());
                cv00.put("_SplitUnits", oProduct.getSplitUnits());
                cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());

                cv00.put("_PickQty", oProduct.getPickQty());
                cv00.put("_PickBox", oProduct.getPickBox());
                cv00.put("_SerialTrack", oProduct.getSerialTrack());
                cv00.put("_Variant", oProduct.getVariant());
                cv00.put("_SerialCount", oProduct.getSerialCount());
                cv00.put("_SplitCode", oProduct.getSplitCode());
                cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                cv00.put("_FreePerQty", oProduct.getFreePerQty());

                cv00.put("_OnHand", oProduct.getOnHand());
                cv00.put("_NegativeQty", oProduct.getNegativeQty());
                cv00.put("_BINLOCATION", oProduct.getBinLocation());

                cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                cv00.put("_DispatchBox", oProduct.getDispatchBox());
                cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                cv00.put("_QTYBalance", oProduct.getQTYBalance());
                cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                cv00.put("_Supervisor2", oProduct.getSupervisor2());
                cv00.put("_BaseType", oProduct.getBaseType());
                cv00.put("_BaseRef", oProduct.getBaseRef());
                cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                cv00.put("_BasePrice", oProduct.getBasePrice());

                cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                cv00.put("_EDITABLE", oProduct.getEditable());
                cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());

                cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                // insert returns -1 instead of throwing when the row is rejected, so failure is
                // detected through the returned id. No _recid was put, so the id passed back is
                // the row ID insert reports.
                long rowID = database.insert(
                        "my_trolley",
                        null,
                        cv00);

                if (rowID > 0){
                    oUpdateResults.put(0, "0");
                    oUpdateResults.put(1, String.valueOf(rowID));
                } else {
                    oUpdateResults.put(0, "E-0001");
                    oUpdateResults.put(1, "Failed To Insert Into 'my_trolley'," + "And I Don't Know Why.");
                }

            } else {
                oUpdateResults.put(0, "E-0002");
                oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
            oUpdateResults.put(0, "E-0006");
            oUpdateResults.put(1, e.getMessage());
        }

        return oUpdateResults;

    }

    /**
     * Inserts a whole list of lines in one exclusive transaction, which commits them together
     * rather than one by one. A failure while building or inserting one item is logged and the
     * loop moves on to the next, so the rest still commit. insert failures that return -1 are not
     * checked, and nothing is returned.
     */
    public void createTrolleyItem(List<TrolleyItem> list) {

        try{

            if (database == null || !database.isOpen()) {
                open();
            }
            // beginTransaction is exclusive, unlike the non-exclusive one BeginQuery opens. When
            // called inside a BeginQuery block, it nests in that outer transaction.
            database.beginTransaction();

            for (TrolleyItem oProduct : list) {

                // The per-item try keeps one bad item, such as a null entry in the list, from
                // abandoning the batch.
                try{

                    ContentValues cv00 = new ContentValues();
                    // Per item, this is the same mapping as the single-item createTrolleyItem. A
                    // fresh ContentValues each time means no value carries over from the previous
                    // item.
                    cv00.put("_TileItem", oProduct.getTileItem());
                    cv00.put("_PromoFromQTY", oProduct.getPromoFromQty());
                    cv00.put("_PromoToQTY", oProduct.getPromoToQty());
                    cv00.put("_ScaleLine", oProduct.getScaleLine());
                    cv00.put("_ScaleValue", oProduct.getScaleValue());
                    cv00.put("_scaleitem", oProduct.getScaleItem());
                    cv00.put("_ScaleType", oProduct.getScaleType());
                    cv00.put("_ONLAYBYE", oProduct.getOnLaybye()); //Float
                    cv00.put("_ONDISPATCH", oProduct.getOnDispatch()); //Float
                    cv00.put("_AVAILABLE", oProduct.getOnAvailable()); //Float
                    cv00.put("_SINGLES", oProduct.getSingles()); //int
                    cv00.put("_KIT_FUNCTION", oProduct.getKitFunction());
                    cv00.put("_OrdItemUnits", oProduct.getOrdItemUnits());
                    cv00.put("_OLD_EXCL", oProduct.getOldExcl());
                    cv00.put("_OLD_INCL", oProduct.getOldIncl());
                    cv00.put("_OLD_PRICE", oProduct.getOldPrice());
                    cv00.put("_VarPromCount", oProduct.getVarPromCount());
                    cv00.put("_VarPromMulti", oProduct.getVarPromMulti());
                    cv00.put("_PriceChange", oProduct.getPriceChange());
                    cv00.put("_SplitRemQty", oProduct.getSplitRemQty());
                    cv00.put("_co", oProduct.getCO());
                    cv00.put("_branch", oProduct.getBranch());
                    cv00.put("_CHANGEPRICE", oProduct.getChangeSelling());
                    cv00.put("_stocktype", oProduct.getStockType());
                    cv00.put("_stockcode", oProduct.getStockCode());
                    cv00.put("_packunit", oProduct.getUnits());
                    cv00.put("_barcode", oProduct.getBarcode());
                    cv00.put("_priceexcl", oProduct.getExcl());
                    cv00.put("_priceincl", oProduct.getIncl());
                    cv00.put("_qty", oProduct.getQuantity());
                    cv00.put("_desc1", oProduct.getDescription1());
                    cv00.put("_desc2", oProduct.getDescription2());
                    cv00.put("_packsize", oProduct.getPackSize());
                    cv00.put("_pricecode", oProduct.getPriceCode());
                    cv00.put("_linkcode", oProduct.getLinkCode());
                    cv00.put("_freeqty", oProduct.getFreeQuantity());
                    cv00.put("_wh", oProduct.getWH());
                    cv00.put("_mup", oProduct.getMUP());
                    cv00.put("_gp", oProduct.getGP());
                    cv00.put("_discp", oProduct.getDiscP());
                    cv00.put("_discv", oProduct.getDiscV());
                    cv00.put("_maxdiscp", oProduct.getMaxDiscP());
                    cv00.put("_maxdiscv", oProduct.getMaxDiscV());
                    cv00.put("_mingp", oProduct.getMinGP());
                    cv00.put("_rounding", oProduct.getRounding());
                    cv00.put("_costexcl", oProduct.getCostExcl());
                    cv00.put("_costincl", oProduct.getCostIncl());
                    cv00.put("_promoexcl", oProduct.getPromoExcl());
                    cv00.put("_promoincl", oProduct.getPromoIncl());
                    cv00.put("_discvalue", oProduct.getDiscountValue());
                    cv00.put("_discType", oProduct.getDiscountType());
                    cv00.put("_promo", oProduct.getPromotion());
                    cv00.put("_promoCode", oProduct.getPromotionCode());
                    cv00.put("_promoType", oProduct.getPromotionType());
                    cv00.put("_RebAmnt", oProduct.getRebAmnt());
                    cv00.put("_max", oProduct.getMaxQuantity());
                    cv00.put("_status", oProduct.getStatus());
                    cv00.put("_pin", oProduct.getPin());
                    cv00.put("_pintype", oProduct.getPinType());
                    cv00.put("_reference", oProduct.getReference());
                    cv00.put("_serial", oProduct.getSerial());
                    cv00.put("_textbody", oProduct.getPinBody());
                    cv00.put("_textheader", oProduct.getPinHeader());
                    cv00.put("_texthelp", oProduct.getPinHelp());
                    cv00.put("_textfooter", oProduct.getPinFooter());
                    cv00.put("_SalesRep", oProduct.getSalesRep());
                    cv00.put("_LineVAT", oProduct.getLineVAT());
                    cv00.put("_LineTotalExcl", oProduct.getLineTotalExcl());
                    cv00.put("_LineTotalIncl", oProduct.getLineTotalIncl());
                    cv00.put("_LineTotalCostExcl", oProduct.getLineTotalCostExcl());
                    cv00.put("_LineTotalCostIncl", oProduct.getLineTotalCostIncl());
                    cv00.put("_Profit", oProduct.getProfit());
                    cv00.put("_AvgCostIncl", oProduct.getAvgCostIncl());
                    cv00.put("_AvgCostExcl", oProduct.getAvgCostExcl());
                    cv00.put("_LineTotal", oProduct.getLineTotal());
                    cv00.put("_QtyDecimal", oProduct.getQtyDecimal());
                    cv00.put("_CostDecimal", oProduct.getCostDecimal());
                    cv00.put("_SellDecimal", oProduct.getSellDecimal());
                    cv00.put("_QTYInvoice", oProduct.getQTYInvoice());
                    cv00.put("_PRICE", oProduct.getPrice());
                    cv00.put("_PROMONO", oProduct.getPromotionNo());
                    cv00.put("_DEBDeal", oProduct.getDEBDeal());
                    cv00.put("_SellBelow", oProduct.getSellBelow());
                    cv00.put("_TrueMiscItem", oProduct.getTrueMiscItem());
                    cv00.put("_Dept", oProduct.getDept());
                    cv00.put("_SubDept", oProduct.getSubDept());
                    cv00.put("_MiscGP", oProduct.getMiscGP());
                    cv00.put("_Excl01", oProduct.getExcl01());
                    cv00.put("_Incl01", oProduct.getIncl01());
                    cv00.put("_Price01", oProduct.getPrice01());
                    cv00.put("_vatrate", oProduct.getVATRate());
                    cv00.put("_vatcode", oProduct.getVATCode());
                    cv00.put("_SaleGroup", oProduct.getSaleGroup());
                    cv00.put("_DIMENSIONS", oProduct.getDIMENSIONS());
                    cv00.put("_DRCR", oProduct.getDRCR());
                    cv00.put("_SQMBOX", oProduct.getSQMBOX());
                    cv00.put("_TILESIZE", oProduct.getTILESIZE());
                    cv00.put("_TILEGRADE", oProduct.getTILEGRADE());
                    cv00.put("_NOOFBOX", oProduct.getNOOFBOX());
                    cv00.put("_CASES", oProduct.getCASES());
                    cv00.put("_PALETTES", oProduct.getPALETTES());
                    cv00.put("_WEIGHT", oProduct.getWEIGHT());
                    cv00.put("_LINEWEIGHT", oProduct.getLineWEIGHT());
                    cv00.put("_LoyaltyPnts", oProduct.getLoyaltyPnts());
                    cv00.put("_SplitQty", oProduct.getSplitQty());
                    cv00.put("_SplitUnits", oProduct.getSplitUnits());
                    cv00.put("_SplitPriceExcl", oProduct.getSplitPriceExcl());
                    cv00.put("_SplitPriceIncl", oProduct.getSplitPriceIncl());

                    cv00.put("_PickQty", oProduct.getPickQty());
                    cv00.put("_PickBox", oProduct.getPickBox());
                    cv00.put("_SerialTrack", oProduct.getSerialTrack());
                    cv00.put("_Variant", oProduct.getVariant());
                    cv00.put("_SerialCount", oProduct.getSerialCount());
                    cv00.put("_SplitCode", oProduct.getSplitCode());
                    cv00.put("_FreeStockCode", oProduct.getFreeStockCode());
                    cv00.put("_FreeLinkCode", oProduct.getFreeLinkCode());
                    cv00.put("_FreeDescription01", oProduct.getFreeDescription01());
                    cv00.put("_FreeStockQty", oProduct.getFreeStockQty());
                    cv00.put("_FreePerQty", oProduct.getFreePerQty());

                    cv00.put("_OnHand", oProduct.getOnHand());
                    cv00.put("_NegativeQty", oProduct.getNegativeQty());
                    cv00.put("_BINLOCATION", oProduct.getBinLocation());

                    cv00.put("_RebAvgAmnt", oProduct.getRebAvgAmnt());
                    cv00.put("_DispatchBox", oProduct.getDispatchBox());
                    cv00.put("_DispatchBranch", oProduct.getDispatchBranch());
                    cv00.put("_QTYBalance", oProduct.getQTYBalance());
                    cv00.put("_QTYRETURNED", oProduct.getQTYRETURNED());
                    cv00.put("_SUPERVISOR", oProduct.getSUPERVISOR());
                    cv00.put("_Supervisor2", oProduct.getSupervisor2());
                    cv00.put("_BaseType", oProduct.getBaseType());
                    cv00.put("_BaseRef", oProduct.getBaseRef());
                    cv00.put("_BasePriceCode", oProduct.getBasePriceCode());
                    cv00.put("_BasePrice", oProduct.getBasePrice());

                    cv00.put("_DebDealExcl", oProduct.getDebDealExcl());
                    cv00.put("_DebDealIncl", oProduct.getDebDealIncl());
                    cv00.put("_AuthoriseCode", oProduct.getAuthoriseCode());
                    cv00.put("_EDITABLE", oProduct.getEditable());
                    cv00.put("_CUSTOM_VATRATE", oProduct.getCustomVATRate());

                    cv00.put("COLUMN_SizeItem", oProduct.SizeItem);
                    cv00.put("COLUMN_DispatchItem", oProduct.DispatchItem);
                    cv00.put("COLUMN_SizeCode", oProduct.SizeCode);
                    cv00.put("COLUMN_ColorCode", oProduct.COLORCODE);
                    cv00.put("COLUMN_SizeGrpCode", oProduct.SIZEGRPCODE);
                    cv00.put("COLUMN_DispatchID", oProduct.DispatchID);

                    database.insert(
                            "my_trolley",
                            null,
                            cv00);

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }

            }

            // Marking success and then ending commits everything inserted in the loop.
            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }

    }

    // Trolley Items
    private TrolleyItem cursorToTrolleyItem(Cursor cursor) {

        // Builds a TrolleyItem from the cursor's current row. The caller positions the cursor and
        // must have queried with allTrolley so that every named column exists. Columns read with
        // getInt yield whole numbers even when a fraction is stored.
        TrolleyItem oItem = new TrolleyItem();

        oItem.setTileItem(cursor.getString(cursor.getColumnIndex("_TileItem")));
        oItem.setPromoFromQty(cursor.getFloat(cursor.getColumnIndex("_PromoFromQTY")));
        oItem.setPromoToQty(cursor.getFloat(cursor.getColumnIndex("_PromoToQTY")));
        oItem.setEditable(cursor.getString(cursor.getColumnIndex("_EDITABLE")));
        oItem.setScaleLine(cursor.getString(cursor.getColumnIndex("_ScaleLine")));
        oItem.setScaleValue(cursor.getFloat(cursor.getColumnIndex("_ScaleValue")));
        oItem.setScaleItem(cursor.getString(cursor.getColumnIndex("_scaleitem")));
        oItem.setScaleType(cursor.getString(cursor.getColumnIndex("_ScaleType")));
        oItem.setOnLaybye(cursor.getFloat(cursor.getColumnIndex("_ONLAYBYE")));
        oItem.setOnDispatch(cursor.getFloat(cursor.getColumnIndex("_ONDISPATCH")));
        oItem.setOnAvailable(cursor.getFloat(cursor.getColumnIndex("_AVAILABLE")));
        oItem.setSingles(cursor.getInt(cursor.getColumnIndex("_SINGLES")));

        oItem.setKitFunction(cursor.getString(cursor.getColumnIndex("_KIT_FUNCTION")));
        oItem.setOrdItemUnits(cursor.getInt(cursor.getColumnIndex("_OrdItemUnits")));
        oItem.setOldPrice(cursor.getFloat(cursor.getColumnIndex("_OLD_PRICE")));
        oItem.setOldExcl(cursor.getFloat(cursor.getColumnIndex("_OLD_EXCL")));
        oItem.setOldIncl(cursor.getFloat(cursor.getColumnIndex("_OLD_INCL")));
        oItem.setVarPromCount(cursor.getFloat(cursor.getColumnIndex("_VarPromCount")));
        oItem.setVarPromMulti(cursor.getFloat(cursor.getColumnIndex("_VarPromMulti")));
        oItem.setSplitRemQty(cursor.getFloat(cursor.getColumnIndex("_SplitRemQty")));
        oItem.setPriceChange(cursor.getString(cursor.getColumnIndex("_PriceChange")));

        oItem.setCO(cursor.getString(cursor.getColumnIndex("_co")));
        oItem.setBranch(cursor.getString(cursor.getColumnIndex("_branch")));
        // _recid is read back here although the writers never set it, so only items that came
        // through this method carry the table's id for the id-based methods.
        oItem.setRecID(cursor.getInt(cursor.getColumnIndex("_recid")));

        oItem.setStockCode(cursor.getString(cursor.getColumnIndex("_stockcode")));
        oItem.setBarcode(cursor.getString(cursor.getColumnIndex("_barcode")));
        oItem.setDescription1(cursor.getString(cursor.getColumnIndex("_desc1")));
        oItem.setDescription2(cursor.getString(cursor.getColumnIndex("_desc2")));
        oItem.setUnits(cursor.getInt(cursor.getColumnIndex("_packunit")));
        // _qty is read as a float, so fractional quantities survive the round trip.
        oItem.setQuantity(cursor.getFloat(cursor.getColumnIndex("_qty")));
        oItem.setIncl(cursor.getFloat(cursor.getColumnIndex("_priceincl")));
        oItem.setExcl(cursor.getFloat(cursor.getColumnIndex("_priceexcl")));
        oItem.setPackSize(cursor.getString(cursor.getColumnIndex("_packsize")));
        oItem.setPriceCode(cursor.getString(cursor.getColumnIndex("_pricecode")));
        oItem.setStockType(cursor.getString(cursor.getColumnIndex("_stocktype")));
        oItem.setLinkCode(cursor.getString(cursor.getColumnIndex("_linkcode")));
        oItem.setFreeQuantity(cursor.getFloat(cursor.getColumnIndex("_freeqty")));
        oItem.setWH(cursor.getString(cursor.getColumnIndex("_wh")));
        oItem.setMUP(cursor.getFloat(cursor.getColumnIndex("_mup")));
        oItem.setGP(cursor.getFloat(cursor.getColumnIndex("_gp")));
        oItem.setDiscP(cursor.getFloat(cursor.getColumnIndex("_discp")));
        oItem.setDiscV(cursor.getFloat(cursor.getColumnIndex("_discv")));
        oItem.setMaxDiscP(cursor.getFloat(cursor.getColumnIndex("_maxdiscp")));
        oItem.setMaxDiscV(cursor.getFloat(cursor.getColumnIndex("_maxdiscv")));
        oItem.setMinGP(cursor.getFloat(cursor.getColumnIndex("_mingp")));
        oItem.setRounding(cursor.getString(cursor.getColumnIndex("_rounding")));
        oItem.setCostExcl(cursor.getFloat(cursor.getColumnIndex("_costexcl")));
        oItem.setCostIncl(cursor.getFloat(cursor.getColumnIndex("_costincl")));
        oItem.setPromoExcl(cursor.getFloat(cursor.getColumnIndex("_promoexcl")));
        oItem.setPromoIncl(cursor.getFloat(cursor.getColumnIndex("_promoincl")));
        oItem.setDiscountValue(cursor.getFloat(cursor.getColumnIndex("_discvalue")));
        oItem.setDiscountType(cursor.getString(cursor.getColumnIndex("_discType")));
        oItem.setPromotion(cursor.getString(cursor.getColumnIndex("_promo")));
        oItem.setPromotionCode(cursor.getString(cursor.getColumnIndex("_promoCode")));
        oItem.setPromotionType(cursor.getString(cursor.getColumnIndex("_promoType")));
        oItem.setRebAmnt(cursor.getFloat(cursor.getColumnIndex("_RebAmnt")));

        oItem.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
        oItem.setMaxQuantity(cursor.getFloat(cursor.getColumnIndex("_max")));

        oItem.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
        oItem.setPinType(cursor.getString(cursor.getColumnIndex("_pintype")));
        oItem.setSerial(cursor.getString(cursor.getColumnIndex("_serial")));
        oItem.setReference(cursor.getString(cursor.getColumnIndex("_reference")));

        oItem.setPinHeader(cursor.getString(cursor.getColumnIndex("_textheader")));
        oItem.setPinBody(cursor.getString(cursor.getColumnIndex("_textbody")));
        oItem.setPinFooter(cursor.getString(cursor.getColumnIndex("_textfooter")));
        oItem.setPinHelp(cursor.getString(cursor.getColumnIndex("_texthelp")));

        oItem.setSalesRep(cursor.getString(cursor.getColumnIndex("_SalesRep")));
        oItem.setLineVAT(cursor.getFloat(cursor.getColumnIndex("_LineVAT")));
        oItem.setLineTotalExcl(cursor.getFloat(cursor.getColumnIndex("_LineTotalExcl")));
        oItem.setLineTotalIncl(cursor.getFloat(cursor.getColumnIndex("_LineTotalIncl")));
        oItem.setLineTotalCostExcl(cursor.getFloat(cursor.getColumnIndex("_LineTotalCostExcl")));
        oItem.setLineTotalCostIncl(cursor.getFloat(cursor.getColumnIndex("_LineTotalCostIncl")));
        oItem.setProfit(cursor.getFloat(cursor.getColumnIndex("_Profit")));
        oItem.setAvgCostIncl(cursor.getFloat(cursor.getColumnIndex("_AvgCostIncl")));
        oItem.setAvgCostExcl(cursor.getFloat(cursor.getColumnIndex("_AvgCostExcl")));
        oItem.setLineTotal(cursor.getFloat(cursor.getColumnIndex("_LineTotal")));
        oItem.setQtyDecimal(cursor.getInt(cursor.getColumnIndex("_QtyDecimal")));
        oItem.setCostDecimal(cursor.getInt(cursor.getColumnIndex("_CostDecimal")));
        oItem.setSellDecimal(cursor.getInt(cursor.getColumnIndex("_SellDecimal")));
        oItem.setQTYInvoice(cursor.getFloat(cursor.getColumnIndex("_QTYInvoice")));

        oItem.setPrice(cursor.getFloat(cursor.getColumnIndex("_PRICE")));
        oItem.setPromotionNo(cursor.getString(cursor.getColumnIndex("_PROMONO")));
        oItem.setDEBDeal(cursor.getString(cursor.getColumnIndex("_DEBDeal")));
        oItem.setSellBelow(cursor.getString(cursor.getColumnIndex("_SellBelow")));
        oItem.setTrueMiscItem(cursor.getString(cursor.getColumnIndex("_TrueMiscItem")));
        oItem.setDept(cursor.getString(cursor.getColumnIndex("_Dept")));
        oItem.setSubDept(cursor.getString(cursor.getColumnIndex("_SubDept")));
        oItem.setMiscGP(cursor.getFloat(cursor.getColumnIndex("_MiscGP")));
        oItem.setExcl01(cursor.getFloat(cursor.getColumnIndex("_Excl01")));
        oItem.setIncl01(cursor.getFloat(cursor.getColumnIndex("_Incl01")));
        oItem.setPrice01(cursor.getFloat(cursor.getColumnIndex("_Price01")));

        oItem.setVATCode(cursor.getString(cursor.getColumnIndex("_vatcode")));
        oItem.setVATRate(cursor.getFloat(cursor.getColumnIndex("_vatrate")));

        oItem.setSaleGroup(cursor.getString(cursor.getColumnIndex("_SaleGroup")));
        oItem.setDIMENSIONS(cursor.getFloat(cursor.getColumnIndex("_DIMENSIONS")));
        oItem.setDRCR(cursor.getString(cursor.getColumnIndex("_DRCR")));

        oItem.setSQMBOX(cursor.getFloat(cursor.getColumnIndex("_SQMBOX")));
        oItem.setTILESIZE(cursor.getString(cursor.getColumnIndex("_TILESIZE")));
        oItem.setTILEGRADE(cursor.getString(cursor.getColumnIndex("_TILEGRADE")));
        oItem.setNOOFBOX(cursor.getInt(cursor.getColumnIndex("_NOOFBOX")));
        oItem.setCASES(cursor.getFloat(cursor.getColumnIndex("_CASES")));
        oItem.setPALETTES(cursor.getFloat(cursor.getColumnIndex("_PALETTES")));
        oItem.setWEIGHT(cursor.getFloat(cursor.getColumnIndex("_WEIGHT")));
        oItem.setLineWEIGHT(cursor.getFloat(cursor.getColumnIndex("_LINEWEIGHT")));
        // _SplitCode is read as an int here, while cursorToTrolleyItemSub reads its own _SplitCode
        // as text.
        oItem.setSplitCode(cursor.getInt(cursor.getColumnIndex("_SplitCode")));
        oItem.setLoyaltyPnts(cursor.getInt(cursor.getColumnIndex("_LoyaltyPnts")));

        oItem.setSplitQty(cursor.getInt(cursor.getColumnIndex("_SplitQty")));
        oItem.setSplitUnits(cursor.getInt(cursor.getColumnIndex("_SplitUnits")));
        oItem.setSplitPriceExcl(cursor.getFloat(cursor.getColumnIndex("_SplitPriceExcl")));
        oItem.setSplitPriceIncl(cursor.getFloat(cursor.getColumnIndex("_SplitPriceIncl")));
        oItem.setPickQty(cursor.getFloat(cursor.getColumnIndex("_PickQty")));
        oItem.setPickBox(cursor.getInt(cursor.getColumnIndex("_PickBox")));

        oItem.setSerialTrack(cursor.getString(cursor.getColumnIndex("_SerialTrack")));
        oItem.setVariant(cursor.getString(cursor.getColumnIndex("_Variant")));
        oItem.setSerialCount(cursor.getInt(cursor.getColumnIndex("_SerialCount")));

        oItem.setOnHand(cursor.getFloat(cursor.getColumnIndex("_OnHand")));
        oItem.setNegativeQty(cursor.getString(cursor.getColumnIndex("_NegativeQty")));

        oItem.setFreeStockCode(cursor.getString(cursor.getColumnIndex("_FreeStockCode")));
        oItem.setFreeLinkCode(cursor.getString(cursor.getColumnIndex("_FreeLinkCode")));
        oItem.setFreeDescription01(cursor.getString(cursor.getColumnIndex("_FreeDescription01")));
        oItem.setFreeStockQty(cursor.getFloat(cursor.getColumnIndex("_FreeStockQty")));
        oItem.setFreePerQty(cursor.getFloat(cursor.getColumnIndex("_FreePerQty")));
        oItem.setBinLocation(cursor.getString(cursor.getColumnIndex("_BINLOCATION")));

        oItem.setRebAvgAmnt(cursor.getFloat(cursor.getColumnIndex("_RebAvgAmnt")));

        oItem.setDispatchBox(cursor.getInt(cursor.getColumnIndex("_DispatchBox")));
        oItem.setDispatchBranch(cursor.getString(cursor.getColumnIndex("_DispatchBranch")));
        oItem.setQTYBalance(cursor.getFloat(cursor.getColumnIndex("_QTYBalance")));
        oItem.setQTYRETURNED(cursor.getFloat(cursor.getColumnIndex("_QTYRETURNED")));
        oItem.setSUPERVISOR(cursor.getString(cursor.getColumnIndex("_SUPERVISOR")));
        oItem.setSupervisor2(cursor.getString(cursor.getColumnIndex("_Supervisor2")));
        oItem.setBaseType(cursor.getString(cursor.getColumnIndex("_BaseType")));
        oItem.setBaseRef(cursor.getString(cursor.getColumnIndex("_BaseRef")));
        oItem.setBasePriceCode(cursor.getString(cursor.getColumnIndex("_BasePriceCode")));
        oItem.setBasePrice(cursor.getFloat(cursor.getColumnIndex("_BasePrice")));

        oItem.setChangeSelling(cursor.getString(cursor.getColumnIndex("_CHANGEPRICE")));

        oItem.setDebDealExcl(cursor.getFloat(cursor.getColumnIndex("_DebDealExcl")));
        oItem.setDebDealIncl(cursor.getFloat(cursor.getColumnIndex("_DebDealIncl")));
        oItem.setAuthoriseCode(cursor.getString(cursor.getColumnIndex("_AuthoriseCode")));

        oItem.setCustomVATRate(cursor.getFloat(cursor.getColumnIndex("_CUSTOM_VATRATE")));

        // The six COLUMN_ values go through Utils helpers by column name and land in public
        // fields, matching how the writers put them.
        oItem.SizeItem = Utils.getCursorString(cursor, "COLUMN_SizeItem");
        oItem.DispatchItem = Utils.getCursorString(cursor, "COLUMN_DispatchItem");
        oItem.SizeCode = Utils.getCursorString(cursor, "COLUMN_SizeCode");
        oItem.COLORCODE = Utils.getCursorString(cursor, "COLUMN_ColorCode");
        oItem.SIZEGRPCODE = Utils.getCursorString(cursor, "COLUMN_SizeGrpCode");
        oItem.DispatchID = Utils.getCursorINT(cursor, "COLUMN_DispatchID");

        return oItem;
    }


    /**
     * Returns the total _qty of all lines in oProduct's variant, locked ones included. It first
     * calls VariantTrolleyItemUpdate, so summing also writes oProduct's row and resets the
     * variant's editable lines to _OLD_PRICE according to sVAT. An error leaves the starting value
     * 0.
     */
    public float svp_Sum_Variant_Quantity(TrolleyItem oProduct, String sVAT){

        float fQuantity = 0;

        try {

            // This call has side effects: it rewrites oProduct's row and the variant's prices
            // before the total is taken, so the sum sees the quantities as stored after that
            // write.
            VariantTrolleyItemUpdate(oProduct, sVAT);

            open();
            // SUM over the variant's rows comes back as a single row aliased _qty. With no
            // matching rows that row still exists, but its value is NULL.
            String[] COLUMNS = new String[]{
                    "SUM(_qty) AS _qty"
            };
            String WHEREMySQL = "_Variant=? ";

            Cursor cursor = database.query(
                    "my_trolley",
                    COLUMNS,
                    WHEREMySQL,
                    new String[]{String.valueOf(oProduct.getVariant())},
                    null,
                    null,
                    null);

            if (cursor != null) {

                // An if rather than a loop, because the aggregate returns exactly one row.
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    fQuantity = fQuantity + cursor.getFloat(cursor.getColumnIndex("_qty"));

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return fQuantity;
    }

    /**
     * Totals _qty of the other lines with oProduct's stock code and link code that have _promo
     * 'Y', leaving out oProduct's own line by _recid. With promotion lines of 2 and 3 plus
     * oProduct's own line of 4, the result is 5. Returns 0 on error.
     */
    public float svp_Sum_Item_Quantity(TrolleyItem oProduct){

        float fQuantity = 0;

        try {

            open();
            String[] COLUMNS = new String[]{
                    "SUM(_qty) AS _qty"
            };
            // _promo must be exactly 'Y'; lines with other values or NULL are left out of the sum.
            String WHEREMySQL = "_stockcode=? AND _linkcode=? AND (_promo ='Y' ) AND _recid<>?";

            Cursor cursor = database.query(
                    "my_trolley",
                    COLUMNS,
                    WHEREMySQL,
                    new String[]{String.valueOf(oProduct.getStockCode()), String.valueOf(oProduct.getLinkCode()), String.valueOf(oProduct.getRecID())},
                    null,
                    null,
                    null);

            if (cursor != null) {

                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    fQuantity = fQuantity + cursor.getFloat(cursor.getColumnIndex("_qty"));

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return fQuantity;
    }


    /**
     * Maps each _Variant value in the trolley to the total _qty of its lines, counting every line
     * regardless of _EDITABLE. Lines V1 qty 2, V1 qty 3 and V2 qty 1 give {V1=5, V2=1}. Lines with
     * a NULL variant form one group whose key is null.
     */
    public HashMap<String, Float> getVariantTrolleyItems(){

        HashMap<String, Float> ListDieItem = new HashMap<>();
        try{
            open();

            // GROUP BY _Variant already yields one row per variant; the DISTINCT alias only names
            // the column _Variant so it can be read back by that name.
            String[] COLUMNS = new String[] {
                    "DISTINCT(_Variant) AS _Variant",
                    "SUM(_qty) AS _qty"
            };

            Cursor cursor = database.query(
                    "my_trolley",
                    COLUMNS,
                    null,
                    null,
                    "_Variant",
                    null,
                    null);

            if (cursor != null) {
                // An empty trolley leaves isAfterLast true at once, giving an empty map.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    // HashMap.put keeps the later value for a repeated key, but grouping makes
                    // each variant appear once.
                    ListDieItem.put(cursor.getString(cursor.getColumnIndex("_Variant")), cursor.getFloat(cursor.getColumnIndex("_qty")));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return ListDieItem;
    }

    /**
     * Passes a null colour code, so colour is not part of the match.
     */
    public TrolleyItem getTrolleyItemEditable(String sStockCode, String sLinkCode, String sBarcode, String sSizeCode, int SplitCode, String sPromoCode){
        return getTrolleyItemEditable(sStockCode, sLinkCode, sBarcode, sSizeCode, null, SplitCode, sPromoCode);
    }
    /**
     * Returns the first editable line matching the given codes, or a new empty TrolleyItem when
     * nothing matches or a step fails; it never returns null. With an empty sPromoCode, the match
     * uses stock code, link code, split code, size code, the colour code when non-null, and
     * barcode. With a promo code, size and colour are ignored, and the line's _promoCode must
     * equal it or be empty. A null sPromoCode throws inside the try, so the empty item is
     * returned.
     */
    public TrolleyItem getTrolleyItemEditable(String sStockCode, String sLinkCode, String sBarcode, String sSizeCode, String ColorCode, int SplitCode, String sPromoCode){

        // Default result for every path that finds nothing.
        TrolleyItem oTrolleyItem = new TrolleyItem();
        try{
            open();

            if (sPromoCode.isEmpty()){

                // For SplitCode 4 and a null ColorCode this gives _stockcode=? AND _linkcode=? AND
                // _SplitCode=4 AND COLUMN_SizeCode=? AND _barcode=? plus the editable test. A
                // colour adds COLUMN_ColorCode=? between size and barcode.
                String WHEREMySQL = "_stockcode=? AND _linkcode=? AND _SplitCode=" + SplitCode + " AND COLUMN_SizeCode=? AND " + (ColorCode == null?"" : "COLUMN_ColorCode=? AND " )+ "_barcode=? AND (_EDITABLE='Y' OR _EDITABLE='')";
                // The argument arrays follow that placeholder order, with the colour between size
                // code and barcode. ColorCode is passed as it is, since this branch only runs when
                // it is non-null.
                String[] WHEREArgs = ColorCode == null
                        ? new String[]{String.valueOf(sStockCode), String.valueOf(sLinkCode), String.valueOf(sSizeCode), String.valueOf(sBarcode)}
                        : new String[]{String.valueOf(sStockCode), String.valueOf(sLinkCode), String.valueOf(sSizeCode), ColorCode, String.valueOf(sBarcode)};

                Cursor cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        WHEREArgs,
                        null,
                        null,
                        null);
                if (cursor != null) {

                    cursor.moveToFirst();
                    // Only the first row is taken when several editable lines match. Which one
                    // comes first is not fixed, since no ORDER BY is given.
                    if (!cursor.isAfterLast())
                    {
                        oTrolleyItem = cursorToTrolleyItem(cursor);

                        cursor.moveToNext();
                    }
                    // make sure to close the cursor
                    cursor.close();

                }

            } else {

                // An empty _promoCode also matches, so a line without a promotion can be returned
                // in place of a promoted one.
                String WHEREMySQL = "_stockcode=? AND _linkcode=? AND _SplitCode=" + SplitCode + " AND _barcode=? AND(_EDITABLE='Y' OR _EDITABLE='') AND (_promoCode =? OR _promoCode='') ";

                Cursor cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        new String[]{String.valueOf(sStockCode), String.valueOf(sLinkCode), String.valueOf(sBarcode), sPromoCode},
                        null,
                        null,
                        null);
                if (cursor != null) {

                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                    {
                        oTrolleyItem = cursorToTrolleyItem(cursor);

                        cursor.moveToNext();
                    }
                    // make sure to close the cursor
                    cursor.close();

                }

            }


        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return oTrolleyItem;
    }

    /**
     * Reads the line with the given _recid regardless of _EDITABLE. A missing id or a failure
     * returns a new empty TrolleyItem rather than null.
     */
    public TrolleyItem getTrolleyItem_ID(int RecID){

        TrolleyItem oTrolleyItem = new TrolleyItem();
        try{
            open();

            String WHEREMySQL = "_recid='" + RecID + "' ";

            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {

                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    oTrolleyItem = cursorToTrolleyItem(cursor);

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return oTrolleyItem;
    }


    /**
     * Lists trolley lines as TrolleyItems. OrderBy is pasted after _recid as the sort direction,
     * such as "ASC" or "DESC"; an empty string gives SQLite's default ascending order.
     * zeroLineTotal true keeps only lines with _LineTotal above 0, sorted by _recid; false returns
     * every line sorted by _qty descending, then _recid. A failure returns whatever was collected
     * before it.
     */
    public List<TrolleyItem> getTrolleyItems(String OrderBy, boolean zeroLineTotal) {

        List<TrolleyItem> TrolleyItems = new ArrayList<>();

        try{
            open();

            Cursor cursor;

            // A true flag filters out zero and negative totals; lines with a NULL _LineTotal fail
            // the comparison too.
            if (zeroLineTotal){
                String WHEREMySQL = "_LineTotal>0 ";
                cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        WHEREMySQL,
                        null,
                        null,
                        null,
                        "_recid " + OrderBy);
            } else {
                // Without the filter, larger quantities come first, and equal quantities fall back
                // to _recid in the requested direction.
                cursor = database.query(
                        "my_trolley",
                        allTrolley,
                        null,
                        null,
                        null,
                        null,
                        "_qty DESC, _recid " + OrderBy);
            }


            if (cursor != null) {
                // The loop visits rows in query order, so the list keeps the ORDER BY chosen
                // above.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    TrolleyItems.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }


        return TrolleyItems;
    }


    /**
     * Lines of one variant whose _PriceChange is not 'Y', locked lines included, largest _qty
     * first. Lines with a NULL _PriceChange are left out too, because a comparison with NULL is
     * never true.
     */
    public List<TrolleyItem> getVariantTrolleyItems(String sVariantCode) {

        List<TrolleyItem> TrolleyItems = new ArrayList<>();

        try{
            open();

            String WHEREMySQL = "_Variant=? AND _PriceChange <> 'Y' ";
            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    new String[]{String.valueOf(sVariantCode)},
                    null,
                    null,
                    "_qty DESC");

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    TrolleyItems.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return TrolleyItems;
    }

    /**
     * Every line of the variant, with no _PriceChange or _EDITABLE filter, largest _qty first.
     */
    public List<TrolleyItem> getVariantTrolleyItemsAll(String sVariantCode) {

        List<TrolleyItem> TrolleyItems = new ArrayList<>();

        try{
            open();

            String WHEREMySQL = "_Variant=?";
            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    new String[]{String.valueOf(sVariantCode)},
                    null,
                    null,
                    "_qty DESC");

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    TrolleyItems.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return TrolleyItems;
    }

    /**
     * Editable lines of the variant whose _PriceChange differs from sPriceChange; as with the
     * other <> tests, rows with a NULL _PriceChange are excluded. Passing "Y" gives the editable
     * subset of getVariantTrolleyItems(String).
     */
    public List<TrolleyItem> getVariantTrolleyItems(String sVariantCode, String sPriceChange) {

        List<TrolleyItem> TrolleyItems = new ArrayList<>();

        try{
            open();

            String WHEREMySQL = "_Variant=? AND _PriceChange<>? AND (_EDITABLE='Y' OR _EDITABLE='')";
            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    new String[]{String.valueOf(sVariantCode), String.valueOf(sPriceChange)},
                    null,
                    null,
                    "_qty DESC");

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    TrolleyItems.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return TrolleyItems;
    }

    /**
     * Adds up the quantities of the same lines that getVariantTrolleyItems(String, String)
     * returns, rounding each line to a whole number first. Two lines of 1.4 give 1 + 1 = 2, not
     * the 3 that rounding their 2.8 total would give. Returns 0 on error, or the running sum
     * reached before the error.
     */
    public int getVariantTrolleyItems_Quantity(String sVariantCode, String sPriceChange) {

        int Quantity = 0;
        
        try{
            open();

            // Same condition as getVariantTrolleyItems(String, String), so the total covers the
            // lines that list would hold.
            String WHEREMySQL = "_Variant=? AND _PriceChange<>? AND (_EDITABLE='Y' OR _EDITABLE='')";
            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    new String[]{String.valueOf(sVariantCode), String.valueOf(sPriceChange)},
                    null,
                    null,
                    "_qty DESC");

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    // Math.round on a float rounds half up to an int, so a line of 2.5 adds 3 and
                    // a line of -2.5 adds -2.
                    Quantity += Math.round(cursorToTrolleyItem(cursor).getQuantity());
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return Quantity;
    }

    /**
     * Same as getVariantTrolleyItems(String, String) but without the _EDITABLE filter, so locked
     * lines of the variant are returned too.
     */
    public List<TrolleyItem> getVariantTrolleyItems2(String sVariantCode, String sPriceChange) {

        List<TrolleyItem> TrolleyItems = new ArrayList<>();

        try{
            open();

            String WHEREMySQL = "_Variant=? AND _PriceChange<>? ";
            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    new String[]{String.valueOf(sVariantCode), String.valueOf(sPriceChange)},
                    null,
                    null,
                    "_qty DESC");

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    TrolleyItems.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return TrolleyItems;
    }

    /**
     * All editable lines, meaning _EDITABLE 'Y' or empty, largest _qty first; a NULL _EDITABLE
     * counts as not editable.
     */
    public List<TrolleyItem> getNormalItems(){

        List<TrolleyItem> ListDieItem = new ArrayList<>();
        try{

            open();

            // No parentheses are needed here because the OR is the whole condition. The
            // two-argument overload wraps it because it joins the OR to other AND terms.
            String WHEREMySQL = "_EDITABLE='Y' OR _EDITABLE=''";

            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    null,
                    null,
                    null,
                    "_qty DESC");
            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    ListDieItem.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return ListDieItem;
    }

    /**
     * Editable lines for one stock code and link code, whatever their barcode, split, size or
     * colour, largest _qty first.
     */
    public List<TrolleyItem> getNormalItems(String sStockCode, String sLinkCode){

        List<TrolleyItem> ListDieItem = new ArrayList<>();
        try{
            open();

            String WHEREMySQL = "_stockcode=? AND _linkcode=? AND (_EDITABLE='Y' OR _EDITABLE='')";

            Cursor cursor = database.query(
                    "my_trolley",
                    allTrolley,
                    WHEREMySQL,
                    new String[]{String.valueOf(sStockCode), String.valueOf(sLinkCode)},
                    null,
                    null,
                    "_qty DESC");

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    ListDieItem.add(cursorToTrolleyItem(cursor));
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return ListDieItem;
    }

    /**
     * Total _qty in the trolley for a stock code, link code, split code and barcode across every
     * size and colour, locked lines included. Returns 0 on error. For a group with no lines, SUM
     * gives NULL, and the result then depends on how getFloat reads it.
     */
    public float getItemQuantity(String sStockCode, String sLinkCode, String sBarcode, int sSplitCode) {

        float fQuantity = 0.0F;

        try{

            open();

            String[] SUMCOLUMNS = new String[]{
                    "SUM(_qty) AS _QTYMAX"
            };
            // The split code is an int and goes into the text directly; the other three values are
            // bound.
            String WHEREMySQL = "_stockcode=? AND _linkcode=? AND _SplitCode=" + sSplitCode + " AND _barcode=? ";

            Cursor cursor = database.query(
                    "my_trolley",
                    SUMCOLUMNS,
                    WHEREMySQL,
                    new String[]{String.valueOf(sStockCode), String.valueOf(sLinkCode), String.valueOf(sBarcode)},
                    null,
                    null,
                    null );

            if (cursor != null) {

                cursor.moveToFirst();
                // The aggregate yields one row, so the loop runs once and assigns rather than
                // adds.
                while (!cursor.isAfterLast())
                {
                    fQuantity = cursor.getFloat(cursor.getColumnIndex("_QTYMAX"));

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            }


        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }

        return fQuantity;
    }

    /**
     * Total _qty of lines in the promotion numbered sPRomoNo whose _promoCode is exactly 'COMBO',
     * summed into _QTYMAX the same way as in getItemQuantity.
     */
    public float getComboQuantity(String sPRomoNo) {

        float fQuantity = 0.0F;

        try{

            open();

            String[] SUMCOLUMNS = new String[]{
                    "SUM(_qty) AS _QTYMAX"
            };
            String WHEREMySQL = "_PROMONO=? AND _promoCode='COMBO' ";

            Cursor cursor = database.query(
                    "my_trolley",
                    SUMCOLUMNS,
                    WHEREMySQL,
                    new String[]{String.valueOf(sPRomoNo)},
                    null,
                    null,
                    null );

            if (cursor != null) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    fQuantity = cursor.getFloat(cursor.getColumnIndex("_QTYMAX"));

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            }

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }

        return fQuantity;
    }

            /**
             * Empties my_trolley_sub entirely and leaves my_trolley as it is, so both clears are
             * needed to empty a trolley that has sub-lines.
             */
            public void clearTrolleySub(){

                try {
                    open();
                    database.delete("my_trolley_sub", null, null);

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }

            }
            /**
             * Removes every sub-line belonging to the parent whose _recid is TrolleyID and returns
             * how many were removed. Ids of zero or below return 0 without touching the table.
             * deleteTrolley calls it after removing the parent.
             */
            public int deleteTrolleySubs(int TrolleyID) {
                int iResult = 0;

                try{
                    open();

                    if (TrolleyID > 0){
                        // The numeric parent id goes straight into the condition text, with no
                        // bound arguments.
                        iResult = database.delete("my_trolley_sub", "COLUMN_TrolleyID=" + TrolleyID + " " , null);
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }
                return iResult;
            }


            /**
             * Removes one sub-line by its own _recid rather than by parent. Returns the count
             * removed, or 0 for ids of zero or below and on error.
             */
            public int deleteTrolleySub(int RecID) {
                int iResult = 0;

                try{
                    open();

                    if (RecID > 0){
                        iResult = database.delete("my_trolley_sub", "_recid=" + RecID + " " , null);
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }
                return iResult;

            }


            /**
             * Tests for a sub-line by its own RecID, with the same result codes as
             * checkTrolleyItem_ID.
             */
            private SparseArray<String> checkTrolleyItemSub_ID(TrolleyItemSubs oProduct) {

                SparseArray<String> oUpdateResults = new SparseArray<>();

                try{
                    if (oProduct != null){
                        open();

                        // Queries the whole sub projection although only the count is used.
                        String WHEREMySQL = "_recid= '" + oProduct.RecID  + "' ";

                        Cursor cursor = database.query(
                                "my_trolley_sub",
                                allTrolleySub,
                                WHEREMySQL,
                                null,
                                null,
                                null,
                                null);

                        if (cursor != null){
                            if (cursor.getCount() > 0){
                                oUpdateResults.put(0, "0");
                                oUpdateResults.put(1, "Item found.");
                            } else {
                                oUpdateResults.put(0, "1");
                                oUpdateResults.put(1, "The item could not be found.");
                            }
                            // make sure to close the cursor
                            cursor.close();

                        } else {
                            oUpdateResults.put(0, "2");
                            oUpdateResults.put(1, "The item could not be found.");
                        }

                    } else {
                        oUpdateResults.put(0, "E-0004");
                        oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                    oUpdateResults.put(0, "E-0006");
                    oUpdateResults.put(1, e.getMessage());
                }

                return oUpdateResults;

            }


            /**
             * Tests whether the parent Item_RecID already has a sub-line with the same stock code,
             * link code and split code. Codes are "0" found, "1" not found, "2" no cursor,
             * "E-0004" null sub, and "E-0006" error. updateTrolleyItemSub uses the same condition
             * for its update.
             */
            private SparseArray<String> checkTrolleyItemSub(TrolleyItemSubs oProduct) {

                SparseArray<String> oUpdateResults = new SparseArray<>();

                try{
                    if (oProduct != null){
                        open();

                        // The parent id is quoted into the text; the three codes are bound in the
                        // order stock code, link code, split code.
                        String WHEREMySQL = "_stockcode= ? AND _linkcode=? AND _SplitCode=? AND COLUMN_TrolleyID='" + oProduct.Item_RecID +"' ";

                        Cursor cursor = database.query(
                                "my_trolley_sub",
                                allTrolleySub,
                                WHEREMySQL,
                                new String[]{String.valueOf(oProduct.STOCKCODE), String.valueOf(oProduct.LINKCODE), String.valueOf(oProduct.SPLITCODE)},
                                null,
                                null,
                                null);

                        if (cursor != null){
                            if (cursor.getCount() > 0){
                                oUpdateResults.put(0, "0");
                                oUpdateResults.put(1, "Item found.");
                            } else {
                                oUpdateResults.put(0, "1");
                                oUpdateResults.put(1, "The item could not be found.");
                            }
                            // make sure to close the cursor
                            cursor.close();

                        } else {
                            oUpdateResults.put(0, "2");
                            oUpdateResults.put(1, "The item could not be found.");
                        }

                    } else {
                        oUpdateResults.put(0, "E-0004");
                        oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                    oUpdateResults.put(0, "E-0006");
                    oUpdateResults.put(1, e.getMessage());
                }

                return oUpdateResults;

            }


            /**
             * Inserts a sub-line for the parent Item_RecID without checking for duplicates. Key 0
             * is "0" with the new row id in key 1, "E-0001" if insert reports failure, "E-0002"
             * for a null sub, and "E-0006" on error.
             */
            public SparseArray<String> createTrolleyItemSub(TrolleyItemSubs oProduct) {

                SparseArray<String> oUpdateResults = new SparseArray<>();

                try{
                    open();

                    if (oProduct != null){

                        ContentValues cv00 = new ContentValues();
                        cv00.put("COLUMN_TrolleyID", oProduct.Item_RecID);
                        // COLUMN_SUBTYPE is filled from STOCKTYPE, the same value put into
                        // _stocktype below, so cursorToTrolleyItemSub hands it back as SUBTYPE.
                        cv00.put("COLUMN_SUBTYPE", oProduct.STOCKTYPE);
                        cv00.put("COLUMN_COMBONO", oProduct.COMBONO);
                        cv00.put("_vatrate", oProduct.VATRATE);
                        cv00.put("_vatcode", oProduct.VATCODE);
                        cv00.put("_costexcl", oProduct.COSTEXCL);
                        cv00.put("_costincl", oProduct.COSTINCL);
                        cv00.put("_stocktype", oProduct.STOCKTYPE);
                        cv00.put("_stockcode", oProduct.STOCKCODE);
                        cv00.put("_desc1", oProduct.DESCRIPTION1);
                        cv00.put("_desc2", oProduct.DESCRIPTION2);
                        cv00.put("_barcode", oProduct.BARCODE);
                        cv00.put("_pricecode", oProduct.PRICECODE);
                        cv00.put("_CASES", oProduct.CASES);
                        cv00.put("_PALETTES", oProduct.PALETTES);
                        cv00.put("_WEIGHT", oProduct.WEIGHT);
                        cv00.put("_linkcode", oProduct.LINKCODE);
                        cv00.put("_promoCode", oProduct.PROMOCODE);
                        cv00.put("_PROMONO", oProduct.PROMONO);
                        cv00.put("_status", oProduct.STATUS);
                        cv00.put("_packunit", oProduct.UNITS);
                        cv00.put("_SQMBOX", oProduct.SQMBOX);
                        cv00.put("_TILESIZE", oProduct.TILESIZE);
                        cv00.put("_TILEGRADE", oProduct.TILEGRADE);
                        cv00.put("_NOOFBOX", oProduct.NOOFBOX);
                        cv00.put("_priceincl", oProduct.INCL);
                        cv00.put("_priceexcl", oProduct.EXCL);
                        cv00.put("_SplitCode", oProduct.SPLITCODE);
                        cv00.put("_Variant", oProduct.VARIANTCODE);
                        cv00.put("_qty", oProduct.QUANTITY);

                        // open() already ran at the top of the method; this only refetches the
                        // handle if it was closed since.
                        if (database == null || !database.isOpen()) {
                            open();
                        }

                        // No _recid is put, so the new sub-line's id is the row ID insert reports;
                        // a rejected row returns -1 and lands in the E-0001 branch.
                        long rowID = database.insert(
                                "my_trolley_sub",
                                null,
                                cv00);

                        if (rowID > 0){
                            oUpdateResults.put(0, "0");
                            oUpdateResults.put(1, String.valueOf(rowID));
                        } else {
                            oUpdateResults.put(0, "E-0001");
                            oUpdateResults.put(1, "Failed To Insert Into 'my_trolley',And I Don't Know Why.");
                        }

                    } else {
                        oUpdateResults.put(0, "E-0002");
                        oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                    oUpdateResults.put(0, "E-0006");
                    oUpdateResults.put(1, e.getMessage());
                }

                return oUpdateResults;

            }


            /**
             * Upserts a sub-line. If the parent already has one with the same stock, link and
             * split codes, all such rows get the sub's values; otherwise a new one is created and
             * its result returned. An empty STOCKCODE gives "E-0002", a null STOCKCODE throws and
             * gives "E-0006", and check results other than "0" or "1" are returned unchanged.
             */
            public SparseArray<String> updateTrolleyItemSub(TrolleyItemSubs oProduct) {

                SparseArray<String> oUpdateResults = new SparseArray<>();

                try{
                    if (oProduct != null && !oProduct.STOCKCODE.isEmpty()){

                        open();

                        oUpdateResults = checkTrolleyItemSub(oProduct);
                        String sExists = Utils.Number_Map_String(oUpdateResults, 0);

                        if (sExists.equalsIgnoreCase("0")) {

                            ContentValues cv00 = new ContentValues();
                            cv00.put("COLUMN_TrolleyID", oProduct.Item_RecID);
                            cv00.put("COLUMN_SUBTYPE", oProduct.STOCKTYPE);
                            cv00.put("COLUMN_COMBONO", oProduct.COMBONO);
                            cv00.put("_vatrate", oProduct.VATRATE);
                            cv00.put("_vatcode", oProduct.VATCODE);
                            cv00.put("_costexcl", oProduct.COSTEXCL);
                            cv00.put("_costincl", oProduct.COSTINCL);
                            cv00.put("_stocktype", oProduct.STOCKTYPE);
                            cv00.put("_stockcode", oProduct.STOCKCODE);
                            cv00.put("_desc1", oProduct.DESCRIPTION1);
                            cv00.put("_desc2", oProduct.DESCRIPTION2);
                            cv00.put("_barcode", oProduct.BARCODE);
                            cv00.put("_pricecode", oProduct.PRICECODE);
                            cv00.put("_CASES", oProduct.CASES);
                            cv00.put("_PALETTES", oProduct.PALETTES);
                            cv00.put("_WEIGHT", oProduct.WEIGHT);
                            cv00.put("_linkcode", oProduct.LINKCODE);
                            cv00.put("_promoCode", oProduct.PROMOCODE);
                            cv00.put("_PROMONO", oProduct.PROMONO);
                            cv00.put("_status", oProduct.STATUS);
                            cv00.put("_packunit", oProduct.UNITS);
                            cv00.put("_SQMBOX", oProduct.SQMBOX);
                            cv00.put("_TILESIZE", oProduct.TILESIZE);
                            cv00.put("_TILEGRADE", oProduct.TILEGRADE);
                            cv00.put("_NOOFBOX", oProduct.NOOFBOX);
                            cv00.put("_priceincl", oProduct.INCL);
                            cv00.put("_priceexcl", oProduct.EXCL);
                            cv00.put("_SplitCode", oProduct.SPLITCODE);
                            cv00.put("_Variant", oProduct.VARIANTCODE);
                            cv00.put("_qty", oProduct.QUANTITY);

                            // Same condition as checkTrolleyItemSub, so the rows updated are the
                            // ones the check counted. COLUMN_TrolleyID is rewritten too, but with
                            // the value already matched.
                            long rows = database.update(
                                    "my_trolley_sub",
                                    cv00,
                                    "_stockcode= ? AND _linkcode=? AND _SplitCode=? AND COLUMN_TrolleyID='" + oProduct.Item_RecID +"' ",
                                    new String[]{String.valueOf(oProduct.STOCKCODE), String.valueOf(oProduct.LINKCODE), String.valueOf(oProduct.SPLITCODE)});

                            if (rows > 0){
                                oUpdateResults.put(0, "0");
                                oUpdateResults.put(1, String.valueOf(rows));
                            } else {
                                oUpdateResults.put(0, "E-0001");
                                oUpdateResults.put(1, "Failed To Update 'my_trolley_sub'," + "And I Don't Know Why.");
                            }

                        } else if (sExists.equalsIgnoreCase("1")) {

                            // Not found, so insert instead; the returned array carries
                            // createTrolleyItemSub's status and new row id.
                            oUpdateResults = createTrolleyItemSub(oProduct);

                        }


                    } else {
                        oUpdateResults.put(0, "E-0002");
                        oUpdateResults.put(1, "This trolley item is no longer valid. Please add it again.");
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                    oUpdateResults.put(0, "E-0006");
                    oUpdateResults.put(1, e.getMessage());
                }

                return oUpdateResults;

            }


            /**
             * Builds a TrolleyItemSubs from the current row of a cursor queried with
             * allTrolleySub, writing columns straight into public fields. RecID is the sub-line's
             * own id and Item_RecID its parent's.
             */
            private TrolleyItemSubs cursorToTrolleyItemSub(Cursor cursor) {

                TrolleyItemSubs oItem = new TrolleyItemSubs();

                oItem.RecID = cursor.getInt(cursor.getColumnIndex("_recid"));

                oItem.Item_RecID = cursor.getInt(cursor.getColumnIndex("COLUMN_TrolleyID"));
                oItem.SUBTYPE = cursor.getString(cursor.getColumnIndex("COLUMN_SUBTYPE"));
                oItem.COMBONO = cursor.getString(cursor.getColumnIndex("COLUMN_COMBONO"));

                oItem.PROMOCODE = cursor.getString(cursor.getColumnIndex("_promoCode"));
                oItem.PROMONO = cursor.getString(cursor.getColumnIndex("_PROMONO"));
                oItem.STATUS = cursor.getString(cursor.getColumnIndex("_status"));
                oItem.STOCKTYPE = cursor.getString(cursor.getColumnIndex("_stocktype"));
                oItem.STOCKCODE = cursor.getString(cursor.getColumnIndex("_stockcode"));
                oItem.LINKCODE = cursor.getString(cursor.getColumnIndex("_linkcode"));
                // The split code is read as text here, matching the bound string used when
                // sub-lines are looked up.
                oItem.SPLITCODE = cursor.getString(cursor.getColumnIndex("_SplitCode"));
                oItem.VARIANTCODE = cursor.getString(cursor.getColumnIndex("_Variant"));
                oItem.DESCRIPTION1 = cursor.getString(cursor.getColumnIndex("_desc1"));
                oItem.DESCRIPTION2 = cursor.getString(cursor.getColumnIndex("_desc2"));
                oItem.BARCODE = cursor.getString(cursor.getColumnIndex("_barcode"));
                oItem.PRICECODE = cursor.getString(cursor.getColumnIndex("_pricecode"));
                oItem.CASES = cursor.getFloat(cursor.getColumnIndex("_CASES"));
                oItem.PALETTES = cursor.getFloat(cursor.getColumnIndex("_PALETTES"));
                oItem.WEIGHT = cursor.getFloat(cursor.getColumnIndex("_WEIGHT"));

                oItem.UNITS = cursor.getInt(cursor.getColumnIndex("_packunit"));
                oItem.QUANTITY = cursor.getFloat(cursor.getColumnIndex("_qty"));
                oItem.INCL = cursor.getFloat(cursor.getColumnIndex("_priceincl"));
                oItem.EXCL = cursor.getFloat(cursor.getColumnIndex("_priceexcl"));
                oItem.COSTINCL = cursor.getFloat(cursor.getColumnIndex("_costincl"));
                oItem.COSTEXCL = cursor.getFloat(cursor.getColumnIndex("_costexcl"));
                oItem.VATRATE = cursor.getFloat(cursor.getColumnIndex("_vatrate"));
                oItem.SQMBOX = cursor.getFloat(cursor.getColumnIndex("_SQMBOX"));

                oItem.VATCODE = cursor.getString(cursor.getColumnIndex("_vatcode"));
                oItem.TILESIZE = cursor.getString(cursor.getColumnIndex("_TILESIZE"));
                oItem.TILEGRADE = cursor.getString(cursor.getColumnIndex("_TILEGRADE"));
                oItem.NOOFBOX = cursor.getInt(cursor.getColumnIndex("_NOOFBOX"));


                return oItem;
            }


            /**
             * All sub-lines of the parent whose _recid is RecID, highest _recid first. Returns an
             * empty list for a parent with none, or on error.
             */
            public List<TrolleyItemSubs> getTrolleyItemSubs(int RecID){

                List<TrolleyItemSubs> TrolleyItems = new ArrayList<>();
                try{
                    open();

                    // The parent id is matched as quoted text against COLUMN_TrolleyID.
                    String WHEREMySQL = "COLUMN_TrolleyID='" + RecID + "'";

                    Cursor cursor = database.query(
                            "my_trolley_sub",
                            allTrolleySub,
                            WHEREMySQL,
                            null,
                            null,
                            null,
                            "_recid DESC");

                    if (cursor != null) {

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast())
                        {
                            TrolleyItems.add(cursorToTrolleyItemSub(cursor));
                            cursor.moveToNext();
                        }
                        // make sure to close the cursor
                        cursor.close();

                    }
                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }
                return TrolleyItems;
            }

            /**
             * Returns the first sub-line of the parent RecID with the given stock code and link
             * code, or a new empty TrolleyItemSubs when none exists or on error. The split code is
             * not compared, so when several splits exist, an unspecified one is returned.
             */
            public TrolleyItemSubs getTrolleyItemSub(int RecID, String sStockCode, String sLinkCode){

                TrolleyItemSubs oSubItem = new TrolleyItemSubs();

                try{
                    open();

                    // Stock and link codes are bound; the parent id is quoted into the text.
                    String WHEREMySQL = "_stockcode=? AND _linkcode=? AND COLUMN_TrolleyID='" + RecID + "' ";

                    Cursor cursor = database.query(
                            "my_trolley_sub",
                            allTrolleySub,
                            WHEREMySQL,
                            new String[]{String.valueOf(sStockCode), String.valueOf(sLinkCode)},
                            null,
                            null,
                            null);

                    if (cursor != null) {

                        cursor.moveToFirst();
                        if (!cursor.isAfterLast())
                        {
                            oSubItem = cursorToTrolleyItemSub(cursor);

                            cursor.moveToNext();
                        }
                        // make sure to close the cursor
                        cursor.close();

                    }
                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }
                return oSubItem;
            }


    /**
     * Returns the first sub-line of the parent RecID with the given variant code, or a new empty
     * TrolleyItemSubs when there is none or a step fails.
     */
    public TrolleyItemSubs getTrolleyItemSub(int RecID, String sVariantCode){

        TrolleyItemSubs oSubItem = new TrolleyItemSubs();

        try{
            open();

            String WHEREMySQL = "_Variant=? AND COLUMN_TrolleyID='" + RecID + "' ";

            Cursor cursor = database.query(
                    "my_trolley_sub",
                    allTrolleySub,
                    WHEREMySQL,
                    new String[]{String.valueOf(sVariantCode)},
                    null,
                    null,
                    null);

            if (cursor != null) {

                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    oSubItem = cursorToTrolleyItemSub(cursor);

                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();

            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return oSubItem;
    }

}
