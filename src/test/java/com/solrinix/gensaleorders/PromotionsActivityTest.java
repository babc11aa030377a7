/*
 * Robolectric tests of the promotions screen for debtor D1004 and VIP member V0001, whose lists
 * stay empty until a sync from the ERP server fills them. open() signs in, sets the session
 * account, and passes the debtor and VIP records fetched from the server as extras. list() selects
 * a promotion type on the spinner and reads the list's count and texts, while search() filters
 * with the Enter key. The tests read types 0 to 4 in turn.
 */
package com.solrinix.gensaleorders;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.gensaleorders.view.PromotionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PromotionsActivityTest
{
    private ErpServer server;

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** The screen as PlaceOrderActivity opens it for D1004 with VIP member V0001. */
    private PromotionsActivity open() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // The session account is set to match the DEBTOR extra passed below.
        LOCAL_SESSION.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("ACCOUNT", "D1004").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionsActivity.class);
        intent.putExtra("TXTP", "DEBSOR");
        intent.putExtra("DEBTOR", GLOBAL_SESSION.connection.GetDebtor("", "D1004"));
        intent.putExtra("VIP", GLOBAL_SESSION.connection.GetVIPMembers(true, "V0001", "", "RET", "01", "HO", 0, 0, false).get(0));
        return Robolectric.buildActivity(PromotionsActivity.class, intent).setup().get();
    }

    private static String list(PromotionsActivity activity, int type)
    {
        ((Spinner) activity.findViewById(R.id.spTypes)).setSelection(type);
        Launch.idle();
        RecyclerView list = activity.findViewById(R.id.lstEvents);
        // Measuring and laying out the RecyclerView by hand makes it create the row views that
        // Launch.texts reads; 4000 pixels of height leave room for all the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // A hidden list reads as empty, which is how the screen shows that there are no records.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() + ": " + Launch.texts(list) : "empty";
    }

    private static void search(PromotionsActivity activity, String word)
    {
        EditText edtWord = activity.findViewById(R.id.edtWord);
        edtWord.setText(word);
        edtWord.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Launch.idle();
    }

    @Test
    public void syncListsEachTypeAndSearchNarrows() throws Exception
    {
        PromotionsActivity activity = open();
        // Before a sync, nothing is listed.
        assertEquals("empty", list(activity, 0));

        activity.findViewById(R.id.btnSync).performClick();
        // The sync counts as done once the list becomes visible.
        Launch.waitFor(() -> activity.findViewById(R.id.lstEvents).getVisibility() == View.VISIBLE);

        // D1004's contract prices come through its supplier contract CPR002.
        assertTrue(list(activity, 0).startsWith("1: CPR002 - CEMENT"));
        String variants = list(activity, 1);
        // Type 1 lists two variant groups, type 2 four combo rows, type 3 one contract for D1004
        // and type 4 two rewards; the leading number is the adapter count.
        assertTrue(variants, variants.startsWith("2: 1 - BOLTS") && variants.contains("2 - TSHIRT"));
        String combos = list(activity, 2);
        assertTrue(combos, combos.startsWith("4: CB001 - PAINT5") && combos.contains("CB002 - NUT10"));
        assertEquals("1: CPR002 - D1004 |", list(activity, 3));
        String rewards = list(activity, 4);
        assertTrue(rewards, rewards.startsWith("2: RW01 - PAINT5") && rewards.contains("RW02 - TSH-RED"));

        // Searching CB002 keeps its two rows and drops CB001.
        search(activity, "CB002");
        combos = list(activity, 2);
        assertTrue(combos, combos.startsWith("2: CB002 - BOLT10") && !combos.contains("CB001"));
        search(activity, "NOSUCHPROMO");
        // A search with no match hides the list and shows No records found.
        assertEquals("empty", list(activity, 2));
        assertEquals("No records found.", ((TextView) activity.findViewById(R.id.txtEmpty)).getText().toString());
    }

    @Test
    public void failedSyncShowsItsMessage() throws Exception
    {
        PromotionsActivity activity = open();
        // Stopping the server before the tap makes the sync fail; its error shows in a dialog and
        // the list stays empty.
        server.stop();

        activity.findViewById(R.id.btnSync).performClick();
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = Launch.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Error | Connection refused | OK |", shown);
        assertEquals("empty", list(activity, 0));
    }
}
