/*
 * Runs the member picker end to end. It signs in as ADMIN and adds ten members on the server so
 * the list spans two pages. It then picks a seeded member from page two and hands the picker's
 * result back to the main screen. The main screen must start a delivery-order document for that
 * member and store the member's account, name and address in the local session. A second pick, of
 * an on-hold member, must raise a status dialog instead.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.content.Intent;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.gensaleorders.view.PlaceOrderActivity;
import com.solrinix.gensaleorders.view.SelectVIPMasterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectVIPMasterTest
{
    private ErpServer server;

    @After
    public void tearDown()
    {
        // Stops the server that the test started through SignedIn.as, so the next test begins with
        // its own.
        server.stop();
    }

    @Test
    public void pickingAMemberStartsTheMembersDeliveryOrder() throws Exception
    {
        server = SignedIn.as("ADMIN");
        // SYSTEM_RANGE(1, 10) yields X from 1 to 10. So ten rows are added, V101 to V110 named
        // Member 101 to Member 110, all under company 01, branch HO, debtor CASH01 and status A.
        GLOBAL_SESSION.connection.GetSQLResult("INSERT INTO [VIPMembers] ([CO], [Branch], [BranchCategory], [VIPNo], [Name], [DEBAccount], [Status]) "
                + "SELECT '01', 'HO', 'RET', CONCAT('V', 100 + [X]), CONCAT('Member ', 100 + [X]), 'CASH01', 'A' FROM SYSTEM_RANGE(1, 10)");
        MainActivity main = MainActivityTest.home();

        // Seeded: Ahmed Patel, Karen Jacobs (on hold) and Nomsa Zulu (debtor CASH01), by name around the ten added members.
        main.launchActivity.launch(new Intent(main, SelectVIPMasterActivity.class));
        Intent request = Launch.nextForResult(main).intent;
        Activity picker = Launch.start(request);
        // Three seeded members plus ten added make 13. A full first page of 12 leaves one row for
        // page 2, hence the footers 1/2 and then 2/2.
        Launch.waitFor(() -> NewDocumentTest.footer(picker).equals("1/2") && NewDocumentTest.rows(picker) == 12);
        NewDocumentTest.tapPage(picker, "2");
        Launch.waitFor(() -> NewDocumentTest.footer(picker).equals("2/2") && NewDocumentTest.rows(picker) == 1);
        NewDocumentTest.tapRow(picker, "Nomsa Zulu");
        // Under Robolectric the picker does not return by itself, so its result code and intent
        // are delivered to main by hand.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // A one-element array lets the lambda keep the intent it found, since a lambda can capture
        // only effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Launch.waitFor(() -> (started[0] = Launch.nextForResult(main)) != null);
        assertEquals(PlaceOrderActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // A new LOCAL_SESSION must show what the pick left behind: document type DEBQOD numbered
        // 1, plus the member's debtor, name and first address line.
        LOCAL_SESSION session = new LOCAL_SESSION(main);
        assertEquals("DEBQOD", session.CURRENT_TXTP);
        assertEquals("1", session.CURRENT_DOCNO);
        assertEquals("CASH01", session.ACCOUNT);
        assertEquals("Nomsa Zulu", session.NAME);
        assertEquals("14 Oak Street", session.CURRENT_ADDRESS1);

        main.launchActivity.launch(new Intent(main, SelectVIPMasterActivity.class));
        // The search and row picked here match the seeded on-hold member, so no order starts and
        // the dialog reports the hold.
        NewDocumentTest.pick(main, Launch.nextForResult(main).intent, "Karen", "Karen Jacobs");
        assertTrue(MainActivityTest.dialogText().contains("Member Account Status is ON HOLD"));
    }
}
