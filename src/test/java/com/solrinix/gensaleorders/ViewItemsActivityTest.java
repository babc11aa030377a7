/*
 * Tests the item browser. Before each test ADMIN signs in and a quotation is left in progress, so
 * the order screen can open. The first test opens the browser from the order screen, pages through
 * a search and checks an empty search. It then reads an item's stock per warehouse and picks the
 * item back into the order, where the quantity dialog adds it to the total. The second test opens
 * the browser directly and checks the message shown for an item without images.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gensaleorders.view.PlaceOrderActivity;
import com.solrinix.gensaleorders.view.ViewItemsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewItemsActivityTest
{
    private ErpServer server;

    @Before
    public void setUp() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // The order screen needs a document in progress, and another test's helper sets one up.
        PlaceOrderActivityTest.quotationInProgress();
    }

    @After
    public void tearDown()
    {
        // Stops the server started in setUp.
        server.stop();
    }

    @Test
    public void browsesPagesAndBalancesThenPicksForTheTrolley()
    {
        PlaceOrderActivity trolley = Robolectric.buildActivity(PlaceOrderActivity.class).setup().get();
        // Waits for the order screen's start-up loading before typing into it.
        Launch.waitFor(() -> !Launch.busy(trolley));
        EditText code = trolley.findViewById(R.id.edtStockcode);
        code.setText("?");
        // Entering ? with Enter opens the item browser for a result instead of looking up a stock
        // code.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowActivity.IntentForResult browse = Launch.nextForResult(trolley);
        Activity items = Launch.start(browse.intent);

        search(items, "washer");
        // A full first page of 12 with a footer of 1/2 means more than one page. Page 2 then holds
        // 2 rows, so the washer search matches 14 items.
        Launch.waitFor(() -> footer(items).equals("1/2") && rows(items).getAdapter().getItemCount() == 12);
        ViewGroup pager = items.findViewById(R.id.pagePager);
        // The pager's children are page-number views; the one labelled 2 is clicked.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i)).getText().toString().equals("2"))
                pager.getChildAt(i).performClick();
        Launch.waitFor(() -> footer(items).equals("2/2") && rows(items).getAdapter().getItemCount() == 2);
        assertTrue(Launch.texts(rows(items)).contains("WASHER09 - Flat Washer M9"));
        search(items, "nosuchword");
        // A search with no match shows Records 0 and removes every page button.
        Launch.waitFor(() -> footer(items).equals("Records 0"));
        assertEquals(0, pager.getChildCount());

        // ADMIN sees all stores (TIL 85): the seed's balances of W1 and W2
        search(items, "BOLT10");
        Launch.waitFor(() -> rows(items).getAdapter().getItemCount() == 1 && Launch.texts(rows(items)).contains("BOLT10"));
        // The row's select button opens the stock info dialog, listing each store with its
        // warehouse and balance.
        row(items).findViewById(R.id.btnSelect).performClick();
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String info = Launch.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Head Office\nWH: W1 | 500") && info.contains("North Branch\nWH: W2 | 120"));
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping the row itself picks the item and finishes the browser.
        row(items).performClick();
        assertTrue(items.isFinishing());
        // The dialog showing before the hand-back is kept, so the wait can tell when the quantity
        // dialog is new.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(trolley).receiveResult(browse.intent, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog quantity = ShadowDialog.getLatestDialog();
        // Confirming the quantity dialog as shown adds the item, after which the order total reads
        // 3.00.
        quantity.findViewById(R.id.button).performClick();
        Launch.waitFor(() -> ((TextView) trolley.findViewById(R.id.txtTotal)).getText().toString().equals("3.00"));
        assertTrue(Launch.texts(trolley.getWindow().getDecorView()).contains("BOLT10 - Hex Bolt 10mm"));
    }

    @Test
    public void anItemWithoutImagesSaysSo()
    {
        // The extras set warehouse W1 and the search NUT10 up front, so the list loads with a
        // single match. SELECTABLE is false, yet btnSelect still opens the info dialog.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewItemsActivity.class)
                .putExtra("WH", "W1").putExtra("WORD", "NUT10").putExtra("SELECTABLE", false);
        Activity items = Launch.start(intent);
        Launch.waitFor(() -> rows(items).getAdapter() != null && rows(items).getAdapter().getItemCount() == 1);
        row(items).findViewById(R.id.btnSelect).performClick();
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        // Tapping the main picture asks for the item's images; with none, a new dialog says so.
        info.findViewById(com.solrinix.genesis_core.R.id.picMain).performClick();
        Launch.waitFor(() -> ShadowDialog.getLatestDialog() != info);
        String text = Launch.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("No images available for this item."));
    }

    private static void search(Activity items, String word)
    {
        EditText words = items.findViewById(R.id.edtWords);
        words.setText(word);
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static RecyclerView rows(Activity items)
    {
        return items.findViewById(R.id.lstEvents);
    }

    private static View row(Activity items)
    {
        // Idling first lets the adapter bind its rows. findViewHolderForAdapterPosition returns
        // null for a row that is not bound, and .itemView would then throw.
        Launch.idle();
        return rows(items).findViewHolderForAdapterPosition(0).itemView;
    }

    private static String footer(Activity items)
    {
        // Reads the footer, which shows either page/pages such as 2/2 or a count such as Records
        // 0.
        return ((TextView) items.findViewById(R.id.txtFooter)).getText().toString();
    }
}
