/*
 * Robolectric tests of the barcode scan screen: setUp signs in as ADMIN, which yields the
 * ErpServer that tearDown stops, and writes the session preferences of an open customer quotation.
 * openScan starts PlaceOrderActivity and opens the scan screen from it, and each test then hands
 * barcodes to the open camera through CameraStandIn.feed. The shown helper finds each new dialog,
 * and the scan helper enters a quantity and waits for the trolley to list the line.
 */
package com.solrinix.gensaleorders.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.Launch;
import com.solrinix.gensaleorders.PlaceOrderActivityTest;
import com.solrinix.gensaleorders.R;
import com.solrinix.gensaleorders.SignedIn;
import com.solrinix.gensaleorders.control.SQLliteDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import camera.CameraStandIn;
import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTerminalActivityTest
{
    /**
     * Set in setUp and stopped in tearDown, so every test gets its own server.
     */
    private ErpServer server;

    @Before
    public void setUp() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // A quotation for D1001 (VAT exclusive, price code 02) in progress, as MainActivity leaves it.
        LOCAL_SESSION.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("NAME", "Berg Hardware").putString("VATINDICATOR", "E").putString("ACCOUNTTYPE", "OI")
                .putString("ACCOUNT", "D1001").putString("ACCOUNT_PRICECODE", "02")
                .putString("CURRENT_DOCNO", "1").putString("CURRENT_TXTP", "DEBQOT").commit();
        // Granted on the shadow application before any activity is built in the tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void scannedBarcodesGoThroughTheQuantityDialogToTheTrolley()
    {
        Activity scan = openScan();

        CameraStandIn.feed("9999999999999");
        // With null as the earlier dialog, any dialog that is showing counts as new.
        Dialog notFound = shown(null);
        assertTrue(Launch.texts(notFound.getWindow().getDecorView()).contains("could not find the product [9999999999999]"));
        notFound.dismiss();

        // A barcode held before the camera is searched once: one quantity dialog.
        CameraStandIn.feed("6001000000011");
        CameraStandIn.feed("6001000000011");
        // The dismissed not-found dialog is passed so it is not taken for the quantity dialog.
        Dialog qty = shown(notFound);
        assertTrue(Launch.texts(qty.getWindow().getDecorView()).contains("CODE: BOLT10"));
        // A further feed while the quantity dialog is open must not open another dialog; the count
        // checked at the end would then be 3.
        CameraStandIn.feed("6001000000011");
        ((Button) qty.findViewById(R.id.button)).performClick();

        // Reads the trolley lines the scan activity saved, through the activity's own context.
        SQLliteDB trolley = new SQLliteDB(scan);
        // The quantity field is not edited, so the trolley line and the text shown on screen are
        // both expected to have quantity 1.
        Launch.waitFor(() -> bolts(trolley) != null && Launch.texts(scan.getWindow().getDecorView()).contains("Qty. 1 @ 2.17"));
        assertEquals(1, bolts(trolley).getQuantity(), 0);
        assertEquals(2.17, bolts(trolley).getLineTotal(), 0.001);
        assertEquals("R01", bolts(trolley).getSalesRep());
        // Two dialogs are expected: the not-found dialog and a single quantity dialog for the
        // three feeds of one barcode.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Only the changed preference keys are rewritten; ACCOUNTTYPE and CURRENT_DOCNO keep the
     * values from setUp.
     */
    @Test
    public void takingAPartOutOfAScannedComboGivesTheOthersBackAtTheirOwnPrice()
    {
        // A sales order for D1004 (VAT inclusive, price code 01)
        LOCAL_SESSION.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("NAME", "Cape Deck Co")
                .putString("VATINDICATOR", "I").putString("ACCOUNT", "D1004").putString("ACCOUNT_PRICECODE", "01")
                .putString("CURRENT_TXTP", "DEBSOR").commit();
        Activity scan = openScan();
        scan(scan, "6001000000035", "1", "PAINT5");
        scan(scan, "6001000000059", "2", "Painter special");
        // The second PAINT5 scan waits for its own single line, with the combo still in the
        // trolley.
        scan(scan, "6001000000035", "1", "Qty. 1 @ 344.00");

        PlaceOrderActivityTest.paintItemPrice();
        Launch.tap(scan, "Painter special", R.id.btnInfo);
        // Taken right after the tap, so this is the dialog the info button opened.
        Dialog combo = ShadowDialog.getLatestDialog();
        // The button at list position 1, the second part of the combo, is clicked.
        Launch.idle();
        ((ListView) combo.findViewById(R.id.lstItems)).getChildAt(1).findViewById(R.id.btnDelete).performClick();
        Launch.waitFor(() -> !Launch.busy(scan) && !Launch.texts(scan.getWindow().getDecorView()).contains("Painter special"));
        String lines = Launch.texts(scan.getWindow().getDecorView());
        // The screen text is the assertion message, so a failure shows every line.
        assertTrue(lines, lines.contains("Qty. 2 @ 340.00") && !lines.contains("TSH"));
    }

    /**
     * Builds PlaceOrderActivity and opens the scan screen from it, returning that activity once
     * the camera is open.
     */
    private static Activity openScan()
    {
        PlaceOrderActivity order = Robolectric.buildActivity(PlaceOrderActivity.class).setup().get();
        Launch.waitFor(() -> !Launch.busy(order));
        // Robolectric only records activities started for a result, so the intent is read back and
        // started by hand.
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Activity scan = Launch.start(Launch.nextForResult(order).intent);
        // Waiting for the camera matters because CameraStandIn.feed returns false and drops the
        // barcode while no receiver is open.
        Launch.waitFor(() -> CameraStandIn.isOpen() && !Launch.busy(scan));
        return scan;
    }

    /** Feeds a barcode, enters the quantity and waits for the trolley to show line. */
    private static void scan(Activity scan, String barcode, String quantity, String line)
    {
        // Taken before the feed so that shown waits for the quantity dialog this barcode opens.
        Dialog before = ShadowDialog.getLatestDialog();
        CameraStandIn.feed(barcode);
        Dialog qty = shown(before);
        ((EditText) qty.findViewById(R.id.txtQty)).setText(quantity);
        qty.findViewById(R.id.button).performClick();
        Launch.waitFor(() -> !Launch.busy(scan) && Launch.texts(scan.getWindow().getDecorView()).contains(line));
    }

    /** Waits for a dialog other than before to show. */
    private static Dialog shown(Dialog before)
    {
        // The dialog must also be showing, since the latest dialog may already be dismissed.
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first trolley line with stock code BOLT10, or null, so it can also serve as a
     * wait condition.
     */
    public static TrolleyItem bolts(SQLliteDB trolley)
    {
        for (TrolleyItem line : trolley.getTrolleyItems("DESC", false))
            if (line.getStockCode().equals("BOLT10"))
                return line;
        return null;
    }
}
