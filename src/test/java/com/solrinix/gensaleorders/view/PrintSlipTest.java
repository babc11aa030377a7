package com.solrinix.gensaleorders.view;

import android.content.Context;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gensaleorders.Launch;
import com.solrinix.gensaleorders.R;
import com.solrinix.gensaleorders.control.LitePrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import cpcl.PrinterHelper;
import erp.ErpServer;

import static com.solrinix.gensaleorders.view.CompleteOrderActivityTest.dialogText;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintSlipTest
{
    private ErpServer server;

    @Before
    public void setUp() throws Exception
    {
        server = CompleteOrderActivityTest.signedInForAnOrder();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void aSavedOrdersSlipPrintsOnCpclAndOnTheNetworkPrinter() throws Exception
    {
        printer("CPCL_WIFI", "192.168.1.50", "");
        CompleteOrderActivity screen = CompleteOrderActivityTest.openWithTwoLines().get();
        CompleteOrderActivityTest.saveWithReference(screen, "PO-900");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Launch.waitFor(() -> dialogText().contains("Done Printing"));
        for (String text : new String[]{"SO00014", "Hex Bolt 10mm", "Code: BOLT10/", "Code: NUT10/", "3 @ 1.00", "Final Total..:         9.00"})
            assertTrue(text, PrinterHelper.lastPage.contains(text));

        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> readAll(listener));
            printer("NET", "127.0.0.1", String.valueOf(listener.getLocalPort()));
            MyOrdersActivity orders = MyOrdersActivityTest.openOrders();
            MyOrdersActivityTest.row(orders, 0).findViewById(R.id.btnSlip).performClick();
            Launch.waitFor(() -> dialogText().contains("Done Printing"));
            String slip = new String(received.get(), StandardCharsets.ISO_8859_1);
            assertTrue(slip.startsWith("\u001b@"));
            assertTrue(slip.contains("SO00014") && slip.contains("Code: NUT10/"));
            assertTrue(slip.contains("\u001dV\u0042\u0000"));
        }
    }

    @Test
    public void aFractionalLinePrintsItsQuantityAndWholeAmount()
    {
        DOCDetails cement = new DOCDetails();
        cement.QUANTITY = 0.4f;
        cement.PRICE = 97.75f;
        String slip = LitePrinter.Sale_Slip(1, 0, "N", new DOCHeader(), Collections.singletonList(cement), null, null, null, null, "N", "").toString();
        assertTrue(slip, slip.contains("0.4 @ 97.75  39.10"));
    }

    @Test
    public void printersThatCannotPrintAreRefused() throws Exception
    {
        MyOrdersActivity orders = MyOrdersActivityTest.openOrders();
        String[][] cases = {{"", "Please Setup Printer!!"}, {"USB", "USB Printer[USB] Not Supported!!"},
                {"LPT1", "Printer[LPT1] Not Supported!!"}, {"CPCL_WIFI", "Failed To Connect To The Printer"}};
        for (String[] refused : cases)
        {
            printer(refused[0], "", "");
            MyOrdersActivityTest.row(orders, 0).findViewById(R.id.btnSlip).performClick();
            Launch.waitFor(() -> dialogText().contains(refused[1]));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** As SettingsActivity stores the printer, then read back as the app does. */
    private static void printer(String device, String address, String port)
    {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GLOBAL_SESSION.SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString("PRINTER_DEVICE", device)
                .putString("PRINTER_CPCL_WIFI_ADDRESS", address).putString("PRINTER_NET_ADDRESS", address).putString("PRINTER_NET_PORT", port).commit();
        GLOBAL_SESSION.ReloadSettings(app, new LOCAL_SESSION(app));
    }

    private static byte[] readAll(ServerSocket listener)
    {
        try (Socket socket = listener.accept(); InputStream in = socket.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
