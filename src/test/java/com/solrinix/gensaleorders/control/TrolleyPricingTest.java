/*
 * Checks the trolley store in SQLliteDB and the pricing helpers in LocalUtility against a server
 * signed in as ADMIN. Each test builds lines from the server's stock records through `line`,
 * prices them, and stores them through `add` or the store's own calls. The tests share
 * GLOBAL_SESSION state. `LoadStockPrice` and `GetAllPromotions` prepare the session that
 * `spg_PickLowestPrice`, `UpdatePricing` and the promotion processors then read. Some tests
 * overwrite `GLOBAL_SESSION.PRICEGRID` directly to steer which price wins.
 */
package com.solrinix.gensaleorders.control;

import com.solrinix.gensaleorders.SignedIn;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The trolley store (SQLliteDB over temp.db) and the pricing rules of LocalUtility, with stock, grids and promotions from the ERP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrolleyPricingTest
{
    /**
     * Started for each test and stopped in tearDown, after the trolley is closed.
     */
    private ErpServer server;
    /**
     * A fresh store is opened on the application context for each test.
     */
    private SQLliteDB trolley;

    @Before
    public void setUp() throws Exception
    {
        // Signing in comes first, so the session parameters and `GLOBAL_SESSION.connection` used
        // by every helper have a server to read from.
        server = SignedIn.as("ADMIN");
        GLOBAL_SESSION.LoadLocalParameters(RuntimeEnvironment.getApplication(), "ADMIN");
        trolley = new SQLliteDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        trolley.close();
        server.stop();
    }

    /** A trolley line as the order screen builds it from the ERP's stock record (price code 01, inclusive). */
    private static TrolleyItem line(String stockCode, String linkCode, float quantity)
    {
        // The "15" here is the 15% VAT rate that the inclusive prices are split by. The returned
        // item already has its line totals calculated for the given quantity.
        return LocalUtility.CalculateLineTotal(Utils.GetTrolleyItem(GLOBAL_SESSION.connection.SearchStkMaster(stockCode, linkCode, true),
                "15", "I", "DEBSOR", quantity));
    }

    private int add(TrolleyItem item)
    {
        // `updateTrolleyItem` answers with a number map whose element 1 is the stored record id,
        // parsed here to an int. The first insert gives an id above 0.
        return Utils.String2Int(Utils.Number_Map_String(trolley.updateTrolleyItem(item, true, true), 1));
    }

    @Test
    public void linesAndSubRowsAreAddedUpdatedReadAndDeleted()
    {
        int id = add(line("BOLT10", "", 4));
        assertTrue(id > 0);
        add(line("BOLT10", "", 6));  // same item: merged into the line, quantity replaced
        List<TrolleyItem> lines = trolley.getTrolleyItems("", false);
        assertEquals(1, lines.size());
        assertEquals(id, lines.get(0).getRecID());
        assertEquals(6, lines.get(0).getQuantity(), 0);
        // 6 bolts at 3.00 each give a line total of 18.
        assertEquals(18, lines.get(0).getLineTotal(), 0.001);

        TrolleyItemSubs sub = new TrolleyItemSubs();
        sub.Item_RecID = id;
        sub.STOCKCODE = "NUT10";
        sub.QUANTITY = 2;
        // Element 0 of the map is "0" when the sub row was stored.
        assertEquals("0", Utils.Number_Map_String(trolley.createTrolleyItemSub(sub), 0));
        assertEquals("NUT10", trolley.getTrolleyItemSubs(id).get(0).STOCKCODE);

        // A promotion line of the same item counts towards the quantity that prices this line.
        TrolleyItem promo = line("BOLT10", "", 60);
        promo.setPromotion("Y");
        promo.setEditable("N");
        // `createTrolleyItem` is used instead of `add`, so the promotion line becomes its own row
        // rather than merging into the line with id `id`.
        trolley.createTrolleyItem(promo);
        assertEquals(60, trolley.svp_Sum_Item_Quantity(trolley.getTrolleyItem_ID(id)), 0);

        // Deleting by record id removes one line. The promotion line stays, and the sub rows of
        // the deleted line go with it.
        assertEquals(1, trolley.deleteTrolley(id));
        assertEquals(1, trolley.getTrolleyItems("", false).size());
        assertTrue(trolley.getTrolleyItemSubs(id).isEmpty());
    }

    @Test
    public void pricesAndLineTotalsSplitOutTheVat()
    {
        TrolleyItem paint = line("PAINT5", "", 2);  // 344.00 incl. 15% VAT
        LocalUtility.CalculatePrice(paint);
        // 344 / 1.15 = 299.13 excl per unit.
        assertEquals(299.13, paint.getExcl(), 0.001);
        assertEquals(344, paint.getIncl(), 0.001);
        // 2 × 344 = 688 incl for the line.
        assertEquals(688, paint.getLineTotalIncl(), 0.001);
        // VAT is 688 − 598.26 = 89.74.
        assertEquals(89.74, paint.getLineVAT(), 0.001);
        // Excl total is 688 / 1.15 = 598.26.
        assertEquals(598.26, paint.getLineTotalExcl(), 0.001);
        // CalculateLineTotal rounds with -2 decimals, its twin with 2: the same totals.
        TrolleyItem twin = LocalUtility.CalculateLineTotal_LITE(line("PAINT5", "", 2));
        assertEquals(paint.getLineVAT(), twin.getLineVAT(), 0);
        assertEquals(paint.getLineTotalExcl(), twin.getLineTotalExcl(), 0);

        TrolleyItem zeroRated = line("PAINT5", "", 2);
        // With a rate of 0, excl equals incl (344), so the whole 688 line is excl and carries no
        // VAT.
        zeroRated.setVATRate(0);
        LocalUtility.CalculateLineTotal(LocalUtility.CalculatePrice(zeroRated));
        assertEquals(344, zeroRated.getExcl(), 0.001);
        assertEquals(0, zeroRated.getLineVAT(), 0);
        assertEquals(688, zeroRated.getLineTotalExcl(), 0.001);
    }

    @Test
    public void theLowestApplicablePriceOfTheGridWins()
    {
        // The grid is loaded for the cash debtor at quantity 10, then asked for the lowest price
        // at that same quantity.
        GLOBAL_SESSION.LoadStockPrice(RuntimeEnvironment.getApplication(), line("BOLT10", "", 10), GLOBAL_SESSION.connection.GetDebtor("", "CASH01"));
        assertEquals("DEFAULT", LocalUtility.spg_PickLowestPrice(10, 10).Code);  // the 100+ scale price does not apply to 10
        GLOBAL_SESSION.LoadStockPrice(RuntimeEnvironment.getApplication(), line("BOLT10", "", 150), GLOBAL_SESSION.connection.GetDebtor("", "CASH01"));
        // At 150 the 100+ scale price applies and beats the default, at 2.50 incl.
        PriceGrid scale = LocalUtility.spg_PickLowestPrice(150, 150);
        assertEquals(2.50, scale.PriceIncl, 0.001);
        // Debtor D1001 has a contract price on PAINT5 that undercuts the other rows.
        GLOBAL_SESSION.LoadStockPrice(RuntimeEnvironment.getApplication(), line("PAINT5", "", 1), GLOBAL_SESSION.connection.GetDebtor("", "D1001"));
        assertEquals("CONTRACT", LocalUtility.spg_PickLowestPrice(1, 1).Code);

        PriceGrid promo = row("PROMO", "2", 2.30f);
        PriceGrid fixed = row("DDEAL", "0", 2.90f);
        // With only the scale row (2.50) and the promotion row (2.30) in the grid, the cheaper
        // promotion row is chosen. The same instance is returned, as the equality check on the
        // object shows.
        GLOBAL_SESSION.PRICEGRID = new ArrayList<>(Arrays.asList(scale, promo));
        assertEquals(promo, LocalUtility.spg_PickLowestPrice(150, 150));
        GLOBAL_SESSION.PRICEGRID.add(row("ITM", "2", 2.20f));  // a three-letter code: an item price, no contract
        // The 2.20 item-price row is now the lowest, and `UpdatePricing` marks the line with
        // promotion type "I".
        assertEquals("I", LocalUtility.UpdatePricing(trolley, line("BOLT10", "", 150), "I").getPromotionType());
        GLOBAL_SESSION.PRICEGRID.add(0, fixed);  // priority 0 wins whatever its price
        // The 2.90 row at index 0 beats the 2.20 row.
        assertEquals(fixed, LocalUtility.spg_PickLowestPrice(150, 150));
    }

    /**
     * Only Code, Prty and PriceIncl are set; every other grid field keeps its default.
     */
    private static PriceGrid row(String code, String prty, float incl)
    {
        PriceGrid row = new PriceGrid();
        row.Code = code;
        row.Prty = prty;
        row.PriceIncl = incl;
        return row;
    }

    @Test
    public void aVariantTierRepricesEveryLineOfTheVariant()
    {
        // Loads the cash debtor's promotions into the session. The price grid is then emptied so
        // only the variant promotion decides the shirt prices.
        GLOBAL_SESSION.connection.GetAllPromotions("", "CASH01", "N", "", "DEBSOR", "CASH01");
        GLOBAL_SESSION.PRICEGRID = new ArrayList<>();
        TrolleyItem red = line("TSHIRT", "TSH-RED", 2);
        add(red);
        LocalUtility.svp_Process_VariantPromo("PLUS", red, trolley, "I");
        // Two red shirts stay below the 3+ tier and are priced at 120.00.
        assertEquals(120, trolley.getTrolleyItems("", false).get(0).getPrice(), 0.001);

        TrolleyItem blue = line("TSHIRT", "TSH-BLU", 1);  // the third shirt reaches the 3+ tier at 100.00
        add(blue);
        LocalUtility.svp_Process_VariantPromo("PLUS", blue, trolley, "I");
        List<TrolleyItem> lines = trolley.getTrolleyItems("", false);
        assertEquals(2, lines.size());
        for (TrolleyItem shirt : lines)
        {
            assertEquals("VARPR", shirt.getPromotionCode());
            assertEquals(100, shirt.getPrice(), 0.001);
            // The lines are priced 2 × 100 = 200 and 1 × 100 = 100.
            assertEquals(shirt.getQuantity() * 100, shirt.getLineTotal(), 0.001);
        }
    }

    @Test
    public void aCompletedComboReplacesItsLines()
    {
        // Promotions are loaded so that `Process_ComboLines` knows the CB001 combo.
        GLOBAL_SESSION.connection.GetAllPromotions("", "CASH01", "N", "", "DEBSOR", "CASH01");
        add(line("PAINT5", "", 1));
        add(line("TSHIRT", "TSH-RED", 1));
        LocalUtility.Process_ComboLines(trolley, "I");
        assertEquals(2, trolley.getTrolleyItems("", false).size());  // CB001 needs two shirts

        add(line("TSHIRT", "TSH-BLU", 1));
        LocalUtility.Process_ComboLines(trolley, "I");
        List<TrolleyItem> lines = trolley.getTrolleyItems("", false);
        // Paint and two shirts complete CB001 and collapse into a single combo line of 400.00. The
        // three original lines are kept as its sub rows.
        assertEquals(1, lines.size());
        TrolleyItem combo = lines.get(0);
        assertEquals("COMBO", combo.getPromotionCode());
        assertEquals("CB001", combo.getPromotionNo());
        assertEquals(400, combo.getLineTotal(), 0.001);
        assertEquals(3, trolley.getTrolleyItemSubs(combo.getRecID()).size());
    }
}
