package com.solrinix.gensaleorders.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every instance points at the same file. SQLiteOpenHelper opens it lazily, on the first
 * getWritableDatabase or getReadableDatabase call, and that first open is what triggers onCreate
 * or onUpgrade. The column names and the full DDL are static constants, so other code can use them
 * without an instance.
 */
public class db extends SQLiteOpenHelper {

    /**
     * Used only by onUpgrade to drop the table. The CREATE TABLE and CREATE INDEX statements spell
     * my_trolley literally, so renaming the table means changing the name in all of those places
     * as well as here.
     */
    public static final String TABLE_Trolley = "my_trolley";
    /**
     * This is the primary key of both tables. As INTEGER PRIMARY KEY it aliases the SQLite rowid,
     * and AUTOINCREMENT stops ids from being reused after deletes, so within a table's life an id
     * never comes to name a different row. The index statements refer to it literally as _recid.
     */
    public static final String COLUMN_RECID = "_recid";
    public static final String COLUMN_StockCode = "_stockcode";
    /**
     * The value has no leading underscore and equals the constant's own name, as do several other
     * values below, such as COLUMN_SizeCode, COLUMN_DispatchID and COLUMN_TrolleyID. SQL must use
     * these exact strings, so build queries from the constants.
     */
    public static final String COLUMN_SizeItem = "COLUMN_SizeItem";
    public static final String COLUMN_DispatchItem = "COLUMN_DispatchItem";
    public static final String COLUMN_Description1 = "_desc1";
    public static final String COLUMN_Description2 = "_desc2";
    /**
     * _qty is the last column of both tables and is NOT NULL in each. In both tables it is indexed
     * alone and also together with _recid.
     */
    public static final String COLUMN_Quantity = "_qty";
    public static final String COLUMN_StockType = "_stocktype";
    public static final String COLUMN_Barcode = "_barcode";
    public static final String COLUMN_PriceCode = "_pricecode";
    public static final String COLUMN_LinkCode = "_linkcode";
    /**
     * _wh is the first column after _recid in my_trolley that is declared without NOT NULL. An
     * insert may leave it out, and it then reads back as null.
     */
    public static final String COLUMN_WH = "_wh";
    /**
     * The average cost, profit, line VAT and line total columns are nullable REAL columns that
     * exist only in my_trolley. This class only stores them; nothing here computes them.
     */
    public static final String COLUMN_AVGCOSTEXCL = "_AvgCostExcl";
    public static final String COLUMN_AVGCOSTINCL = "_AvgCostIncl";
    public static final String COLUMN_PROFIT = "_Profit";
    public static final String COLUMN_LINEVAT = "_LineVAT";
    public static final String COLUMN_LINETOTALINCL = "_LineTotalIncl";
    public static final String COLUMN_LINETOTALEXCL = "_LineTotalExcl";
    public static final String COLUMN_CostExcl = "_costexcl";
    public static final String COLUMN_CostIncl = "_costincl";
    public static final String COLUMN_LINETOTALCOSTEXCL = "_LineTotalCostExcl";
    public static final String COLUMN_LINETOTALCOSTINCL = "_LineTotalCostIncl";
    /**
     * The markup, GP and discount limit figures from here to _mingp are NOT NULL REAL columns in
     * my_trolley and do not appear in my_trolley_sub.
     */
    public static final String COLUMN_MUP = "_mup";
    public static final String COLUMN_GP = "_gp";
    public static final String COLUMN_DiscP = "_discp";
    public static final String COLUMN_DiscV = "_discv";
    public static final String COLUMN_MaxDiscP = "_maxdiscp";
    public static final String COLUMN_MaxDiscV = "_maxdiscv";
    public static final String COLUMN_MinGP = "_mingp";
    public static final String COLUMN_STATUS = "_status";
    public static final String COLUMN_DiscountValue = "_discvalue";
    public static final String COLUMN_DiscountType = "_discType";
    /**
     * This column is declared only in my_trolley_sub, where it is NOT NULL.
     */
    public static final String COLUMN_COMBONO = "COLUMN_COMBONO";

    public static final String COLUMN_SUPERVISOR = "_SUPERVISOR";
    public static final String COLUMN_Supervisor2 = "_Supervisor2";
    public static final String COLUMN_OLD_PRICE = "_OLD_PRICE";
    public static final String COLUMN_OLD_EXCL = "_OLD_EXCL";
    public static final String COLUMN_OLD_INCL = "_OLD_INCL";
    public static final String COLUMN_PriceChange = "_PriceChange";
    public static final String COLUMN_AuthoriseCode = "_AuthoriseCode";
    public static final String COLUMN_Promo = "_promo";
    public static final String COLUMN_PromoType = "_promoType";
    public static final String COLUMN_PromoCode = "_promoCode";
    /**
     * An index can only be used for a leading prefix of its columns. Lookups filtered on _co, or
     * on _co and _branch, can therefore use idx_my_trolley1 or the longer idx_my_trolley, while a
     * lookup on _branch alone can use neither.
     */
    public static final String COLUMN_CO = "_co";
    public static final String COLUMN_BRANCH = "_branch";
    public static final String COLUMN_Rounding = "_rounding";
    public static final String COLUMN_PackSize = "_packsize";
    /**
     * The declared type differs between the tables. This column is float in my_trolley and INT in
     * my_trolley_sub, so it has REAL affinity in one and INTEGER affinity in the other. For
     * example, writing 2 stores 2.0 as a real in my_trolley but the integer 2 in my_trolley_sub.
     */
    public static final String COLUMN_PackUnit = "_packunit";
    /**
     * The PIN, serial, reference and PIN text columns are nullable VARCHAR(100) columns in
     * my_trolley and are absent from my_trolley_sub.
     */
    public static final String COLUMN_PIN = "_pin";
    public static final String COLUMN_SERIAL = "_serial";
    public static final String COLUMN_PINTYPE = "_pintype";
    public static final String COLUMN_REFERENCE = "_reference";
    public static final String COLUMN_PIN_Header = "_textheader";
    public static final String COLUMN_PIN_Body = "_textbody";
    public static final String COLUMN_PIN_Help = "_texthelp";
    public static final String COLUMN_PIN_Footer = "_textfooter";
    public static final String COLUMN_SALESREP = "_SalesRep";
    public static final String COLUMN_ScaleType = "_ScaleType";
    public static final String COLUMN_ScaleValue = "_ScaleValue";
    public static final String COLUMN_ScaleItem = "_scaleitem";
    public static final String COLUMN_ScaleLine = "_ScaleLine";
    public static final String COLUMN_KIT_FUNCTION = "_KIT_FUNCTION";
    /**
     * The price columns exist in both tables but are NOT NULL only in my_trolley. In
     * my_trolley_sub an insert may omit them.
     */
    public static final String COLUMN_PriceExcl = "_priceexcl";
    public static final String COLUMN_PriceIncl = "_priceincl";
    public static final String COLUMN_PromoExcl = "_promoexcl";
    public static final String COLUMN_PromoIncl = "_promoincl";

    public static final String COLUMN_EXCL01 = "_Excl01";
    public static final String COLUMN_INCL01 = "_Incl01";
    public static final String COLUMN_PRICE01 = "_Price01";
    public static final String COLUMN_PRICE = "_PRICE";
    public static final String COLUMN_MAX = "_max";
    public static final String COLUMN_ONDISPATCH = "_ONDISPATCH";
    public static final String COLUMN_ONLAYBYE = "_ONLAYBYE";
    public static final String COLUMN_AVAILABLE = "_AVAILABLE";
    public static final String COLUMN_LINETOTAL = "_LineTotal";
    public static final String COLUMN_QTYDECIMAL = "_QtyDecimal";
    public static final String COLUMN_COSTDECIMAL = "_CostDecimal";
    public static final String COLUMN_SELLDECIMAL = "_SellDecimal";
    public static final String COLUMN_NegativeQty = "_NegativeQty";
    public static final String COLUMN_QTYBalance = "_QTYBalance";
    public static final String COLUMN_QTYINVOICE = "_QTYInvoice";
    public static final String COLUMN_QTYRETURNED = "_QTYRETURNED";
    /**
     * The VAT code and rate are NOT NULL in both tables, so every insert into either table must
     * supply them.
     */
    public static final String COLUMN_VATCODE = "_vatcode";
    public static final String COLUMN_VATRATE = "_vatrate";
    public static final String COLUMN_Dept = "_Dept";
    public static final String COLUMN_SubDept = "_SubDept";
    public static final String COLUMN_SaleGroup = "_SaleGroup";
    public static final String COLUMN_DRCR = "_DRCR";
    public static final String COLUMN_BINLOCATION = "_BINLOCATION";
    public static final String COLUMN_FreeStockCode = "_FreeStockCode";
    public static final String COLUMN_FreeLinkCode = "_FreeLinkCode";
    public static final String COLUMN_FreeDescription01 = "_FreeDescription01";
    public static final String COLUMN_FreeStockQty = "_FreeStockQty";
    public static final String COLUMN_FreePerQty = "_FreePerQty";
    /**
     * _freeqty is a separate column from _qty. It is nullable in my_trolley and does not exist in
     * my_trolley_sub.
     */
    public static final String COLUMN_FreeQuantity = "_freeqty";
    public static final String COLUMN_SellBelow = "_SellBelow";
    public static final String COLUMN_Variant = "_Variant";
    public static final String COLUMN_RebAvgAmnt = "_RebAvgAmnt";
    public static final String COLUMN_RebAmnt = "_RebAmnt";
    public static final String COLUMN_BasePriceCode = "_BasePriceCode";
    public static final String COLUMN_BasePrice = "_BasePrice";
    public static final String COLUMN_BaseRef = "_BaseRef";
    public static final String COLUMN_BaseType = "_BaseType";
    public static final String COLUMN_DispatchBranch = "_DispatchBranch";
    public static final String COLUMN_DispatchBox = "_DispatchBox";
    public static final String COLUMN_LoyaltyPnts = "_LoyaltyPnts";
    public static final String COLUMN_SerialCount = "_SerialCount";
    public static final String COLUMN_SplitPriceExcl = "_SplitPriceExcl";
    public static final String COLUMN_SplitPriceIncl = "_SplitPriceIncl";
    /**
     * _SplitCode is a nullable INT in both tables, so code that reads it must handle a null.
     */
    public static final String COLUMN_SPLITCODE = "_SplitCode";
    public static final String COLUMN_SplitQty = "_SplitQty";
    public static final String COLUMN_SplitUnits = "_SplitUnits";
    public static final String COLUMN_SplitRemQty = "_SplitRemQty";
    public static final String COLUMN_PickQty = "_PickQty";
    public static final String COLUMN_PickBox = "_PickBox";
    public static final String COLUMN_DEBDeal = "_DEBDeal";
    public static final String COLUMN_SerialTrack = "_SerialTrack";
    public static final String COLUMN_DIMENSIONS = "_DIMENSIONS";
    /**
     * The box, tile, case, pallet and weight columns from here to _WEIGHT are nullable in both
     * tables. _LINEWEIGHT exists only in my_trolley.
     */
    public static final String COLUMN_SQMBOX = "_SQMBOX";
    public static final String COLUMN_TILESIZE = "_TILESIZE";
    public static final String COLUMN_TILEGRADE = "_TILEGRADE";
    public static final String COLUMN_NOOFBOX = "_NOOFBOX";
    public static final String COLUMN_CASES = "_CASES";
    public static final String COLUMN_PALETTES = "_PALETTES";
    public static final String COLUMN_WEIGHT = "_WEIGHT";
    public static final String COLUMN_LINEWEIGHT = "_LINEWEIGHT";
    public static final String COLUMN_TrueMiscItem = "_TrueMiscItem";
    public static final String COLUMN_MiscGP = "_MiscGP";
    public static final String COLUMN_DEBDEALEXCL = "_DebDealExcl";
    public static final String COLUMN_DEBDEALINCL = "_DebDealIncl";
    public static final String COLUMN_PROMOFROMQTY = "_PromoFromQTY";
    public static final String COLUMN_PROMOTOQTY = "_PromoToQTY";
    public static final String COLUMN_PROMONO = "_PROMONO";
    public static final String COLUMN_EDITABLE = "_EDITABLE";
    public static final String COLUMN_VarPromMulti= "_VarPromMulti";
    public static final String COLUMN_VarPromCount= "_VarPromCount";
    public static final String COLUMN_OrdItemUnits= "_OrdItemUnits";
    public static final String COLUMN_SizeCode= "COLUMN_SizeCode";
    public static final String COLUMN_OnHand= "_OnHand";
    public static final String COLUMN_SINGLES= "_SINGLES";
    public static final String COLUMN_TileItem = "_TileItem";
    public static final String COLUMN_CHANGEPRICE = "_CHANGEPRICE";
    public static final String COLUMN_CUSTOM_VATRATE = "_CUSTOM_VATRATE";
    /**
     * This column appears only in my_trolley_sub. It is nullable and is indexed by
     * idx_my_trolley_sub1, whose DDL takes the column name from this constant. No foreign key is
     * declared, so SQLite neither checks the value against my_trolley nor removes matching sub
     * rows when a my_trolley row is deleted.
     */
    public static final String COLUMN_TrolleyID = "COLUMN_TrolleyID";
    public static final String COLUMN_DispatchID = "COLUMN_DispatchID";
    /**
     * This column exists only in my_trolley_sub, where it is a NOT NULL VARCHAR(2).
     */
    public static final String COLUMN_SUBTYPE = "COLUMN_SUBTYPE";
    public static final String COLUMN_SizeGrpCode = "COLUMN_SizeGrpCode";
    public static final String COLUMN_ColorCode = "COLUMN_ColorCode";





    /**
     * Used only by onUpgrade. The DDL spells my_trolley_sub literally, so renaming the table means
     * changing those strings too.
     */
    public static final String TABLE_Trolley_Sub = "my_trolley_sub";

    /**
     * This string holds the CREATE TABLE for my_trolley followed by five CREATE INDEX statements,
     * all separated by semicolons. onCreate splits it on ';', so no literal, default or comment
     * added inside a statement may contain a semicolon. SQLite uses declared types only to set
     * affinity: VARCHAR(n) becomes TEXT with no length limit, FLOAT becomes REAL and INT becomes
     * INTEGER. No NOT NULL column has a default, so an insert that omits any of them is rejected
     * with a constraint error.
     */
    public static final String DATABASE_Trolley = "create table if not exists my_trolley("
            + COLUMN_RECID + " INTEGER  primary key AUTOINCREMENT, "
            + COLUMN_ScaleValue + " FLOAT not null,"
            + COLUMN_SizeItem + " VARCHAR(2) not null,"
            + COLUMN_DispatchItem + " VARCHAR(2) not null,"
            + COLUMN_SizeCode + " VARCHAR(20) not null,"
            + COLUMN_ColorCode + " VARCHAR(20) not null,"
            + COLUMN_SizeGrpCode + " VARCHAR(20) not null,"
            + COLUMN_DispatchID + " INT not null,"
            + COLUMN_TileItem + " VARCHAR(2) not null,"
            + COLUMN_EDITABLE + " VARCHAR(10) not null,"
            + COLUMN_ScaleLine + " VARCHAR(10) not null,"
            + COLUMN_ScaleItem + " VARCHAR(10) not null,"
            + COLUMN_ScaleType + " VARCHAR(10) not null,"
            + COLUMN_KIT_FUNCTION + " VARCHAR(10) not null,"
            + COLUMN_OrdItemUnits + " INTEGER not null,"
            + COLUMN_VarPromCount + " INTEGER not null,"
            + COLUMN_VarPromMulti + " INTEGER not null,"
            + COLUMN_SINGLES + " INTEGER not null,"
            + COLUMN_ONLAYBYE + " float not null,"
            + COLUMN_ONDISPATCH + " float not null,"
            + COLUMN_AVAILABLE + " float not null,"
            + COLUMN_OLD_PRICE + " float not null,"
            + COLUMN_OLD_EXCL + " float not null,"
            + COLUMN_OLD_INCL + " float not null,"
            + COLUMN_SplitRemQty + " float not null,"
            + COLUMN_PriceChange + " VARCHAR(10) not null,"
            + COLUMN_CO + " VARCHAR(10) not null,"
            + COLUMN_BRANCH + " VARCHAR(10) not null,"
            + COLUMN_AuthoriseCode + " VARCHAR(50) not null,"
            + COLUMN_CHANGEPRICE + " VARCHAR(10) not null,"
            + COLUMN_BaseType + " VARCHAR(50) not null,"
            + COLUMN_BaseRef + " VARCHAR(50) not null,"
            + COLUMN_BasePriceCode + " VARCHAR(50) not null,"
            + COLUMN_DEBDEALEXCL + " float not null,"
            + COLUMN_DEBDEALINCL + " float not null,"
            + COLUMN_BasePrice + " float not null,"
            + COLUMN_DispatchBox + " INTEGER not null,"
            + COLUMN_DispatchBranch + " VARCHAR(50) not null,"
            + COLUMN_QTYBalance + " float not null,"
            + COLUMN_QTYRETURNED + " float not null,"
            + COLUMN_SUPERVISOR + " VARCHAR(50) not null,"
            + COLUMN_Supervisor2 + " VARCHAR(50) not null,"
            + COLUMN_FreeStockQty + " float not null,"
            + COLUMN_FreePerQty + " float not null,"
            + COLUMN_RebAvgAmnt + " float not null,"
            + COLUMN_BINLOCATION + " VARCHAR(50) not null,"
            + COLUMN_FreeStockCode + " VARCHAR(20) not null,"
            + COLUMN_FreeLinkCode + " VARCHAR(20) not null,"
            + COLUMN_FreeDescription01 + " VARCHAR(50) not null,"
            + COLUMN_PriceIncl + " float not null,"
            + COLUMN_PriceExcl + " float not null,"
            + COLUMN_PRICE + " float not null,"
            + COLUMN_EXCL01 + " float not null,"
            + COLUMN_INCL01 + " float not null,"
            + COLUMN_PRICE01 + " float not null,"
            + COLUMN_VATRATE + " float not null,"
            + COLUMN_VATCODE + " VARCHAR(50) not null,"
            + COLUMN_MAX + " float not null,"
            + COLUMN_RebAmnt + " float not null,"
            + COLUMN_CostExcl + " float not null,"
            + COLUMN_CostIncl + " float not null,"
            + COLUMN_PromoIncl + " float not null,"
            + COLUMN_PromoExcl + " float not null,"
            + COLUMN_CUSTOM_VATRATE + " float not null,"


            + COLUMN_PROMOFROMQTY + " float not null,"
            + COLUMN_PROMOTOQTY + " float not null,"
            + COLUMN_DiscountValue + " float not null,"
            + COLUMN_Description1 + " VARCHAR(50) not null,"
            + COLUMN_Description2 + " VARCHAR(50) " + " not null,"
            + COLUMN_StockType + " VARCHAR(1) not null,"
            + COLUMN_StockCode + " VARCHAR(25) not null,"
            + COLUMN_Barcode + " VARCHAR(50) " + " not null,"
            + COLUMN_PriceCode + " VARCHAR(25) " + " not null,"
            + COLUMN_LinkCode + " VARCHAR(25)" + " not " + " null,"
            + COLUMN_WH + " VARCHAR(25) " + " ,"
            + COLUMN_MUP + " float " + " not null,"
            + COLUMN_GP + " float " + " not null,"
            + COLUMN_DiscP + " float " + " not null,"
            + COLUMN_DiscV + " float " + " not null,"
            + COLUMN_MaxDiscP + " float " + " not null,"
            + COLUMN_MaxDiscV + " float " + " not null,"
            + COLUMN_MinGP + " float " + " not null,"
            + COLUMN_Rounding + " VARCHAR(10) " + " not null,"
            + COLUMN_DiscountType + " VARCHAR(25) ,"
            + COLUMN_PromoType + " VARCHAR(25) " + " ,"
            + COLUMN_Promo + " VARCHAR(25) ,"
            + COLUMN_PromoCode + " VARCHAR(25) " + "  ,"
            + COLUMN_PROMONO + " VARCHAR(25) " + "  ,"
            + COLUMN_STATUS + " VARCHAR(1) " + " ,"
            + COLUMN_PackSize + " VARCHAR(25) ," + COLUMN_PackUnit + " float " + " ,"
            + COLUMN_PIN + " VARCHAR(100) " + " ,"
            + COLUMN_PINTYPE + " VARCHAR(100) " + " ,"
            + COLUMN_REFERENCE + " VARCHAR(100) " + " ,"
            + COLUMN_SERIAL + " VARCHAR(100) " + " ,"
            + COLUMN_PIN_Header + " VARCHAR(100) " + " ,"
            + COLUMN_PIN_Body + " VARCHAR(100) " + " ,"
            + COLUMN_PIN_Help + " VARCHAR(100) " + " ,"
            + COLUMN_PIN_Footer + " VARCHAR(100) " + " ,"
            + COLUMN_SALESREP + " VARCHAR(100) " + " ,"
            + COLUMN_LINEVAT + " FLOAT " + " ,"
            + COLUMN_LINETOTALEXCL + " FLOAT " + " ,"
            + COLUMN_LINETOTALINCL + " FLOAT " + " ,"
            + COLUMN_LINETOTALCOSTEXCL + " FLOAT " + " ,"
            + COLUMN_LINETOTALCOSTINCL + " FLOAT " + " ,"
            + COLUMN_PROFIT + " FLOAT " + " ,"
            + COLUMN_AVGCOSTINCL + " FLOAT " + " ,"
            + COLUMN_AVGCOSTEXCL + " FLOAT " + " ,"
            + COLUMN_LINETOTAL + " FLOAT " + " ,"
            + COLUMN_QTYDECIMAL + " INT " + " ,"
            + COLUMN_COSTDECIMAL + " INT " + " ,"
            + COLUMN_SELLDECIMAL + " INT " + " ,"
            + COLUMN_QTYINVOICE + " FLOAT " + " ,"
            + COLUMN_DEBDeal + " VARCHAR(100) " + " ,"
            + COLUMN_SellBelow + " VARCHAR(100) " + " ,"
            + COLUMN_TrueMiscItem + " VARCHAR(100) " + " ,"
            + COLUMN_Dept + " VARCHAR(100) " + " ,"
            + COLUMN_SubDept + " VARCHAR(100) " + " ,"
            + COLUMN_SaleGroup + " VARCHAR(100) " + " ,"
            + COLUMN_DIMENSIONS + " FLOAT " + " ,"
            + COLUMN_DRCR + " VARCHAR(100) " + " ,"
            + COLUMN_SQMBOX + " FLOAT " + " ,"
            + COLUMN_TILESIZE + " VARCHAR(100) " + " ,"
            + COLUMN_TILEGRADE + " VARCHAR(100) " + " ,"
            + COLUMN_NOOFBOX + " INT " + " ,"
            + COLUMN_CASES + " FLOAT " + " ,"
            + COLUMN_PALETTES + " FLOAT " + " ,"
            + COLUMN_WEIGHT + " FLOAT " + " ,"
            + COLUMN_LINEWEIGHT + " FLOAT " + " ,"
            + COLUMN_MiscGP + " FLOAT " + " ,"
            + COLUMN_FreeQuantity + " float " + "  ,"
            + COLUMN_SPLITCODE + " INT " + "  ,"
            + COLUMN_LoyaltyPnts + " INT " + "  ,"
            + COLUMN_SplitQty + " INT " + "  ,"
            + COLUMN_SplitUnits + " INT " + "  ,"
            + COLUMN_SplitPriceExcl + " float " + "  ,"
            + COLUMN_SplitPriceIncl + " float " + "  ,"
            + COLUMN_PickQty + " float " + "  ,"
            + COLUMN_PickBox + " INT " + "  ,"
            + COLUMN_SerialTrack + "  VARCHAR(100) " + "  ,"
            + COLUMN_Variant + "  VARCHAR(100) " + "  ,"
            + COLUMN_SerialCount + " INT " + "  ,"
            + COLUMN_OnHand + " float " + "  ,"
            + COLUMN_NegativeQty + "  VARCHAR(100) " + "  ,"
            + COLUMN_Quantity + " float " + " not null);"

            + " CREATE INDEX idx_my_trolley ON my_trolley (_co,_branch,_stockcode,_linkcode,_barcode);"
            + " CREATE INDEX idx_my_trolley1 ON my_trolley (_co,_branch);"
            + " CREATE INDEX idx_my_trolley3 ON my_trolley (_qty);"
            + " CREATE INDEX idx_my_trolley4 ON my_trolley (_qty,_recid);"
            + " CREATE INDEX idx_my_trolley2 ON my_trolley (_stockcode,_linkcode,_barcode);";


    /**
     * This string has the same layout as the my_trolley string: one CREATE TABLE and five CREATE
     * INDEX statements, so splitting on ';' yields six pieces. Many column names are shared with
     * my_trolley, but nullability and type can differ for the same name. idx_my_trolley_sub and
     * idx_my_trolley_sub2 list the same three columns under different index names.
     */
    public static final String DATABASE_Trolley_sub = "create table if not exists my_trolley_sub("
            + COLUMN_RECID + " INTEGER  primary key AUTOINCREMENT, "
            + COLUMN_TrolleyID + " INT  ,"
            + COLUMN_SUBTYPE + " VARCHAR(2) not null,"
            + COLUMN_COMBONO + " VARCHAR(2) not null,"
            + COLUMN_VATRATE + " float not null,"
            + COLUMN_VATCODE + " VARCHAR(50) not null,"
            + COLUMN_CostExcl + " float not null,"
            + COLUMN_CostIncl + " float not null,"
            + COLUMN_Description1 + " VARCHAR(50) not null,"
            + COLUMN_Description2 + " VARCHAR(50) " + " not null,"
            + COLUMN_StockType + " VARCHAR(1) not null,"
            + COLUMN_StockCode + " VARCHAR(25) not null,"
            + COLUMN_Barcode + " VARCHAR(50) " + " not null,"
            + COLUMN_PriceCode + " VARCHAR(25) " + " not null,"
            + COLUMN_LinkCode + " VARCHAR(25)" + " not " + " null,"
            + COLUMN_PromoCode + " VARCHAR(25) " + "  ,"
            + COLUMN_PROMONO + " VARCHAR(25) " + "  ,"
            + COLUMN_STATUS + " VARCHAR(1) " + " ,"
            + COLUMN_PackUnit + " INT " + " ,"
            + COLUMN_SQMBOX + " FLOAT " + " ,"
            + COLUMN_TILESIZE + " VARCHAR(100) " + " ,"
            + COLUMN_TILEGRADE + " VARCHAR(100) " + " ,"
            + COLUMN_NOOFBOX + " INT " + " ,"
            + COLUMN_CASES + " FLOAT " + " ,"
            + COLUMN_PALETTES + " FLOAT " + " ,"
            + COLUMN_WEIGHT + " FLOAT " + " ,"
            + COLUMN_PriceIncl + " FLOAT " + " ,"
            + COLUMN_PriceExcl + " FLOAT " + " ,"
            + COLUMN_SPLITCODE + " INT " + "  ,"
            + COLUMN_Variant + "  VARCHAR(100) " + "  ,"
            + COLUMN_Quantity + " float " + " not null);"
            + " CREATE INDEX idx_my_trolley_sub ON my_trolley_sub (_stockcode,_linkcode,_barcode);"
            + " CREATE INDEX idx_my_trolley_sub1 ON my_trolley_sub (" + COLUMN_TrolleyID + ");"
            + " CREATE INDEX idx_my_trolley_sub3 ON my_trolley_sub (_qty);"
            + " CREATE INDEX idx_my_trolley_sub4 ON my_trolley_sub (_qty,_recid);"
            + " CREATE INDEX idx_my_trolley_sub2 ON my_trolley_sub (_stockcode,_linkcode,_barcode);";


    /**
     * Because a file name is given, the database is stored in a file and its rows survive app
     * restarts. They are lost only when onUpgrade drops the tables or the app's data is removed.
     */
    private static final String DATABASE_NAME = "temp.db";
    /**
     * SQLiteOpenHelper records this number in the file. Opening a file with a lower recorded
     * number runs onUpgrade, which empties both tables, so raising this value discards every saved
     * row on each device that updates. A recorded number higher than this goes to onDowngrade,
     * which this class leaves to SQLiteOpenHelper's default.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Passing null selects the default cursor factory. The constructor does not open or create the
     * file.
     */
    public db(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this inside the transaction it opens for creation, either on the
     * file's first creation or through onUpgrade. If any statement throws, that transaction rolls
     * back and the new version is not recorded, so the next open runs creation again.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("PRAGMA TEMP_STORE  = MEMORY");
        database.execSQL("PRAGMA CACHE_SIZE  = 100000");

        // Both tables use "if not exists" and their indexes go with the drops, so running onCreate
        // again after the drops in onUpgrade is harmless. The two tables do not depend on each
        // other, so their order here does not matter. execSQL runs one statement at a time.
        for (String statement : DATABASE_Trolley.split(";"))
            database.execSQL(statement);
        // As with the loop above, this string splits into six pieces: the CREATE TABLE and five
        // CREATE INDEX statements. The closing ';' would leave an empty last piece, but
        // String.split drops trailing empty strings, so execSQL never receives an empty statement.
        // SQLite ignores the leading space on each CREATE INDEX piece.
        for (String statement : DATABASE_Trolley_sub.split(";"))
            database.execSQL(statement);

    }

    /**
     * oldVersion and newVersion are ignored. Every upgrade, from any older version, drops both
     * tables and recreates them empty, so rows in either table are discarded rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps each drop from failing when that table is absent from the file, so the
        // upgrade still reaches onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Trolley);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Trolley_Sub);
        onCreate(db);
    }
}
