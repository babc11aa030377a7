/*
 * Each test starts its own in-process ERP server signed in as ADMIN and loads the local
 * parameters, so GLOBAL_SESSION.connection points at that server; tearDown stops it. The tests
 * call the connection's search, save, read, debtor and raw SQL methods and check both the replies
 * and the state the connection keeps, such as PAGE_NUM, TOTAL_PAGES and ErrorMessage. The expected
 * numbers come from the server's seeded data.
 */
package com.solrinix.gensaleorders;

import android.util.SparseArray;

import com.solrinix.genesis_core.control.Connection;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.control.LocalUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** genesis_core's Connection (GLOBAL_SESSION.connection) against the in-process ERP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ErpConnectionTest
{
    private ErpServer server;
    private Connection erp;

    @Before
    public void setUp() throws Exception
    {
        // The server is started and signed in first, then the parameters are loaded, and only then
        // is the connection read.
        server = SignedIn.as("ADMIN");
        GLOBAL_SESSION.LoadLocalParameters(RuntimeEnvironment.getApplication(), "ADMIN");
        erp = GLOBAL_SESSION.connection;
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void pagedSearchSetsThePageAndThePageCount()
    {
        // Thirteen orders at five per page split as 5, 5 and 3, so page 3 returns 3 rows and
        // TOTAL_PAGES is ceil(13/5) = 3. The call also records the requested page in PAGE_NUM.
        List<DOCHeader> page = erp.SearchOrders("DEBSOR", "", null, "", 3, 5, true);  // 13 seeded sales orders
        assertEquals(3, erp.TOTAL_PAGES);
        assertEquals(3, erp.PAGE_NUM);
        assertEquals(3, page.size());
        assertEquals(5, erp.SearchOrders("DEBSOR", "", null, "", 1, 5, true).size());
    }

    @Test
    public void aSavedOrderComesBackWithItsLines()
    {
        List<TrolleyItem> lines = Arrays.asList(line("BOLT10", 10), line("PAINT5", 1));
        // The reply holds the result code at index 0 ("0" on success), the document type at index
        // 2 and the new number at index 3. With 13 orders seeded, the next number is SO00014.
        SparseArray<String> saved = erp.SaveOrder("Berg Hardware", "5 Dock Road", "Paarden Eiland", "Cape Town", "", "021 555 1001", "",
                "DEBSOR", "D1001", "HW", "T01", "W1", "R01", "HO", "I", lines, 0, "PO-1", "", "N", "");
        assertEquals("0", saved.get(0));
        assertEquals("DEBSOR", saved.get(2));
        assertEquals("SO00014", saved.get(3));

        DOCHeader order = erp.GetOrder("DEBSOR", "SO00014");
        assertEquals("D1001", order.ACCOUNT);
        // 374 is the incl. total that the seeded prices give for ten BOLT10 and one PAINT5.
        assertEquals(374, order.TOTALINCL, 0.001);
        List<DOCDetails> details = erp.GetDocumentDetails("01", "HO", "DEBSOR", "SO00014");
        assertEquals(2, details.size());
        assertEquals("PAINT5", details.get(1).STOCKCODE);
        assertEquals(10, details.get(0).QUANTITY, 0);
    }

    private static TrolleyItem line(String stockCode, float quantity)
    {
        // Each line is looked up by stock code, turned into a trolley line with the arguments
        // shown, and totalled by CalculateLineTotal before it goes into the order.
        return LocalUtility.CalculateLineTotal(Utils.GetTrolleyItem(GLOBAL_SESSION.connection.SearchStkMaster(stockCode, "", true), "15", "I", "DEBSOR", quantity));
    }

    @Test
    public void aNewDebtorGetsTheNextAccountNumber()
    {
        DEBMaster debtor = new DEBMaster();
        debtor.Name = "Harbour Tiles";
        debtor.Telephone = "021 555 1010";
        SparseArray<String> result = erp.UpdateDebtor(debtor);
        assertEquals("0", result.get(0));
        // A debtor saved with no account number comes back with the newly assigned account at
        // index 2, and reading that account returns the saved name.
        assertEquals("D1006", result.get(2));
        assertEquals("Harbour Tiles", erp.GetDebtor("", "D1006").Name);
    }

    @Test
    public void theKitCheckOfTheOrderScreensCountsTheKitsChildren() throws Exception
    {
        // PlaceOrderActivity's kit query, as it builds it
        JSONObject reply = erp.GetSQLResult("SELECT COUNT(*) AS [KitChildren] FROM [STKKitMaster] "
                + "WITH(NOLOCK)  "
                + "WHERE [CO] = '" + GLOBAL_SESSION.ACCOUNT_COMPANY + "' "
                + "AND [Branch] = '" + GLOBAL_SESSION.ACCOUNT_BRANCH + "' "
                + "AND [StockCode] = '" + "TOOLKIT".replace("'", "''") + "' ");
        // The query is concatenated exactly as the screen builds it, with single quotes in the
        // code doubled; TOOLKIT is expected to have two kit children.
        assertEquals("0", Utils.JSON_String(reply, "CODE"));
        assertEquals(2, Utils.JSON_Int(reply.getJSONArray("RESULT").getJSONObject(0), "KitChildren"));
    }

    @Test
    public void errorRepliesReachErrorMessage()
    {
        JSONObject reply = erp.GetSQLResult("SELECT * FROM [NoSuchTable] WHERE [CO] = ?", "01");
        // A failing query gives a CODE other than "0" and puts the server's message, which names
        // the table, into ErrorMessage.
        assertFalse("0".equals(reply.optString("CODE")));
        assertTrue(erp.ErrorMessage.toUpperCase().contains("NOSUCHTABLE"));

        erp.ResetGlobals();
        erp.ServerURL = "http://127.0.0.1:1/";  // nothing listens there
        // Nothing listens on port 1, so the connection is refused; the client reports this as CODE
        // "-1" with a non-empty ErrorMessage rather than throwing.
        assertEquals("-1", erp.GetSQLResult("SELECT 1").optString("CODE"));
        assertFalse(erp.ErrorMessage.isEmpty());
    }
}
