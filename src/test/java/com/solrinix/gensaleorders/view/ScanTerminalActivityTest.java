package com.solrinix.gensaleorders.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;

import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.Launch;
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
        PlaceOrderActivity order = Robolectric.buildActivity(PlaceOrderActivity.class).setup().get();
        Launch.waitFor(() -> !Launch.busy(order));
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Activity scan = Launch.start(Launch.nextForResult(order).intent);
        Launch.waitFor(() -> CameraStandIn.isOpen() && !Launch.busy(scan));

        CameraStandIn.feed("9999999999999");
        Dialog notFound = shown(null);
        assertTrue(Launch.texts(notFound.getWindow().getDecorView()).contains("could not find the product [9999999999999]"));
        notFound.dismiss();

        // A barcode held before the camera is searched once: one quantity dialog.
        CameraStandIn.feed("6001000000011");
        CameraStandIn.feed("6001000000011");
        Dialog qty = shown(notFound);
        assertTrue(Launch.texts(qty.getWindow().getDecorView()).contains("CODE: BOLT10"));
        CameraStandIn.feed("6001000000011");
        ((Button) qty.findViewById(R.id.button)).performClick();

        SQLliteDB trolley = new SQLliteDB(scan);
        Launch.waitFor(() -> bolts(trolley) != null && Launch.texts(scan.getWindow().getDecorView()).contains("Qty. 1 @ 2.17"));
        assertEquals(1, bolts(trolley).getQuantity(), 0);
        assertEquals(2.17, bolts(trolley).getLineTotal(), 0.001);
        assertEquals("R01", bolts(trolley).getSalesRep());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /** Waits for a dialog other than before to show. */
    private static Dialog shown(Dialog before)
    {
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static TrolleyItem bolts(SQLliteDB trolley)
    {
        for (TrolleyItem line : trolley.getTrolleyItems("DESC", false))
            if (line.getStockCode().equals("BOLT10"))
                return line;
        return null;
    }
}
