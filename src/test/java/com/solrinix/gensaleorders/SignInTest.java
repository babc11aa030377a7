/*
 * Covers signing in and out. startUnsigned points the settings at a newly started server with no
 * user stored. AuthActivity.SignIn is then tried with a wrong and a right password, main must show
 * the signed-in user, and confirming the power button must sign out and go back to the splash
 * screen. A second test opens the sign-in screen with no registration stored and expects a
 * refusal.
 */
package com.solrinix.gensaleorders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private ErpServer server;

    @After
    public void stop()
    {
        if (server != null)
            server.stop();
    }

    /** Behind the licence check: the state the splash leaves, nobody signed in, settings pointing at the stand-in. */
    private void startUnsigned() throws Exception
    {
        // Unlike SignedIn.as, no user fields are written, so Utils.isSigned starts out false.
        server = ErpServer.start(0);
        app.getSharedPreferences(GLOBAL_SESSION.SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
                .putString("SERVER_URL", "http://127.0.0.1:" + server.port() + "/").commit();
        LOCAL_SESSION.getPrefs(app).edit().putString("APP_ID", "genSaleOrders").putString("APP_MODULE", "POS")
                .putBoolean("ICON_CREATED", true).commit();
        // Clearing the library's static connection, database and user code makes ini rebuild them
        // from the stored settings, as after a restart.
        GLOBAL_SESSION.connection = null;
        GLOBAL_SESSION.myDB = null;
        GLOBAL_SESSION.CURRENT_USERCODE = "";
        GLOBAL_SESSION.ini(app, "genSaleOrders");
    }

    @Test
    public void seededUserSignsInMainShowsHimAndLogoutSignsOut() throws Exception
    {
        startUnsigned();
        // SignIn returns an error message, or an empty string on success, as the next call shows.
        assertEquals("Wrong user code or password.", AuthActivity.SignIn(app, "REP1", "rep2"));
        assertFalse(Utils.isSigned(new LOCAL_SESSION(app), "POS"));

        assertEquals("", AuthActivity.SignIn(app, "REP1", "rep1"));
        LOCAL_SESSION session = new LOCAL_SESSION(app);
        assertTrue(Utils.isSigned(session, "POS"));
        // A successful sign-in stores the user's sales rep in the local session; R01 is REP1's rep
        // in the seed data.
        assertEquals("R01", session.SALESREP);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.txtTitle);
        // The title carries the user's full name, so this wait also shows that main picked up the
        // signed-in session.
        Launch.waitFor(() -> title.getText().toString().contains("User: Thandi Mokoena"));

        main.findViewById(R.id.btnPower).performClick();
        Dialog closing = ShadowDialog.getLatestDialog();
        // Confirming logout must clear the signed-in state, start the splash screen and finish
        // main.
        closing.findViewById(R.id.btnYes).performClick();
        assertFalse(Utils.isSigned(new LOCAL_SESSION(app), "POS"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unregisteredTheScreenReturnsTheRefusalWhateverByPassLicHolds()
    {
        // No server is started; this test only needs the settings that ini reads.
        GLOBAL_SESSION.ini(app, "genSaleOrders");
        Intent intent = new Intent(app, AuthActivity.class).putExtra("BY_PASS_LIC", "Y");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();

        // Even with BY_PASS_LIC set to Y, a screen with no stored registration finishes at once
        // with Status 1 and the not-registered message.
        assertTrue(auth.isFinishing());
        Intent result = shadowOf(auth).getResultIntent();
        assertEquals("1", result.getStringExtra("Status"));
        assertEquals(app.getString(com.solrinix.genesis_core.R.string.auth_not_registered), result.getStringExtra("MSG"));
    }
}
