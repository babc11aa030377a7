/*
 * Tests how the splash screen routes. On a fresh install the licence step ends in a refusal
 * dialog. Closing that dialog finishes the splash, and the app is still unregistered. The second
 * test feeds status codes back as if from child screens, then checks which screen the splash opens
 * next, or that it opens none.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
    @Test
    public void freshInstallEndsAtTheLicenceServersRefusal()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Launch.run drives the splash until it shows a dialog and returns that dialog.
        Dialog dialog = Launch.run(splash);

        assertTrue(Launch.texts(dialog.getWindow().getDecorView()).contains("Registration refused"));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(splash.isFinishing());
        assertFalse(Utils.is_registerd("genSaleOrders"));
    }

    @Test
    public void statusCodesReturnedByTheChildScreens()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Status Z opens the sign-in screen. Lower-case z starts a screen with BY_PASS_LIC set to
        // N.
        assertEquals(AuthActivity.class.getName(), answer(splash, "Z", "").getComponent().getClassName());
        assertEquals("N", answer(splash, "z", "").getStringExtra("BY_PASS_LIC"));
        // RELOAD repeats the registration check; without it the user check opens the sign-in.
        assertEquals(SetupActivity.class.getName(), answer(splash, "0", "Y").getComponent().getClassName());
        assertEquals(AuthActivity.class.getName(), answer(splash, "0", "").getComponent().getClassName());
        // An unknown status such as 77 starts nothing and leaves the splash open. X also starts
        // nothing, but finishes the splash.
        assertNull(answer(splash, "77", ""));
        assertFalse(splash.isFinishing());
        assertNull(answer(splash, "X", ""));
        assertTrue(splash.isFinishing());
    }

    /** Hands splash a child screen's result; returns the intent it then starts for a result, if any. */
    private static Intent answer(SplashActivity splash, String status, String reload)
    {
        // Each call launches a request first, so that a pending result exists for the chosen
        // Status and RELOAD extras to answer.
        ShadowActivity shadow = shadowOf(splash);
        Intent request = new Intent(splash, SetupActivity.class);
        splash.launchActivity.launch(request);
        shadow.receiveResult(Launch.nextForResult(splash).intent, Activity.RESULT_OK,
                new Intent().putExtra("Status", status).putExtra("RELOAD", reload));
        Launch.idle();
        // Null means the status led to no new screen.
        ShadowActivity.IntentForResult next = Launch.nextForResult(splash);
        return next == null ? null : next.intent;
    }
}
