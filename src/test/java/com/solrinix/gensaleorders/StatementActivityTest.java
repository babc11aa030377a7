/*
 * Tests the statement screen for debtor D1001. open() signs in as ADMIN, moves RxJava's io work
 * onto the calling thread, and starts the screen with the debtor fetched from the server. One test
 * narrows the period, then checks the balances, the listed transactions and the exported PDF. The
 * other sets a start after the end and expects zero balances, a message and the empty form.
 */
package com.solrinix.gensaleorders;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.gensaleorders.view.StatementActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import erp.ErpServer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatementActivityTest
{
    private ErpServer server;

    @After
    public void tearDown()
    {
        // Restores RxJava's normal schedulers so that later tests are not left on the trampoline.
        RxJavaPlugins.reset();
        server.stop();
    }

    /** D1001's statement; each spinner change asks again, so the searches answer in the order asked. */
    private StatementActivity open() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // The trampoline runs each io task on the current thread, one after another, so each
        // spinner's search finishes before the next begins.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatementActivity.class);
        intent.putExtra("DEBMASTER", GLOBAL_SESSION.connection.GetDebtor("", "D1001"));
        StatementActivity activity = Robolectric.buildActivity(StatementActivity.class, intent).setup().get();
        Launch.idle();
        return activity;
    }

    private static void select(StatementActivity activity, int spinner, int monthsBack)
    {
        ((Spinner) activity.findViewById(spinner)).setSelection(monthsBack);
        // Runs pending main-thread work so that the selection's listener and its search result are
        // applied before any check.
        Launch.idle();
    }

    private static String balances(StatementActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.txtOpenBal)).getText() + " / " + ((TextView) activity.findViewById(R.id.txtBal)).getText();
    }

    @Test
    public void rangeShowsBalancesAndTransactionsAndExports() throws Exception
    {
        StatementActivity activity = open();
        // The default range is the current month. All invoices sum to 8250 and payments to 4500,
        // giving a closing balance of 3750. The opening balance is 3750 less this month's 1000
        // invoice, which is 2750.
        assertEquals("2750.00 / 3750.00", balances(activity));

        // Seed: invoices of 1000 + 150 x months back (0..5), payments of 900 (1..5 months back).
        select(activity, R.id.spFrom, 3);
        // From three to one month back covers invoices 1450, 1300 and 1150 and three payments of
        // 900, a net of 1200. The closing balance is 3750 less the current invoice, 2750, and the
        // opening balance is 2750 − 1200 = 1550. That gives six rows, with IN2000 (now) and IN2004
        // (four back) left out.
        select(activity, R.id.spTo, 1);
        assertEquals("1550.00 / 2750.00", balances(activity));
        RecyclerView list = activity.findViewById(R.id.lstEvents);
        // The list is given a fixed large size and laid out so that every row is bound and its
        // text can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 6000);
        String rows = Launch.texts(list);
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(rows, rows.contains("Document#: IN2003") && rows.contains("+1450.00") && rows.contains("Document#: RC501") && rows.contains("-900.00"));
        assertTrue(rows, !rows.contains("IN2000") && !rows.contains("IN2004"));

        activity.findViewById(R.id.btnDownload).performClick();
        // Waits for the viewer intent that the download ends with.
        Launch.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/pdf", viewer.intent.getType());
        // The last segment of the viewer URI is the file name, looked for in the cache's pdf
        // folder.
        File pdf = new File(new File(activity.getCacheDir(), "pdf"), viewer.intent.getData().getLastPathSegment());
        String text = new PdfTextExtractor(new PdfReader(pdf.getAbsolutePath())).getTextFromPage(1);
        // The PDF writes amounts with thousands separators, unlike the screen's 1550.00.
        assertTrue(text, text.contains("Opening balance: 1,550.00") && text.contains("Closing balance: 2,750.00"));
        assertTrue(text, text.contains("IN2003 PO-303 Invoice 1,450.00") && text.contains("IN2001") && text.contains("RC501"));
        assertTrue(text, !text.contains("IN2000") && !text.contains("IN2004"));
    }

    @Test
    public void fromAfterToZeroesTheBalancesAndSaysSo() throws Exception
    {
        StatementActivity activity = open();
        // From one month back to three months back puts the start after the end.
        select(activity, R.id.spFrom, 1);
        select(activity, R.id.spTo, 3);

        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = Launch.texts(dialog.getWindow().getDecorView());
        String from = ((Spinner) activity.findViewById(R.id.spFrom)).getSelectedItem().toString();
        String to = ((Spinner) activity.findViewById(R.id.spTo)).getSelectedItem().toString();
        // The message is built from the two spinner texts, so it is checked against what they
        // show.
        assertTrue(shown, shown.contains("Sorry, [FROM] AP(" + from + ") Should Be Equal Or Less Than [TO] AP(" + to + ")."));
        assertEquals("0.00 / 0.00", balances(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.EmptyForm).getVisibility());
    }
}
