/*
 * Robolectric tests of the home screen against an ERP server that each test starts, signed in as a
 * given user, and that tearDown stops. home() builds MainActivity and waits for its header. The
 * tests then click buttons and read the next for-result request through Launch, or read the latest
 * dialog with dialogText(). answer() feeds a child result back through main's own launcher, which
 * is how the returned-status branches are reached. Every test must set the server field before it
 * ends, because tearDown calls stop on it.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.gensaleorders.control.SQLliteDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ErpServer server;

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Starts MainActivity for a signed-in user and waits until the header is drawn. */
    static MainActivity home()
    {
        // setup() runs the activity through create, start and resume, so the header and buttons
        // exist before the wait begins.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.txtTitle);
        Launch.waitFor(() -> title.getText().length() > 0);
        return main;
    }

    static String dialogText()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null when no dialog is up or the latest one was
        // dismissed, so callers can call contains on the result directly.
        return dialog != null && dialog.isShowing() ? Launch.texts(dialog.getWindow().getDecorView()) : "";
    }

    private static boolean shown(Activity activity, int id)
    {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int logo(MainActivity main)
    {
        // Reads the resource id that the logo drawable was created from, which is how the cloud
        // and cloud_cross images are told apart.
        return shadowOf(((ImageView) main.findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeShowsTheSessionAndItsButtonsThenSignsOut() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // Writes the session prefs of a quotation in progress, so the trolley line added below
        // belongs to an open document.
        PlaceOrderActivityTest.quotationInProgress();
        MainActivity main = home();

        // The statement leaves the lines of the quotation in progress.
        SQLliteDB trolley = new SQLliteDB(main);
        // Adds one stock line to the local trolley after the screen is up, so the count checked
        // after the statement tap starts at one.
        trolley.updateTrolleyItem(Utils.GetTrolleyItem(GLOBAL_SESSION.connection.SearchStkMaster("BOLT10", "", false), "15", "I", "DEBQOT", 1), true, true);
        main.findViewById(R.id.btnStatement).performClick();
        // The statement screen is requested with TXTP set to STATEMENT rather than a document
        // type.
        assertEquals("STATEMENT", Launch.nextForResult(main).intent.getStringExtra("TXTP"));
        assertEquals(1, trolley.getTrolleyItems("ASC", false).size());

        String title = ((TextView) main.findViewById(R.id.txtTitle)).getText().toString();
        // The header joins user, company, branch and version; each part is checked with contains,
        // so separators and order are not fixed by the test.
        assertTrue(title, title.contains("User: ADMIN") && title.contains("CO: 01") && title.contains("BRANCH: HO") && title.contains("V: 4.15.51"));
        for (int id : new int[]{R.id.btnNewOrder, R.id.btnOrders, R.id.btnNewQuotation, R.id.btnQuotations,
                R.id.btnNewDeliveryOrder, R.id.btnDeliveryOrder, R.id.btnNewDebtor, R.id.btnItems, R.id.btnStatement})
            assertTrue(shown(main, id));

        // A network_status broadcast with server_reachable false switches the logo to cloud_cross,
        // and true switches it back; idle lets the receiver run before the logo is read.
        main.sendBroadcast(new Intent("network_status").putExtra("server_reachable", false));
        Launch.idle();
        assertEquals(R.drawable.cloud_cross, logo(main));
        main.sendBroadcast(new Intent("network_status").putExtra("server_reachable", true));
        Launch.idle();
        assertEquals(R.drawable.cloud, logo(main));

        main.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), Launch.nextForResult(main).intent.getComponent().getClassName());

        // Back asks whether to close or log out. btnYes takes the logout path, which starts
        // SplashActivity, finishes main and leaves USERCODE empty in the local session.
        main.onBackPressed();
        assertTrue(dialogText().contains("[Close] | [Logout]"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Launch.idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", new LOCAL_SESSION(main).USERCODE);
    }

    @Test
    public void buttonsFollowTheAccessRightsAndATapWithoutTheRightIsRefused() throws Exception
    {
        server = SignedIn.as("REP2");
        // REP2 may make delivery orders (TIL 67) but not sales orders (TIL 22).
        GLOBAL_SESSION.connection.GetSQLResult("UPDATE [SysAccess] SET [AVALUE] = 'Y' WHERE [MODULE] = 'TIL' AND [USERCODE] = 'REP2' AND [ANO] = 67");
        // REP2's rights decide which buttons home shows, so the grant above must be written before
        // home() builds the screen.
        MainActivity main = home();

        // For REP2, new order, orders and new debtor are hidden, while both quotation buttons and,
        // after the grant, both delivery buttons show.
        assertFalse(shown(main, R.id.btnNewOrder) || shown(main, R.id.btnOrders) || shown(main, R.id.btnNewDebtor));
        assertTrue(shown(main, R.id.btnNewQuotation) && shown(main, R.id.btnQuotations));
        assertTrue(shown(main, R.id.btnNewDeliveryOrder) && shown(main, R.id.btnDeliveryOrder));

        // The delivery list opens MyOrdersActivity, and a new delivery order starts at the debtor
        // picker.
        main.findViewById(R.id.btnDeliveryOrder).performClick();
        assertEquals("com.solrinix.gensaleorders.view.MyOrdersActivity", Launch.nextForResult(main).intent.getComponent().getClassName());
        main.findViewById(R.id.btnNewDeliveryOrder).performClick();
        assertEquals("com.solrinix.gensaleorders.view.SelectDebMasterActivity", Launch.nextForResult(main).intent.getComponent().getClassName());

        // The statement button is visible for REP2, but a tap checks the right and shows a refusal
        // naming the user, module DEB, number 67 and its current value N.
        main.findViewById(R.id.btnStatement).performClick();
        Launch.idle();
        String refusal = dialogText();
        assertTrue(refusal, refusal.contains("You Don't Have Access Rights For Access to Transaction Statement")
                && refusal.contains("User Code: REP2") && refusal.contains("Module: DEB") && refusal.contains("Number: 67")
                && refusal.contains("Current Value: N"));
        // Nothing is launched after the refusal.
        assertEquals(null, Launch.nextForResult(main));
    }

    @Test
    public void returnedStatusesAreHandled() throws Exception
    {
        server = SignedIn.as("ADMIN");
        MainActivity main = home();

        // Status 1 shows an error dialog with the MSG extra; Status 0 shows a success dialog with
        // the Message extra.
        answer(main, new Intent().putExtra("Status", "1").putExtra("Message", "A").putExtra("MSG", "Not saved"));
        assertTrue(dialogText().contains("Error | Not saved"));
        answer(main, new Intent().putExtra("Status", "0").putExtra("Message", "Saved"));
        assertTrue(dialogText().contains("Success | Saved"));
        // Status 101 leaves main running, while XX sends it back to SplashActivity and finishes
        // it.
        answer(main, new Intent().putExtra("Status", "101"));
        assertFalse(main.isFinishing());
        answer(main, new Intent().putExtra("Status", "XX"));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A fresh home screen is needed because main has already finished; it shows that
        // lower-case x also finishes the activity.
        MainActivity other = home();
        answer(other, new Intent().putExtra("Status", "x"));
        assertTrue(other.isFinishing());
    }

    /** Hands main a child screen's result, as Android does when the child finishes. */
    static void answer(MainActivity main, Intent data)
    {
        // Launching through main's launcher records a for-result request, which receiveResult
        // needs in order to route data to that launcher's callback.
        main.launchActivity.launch(new Intent(main, SettingsActivity.class));
        shadowOf(main).receiveResult(Launch.nextForResult(main).intent, Activity.RESULT_OK, data);
        Launch.idle();
    }
}
