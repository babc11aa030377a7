/*
 * Robolectric tests of the trolley screen for a quotation in progress, checking the line prices
 * and totals that the server's price grid, combos and promotions produce. setUp signs in, writes
 * the quotation's session prefs with quotationInProgress(), then builds PlaceOrderActivity and
 * waits for its header and for it to be idle. Each line is added through search(), which presses
 * Enter in the stock code field and returns the new quantity dialog, and then enter(), which types
 * a quantity and waits for the running total. Expected totals are cumulative over the lines added
 * so far, and some tests read the local trolley through SQLliteDB to check what was stored.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.control.SQLliteDB;
import com.solrinix.gensaleorders.view.PlaceOrderActivity;
import com.solrinix.gensaleorders.view.ScanTerminalActivityTest;

import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaceOrderActivityTest
{
    private ErpServer server;
    /**
     * One test rebuilds the screen after changing the trolley underneath it, so the helpers after
     * that point read the new screen.
     */
    private PlaceOrderActivity screen;

    @Before
    public void setUp() throws Exception
    {
        server = SignedIn.as("ADMIN");
        quotationInProgress();
        screen = Robolectric.buildActivity(PlaceOrderActivity.class).setup().get();
        // Both the header text and the busy check must hold, so lines are not added while the
        // screen is still loading.
        Launch.waitFor(() -> screenText().contains("Thandi Mokoena - Quotation") && !Launch.busy(screen));
    }

    /** A quotation for the cash account in progress, as MainActivity leaves it before opening the trolley. */
    static void quotationInProgress()
    {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the prefs are in place before any activity reads them.
        LOCAL_SESSION.getPrefs(app).edit()
                .putString("NAME", "Cash Sales").putString("VATINDICATOR", "I").putString("ACCOUNTTYPE", "OI")
                .putString("DEBGROUPCODE", "CSH").putString("ACCOUNT", "CASH01").putString("ACCOUNT_PRICECODE", "01")
                .putString("CURRENT_DOCNO", "4").putString("CURRENT_TXTP", "DEBQOT")
                .putString("CURRENT_ADDRESS1", "12 Main Road").putString("CURRENT_TEL", "021 555 0100")
                .putBoolean("CURRENT_LAST_STOCK", false).commit();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void buildsAQuotationLineByLine()
    {
        // 4 bolts at 3.00 give 12.00; 10 nuts then bring the total to 22.00, so the nuts come to
        // 10.00.
        enter(search("BOLT10"), "4", "12.00");
        assertTrue(screenText().contains("BOLT10 - Hex Bolt 10mm"));
        assertTrue(screenText().contains("Qty. 4 @ 3.00 | 12.00"));
        enter(search("NUT10"), "10", "22.00");

        // 100 bolts reach the bulk price of the seed's price grid
        tap("BOLT10", R.id.btnEdit);
        // After the tap the edit dialog is the latest one. 100 bolts at 2.50 give 250.00, plus the
        // nuts' 10.00, for a total of 260.00.
        enter(ShadowDialog.getLatestDialog(), "100", "260.00");
        assertTrue(screenText().contains("Qty. 100 @ 2.50 | 250.00"));

        tap("NUT10", R.id.btnDelete);
        // Deleting the nuts leaves only the 250.00 bolt line.
        Launch.waitFor(() -> total().equals("250.00"));
        assertFalse(screenText().contains("NUT10"));

        Dialog missing = search("NOSUCH");
        // An unknown code opens a dialog naming it instead of a quantity dialog.
        assertTrue(Launch.texts(missing.getWindow().getDecorView()).contains("Sorry, we could not find the product [NOSUCH]."));
    }

    @Test
    public void comboCompletesFromItsPartsAndGivesThemBack()
    {
        // One tin alone is 344.00; adding two shirts completes the combo for a total of 400.00,
        // and the tin no longer shows as a line of its own.
        enter(search("PAINT5"), "1", "344.00");
        enter(search("TSH-RED"), "2", "400.00");
        assertTrue(screenText().contains("Painter special: paint + 2 shirts"));
        assertFalse(screenText().contains("PAINT5"));
        // A second tin outside the combo adds its 344.00, bringing the total to 744.00.
        enter(search("PAINT5"), "1", "744.00");

        // Taking the shirts out of the combo gives its paint back to the paint line: 1 + 1, at the
        // item price (a three-letter code) that two tins take
        paintItemPrice();
        tap("Painter special", R.id.btnInfo);
        ListView parts = ShadowDialog.getLatestDialog().findViewById(R.id.lstItems);
        // idle lets the parts list create its rows before one is read by index.
        Launch.idle();
        // Row 1 of the parts list holds the shirts, so deleting it breaks the combo.
        parts.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        Launch.waitFor(() -> total().equals("680.00"));
        // The two tins now take the ITM price of 340.00 each, which gives 680.00.
        assertTrue(screenText().contains("Qty. 2 @ 340.00 | 680.00"));
    }

    /** An item price (code ITM, priority 0) for two or more paint tins. */
    public static void paintItemPrice()
    {
        // The placeholders fill the price code, the quantity range of 2 to 999999, two price
        // values and the validity bounds; the remaining columns are fixed literals.
        GLOBAL_SESSION.connection.GetSQLResult("INSERT INTO [PriceGrid] VALUES (?, ?, '', '', '', ?, ?, '', '', 0, ?, ?, ?, ?, '', '', '', 0, 0, 'N', '', 0, 'N', ?, ?)",
                "01", "PAINT5", "ITM", "Two tins", 2, 999999, 295.65, 340.00, "2020-01-01", "2099-12-31");
    }

    @Test
    public void completeOrderOnAPhoneShowsTheCombosPartsAndGivesThemBack()
    {
        enter(search("PAINT5"), "1", "344.00");
        enter(search("TSH-RED"), "2", "400.00");
        enter(search("PAINT5"), "1", "744.00");
        paintItemPrice();
        // Done requests the complete-order screen, which is started by hand from that request and
        // waited on until it shows the combo line.
        screen.findViewById(R.id.btnDone).performClick();
        Activity complete = Launch.start(Launch.nextForResult(screen).intent);
        Launch.waitFor(() -> !Launch.busy(complete) && Launch.texts(complete.getWindow().getDecorView()).contains("Painter special"));
        Launch.tap(complete, "Painter special", R.id.btnInfo);
        Dialog combo = ShadowDialog.getLatestDialog();
        assertTrue(Launch.texts(combo.getWindow().getDecorView()).contains("Combo: CB001"));
        Launch.idle();
        ((ListView) combo.findViewById(R.id.lstItems)).getChildAt(1).findViewById(R.id.btnDelete).performClick();
        Launch.waitFor(() -> !Launch.busy(complete) && !Launch.texts(complete.getWindow().getDecorView()).contains("Painter special"));
        String lines = Launch.texts(complete.getWindow().getDecorView());
        assertTrue(lines, lines.contains("Qty. 2 @ 340.00"));
    }

    @Test
    public void eachSizeOfAnItemKeepsItsOwnLine()
    {
        // Each size is chosen on the quantity dialog before Enter, so S, M and L stay as separate
        // lines rather than merging into one TSH-RED line.
        enter(size(search("TSH-RED"), "S"), "1", "120.00");
        enter(size(search("TSH-RED"), "M"), "2", "300.00");
        enter(size(search("TSH-RED"), "L"), "1", "400.00");
        // sizes() sorts its entries through a TreeSet, so the string does not depend on the
        // trolley's row order.
        assertEquals("[L 1.0, M 2.0, S 1.0]", sizes());
    }

    @Test
    public void freeStockOfAPromotionShowsOnItsLine()
    {
        enter(search("SCREW8"), "5", "450.00");
        // 5 units at 90.00 each come to 450.00, and the line names the one free unit the promotion
        // adds.
        assertTrue(screenText().contains("** [1] FREE ** Wood Screw 8x40 (Box 100)"));
    }

    @Test
    @Config(qualifiers = "large")
    public void freeStockShowsOnATabletsLineToo()
    {
        enter(search("SCREW8"), "5", "450.00");
        assertTrue(screenText().contains("** [1] FREE ** Wood Screw 8x40 (Box 100)"));
    }

    @Test
    @Config(qualifiers = "large")
    public void aTileLineKeepsItsBoxesAndItsTabletRowServesAPlainLineAfter()
    {
        enter(search("NUT10"), "1", "1.00");
        // 10.5 bolts plus the 1.00 nut line give 32.50.
        enter(search("BOLT10"), "10.5", "32.50");
        // BOLT10 as a tile of 1.44 a box: 10.5 is 7 boxes and 0.42 loose
        SQLliteDB trolley = new SQLliteDB(screen);
        TrolleyItem bolts = ScanTerminalActivityTest.bolts(trolley);
        // The bolt line is marked as a tile of 1.44 per box directly in the trolley, and the
        // screen is then rebuilt so it reads the changed line.
        bolts.setTileItem("Y");
        bolts.setSQMBOX(1.44f);
        trolley.updateTrolleyItem_ID(bolts, true, true);
        screen = Robolectric.buildActivity(PlaceOrderActivity.class).setup().get();
        Launch.waitFor(() -> !Launch.busy(screen));

        RecyclerView list = screen.findViewById(R.id.lstEvents);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        // Takes BOLT10's list position from the trolley's DESC order, so 1 - tile is then the nut
        // line.
        int tile = trolley.getTrolleyItems("DESC", false).get(0).getStockCode().equals("BOLT10") ? 0 : 1;
        adapter.bindViewHolder(row, tile);
        // Binding the tile line and then the plain line into one holder checks that the reused row
        // shows vwQty again for the plain line.
        adapter.bindViewHolder(row, 1 - tile);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.vwQty).getVisibility());

        // Enter with the dialog as it opens keeps 7 boxes and 0.42 loose
        Launch.tap(screen, "BOLT10", R.id.txtDesc);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 10.5 / 1.44 is 7.29, so the dialog opens at 7 boxes (10.08) plus 0.42 loose, and
        // pressing Enter without changes keeps 10.5.
        dialog.findViewById(R.id.button).performClick();
        Launch.waitFor(() -> !dialog.isShowing() && !Launch.busy(screen));
        assertEquals(10.5, ScanTerminalActivityTest.bolts(trolley).getQuantity(), 0.001);

        // One box more, then the keyboard's Done: 8 boxes
        Launch.tap(screen, "BOLT10", R.id.txtDesc);
        Dialog boxes = ShadowDialog.getLatestDialog();
        // One more box makes 8; Done on the box field's keyboard saves 8 x 1.44 = 11.52, which no
        // longer includes the loose 0.42.
        boxes.findViewById(R.id.btnBoxAdd).performClick();
        ((EditText) boxes.findViewById(R.id.txtBox)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Launch.waitFor(() -> !boxes.isShowing() && !Launch.busy(screen));
        assertEquals(11.52, ScanTerminalActivityTest.bolts(trolley).getQuantity(), 0.001);
    }

    private Dialog search(String code)
    {
        EditText edt = screen.findViewById(R.id.edtStockcode);
        edt.setText(code);
        // Remembers the dialog already on top so the wait ends only on a new one; otherwise an
        // older dialog that is still showing would pass the check at once.
        Dialog before = ShadowDialog.getLatestDialog();
        edt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog size(Dialog dialog, String size)
    {
        Spinner sizes = dialog.findViewById(R.id.spSizes);
        // If no size matches, the spinner's selection stays as it was.
        for (int i = 0; i < sizes.getCount(); i++)
            if (size.equals(sizes.getItemAtPosition(i)))
                sizes.setSelection(i);
        return dialog;
    }

    private String sizes()
    {
        TreeSet<String> lines = new TreeSet<>();
        for (TrolleyItem line : new SQLliteDB(screen).getTrolleyItems("ASC", false))
            lines.add(line.SizeCode + " " + line.getQuantity());
        return lines.toString();
    }

    /** Types the quantity into the quantity dialog and taps Enter; waits for the trolley total. */
    private void enter(Dialog dialog, String quantity, String total)
    {
        ((EditText) dialog.findViewById(R.id.txtQty)).setText(quantity);
        dialog.findViewById(R.id.button).performClick();
        // The wait needs both the dialog closed and the total reached, so the next step sees the
        // saved line.
        Launch.waitFor(() -> !dialog.isShowing() && total().equals(total));
    }

    /** Taps a button of the trolley line whose text holds line; waits for a dialog when one opens. */
    private void tap(String line, int button)
    {
        Launch.tap(screen, line, button);
    }

    private String total()
    {
        // idle runs first so that a total updated by queued work is what gets read.
        Launch.idle();
        return ((TextView) screen.findViewById(R.id.txtTotal)).getText().toString();
    }

    private String screenText()
    {
        return Launch.texts(screen.getWindow().getDecorView());
    }
}
