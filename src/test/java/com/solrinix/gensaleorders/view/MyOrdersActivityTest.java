/*
 * Tests MyOrdersActivity's paged list of sales orders, its search, the details screen a row opens,
 * and the PDF a row's button produces, plus RecyclerDOCDetailsAdapter on its own. The server holds
 * 13 sales orders, shown 12 to a page, so the footer reads "1/2" and page 2 holds SO00013 alone. A
 * filled footer marks the end of each load: `openOrders` and `search` wait for it, and `search`
 * clears it first so the wait sees the new result. `openOrders` and `row` are package-visible for
 * PrintSlipTest.
 */
package com.solrinix.gensaleorders.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.gensaleorders.Launch;
import com.solrinix.gensaleorders.R;
import com.solrinix.gensaleorders.SignedIn;
import com.solrinix.gensaleorders.view.widget.RecyclerDOCDetailsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersActivityTest
{
    private ErpServer server;

    @Before
    public void setUp() throws Exception
    {
        server = SignedIn.as("ADMIN");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void aFractionalLineShowsItsQuantity()
    {
        DOCDetails cement = new DOCDetails();
        cement.QUANTITY = 0.4f;
        // The adapter is bound directly, without an activity, using a FrameLayout parent and view
        // type 0.
        RecyclerDOCDetailsAdapter adapter = new RecyclerDOCDetailsAdapter(Collections.singletonList(cement));
        RecyclerDOCDetailsAdapter.CustomViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        String text = Launch.texts(holder.itemView);
        // 0.4 must be shown as it is, not rounded to a whole number.
        assertTrue(text, text.contains("Quantity: 0.4"));
    }

    @Test
    public void salesOrdersPageSearchShowLinesAndPdf() throws Exception
    {
        MyOrdersActivity screen = openOrders();
        // The footer reads "page/pages" once a load is done.
        assertEquals("1/2", footer(screen));
        assertEquals(12, list(screen).getAdapter().getItemCount());
        // The pager holds one button per page and a ">>" button, whose texts are joined here.
        assertEquals("1 | 2 | >> |", Launch.texts(screen.findViewById(R.id.pagePager)));
        pagerButton(screen, "2").performClick();
        Launch.waitFor(() -> footer(screen).equals("2/2"));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertTrue(Launch.texts(row(screen, 0)).startsWith("SO00013 - Cape Deck Co"));

        search(screen, "Berg");
        assertEquals("1/1", footer(screen));
        // All six Berg Hardware orders fit on one page.
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertTrue(Launch.texts(row(screen, 0)).startsWith("SO00002 - Berg Hardware"));

        row(screen, 0).performClick();
        // The row opens the details screen for a result, and the test starts that intent itself.
        Activity details = Launch.start(Launch.nextForResult(screen).intent);
        // "Records 2" appears once both lines of SO00002 are listed.
        Launch.waitFor(() -> Launch.texts(details.getWindow().getDecorView()).contains("Records 2"));
        String lines = Launch.texts(details.getWindow().getDecorView());
        assertTrue(lines, lines.startsWith("Order SO00002 Details | BOLT10 - Hex Bolt 10mm | Quantity: 2"));
        // NUT10's line total is 2.00 and the order total 8.00.
        assertTrue(lines, lines.contains("NUT10 - Hex Nut 10mm | Quantity: 2\n | Total: 2.00 | 8.00 |"));

        // Each row carries its own PDF button, which writes the file to the cache dir and starts a
        // viewer for a result.
        row(screen, 0).findViewById(R.id.btnPDF).performClick();
        ShadowActivity.IntentForResult[] view = new ShadowActivity.IntentForResult[1];
        Launch.waitFor(() -> (view[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].intent.getAction());
        assertEquals("application/pdf", view[0].intent.getType());
        String pdf = CompleteOrderActivityTest.pdfText(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pdf/SO00002.pdf"));
        for (String text : new String[]{"Sales Order SO00002", "BOLT10", "NUT10", "Total Incl: 8.00"})
            assertTrue(text, pdf.contains(text));
    }

    @Test
    public void aSearchThatFindsNothing() throws Exception
    {
        MyOrdersActivity screen = openOrders();
        search(screen, "NO-SUCH-DOCUMENT");
        // With no match the footer shows a record count instead of "page/pages".
        assertEquals("Records 0", footer(screen));
        assertEquals(View.GONE, list(screen).getVisibility());
        assertEquals("No records found.", ((TextView) screen.findViewById(R.id.txtEmpty)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.EmptyForm).getVisibility());
        // No page buttons are left when nothing is found.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.pagePager)).getChildCount());
    }

    /** As MainActivity's Orders button opens it. */
    static MyOrdersActivity openOrders()
    {
        // Opens the sales-order list (TXTP DEBSOR) in browse mode, with SELECTABLE false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrdersActivity.class).putExtra("TXTP", "DEBSOR").putExtra("SELECTABLE", false);
        MyOrdersActivity screen = Robolectric.buildActivity(MyOrdersActivity.class, intent).setup().get();
        Launch.waitFor(() -> !footer(screen).isEmpty());
        return screen;
    }

    static View row(Activity screen, int position)
    {
        RecyclerView list = list(screen);
        // Without a measure and layout pass the RecyclerView has no view holders, and
        // `findViewHolderForAdapterPosition` would return null. The tall fixed height lets rows
        // further down be laid out too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(Activity screen)
    {
        return screen.findViewById(R.id.lstEvents);
    }

    private static String footer(Activity screen)
    {
        return ((TextView) screen.findViewById(R.id.txtFooter)).getText().toString();
    }

    private static void search(MyOrdersActivity screen, String word)
    {
        ((TextView) screen.findViewById(R.id.txtFooter)).setText("");
        EditText words = screen.findViewById(R.id.edtWords);
        words.setText(word);
        // The search runs on the Enter key.
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Launch.waitFor(() -> !footer(screen).isEmpty());
    }

    private static View pagerButton(Activity screen, String text)
    {
        ViewGroup pager = screen.findViewById(R.id.pagePager);
        // Finds a pager button by its text. A missing page fails the test with an AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i)).getText().toString().equals(text))
                return pager.getChildAt(i);
        throw new AssertionError("no page button " + text);
    }
}
