/*
 * Checks three parts of the session layer. First, settings saved on the settings screen must land
 * in GLOBAL_SESSION fields and still be there after ini runs again. Second, local document numbers
 * must count separately per document type, company and branch. Third, LoadLocalParameters must
 * fill the access and parameter arrays from the server, and must report a failure once the server
 * has stopped. Tests that need a server get one from SignedIn.as, and the @After method stops it
 * only when the field is set.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LocalDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    /**
     * The Robolectric application, passed as the context to ini, LocalDB and LoadLocalParameters.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ErpServer server;

    @After
    public void stop()
    {
        // The document-number test never starts a server, and the parameter test clears the field
        // itself, so null must be allowed here.
        if (server != null)
            server.stop();
    }

    @Test
    public void settingsSavedOnTheScreenAreWhatTheSessionReads() throws Exception
    {
        server = SignedIn.as("ADMIN");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.txtTitle);
        // Waits until the main screen has put the user into its title, so the settings button is
        // pressed only after start-up loading.
        Launch.waitFor(() -> title.getText().toString().contains("User:"));
        main.findViewById(R.id.btnSettings).performClick();
        ShadowActivity.IntentForResult request = Launch.nextForResult(main);
        Activity settings = Launch.start(request.intent);

        ((EditText) settings.findViewById(com.solrinix.genesis_core.R.id.edtServerURL)).setText("http://127.0.0.1:" + server.port());
        ((EditText) settings.findViewById(com.solrinix.genesis_core.R.id.edtServerCode)).setText("ACME");
        ((Spinner) settings.findViewById(com.solrinix.genesis_core.R.id.spPrinterDevice)).setSelection(5);
        ((EditText) settings.findViewById(com.solrinix.genesis_core.R.id.edtPrinterNetAddress)).setText("10.0.0.50");
        ((EditText) settings.findViewById(com.solrinix.genesis_core.R.id.edtPrinterNetPort)).setText("9101");
        ((EditText) settings.findViewById(com.solrinix.genesis_core.R.id.edtSlipLineCharTotals)).setText("48");
        ((CheckBox) settings.findViewById(com.solrinix.genesis_core.R.id.chkAskToCutSlip)).setChecked(true);
        // Position 5 of the printer spinner must be stored as NET, as the loop below checks. The
        // typed port 9101 and slip width 48 must come back as ints.
        settings.findViewById(com.solrinix.genesis_core.R.id.btnSave).performClick();
        // Saving must close the settings screen with a result for main.
        assertTrue(settings.isFinishing());
        // The result is delivered by hand, so main handles it as it would when the real screen
        // closes.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Launch.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation dialog shows that main received the result.
        assertTrue(Launch.texts(dialog.getWindow().getDecorView()).contains("Settings saved."));

        // Round 0 checks the values right after saving. Round 1 checks them after the connection
        // and printer device are cleared and ini has run again, so they must come from the stored
        // settings and not from leftover fields.
        for (int round = 0; round < 2; round++)
        {
            // The URL was typed without a trailing slash, and the session holds it with one added.
            assertEquals("http://127.0.0.1:" + server.port() + "/", GLOBAL_SESSION.connection.ServerURL);
            assertEquals("ACME", GLOBAL_SESSION.CurrentProfile.ServerCode);
            assertEquals("NET", GLOBAL_SESSION.PRINTER_DEVICE);
            assertEquals("10.0.0.50", GLOBAL_SESSION.PRINTER_NET_ADDRESS);
            assertEquals(9101, GLOBAL_SESSION.PRINTER_NET_PORT);
            assertEquals(48, GLOBAL_SESSION.SLIP_LINE_CHAR_TOTALS);
            assertTrue(GLOBAL_SESSION.ASK_TO_CUT_SLIP);
            // After a restart ini reads the same settings.
            GLOBAL_SESSION.connection = null;
            // Blanking the device means round 1 passes only if ini reloads it.
            GLOBAL_SESSION.PRINTER_DEVICE = "";
            GLOBAL_SESSION.ini(app, "genSaleOrders");
        }
    }

    @Test
    public void localDocumentNumbersIncreasePerTypeCompanyAndBranch()
    {
        LocalDB db = new LocalDB(app);
        // The first call for a key gets 1 and each repeat adds one. DEBSOR/01/HO goes 1, 2 and
        // then 3, even with calls for other keys in between. A different type (DEBQOT) or branch
        // (BR2) starts its own count at 1.
        assertEquals(1, db.GenerateLocalDocNo("POS", "DEBSOR", "01", "HO").Number);
        assertEquals(2, db.GenerateLocalDocNo("POS", "DEBSOR", "01", "HO").Number);
        assertEquals(1, db.GenerateLocalDocNo("POS", "DEBQOT", "01", "HO").Number);
        assertEquals(1, db.GenerateLocalDocNo("POS", "DEBSOR", "01", "BR2").Number);
        assertEquals(3, db.GenerateLocalDocNo("POS", "DEBSOR", "01", "HO").Number);
    }

    @Test
    public void loadLocalParametersFillsTheAccessMatricesFromTheServer() throws Exception
    {
        server = SignedIn.as("REP2");
        // Element 0 of the result is a status, where "0" means success; on failure, element 1
        // carries a message.
        SparseArray<String> result = GLOBAL_SESSION.LoadLocalParameters(app, "REP2");
        assertEquals("0", result.get(0));
        // Each array is keyed by entry number, so entries 22 and 23 of the same user's till access
        // can differ.
        assertEquals("N", GLOBAL_SESSION.TIL_Access.get(22));
        assertEquals("Y", GLOBAL_SESSION.TIL_Access.get(23));
        assertEquals("N", GLOBAL_SESSION.DEB_Access.get(7));
        assertEquals("Y", GLOBAL_SESSION.STK_Access.get(1));
        assertEquals("15", GLOBAL_SESSION.CO_Param.get(3));
        assertEquals("W1", GLOBAL_SESSION.BR_Param.get(1));
        assertEquals("N", GLOBAL_SESSION.USER_Param.get(13));

        // With the server gone the load fails with a message, which MainActivity shows as fatal.
        server.stop();
        // Cleared so that the @After method does not stop the server a second time.
        server = null;
        result = GLOBAL_SESSION.LoadLocalParameters(app, "REP2");
        // Only the shape is checked: a status other than "0" and a non-empty message, whatever its
        // wording.
        assertTrue(!result.get(0).equals("0") && !result.get(1).isEmpty());
    }
}
