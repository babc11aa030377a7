/*
 * Drives CompleteOrderActivity under Robolectric against a server signed in as ADMIN, with an
 * order for D1004 begun in the local prefs. `openWithTwoLines` fills the trolley with BOLT10 ×2
 * and NUT10 ×3, priced as PlaceOrderActivity would price them, then opens the screen with the
 * till, warehouse, rep and debtor extras. It waits until the total is shown. Tests press Done,
 * then check the saved rows on the server through `GetSQLResult`, the emptied or kept trolley, and
 * the PDF written to the cache dir. The static helpers are package-visible so that PrintSlipTest
 * and MyOrdersActivityTest can reuse them.
 */
package com.solrinix.gensaleorders.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.Launch;
import com.solrinix.gensaleorders.R;
import com.solrinix.gensaleorders.SignedIn;
import com.solrinix.gensaleorders.control.LocalUtility;
import com.solrinix.gensaleorders.control.SQLliteDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompleteOrderActivityTest
{
    private ErpServer server;
    /**
     * The application context, used to open trolley stores and find the cache dir.
     */
    private Context app;

    @Before
    public void setUp() throws Exception
    {
        server = signedInForAnOrder();
        app = RuntimeEnvironment.getApplication();
    }

    /** ADMIN signed in, with a sales order for D1004 begun (no reference yet). */
    static ErpServer signedInForAnOrder() throws Exception
    {
        ErpServer server = SignedIn.as("ADMIN");
        Context app = RuntimeEnvironment.getApplication();
        GLOBAL_SESSION.LoadLocalParameters(app, "ADMIN");
        // DOC_REF is left empty, so Done asks for a reference first (see `saveWithReference`).
        // `commit` writes the prefs synchronously, so the screen reads them at once.
        LOCAL_SESSION.getPrefs(app).edit().putString("ACCOUNT", "D1004").putString("NAME", "Cape Deck Co")
                .putString("CURRENT_TXTP", "DEBSOR").putString("DOC_REF", "").commit();
        return server;
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void doneSavesTheTrolleyAndOpenPdfShowsTheDocument() throws Exception
    {
        ActivityController<CompleteOrderActivity> controller = openWithTwoLines();
        CompleteOrderActivity screen = controller.get();
        // 2 bolts at 3.00 plus 3 nuts at 1.00 make 9.00.
        assertEquals("9.00", ((TextView) screen.findViewById(R.id.txtTotal)).getText().toString());

        saveWithReference(screen, "PO-900");
        // The server already holds SO00013, so this save takes the next number, SO00014.
        assertTrue(dialogText().contains("Document SO00014 was saved successfully."));
        // `rows` returns the exact JSON text, so TOTALINCL must come back as the number 9, not
        // 9.00.
        assertEquals("[{\"R\":\"PO-900\",\"T\":9}]", rows("SELECT [REFERENCE] AS [R], [TOTALINCL] AS [T] FROM [DOCHeader] WHERE [DOCNO] = ?", "SO00014"));
        // In LINENO order NUT10 comes first, though it was the second line added to the trolley.
        assertEquals("[{\"S\":\"NUT10\",\"Q\":3},{\"S\":\"BOLT10\",\"Q\":2}]",
                rows("SELECT [STOCKCODE] AS [S], [QUANTITY] AS [Q] FROM [DOCDetails] WHERE [DOCNO] = ? ORDER BY [LINENO]", "SO00014"));
        // After a successful save the trolley is empty.
        assertTrue(new SQLliteDB(app).getTrolleyItems("DESC", false).isEmpty());

        // Answering No on the completion dialog skips the slip (PrintSlipTest presses Yes). The
        // screen then finishes and hands the PDF to a viewer.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        Launch.idle();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        Intent[] view = new Intent[1];
        // The intent is caught in an array because the lambda can only capture an effectively
        // final variable.
        Launch.waitFor(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The PDF is written to the cache dir under pdf/, named after the document number.
        String pdf = pdfText(new File(app.getCacheDir(), "pdf/SO00014.pdf"));
        for (String text : new String[]{"SO00014", "BOLT10", "NUT10", "Total Incl: 9.00"})
            assertTrue(text, pdf.contains(text));
    }

    @Test
    public void aSaveTheServerRefusesKeepsTheTrolley() throws Exception
    {
        // A preset reference means Done saves at once, without the reference prompt.
        LOCAL_SESSION.getPrefs(app).edit().putString("DOC_REF", "PO-901").commit();
        // The numbering points back at SO00013, which the stand-in already holds.
        GLOBAL_SESSION.connection.GetSQLResult("UPDATE [SysNumbers] SET [Number] = ? WHERE [Branch] = ? AND [TxTp] = ?", 12, "HO", "DEBSOR");
        CompleteOrderActivity screen = openWithTwoLines().get();

        screen.findViewById(R.id.btnDone).performClick();
        Launch.waitFor(() -> dialogText().startsWith("Error"));
        assertTrue(dialogText().contains("Unique index or primary key violation"));
        assertFalse(screen.isFinishing());
        // A refused save leaves both trolley lines in place, and SO00013 keeps its own reference
        // and total of 41.
        assertEquals(2, new SQLliteDB(app).getTrolleyItems("DESC", false).size());
        assertEquals("[{\"R\":\"PO-713\",\"T\":41}]", rows("SELECT [REFERENCE] AS [R], [TOTALINCL] AS [T] FROM [DOCHeader] WHERE [DOCNO] = ?", "SO00013"));
    }

    @Test
    public void aTileLineSavedUnchangedKeepsItsBoxes() throws Exception
    {
        // The first controller is used only to fill the trolley and to get the intent for a second
        // screen.
        Intent intent = openWithTwoLines().getIntent();
        // BOLT10 as a tile of 1.44 a box, from W1's stock: 10.5 is 7 boxes and 0.42 loose
        SQLliteDB trolley = new SQLliteDB(app);
        TrolleyItem bolts = ScanTerminalActivityTest.bolts(trolley);
        bolts.setTileItem("Y");
        bolts.setSQMBOX(1.44f);
        bolts.setQuantity(10.5f);
        bolts.setOnHand(500);
        // The tile fields are written back onto the same trolley line before the second screen
        // loads it.
        trolley.updateTrolleyItem_ID(bolts, true, true);
        CompleteOrderActivity screen = Robolectric.buildActivity(CompleteOrderActivity.class, intent).setup().get();
        Launch.waitFor(() -> !Launch.busy(screen));

        Launch.tap(screen, "BOLT10", R.id.btnEdit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button).performClick();
        // Confirming the edit dialog without changes must show no error and leave 10.5, not round
        // it to whole boxes.
        Launch.waitFor(() -> !dialog.isShowing() && !Launch.busy(screen));
        assertEquals("", dialogText());
        assertEquals(10.5, ScanTerminalActivityTest.bolts(trolley).getQuantity(), 0.001);
    }

    /** The screen as PlaceOrderActivity opens it, with two lines in the trolley. */
    static ActivityController<CompleteOrderActivity> openWithTwoLines() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        DEBMaster debtor = GLOBAL_SESSION.connection.GetDebtor("", "D1004");
        SQLliteDB trolley = new SQLliteDB(app);
        addLine(trolley, "BOLT10", 2, debtor);
        addLine(trolley, "NUT10", 3, debtor);
        // These are the same extras PlaceOrderActivity passes.
        Intent intent = new Intent(app, CompleteOrderActivity.class)
                .putExtra("TILL", GLOBAL_SESSION.connection.GetPOSTill("T01"))
                .putExtra("SYSWH", GLOBAL_SESSION.connection.GetWHes(0, 0, false).get(0))
                .putExtra("REP", GLOBAL_SESSION.connection.GetSaleRep("R01"))
                .putExtra("DEB", debtor);
        ActivityController<CompleteOrderActivity> controller = Robolectric.buildActivity(CompleteOrderActivity.class, intent).setup();
        // An empty total means the screen has not finished loading its lines yet.
        Launch.waitFor(() -> !((TextView) controller.get().findViewById(R.id.txtTotal)).getText().toString().isEmpty());
        return controller;
    }

    /** Done, then the reference asked for; ends at the completion dialog. */
    static void saveWithReference(CompleteOrderActivity screen, String reference)
    {
        screen.findViewById(R.id.btnDone).performClick();
        Launch.idle();
        // The latest dialog is the reference prompt. Its EditText is found by walking the views,
        // since the test has no id for it.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(ask.getWindow().getDecorView()).setText(reference);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.waitFor(() -> dialogText().contains("Document Saved"));
    }

    /** As PlaceOrderActivity puts a stock item into the trolley. */
    private static void addLine(SQLliteDB trolley, String stockCode, float quantity, DEBMaster debtor)
    {
        // The VAT values come from company parameter 3 and the debtor's VAT indicator, then the
        // line is priced at price code 01 from its inclusive price.
        TrolleyItem item = Utils.GetTrolleyItem(GLOBAL_SESSION.connection.SearchStkMaster(stockCode, "", false),
                Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), debtor.VATIndicator, "DEBSOR", quantity);
        item.setWH("W1");
        item.setPriceCode("01");
        item.setPrice(item.getIncl());
        LocalUtility.CalculatePrice(item);
        LocalUtility.CalculateLineTotal_LITE(item);
        trolley.updateTrolleyItem(item, true, true);
    }

    private static String rows(String sql, String docNo) throws Exception
    {
        // Returns the "RESULT" array as JSON text for exact string comparison.
        return GLOBAL_SESSION.connection.GetSQLResult(sql, docNo).getJSONArray("RESULT").toString();
    }

    static String pdfText(File file) throws Exception
    {
        PdfReader reader = new PdfReader(file.getPath());
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        reader.close();
        return text.toString();
    }

    private static EditText editText(android.view.View view)
    {
        // Depth-first search that returns the first EditText found, or null when there is none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static String dialogText()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it has been dismissed, so the waits that call this
        // never meet a null.
        return dialog == null || !dialog.isShowing() ? "" : Launch.texts(dialog.getWindow().getDecorView());
    }
}
