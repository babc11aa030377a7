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

import java.util.ArrayList;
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
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE SYSSALESREP (REPCODE TEXT PRIMARY KEY, REPNAME TEXT, SALESCATEGORY TEXT)");
        db.execSQL("CREATE TABLE SYSWH (WH TEXT PRIMARY KEY, WHNAME TEXT)");
        db.execSQL("CREATE TABLE SYSUSER (USERCODE TEXT PRIMARY KEY, DEFWH TEXT)");
        db.execSQL("CREATE TABLE APP_PARAMETERS (TYPE TEXT, CO TEXT, BRANCH TEXT, NUM INTEGER, VALUE TEXT, "
                + "PRIMARY KEY (TYPE, CO, BRANCH, NUM))");
        db.execSQL("CREATE TABLE SYSNUMBERS (MODULE TEXT, TXTP TEXT, CO TEXT, BRANCH TEXT, NUMBER INTEGER, "
                + "PRIMARY KEY (MODULE, TXTP, CO, BRANCH))");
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
        if (reps == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (SysSalesRep rep : reps)
            {
                ContentValues values = new ContentValues();
                values.put("REPCODE", str(rep.RepCode));
                values.put("REPNAME", str(rep.RepName));
                values.put("SALESCATEGORY", str(rep.SalesCategory));
                db.insertWithOnConflict("SYSSALESREP", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not store the sales reps", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    public SysSalesRep getSalesReps(String code)
    {
        SysSalesRep rep = null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM SYSSALESREP WHERE REPCODE = ?", new String[]{str(code)}))
        {
            if (c.moveToFirst())
            {
                rep = new SysSalesRep();
                rep.RepCode = getString(c, "REPCODE");
                rep.RepName = getString(c, "REPNAME");
                rep.SalesCategory = getString(c, "SALESCATEGORY");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the sales rep", e);
        }
        return rep;
    }

    public void putWHes(List<SYSWH> whs)
    {
        if (whs == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (SYSWH wh : whs)
            {
                ContentValues values = new ContentValues();
                values.put("WH", str(wh.WH));
                values.put("WHNAME", str(wh.WHNAME));
                db.insertWithOnConflict("SYSWH", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not store the warehouses", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    public SYSWH getWH(String code)
    {
        SYSWH wh = null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM SYSWH WHERE WH = ?", new String[]{str(code)}))
        {
            if (c.moveToFirst())
            {
                wh = new SYSWH();
                wh.WH = getString(c, "WH");
                wh.WHNAME = getString(c, "WHNAME");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the warehouse", e);
        }
        return wh;
    }

    public void putUser(SysUser user)
    {
        if (user == null)
            return;
        try
        {
            ContentValues values = new ContentValues();
            values.put("USERCODE", str(user.USERCODE));
            values.put("DEFWH", str(user.DEFWH));
            getWritableDatabase().insertWithOnConflict("SYSUSER", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not store the user", e);
        }
    }

    public SysUser getUser(String code)
    {
        SysUser user = null;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM SYSUSER WHERE USERCODE = ?", new String[]{str(code)}))
        {
            if (c.moveToFirst())
            {
                user = new SysUser();
                user.USERCODE = getString(c, "USERCODE");
                user.DEFWH = getString(c, "DEFWH");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the user", e);
        }
        return user;
    }

    /*
    ===================
    Parameters and numbers
    ===================
     */

    public void putAppParameters(String type, String co, String branch, SparseArray<String> params)
    {
        if (params == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete("APP_PARAMETERS", "TYPE = ? AND CO = ? AND BRANCH = ?", new String[]{str(type), str(co), str(branch)});
            for (int i = 0; i < params.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put("TYPE", str(type));
                values.put("CO", str(co));
                values.put("BRANCH", str(branch));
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
            if (variants != null)
                for (PROMO_VARIANT_PRICE rec : variants)
                    db.insert("PROMO_VARIANT_PRICE", null, toValues(rec));
            if (comboHeaders != null)
                for (PROMO_COMBO_HDR rec : comboHeaders)
                    db.insertWithOnConflict("PROMO_COMBO_HDR", null, toValues(rec), SQLiteDatabase.CONFLICT_REPLACE);
            if (comboPrices != null)
                for (PROMO_COMBO_PRICE rec : comboPrices)
                    db.insert("PROMO_COMBO_PRICE", null, toValues(rec));
            if (suppliers != null)
                for (PROMO_CONTRACT_SUPPLIER rec : suppliers)
                {
                    ContentValues values = new ContentValues();
                    values.put("CPRNO", str(rec.CPRNO));
                    values.put("ACCOUNT", str(rec.ACCOUNT));
                    db.insert("PROMO_CONTRACT_SUPPLIER", null, values);
                }
            if (contractPrices != null)
                for (STKCprDet rec : contractPrices)
                {
                    ContentValues values = new ContentValues();
                    values.put("CPRNO", str(rec.CPRNO));
                    values.put("STOCKCODE", str(rec.STOCKCODE));
                    values.put("LINKCODE", str(rec.LINKCODE));
                    values.put("DESCRIPTION1", str(rec.DESCRIPTION1));
                    values.put("FROMQTY", rec.FROMQTY);
                    values.put("TOQTY", rec.TOQTY);
                    values.put("PRICEEXCL", rec.PRICEEXCL);
                    values.put("PRICEINCL", rec.PRICEINCL);
                    db.insert("STKCPRDET", null, values);
                }
            if (vipRewards != null)
                for (POSVIPRewardDet rec : vipRewards)
                {
                    ContentValues values = new ContentValues();
                    values.put("REWARDCODE", str(rec.RewardCode));
                    values.put("STOCKCODE", str(rec.STOCKCODE));
                    values.put("LINKCODE", str(rec.LINKCODE));
                    values.put("DESCRIPTION1", str(rec.DESCRIPTION1));
                    values.put("FROMQTY", rec.FROMQTY);
                    values.put("TOQTY", rec.TOQTY);
                    values.put("POINTS", rec.Points);
                    db.insert("POSVIPREWARDDET", null, values);
                }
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
        return queryVariants("SELECT * FROM PROMO_VARIANT_PRICE WHERE VARIANTCODE = ? ORDER BY FROMQTY",
                new String[]{str(variantCode)});
    }

    public void updatePROMO_VARIANT_PRICE(PROMO_VARIANT_PRICE rec)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("PRICEEXCL", rec.PRICEEXCL);
            values.put("PRICEINCL", rec.PRICEINCL);
            values.put("ORIGSELLEXCL", rec.ORIGSELLEXCL);
            values.put("ORIGSELLINCL", rec.ORIGSELLINCL);
            values.put("TOTAL_BUY_QTY", rec.TOTAL_BUY_QTY);
            values.put("STATUS", str(rec.STATUS));
            getWritableDatabase().update("PROMO_VARIANT_PRICE", values,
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
        String like = like(word);
        return queryVariants("SELECT * FROM PROMO_VARIANT_PRICE WHERE VARIANTPROMO LIKE ? OR VARIANTCODE LIKE ? "
                + "ORDER BY VARIANTPROMO, VARIANTCODE, FROMQTY", new String[]{like, like});
    }

    // Combo promotions

    public List<PROMO_COMBO_HDR> getPROMO_COMBO_HDR()
    {
        List<PROMO_COMBO_HDR> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM PROMO_COMBO_HDR ORDER BY COMBONO", null))
        {
            while (c.moveToNext())
            {
                PROMO_COMBO_HDR rec = new PROMO_COMBO_HDR();
                rec.COMBONO = getString(c, "COMBONO");
                rec.DESCRIPTION = getString(c, "DESCRIPTION");
                rec.CO = getString(c, "CO");
                rec.BRANCH = getString(c, "BRANCH");
                rec.COSTEXCL = getFloat(c, "COSTEXCL");
                rec.COSTINCL = getFloat(c, "COSTINCL");
                rec.DEFSELLEXCL = getFloat(c, "DEFSELLEXCL");
                rec.DEFSELLINCL = getFloat(c, "DEFSELLINCL");
                rec.SELLEXCL = getFloat(c, "SELLEXCL");
                rec.SELLINCL = getFloat(c, "SELLINCL");
                rec.MAXCUST = getFloat(c, "MAXCUST");
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the combo headers", e);
        }
        return list;
    }

    /** All price rows of a combo. */
    public List<PROMO_COMBO_PRICE> getPROMO_COMBO_PRICE(String comboNo)
    {
        return queryComboPrices("SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? ORDER BY VARIANTCODE, STOCKCODE, LINKCODE",
                new String[]{str(comboNo)});
    }

    /** The combo's row for an item: its variant row when the item has one, otherwise its stock row. */
    public PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String variantCode, String stockCode, String linkCode)
    {
        return first(queryComboPrices("SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? AND "
                        + "((VARIANTCODE <> '' AND VARIANTCODE = ?) OR (VARIANTCODE = '' AND STOCKCODE = ? AND LINKCODE = ?))",
                new String[]{str(comboNo), str(variantCode), str(stockCode), str(linkCode)}));
    }

    /** The combo's row for a stock and link code. */
    public PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String stockCode, String linkCode)
    {
        return first(queryComboPrices("SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? AND STOCKCODE = ? AND LINKCODE = ?",
                new String[]{str(comboNo), str(stockCode), str(linkCode)}));
    }

    /** The combo's row for a variant code. */
    public PROMO_COMBO_PRICE getPROMO_COMBO_PRICE(String comboNo, String variantCode)
    {
        return first(queryComboPrices("SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO = ? AND VARIANTCODE <> '' AND VARIANTCODE = ?",
                new String[]{str(comboNo), str(variantCode)}));
    }

    public void updatePROMO_COMBO_PRICE(PROMO_COMBO_PRICE rec)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("QUANTITY", rec.QUANTITY);
            values.put("GRIDQTY", rec.GRIDQTY);
            values.put("STATUS", str(rec.STATUS));
            values.put("SELLEXCL", rec.SELLEXCL);
            values.put("SELLINCL", rec.SELLINCL);
            getWritableDatabase().update("PROMO_COMBO_PRICE", values,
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
        return queryComboPrices("SELECT * FROM PROMO_COMBO_PRICE WHERE COMBONO LIKE ? OR VARIANTCODE LIKE ? "
                        + "OR STOCKCODE LIKE ? OR LINKCODE LIKE ? OR DESCRIPTION LIKE ? ORDER BY COMBONO, VARIANTCODE, STOCKCODE",
                new String[]{like, like, like, like, like});
    }

    // Contracts and VIP rewards

    public List<PROMO_CONTRACT_SUPPLIER> getPROMO_CONTRACT_SUPPLIERS_SEARCH(String word)
    {
        String like = like(word);
        List<PROMO_CONTRACT_SUPPLIER> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM PROMO_CONTRACT_SUPPLIER WHERE CPRNO LIKE ? OR ACCOUNT LIKE ? "
                + "ORDER BY CPRNO, ACCOUNT", new String[]{like, like}))
        {
            while (c.moveToNext())
            {
                PROMO_CONTRACT_SUPPLIER rec = new PROMO_CONTRACT_SUPPLIER();
                rec.CPRNO = getString(c, "CPRNO");
                rec.ACCOUNT = getString(c, "ACCOUNT");
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not search the contract suppliers", e);
        }
        return list;
    }

    public List<STKCprDet> getPROMO_CONTRACT_PRICE_SEARCH(String word)
    {
        String like = like(word);
        List<STKCprDet> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM STKCPRDET WHERE CPRNO LIKE ? OR STOCKCODE LIKE ? "
                + "OR LINKCODE LIKE ? OR DESCRIPTION1 LIKE ? ORDER BY CPRNO, STOCKCODE, FROMQTY", new String[]{like, like, like, like}))
        {
            while (c.moveToNext())
            {
                STKCprDet rec = new STKCprDet();
                rec.CPRNO = getString(c, "CPRNO");
                rec.STOCKCODE = getString(c, "STOCKCODE");
                rec.LINKCODE = getString(c, "LINKCODE");
                rec.DESCRIPTION1 = getString(c, "DESCRIPTION1");
                rec.FROMQTY = getFloat(c, "FROMQTY");
                rec.TOQTY = getFloat(c, "TOQTY");
                rec.PRICEEXCL = getFloat(c, "PRICEEXCL");
                rec.PRICEINCL = getFloat(c, "PRICEINCL");
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not search the contract prices", e);
        }
        return list;
    }

    public List<POSVIPRewardDet> getVIPRewards_SEARCH(String word)
    {
        String like = like(word);
        List<POSVIPRewardDet> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM POSVIPREWARDDET WHERE REWARDCODE LIKE ? OR STOCKCODE LIKE ? "
                + "OR LINKCODE LIKE ? OR DESCRIPTION1 LIKE ? ORDER BY REWARDCODE, STOCKCODE, FROMQTY", new String[]{like, like, like, like}))
        {
            while (c.moveToNext())
            {
                POSVIPRewardDet rec = new POSVIPRewardDet();
                rec.RewardCode = getString(c, "REWARDCODE");
                rec.STOCKCODE = getString(c, "STOCKCODE");
                rec.LINKCODE = getString(c, "LINKCODE");
                rec.DESCRIPTION1 = getString(c, "DESCRIPTION1");
                rec.FROMQTY = getFloat(c, "FROMQTY");
                rec.TOQTY = getFloat(c, "TOQTY");
                rec.Points = getFloat(c, "POINTS");
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not search the VIP rewards", e);
        }
        return list;
    }

    /*
    ===================
    Helpers
    ===================
     */

    private List<PROMO_VARIANT_PRICE> queryVariants(String sql, String[] args)
    {
        List<PROMO_VARIANT_PRICE> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args))
        {
            while (c.moveToNext())
            {
                PROMO_VARIANT_PRICE rec = new PROMO_VARIANT_PRICE();
                rec.VARIANTPROMO = getInt(c, "VARIANTPROMO");
                rec.VARIANTCODE = getString(c, "VARIANTCODE");
                rec.FROMQTY = getFloat(c, "FROMQTY");
                rec.TOQTY = getFloat(c, "TOQTY");
                rec.PERQTY = getFloat(c, "PERQTY");
                rec.PRICEEXCL = getFloat(c, "PRICEEXCL");
                rec.PRICEINCL = getFloat(c, "PRICEINCL");
                rec.ORIGSELLEXCL = getFloat(c, "ORIGSELLEXCL");
                rec.ORIGSELLINCL = getFloat(c, "ORIGSELLINCL");
                rec.TOTAL_BUY_QTY = getFloat(c, "TOTAL_BUY_QTY");
                rec.STATUS = getString(c, "STATUS");
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the variant promotions", e);
        }
        return list;
    }

    private List<PROMO_COMBO_PRICE> queryComboPrices(String sql, String[] args)
    {
        List<PROMO_COMBO_PRICE> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args))
        {
            while (c.moveToNext())
            {
                PROMO_COMBO_PRICE rec = new PROMO_COMBO_PRICE();
                rec.COMBONO = getString(c, "COMBONO");
                rec.VARIANTCODE = getString(c, "VARIANTCODE");
                rec.STOCKCODE = getString(c, "STOCKCODE");
                rec.LINKCODE = getString(c, "LINKCODE");
                rec.DESCRIPTION = getString(c, "DESCRIPTION");
                rec.QUANTITY = getFloat(c, "QUANTITY");
                rec.GRIDQTY = getFloat(c, "GRIDQTY");
                rec.STATUS = getString(c, "STATUS");
                rec.COSTEXCL = getFloat(c, "COSTEXCL");
                rec.COSTINCL = getFloat(c, "COSTINCL");
                rec.DEFSELLEXCL = getFloat(c, "DEFSELLEXCL");
                rec.DEFSELLINCL = getFloat(c, "DEFSELLINCL");
                rec.SELLEXCL = getFloat(c, "SELLEXCL");
                rec.SELLINCL = getFloat(c, "SELLINCL");
                list.add(rec);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the combo prices", e);
        }
        return list;
    }

    private static ContentValues toValues(PROMO_VARIANT_PRICE rec)
    {
        ContentValues values = new ContentValues();
        values.put("VARIANTPROMO", rec.VARIANTPROMO);
        values.put("VARIANTCODE", str(rec.VARIANTCODE));
        values.put("FROMQTY", rec.FROMQTY);
        values.put("TOQTY", rec.TOQTY);
        values.put("PERQTY", rec.PERQTY);
        values.put("PRICEEXCL", rec.PRICEEXCL);
        values.put("PRICEINCL", rec.PRICEINCL);
        values.put("ORIGSELLEXCL", rec.ORIGSELLEXCL);
        values.put("ORIGSELLINCL", rec.ORIGSELLINCL);
        values.put("TOTAL_BUY_QTY", rec.TOTAL_BUY_QTY);
        values.put("STATUS", str(rec.STATUS));
        return values;
    }

    private static ContentValues toValues(PROMO_COMBO_HDR rec)
    {
        ContentValues values = new ContentValues();
        values.put("COMBONO", str(rec.COMBONO));
        values.put("DESCRIPTION", str(rec.DESCRIPTION));
        values.put("CO", str(rec.CO));
        values.put("BRANCH", str(rec.BRANCH));
        values.put("COSTEXCL", rec.COSTEXCL);
        values.put("COSTINCL", rec.COSTINCL);
        values.put("DEFSELLEXCL", rec.DEFSELLEXCL);
        values.put("DEFSELLINCL", rec.DEFSELLINCL);
        values.put("SELLEXCL", rec.SELLEXCL);
        values.put("SELLINCL", rec.SELLINCL);
        values.put("MAXCUST", rec.MAXCUST);
        return values;
    }

    private static ContentValues toValues(PROMO_COMBO_PRICE rec)
    {
        ContentValues values = new ContentValues();
        values.put("COMBONO", str(rec.COMBONO));
        values.put("VARIANTCODE", str(rec.VARIANTCODE));
        values.put("STOCKCODE", str(rec.STOCKCODE));
        values.put("LINKCODE", str(rec.LINKCODE));
        values.put("DESCRIPTION", str(rec.DESCRIPTION));
        values.put("QUANTITY", rec.QUANTITY);
        values.put("GRIDQTY", rec.GRIDQTY);
        values.put("STATUS", str(rec.STATUS));
        values.put("COSTEXCL", rec.COSTEXCL);
        values.put("COSTINCL", rec.COSTINCL);
        values.put("DEFSELLEXCL", rec.DEFSELLEXCL);
        values.put("DEFSELLINCL", rec.DEFSELLINCL);
        values.put("SELLEXCL", rec.SELLEXCL);
        values.put("SELLINCL", rec.SELLINCL);
        return values;
    }

    private static <T> T first(List<T> list)
    {
        return list.isEmpty() ? null : list.get(0);
    }

    private static String like(String word)
    {
        return "%" + str(word).trim() + "%";
    }

    private static String str(String value)
    {
        return value == null ? "" : value;
    }

    private static String getString(Cursor c, String column)
    {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index))
            return "";
        return c.getString(index);
    }

    private static int getInt(Cursor c, String column)
    {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index))
            return 0;
        return c.getInt(index);
    }

    private static float getFloat(Cursor c, String column)
    {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index))
            return 0;
        return c.getFloat(index);
    }
}
