/*
 * Robolectric tests of starting a new order or quotation from the home screen through the rep and
 * debtor pickers, plus paging and search in the debtor picker. The helpers drive a picker the way
 * a user would: wait for its adapter, search by pressing Enter, tap a row, then hand the picker's
 * result code and intent back to MainActivity with receiveResult so its result handling runs.
 * next() reads the request main made and checks which screen it targets, so calls to next() and
 * pick() must follow the order in which main asks for screens.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.gensaleorders.view.PlaceOrderActivity;
import com.solrinix.gensaleorders.view.SelectDebMasterActivity;
import com.solrinix.gensaleorders.view.SelectRepActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewDocumentTest
{
    private ErpServer server;

    @After
    public void tearDown()
    {
        server.stop();
    }

    static String footer(Activity picker)
    {
        return ((TextView) picker.findViewById(R.id.txtFooter)).getText().toString();
    }

    static int rows(Activity picker)
    {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) picker.findViewById(R.id.lstEvents)).getAdapter();
        // Returns -1 before an adapter is set, so a wait can tell an unloaded list from an empty
        // one.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** Types word in the picker's search field and presses Enter; waits for count rows. */
    static void search(Activity picker, String word, int count)
    {
        // Waits for the adapter first, so the Enter press reaches a loaded picker.
        Launch.waitFor(() -> rows(picker) >= 0);
        EditText words = picker.findViewById(R.id.edtWords);
        words.setText(word);
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Both the row count and the word in the shown rows must match, so a stale list of the
        // same size does not end the wait.
        Launch.waitFor(() -> rows(picker) == count && Launch.texts(picker.findViewById(R.id.lstEvents)).contains(word));
    }

    /** Taps the row that shows text; the picker then finishes with its result. */
    static void tapRow(Activity picker, String text)
    {
        RecyclerView list = picker.findViewById(R.id.lstEvents);
        Launch.waitFor(() -> Launch.texts(list).contains(text));
        // Only rows laid out as children are searched; if the text is in no child, the method
        // returns without clicking anything.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Launch.texts(list.getChildAt(i)).contains(text))
            {
                list.getChildAt(i).performClick();
                return;
            }
    }

    static void tapPage(Activity picker, String label)
    {
        ViewGroup pager = picker.findViewById(R.id.pagePager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i)).getText().toString().equals(label))
                pager.getChildAt(i).performClick();
    }

    /** Opens the picker main asked for, searches word, taps the row showing pick and returns its result to main. */
    static void pick(MainActivity main, Intent request, String word, String pick)
    {
        Activity picker = Launch.start(request);
        // An empty word skips the search and taps in the list as first loaded.
        if (!word.isEmpty())
            search(picker, word, 1);
        tapRow(picker, pick);
        assertTrue(picker.isFinishing());
        // The result is delivered against the same request intent main made, so main's handler
        // treats it as that picker's answer.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Launch.idle();
    }

    private static Intent next(MainActivity main, Class<?> screen)
    {
        Intent intent = Launch.nextForResult(main).intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void newOrderWithoutDefaultRepPicksRepAndDebtorAndOpensTheOrder() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // Without DEFSALESREP, a new order first asks for a rep.
        LOCAL_SESSION.getPrefs(RuntimeEnvironment.getApplication()).edit().remove("DEFSALESREP").commit();
        MainActivity main = MainActivityTest.home();

        main.findViewById(R.id.btnNewOrder).performClick();
        Intent reps = next(main, SelectRepActivity.class);
        assertEquals("DEBSOR", reps.getStringExtra("TXTP"));
        pick(main, reps, "Botha", "R02 - Pieter Botha");
        // Picking R02 stores it as the session's sales rep before the debtor picker is requested.
        assertEquals("R02", new LOCAL_SESSION(main).SALESREP);

        Intent debtors = next(main, SelectDebMasterActivity.class);
        assertEquals("DEBSOR", debtors.getStringExtra("TXTP"));
        pick(main, debtors, "Berg", "D1001 - Berg Hardware");

        LOCAL_SESSION session = new LOCAL_SESSION(main);
        // Once the debtor is accepted, the session holds document 1 of type DEBSOR with the
        // debtor's account, name and address, and only then is the order screen requested.
        assertEquals("1", session.CURRENT_DOCNO);
        assertEquals("DEBSOR", session.CURRENT_TXTP);
        assertEquals("D1001", session.ACCOUNT);
        assertEquals("Berg Hardware", session.NAME);
        assertEquals("5 Dock Road", session.CURRENT_ADDRESS1);
        next(main, PlaceOrderActivity.class);
    }

    @Test
    public void debtorPickerPagesTwelveAtATime() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // Adds 13 debtors, T101 to T113, named Trade Customer 101 to 113. Together with the seed's
        // debtors the picker lists 18: 12 on page 1 and 6 on page 2.
        GLOBAL_SESSION.connection.GetSQLResult("INSERT INTO [DEBMaster] ([CO], [Branch], [DefBranch], [Account], [Name], [TradeName], [AccountType], "
                + "[DebtorType], [GroupCode], [PriceCat], [Status], [VATIndicator], [VATNumber], [CORegNo], [Contact], [Telephone], [Telephone2], [CellPhone], "
                + "[Email], [BusAddress1], [BusAddress2], [BusAddress3], [BusAddress4], [BusPostCode], [SalesRep]) SELECT '01', 'HO', 'HO', "
                + "CONCAT('T', 100 + [X]), CONCAT('Trade Customer ', 100 + [X]), '', 'OI', 'D', '', '01', 'O', 'I', '', '', '', '', '', '', '', '', '', '', '', '', 'R01' "
                + "FROM SYSTEM_RANGE(1, 13)");
        Activity picker = Launch.start(new Intent(RuntimeEnvironment.getApplication(), SelectDebMasterActivity.class).putExtra("TXTP", "DEBSOR"));

        Launch.waitFor(() -> footer(picker).equals("1/2") && rows(picker) == 12);
        // Page 1 shows no << arrow, and page 2 shows no >> arrow.
        assertEquals("1 | 2 | >> |", Launch.texts(picker.findViewById(R.id.pagePager)));
        tapPage(picker, "2");
        Launch.waitFor(() -> footer(picker).equals("2/2") && rows(picker) == 6);
        assertEquals("<< | 1 | 2 |", Launch.texts(picker.findViewById(R.id.pagePager)));
        // Trade Customer 11 matches 110 to 113, which gives four rows on a single page.
        search(picker, "Trade Customer 11", 4);
        assertEquals("1/1", footer(picker));
    }

    @Test
    public void aDebtorNotOpenIsRefused() throws Exception
    {
        server = SignedIn.as("ADMIN");
        MainActivity main = MainActivityTest.home();

        main.findViewById(R.id.btnNewOrder).performClick();
        // With the default rep left in place, a new order goes straight to the debtor picker.
        // D1002 is on hold and D1003 is closed, so each is refused with a dialog naming its
        // status.
        pick(main, next(main, SelectDebMasterActivity.class), "Mzansi", "D1002");
        assertTrue(MainActivityTest.dialogText().contains("Debtor Account Status is ON HOLD"));
        main.findViewById(R.id.btnNewQuotation).performClick();
        pick(main, next(main, SelectDebMasterActivity.class), "Old Town", "D1003");
        assertTrue(MainActivityTest.dialogText().contains("Debtor Account Status is CLOSED"));

        // A refused debtor opens no document and requests no further screen.
        assertEquals("", new LOCAL_SESSION(main).CURRENT_DOCNO);
        assertNull(Launch.nextForResult(main));
    }
}
