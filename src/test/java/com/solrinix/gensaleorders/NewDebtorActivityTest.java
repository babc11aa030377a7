/*
 * Robolectric tests of the new-debtor form against an ERP server signed in as ADMIN. open() starts
 * the form and waits for its loading text to go. type() fills fields, save() taps Done and returns
 * the result dialog or null, and find() searches the server's debtors by name to check what was
 * stored. tearDown stops the server that open() started, so each test calls open() first.
 */
package com.solrinix.gensaleorders;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.gensaleorders.view.NewDebtorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewDebtorActivityTest
{
    private ErpServer server;

    @After
    public void tearDown()
    {
        server.stop();
    }

    private NewDebtorActivity open() throws Exception
    {
        server = SignedIn.as("ADMIN");
        NewDebtorActivity activity = Robolectric.buildActivity(NewDebtorActivity.class).setup().get();
        // Typing starts only after the Please wait... text has gone from the window.
        Launch.waitFor(() -> !Launch.texts(activity.getWindow().getDecorView()).contains("Please wait..."));
        return activity;
    }

    private static void type(NewDebtorActivity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Dialog save(NewDebtorActivity activity)
    {
        // idle runs the click's queued work before the wait for the Saving... text to go.
        activity.findViewById(R.id.btnDone).performClick();
        Launch.idle();
        Launch.waitFor(() -> !Launch.texts(activity.getWindow().getDecorView()).contains("Saving..."));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null result means no dialog came up, which is how a save stopped by validation shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static List<DEBMaster> find(String name)
    {
        // Matches debtors on name; only the name argument varies in these tests.
        return GLOBAL_SESSION.connection.SearchDebtors("", "*", name, "", false, 0, 0, false);
    }

    @Test
    public void savingAFilledFormCreatesTheDebtor() throws Exception
    {
        NewDebtorActivity activity = open();
        type(activity, R.id.edtName, "Karoo Timber");
        type(activity, R.id.edtTradeName, "Karoo Timber (Pty) Ltd");
        type(activity, R.id.edtContact, "Anna Venter");
        type(activity, R.id.edtCellphone, "083 444 0001");
        type(activity, R.id.edtEmail, "anna@karoo.test");
        type(activity, R.id.edtAddress1, "3 Station Road");
        type(activity, R.id.edtAddress3, "Beaufort West");
        type(activity, R.id.edtPostCode, "6970");
        type(activity, R.id.edtCOREGNo, "2019/111/07");
        type(activity, R.id.edtVATNumber, "4333222111");
        ((Spinner) activity.findViewById(R.id.spAccountType)).setSelection(1);

        Dialog dialog = save(activity);
        String shown = Launch.texts(dialog.getWindow().getDecorView());
        List<DEBMaster> found = find("Karoo Timber");
        assertEquals(1, found.size());
        DEBMaster debtor = found.get(0);
        // The dialog shows the account number the server assigned; with the seed's debtors that
        // number is D1006.
        assertTrue(shown, shown.contains("Account NO.: " + debtor.Account) && debtor.Account.equals("D1006"));
        assertEquals("BF", debtor.AccountType);
        // Branch comes through as HO even though the form has no branch field typed.
        assertEquals("083 444 0001 | anna@karoo.test | 3 Station Road | Beaufort West | 6970 | 4333222111 | HO",
                debtor.CellPhone + " | " + debtor.Email + " | " + debtor.BusAddress1 + " | " + debtor.BusAddress3 + " | "
                        + debtor.BusPostCode + " | " + debtor.VATNumber + " | " + debtor.Branch);

        // btnYes on the result dialog closes the form.
        dialog.findViewById(R.id.btnYes).performClick();
        Launch.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nameAndAPhoneAreRequired() throws Exception
    {
        NewDebtorActivity activity = open();
        type(activity, R.id.edtCellphone, "083 444 0002");
        // With no name, no dialog appears and the error is set on the name field.
        assertNull(save(activity));
        assertEquals("Please enter name", String.valueOf(((EditText) activity.findViewById(R.id.edtName)).getError()));

        type(activity, R.id.edtName, "Gariep Farms");
        // Clearing the cell number while a name is present moves the error to the phone field.
        type(activity, R.id.edtCellphone, "");
        assertNull(save(activity));
        assertEquals("Please enter phone", String.valueOf(((EditText) activity.findViewById(R.id.edtCellphone)).getError()));
        // Neither refused attempt stored a debtor.
        assertTrue(find("Gariep Farms").isEmpty());

        // Either number is enough.
        type(activity, R.id.edtTelephone, "023 555 0002");
        // A telephone number in place of a cell number lets the save go through, and the dialog
        // reports the new account.
        Dialog dialog = save(activity);
        assertTrue(Launch.texts(dialog.getWindow().getDecorView()).contains("Account NO.: " + find("Gariep Farms").get(0).Account));
    }
}
