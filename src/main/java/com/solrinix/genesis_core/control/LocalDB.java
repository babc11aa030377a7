/*
 * Keeps genesis_core's SQLite store, whose tables are created in onCreate with columns named after
 * the models' public fields. Writes go through values(), which uses reflection to turn a record's
 * String, int and float fields into columns; insertWithOnConflict then replaces rows that share a
 * key. Reads go through query(), which fills the fields of the same names in a new object for each
 * row. Promotions are cleared and reloaded as one set, parameters are replaced per type, company
 * and branch, and document numbers are counted up per module, document type, company and branch.
 * Errors are logged and not rethrown: reads return an empty list or null, and failed transactions
 * roll back.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.genesis_core.model.PROMO_COMBO_HDR;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysNumbers;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysUser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * genesis_core's local store: what the connection fetched from the ERP server (reps, warehouses,
 * users, parameters, promotions) and the local document numbers.
 */
public class LocalDB extends SQLiteOpenHelper
{
    private static final String TAG = "LocalDB";
    private static final String DATABASE_NAME = "genesis_core.db";
    private static final int DATABASE_VERSION = 1;

    public LocalDB(Context context)
    {
        // Passes no cursor factory; onCreate runs only when the database file does not exist yet.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The column names must match the models' public field names, because values() and query()
        // pair them by name.
        db.execSQL("CREATE TABLE SYSSALESREP (REPCODE TEXT PRIMARY KEY, REPNAME TEXT, SALESCATEGORY TEXT)");
        db.execSQL("CREATE TABLE SYSWH (WH TEXT PRIMARY KEY, WHNAME TEXT)");
        db.execSQL("CREATE TABLE SYSUSER (USERCODE TEXT PRIMARY KEY, DEFWH TEXT)");
        // One row per parameter number within a type, company and branch, so a replaced value
        // overwrites the old row.
        db.execSQL("CREATE TABLE APP_PARAMETERS (TYPE TEXT, CO TEXT, BRANCH TEXT, NUM INTEGER, VALUE TEXT, "
                + "PRIMARY KEY (TYPE, CO, BRANCH, NUM))");
        // One counter row per module, document type, company and branch.
        db.execSQL("CREATE TABLE SYSNUMBERS (MODULE TEXT, TXTP TEXT, CO TEXT, BRANCH TEXT, NUMBER INTEGER, "
                + "PRIMARY KEY (MODULE, TXTP, CO, BRANCH))");
        // This table and the other promotion and detail tables have no primary key, so
        // CONFLICT_REPLACE never replaces a row there; putPromotions empties them before it
        // inserts.
        db.execSQL("CREATE TABLE PROMO_VARIANT_PRICE (VARIANTPROMO INTEGER, VARIANTCODE TEXT, FROMQTY REAL, TOQTY REAL, "
                + "PERQTY REAL, PRICEEXCL REAL, PRICEINCL REAL, ORIGSELLEXCL REAL, ORIGSELLINCL REAL, "
                + "TOTAL_BUY_QTY REAL, STATUS TEXT)");
        db.execSQL("CREATE TABLE PROMO_COMBO_HDR (COMBONO TEXT PRIMARY KEY, DESCRIPTION TEXT, CO TEXT, BRANCH TEXT, "
                + "COSTEXCL REAL, COSTINCL REAL, DEFSELLEXCL REAL, DEFSELLINCL REAL, SELLEXCL REAL, SELLINCL REAL, MAXCUST REAL)");
        db.execSQL("CREATE TABLE PROMO_COMBO_PRICE (COMBONO TEXT, VARIANTCODE TEXT, STOCKCODE TEXT, LINKCODE TEXT, "
                + "DESCRIPTION TEXT, QUANTITY REAL, GRIDQTY REAL, STATUS TEXT, COSTEXCL REAL, COSTINCL REAL, "
                + "DEFSELLEXCL REAL, DEFSELLINCL REAL, SELLEXCL REAL, SELLINCL REAL)");
        db.execSQL("CREATE TABLE PROMO_CONTRACT_SUPPLIER (CPRNO TEXT, ACCOUNT TEXT)");
        db.execSQL("CREATE TABLE STKCPRDET (CPRNO TEXT, STOCKCODE TEXT, LINKCODE TEXT, DESCRIPTION1 TEXT, "
                + "FROMQTY REAL, TOQTY REAL, PRICEEXCL REAL, PRICEINCL REAL)");
        db.execSQL("CREATE TABLE POSVIPREWARDDET (REWARDCODE TEXT, STOCKCODE TEXT, LINKCODE TEXT, DESCRIPTION1 TEXT, "
                + "FROMQTY REAL, TOQTY REAL, POINTS REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /*
    ===================
    Reps, warehouses, users
    ===================
     */

    public void putSalesReps(List<SysSalesRep> reps)
    {
        // Replaces reps by REPCODE; reps already stored but not in the list stay.
        store("SYSSALESREP", reps);
    }

    public SysSalesRep getSalesReps(String code)
    {
        // Returns the first matching row or null; a null code is matched as "".
        return first(query(SysSalesRep.class, "SELECT * FROM SYSSALESREP WHERE REPCODE = ?", str(code)));
    }

    public void putWHes(List<SYSWH> whs)
    {
        store("SYSWH", whs);
    }

    public SYSWH getWH(String code)
    {
        return first(query(SYSWH.class, "SELECT * FROM SYSWH WHERE WH = ?", str(code)));
    }

    public void putUser(SysUser user)
    {
        // Writes only the USERCODE and DEFWH columns, so any other public field of SysUser is left
        // out; a null user writes nothing.
        if (user != null)
            store("SYSUSER", Collections.singletonList(user), "USERCODE", "DEFWH");
    }

    public SysUser getUser(String code)
    {
        return first(query(SysUser.class, "SELECT * FROM SYSUSER WHERE USERCODE = ?", str(code)));
    }

    /*
    ===================
    Parameters and numbers
    ===================
     */

    public void putAppParameters(String type, String co, String branch, SparseArray<String> params)
    {
        // A null map keeps the stored rows, while an empty map deletes every row for the type,
        // company and branch.
        if (params == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The delete and the inserts share one transaction, so a failure rolls back to the old
            // rows rather than leaving some rows deleted.
            db.delete("APP_PARAMETERS", "TYPE = ? AND CO = ? AND BRANCH = ?", new String[]{str(type), str(co), str(branch)});
            for (int i = 0; i < params.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put("TYPE", str(type));
                values.put("CO", str(co));
                values.put("BRANCH", str(branch));
                // The map key is the parameter number; for example, {3: "Y", 7: "10"} becomes rows
                // with NUM 3 and NUM 7.
                values.put("NUM", params.keyAt(i));
                values.put("VALUE", str(params.valueAt(i)));
                db.insertWithOnConflict("APP_PARAMETERS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not store the parameters", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    public SparseArray<String> getAppParameters(String type, String co, String branch)
    {
        // Rows come back in NUM order, and a NULL value reads as ""; an error returns whatever was
        // read before it.
        SparseArray<String> params = new SparseArray<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT NUM, VALUE FROM APP_PARAMETERS WHERE TYPE = ? AND CO = ? AND BRANCH = ? ORDER BY NUM",
                new String[]{str(type), str(co), str(branch)}))
        {
            while (c.moveToNext())
                params.put(c.getInt(0), c.isNull(1) ? "" : c.getString(1));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the parameters", e);
        }
        return params;
    }

    /** The next local document number for the module, document type, company and branch. */
    public SysNumbers GenerateLocalDocNo(String module, String txtp, String co, String branch)
    {
        // The read and the write share one transaction so the count goes up by exactly one: with
        // no row the result is 1, and with 41 stored, 42 is stored and returned.
        SQLiteDatabase db = getWritableDatabase();
        SysNumbers number = null;
        db.beginTransaction();
        try
        {
            String[] key = new String[]{str(module), str(txtp), str(co), str(branch)};
            long next = 1;
            try (Cursor c = db.rawQuery("SELECT NUMBER FROM SYSNUMBERS WHERE MODULE = ? AND TXTP = ? AND CO = ? AND BRANCH = ?", key))
            {
                if (c.moveToFirst())
                    next = c.getLong(0) + 1;
            }
            ContentValues values = new ContentValues();
            values.put("MODULE", key[0]);
            values.put("TXTP", key[1]);
            values.put("CO", key[2]);
            values.put("BRANCH", key[3]);
            values.put("NUMBER", next);
            db.insertWithOnConflict("SYSNUMBERS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();

            number = new SysNumbers();
            number.Number = (int) next;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not create a document number", e);
            // Returns null on failure, and the rollback leaves the stored counter unchanged.
            number = null;
        }
        finally
        {
            db.endTransaction();
        }
        return number;
    }

    /*
    ===================
    Promotions
    ===================
     */

    public void putPromotions(List<PROMO_VARIANT_PRICE> variants, List<PROMO_COMBO_HDR> comboHeaders,
                              List<PROMO_COMBO_PRICE> comboPrices, List<PROMO_CONTRACT_SUPPLIER> suppliers,
                              List<STKCprDet> contractPrices, List<POSVIPRewardDet> vipRewards)
    {
        // All six tables are emptied and refilled in one transaction, so a failure keeps the
        // previous promotions; a null list leaves its table empty after the delete.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete("PROMO_VARIANT_PRICE", null, null);
            db.delete("PROMO_COMBO_HDR", null, null);
            db.delete("PROMO_COMBO_PRICE", null, null);
            db.delete("PROMO_CONTRACT_SUPPLIER", null, null);
            db.delete("STKCPRDET", null, null);
            db.delete("POSVIPREWARDDET", null, null);
            insert(db, "PROMO_VARIANT_PRICE", variants);
            insert(db, "PROMO_COMBO_HDR", comboHeaders);
            insert(db, "PROMO_COMBO_PRICE", comboPrices);
            insert(db, "PROMO_CONTRACT_SUPPLIER", suppliers);
            insert(db, "STKCPRDET", contractPrices);
            insert(db, "POSVIPREWARDDET", vipRewards);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not store the promotions", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Variant promotions

    public List<PROMO_VARIANT_PRICE> getPROMO_VARIANT_PRICE(String variantCode)
    {
        // Ordered by FROMQTY so that the quantity bands come lowest first.
        return query(PROMO_VARIANT_PRICE.class, "SELECT * FROM PROMO_VARIANT_PRICE WHERE VARIANTCODE = ? ORDER BY FROMQTY", str(variantCode));
    }

    public void updatePROMO_VARIANT_PRICE(PROMO_VARIANT_PRICE rec)
    {
        try
        {
            // Only the six price and status columns change; the row is found by promotion, variant
            // and both quantity bounds, compared within 0.0001 because the bounds are passed as
            // text such as "1.0".
            getWritableDatabase().update("PROMO_VARIANT_PRICE",
                    values(rec, "PRICEEXCL", "PRICEINCL", "ORIGSELLEXCL", "ORIGSELLINCL", "TOTAL_BUY_QTY", "STATUS"),
                    "VARIANTPROMO = ? AND VARIANTCODE = ? AND ABS(FROMQTY - ?) < 0.0001 AND ABS(TOQTY - ?) < 0.0001",
                    new String[]{String.valueOf(rec.VARIANTPROMO), str(rec.VARIANTCODE), String.valueOf(rec.FROMQTY), String.valueOf(rec.TOQTY)});
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not update the variant promotion", e);
        }
    }

    public List<PROMO_VARIANT_PRICE> getPROMO_VARIANT_PRICE_SEARCH(String word)
    {
        // Matching is by substring: " 12 " searches "%12%", and an empty word matches every row
        // with a non-null value in the searched columns.
        String like = like(word);
        return query(PROMO_VARIANT_PRICE.class, "SELECT * FROM PROMO_VARIANT_PRICE WHERE VARIANTPROMO LIKE ? OR VARIANTCODE LIKE ? "
                + "ORDER BY VARIANTPROMO, VARIANTCODE, FROMQTY", like, like);
    }

    // Combo promotions

    public List<PROMO_COMBO_HDR> getPROMO_COMBO_HDR()
    {
        return query(PROMO_COMBO_HDR.class, "SELECT * FROM PROMO_COMBO_HDR ORDER BY COMBONO");
    }

    /** All price rows of a combo. */
    public List<PROMO_COMBO_PRICE> getPROMO_COMBO_PRICE(String comboNo)
    {
        return query(PROMO_COMBO_PRICE.class, "SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? ORDER BY VARIANTCODE, STOCKCODE, LINKCODE",
                str(comboNo));
    }

    /** The combo's row for an item: its variant row when the item has one, otherwise its stock row. */
    public PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String variantCode, String stockCode, String linkCode)
    {
        // A row with a non-empty VARIANTCODE matches on the variant alone, and a row with an empty
        // one matches on stock and link code; for example, variant "V1" finds the row whose
        // VARIANTCODE is "V1" whatever its stock code.
        return first(query(PROMO_COMBO_PRICE.class, "SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? AND "
                        + "((VARIANTCODE <> '' AND VARIANTCODE = ?) OR (VARIANTCODE = '' AND STOCKCODE = ? AND LINKCODE = ?))",
                str(comboNo), str(variantCode), str(stockCode), str(linkCode)));
    }

    /** The combo's row for a stock and link code. */
    public PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String stockCode, String linkCode)
    {
        return first(query(PROMO_COMBO_PRICE.class, "SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? AND STOCKCODE = ? AND LINKCODE = ?",
                str(comboNo), str(stockCode), str(linkCode)));
    }

    /** The combo's row for a variant code. */
    public PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String variantCode)
    {
        // VARIANTCODE <> '' stops an empty variantCode from matching the stock-only rows.
        return first(query(PROMO_COMBO_PRICE.class, "SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? AND VARIANTCODE <> '' AND VARIANTCODE = ?",
                str(comboNo), str(variantCode)));
    }

    public void updatePROMO_COMBO_PRICE(PROMO_COMBO_PRICE rec)
    {
        try
        {
            // The table has no key, so every row matching all four codes gets the new quantity,
            // grid quantity, status and selling prices.
            getWritableDatabase().update("PROMO_COMBO_PRICE", values(rec, "QUANTITY", "GRIDQTY", "STATUS", "SELLEXCL", "SELLINCL"),
                    "COMBONO = ? AND VARIANTCODE = ? AND STOCKCODE = ? AND LINKCODE = ?",
                    new String[]{str(rec.COMBONO), str(rec.VARIANTCODE), str(rec.STOCKCODE), str(rec.LINKCODE)});
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not update the combo price", e);
        }
    }

    public List<PROMO_COMBO_PRICE> getPROMO_COMBO_PRICE_SEARCH(String word)
    {
        String like = like(word);
        return query(PROMO_COMBO_PRICE.class, "SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO LIKE ? OR VARIANTCODE LIKE ? "
                        + "OR STOCKCODE LIKE ? OR LINKCODE LIKE ? OR DESCRIPTION LIKE ? ORDER BY COMBONO, VARIANTCODE, STOCKCODE",
                like, like, like, like, like);
    }

    // Contracts and VIP rewards

    public List<PROMO_CONTRACT_SUPPLIER> getPROMO_CONTRACT_SUPPLIERS_SEARCH(String word)
    {
        String like = like(word);
        // Substring search on the contract number or the account.
        return query(PROMO_CONTRACT_SUPPLIER.class, "SELECT * FROM PROMO_CONTRACT_SUPPLIER WHERE CPRNO LIKE ? OR ACCOUNT LIKE ? "
                + "ORDER BY CPRNO, ACCOUNT", like, like);
    }

    public List<STKCprDet> getPROMO_CONTRACT_PRICE_SEARCH(String word)
    {
        String like = like(word);
        // Contract rows are ordered by contract, then stock code, then lowest FROMQTY.
        return query(STKCprDet.class, "SELECT * FROM STKCPRDET WHERE CPRNO LIKE ? OR STOCKCODE LIKE ? "
                + "OR LINKCODE LIKE ? OR DESCRIPTION1 LIKE ? ORDER BY CPRNO, STOCKCODE, FROMQTY", like, like, like, like);
    }

    public List<POSVIPRewardDet> getVIPRewards_SEARCH(String word)
    {
        String like = like(word);
        // Reward rows are ordered by reward, then stock code, then lowest FROMQTY.
        return query(POSVIPRewardDet.class, "SELECT * FROM POSVIPREWARDDET WHERE REWARDCODE LIKE ? OR STOCKCODE LIKE ? "
                + "OR LINKCODE LIKE ? OR DESCRIPTION1 LIKE ? ORDER BY REWARDCODE, STOCKCODE, FROMQTY", like, like, like, like);
    }

    /*
    ===================
    Helpers
    ===================
     */

    // Stores the records in one transaction, replacing rows with the same key.
    private void store(String table, List<?> records, String... only)
    {
        // A null list writes nothing; otherwise every row goes in one transaction, so a failure
        // rolls back all rows of this call.
        if (records == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            insert(db, table, records, only);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not store the " + table + " rows", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Rethrows reflection errors so that the caller's catch skips setTransactionSuccessful and the
     * transaction rolls back.
     */
    private static void insert(SQLiteDatabase db, String table, List<?> records, String... only) throws IllegalAccessException
    {
        if (records == null)
            return;
        for (Object rec : records)
            db.insertWithOnConflict(table, null, values(rec, only), SQLiteDatabase.CONFLICT_REPLACE);
    }

    // The record's public fields (only the named ones when given) as values of the columns of the same name.
    private static ContentValues values(Object rec, String... only) throws IllegalAccessException
    {
        ContentValues values = new ContentValues();
        for (Field field : rec.getClass().getFields())
        {
            String name = field.getName();
            // Static fields, and names missing from a non-empty only list, are skipped; the match
            // is case-sensitive.
            if (Modifier.isStatic(field.getModifiers()) || (only.length > 0 && !Arrays.asList(only).contains(name)))
                continue;
            Class<?> kind = field.getType();
            // Only String, int and float fields are written, and a null String is stored as "";
            // for example, values(rec, "QUANTITY", "GRIDQTY") fills only those two columns.
            if (kind == String.class)
                values.put(name, str((String) field.get(rec)));
            else if (kind == int.class)
                values.put(name, field.getInt(rec));
            else if (kind == float.class)
                values.put(name, field.getFloat(rec));
        }
        return values;
    }

    // One record per row: each column goes into the public field of the same name, case ignored
    // (SQLiteCursor.getColumnIndex is case-sensitive); a NULL or missing column leaves the field's default.
    private <T> List<T> query(Class<T> type, String sql, String... args)
    {
        List<T> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args))
        {
            while (c.moveToNext())
            {
                // Each row needs a no-argument constructor; if one is missing, the exception is
                // caught and an empty list returns.
                T rec = type.getDeclaredConstructor().newInstance();
                for (Field field : type.getFields())
                    for (int index = 0; index < c.getColumnCount(); index++)
                    {
                        // Every public field is compared with every column, so a column named
                        // "repcode" fills the field REPCODE.
                        if (Modifier.isStatic(field.getModifiers()) || !field.getName().equalsIgnoreCase(c.getColumnName(index)) || c.isNull(index))
                            continue;
                        Class<?> kind = field.getType();
                        if (kind == String.class)
                            field.set(rec, c.getString(index));
                        else if (kind == int.class)
                            field.setInt(rec, c.getInt(index));
                        else if (kind == float.class)
                            field.setFloat(rec, c.getFloat(index));
                    }
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            // An error during the read returns the rows built before it.
            Log.e(TAG, "Could not read the " + type.getSimpleName() + " rows", e);
        }
        return list;
    }

    private static <T> T first(List<T> list)
    {
        // Returns null when the list is empty.
        return list.isEmpty() ? null : list.get(0);
    }

    private static String like(String word)
    {
        // Percent and underscore signs inside the word still act as LIKE wildcards.
        return "%" + str(word).trim() + "%";
    }

    private static String str(String value)
    {
        return value == null ? "" : value;
    }
}
