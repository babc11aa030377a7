/*
 * Tests shared helpers from the core library. ErrorDialog shows its HTML message as text and calls
 * onClose only when OK is pressed. NetworkCheckService broadcasts whether the configured server
 * answers, first for the running server and then for a closed port. Utils.OpenPDF downloads a
 * document from the server into the cache and starts a view intent through the file provider.
 */
package com.solrinix.gensaleorders;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiCoreTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private ErpServer server;

    @After
    public void stop()
    {
        if (server != null)
            server.stop();
    }

    @Test
    public void errorDialogShowsItsMessageAndCallsOnCloseWhenClosed()
    {
        MyAppActivity activity = Robolectric.buildActivity(MyAppActivity.class).setup().get();
        // An array lets the anonymous listener record the close, because captured locals must be
        // effectively final.
        boolean[] closed = {false};
        activity.ErrorDialog("Debtor <b>D1002</b> is on hold", new MyAppActivity.DialogListenerCallback()
        {
            @Override
            public void onClose()
            {
                closed[0] = true;
            }

            @Override
            public void onError(Throwable err)
            {
            }
        });
        Launch.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The b tags are rendered, not shown, so the plain text appears.
        assertTrue(Launch.texts(dialog.getWindow().getDecorView()).contains("Debtor D1002 is on hold"));
        // Showing the dialog must not call onClose; only pressing the button does.
        assertFalse(closed[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(closed[0]);
    }

    @Test
    public void networkCheckBroadcastsWhetherTheServerAnswers() throws Exception
    {
        server = SignedIn.as("ADMIN");
        assertTrue(reachable());

        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves a port
        // that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        // Only the connection's URL changes, and the next run of the service must see the new
        // address.
        GLOBAL_SESSION.connection.ServerURL = "http://127.0.0.1:" + closedPort + "/";
        assertFalse(reachable());
    }

    /** Runs the service until its first "network_status" broadcast; returns its server_reachable. */
    private boolean reachable()
    {
        // Cleared first, so that the first broadcast read belongs to this run.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        ServiceController<NetworkCheckService> service = Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Launch.waitFor(() -> !sent.isEmpty());
        // Stops the service once the first broadcast has arrived.
        service.destroy();
        assertEquals("network_status", sent.get(0).getAction());
        // Reads false when the extra is missing.
        return sent.get(0).getBooleanExtra("server_reachable", false);
    }

    @Test
    public void openPdfDownloadsTheServedDocumentAndOpensAViewIntent() throws Exception
    {
        server = SignedIn.as("ADMIN");
        MyAppActivity activity = Robolectric.buildActivity(MyAppActivity.class).setup().get();
        // Points at order SO00001 of type DEBSOR on the running server, for the ADMIN user under
        // company 01 and branch HO.
        URL url = new URL(GLOBAL_SESSION.connection.ServerURL + "V1/Local-Order-File/GENSALEORDERS/DEBSOR/SO00001?output=D&usercode=ADMIN&co=01&branch=HO");
        Utils.OpenPDF(activity, url, null);

        Intent[] view = {null};
        Launch.waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The authority is the app's package plus the core library's file-provider suffix, so the
        // file is shared as a content URI.
        assertEquals("com.solrinix.gensaleorders.genesis_core.fileprovider", view[0].getData().getAuthority());
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(new File(activity.getCacheDir(), "pdf/SO00001.pdf")))
        {
            // Reads the first four bytes; a PDF file begins with %PDF, which the next check
            // confirms.
            assertEquals(4, in.read(head));
        }
        assertEquals("%PDF", new String(head, "US-ASCII"));
    }
}
