package com.solrinix.gensaleorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import erp.ErpServer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine: starts the launcher activity under Robolectric and, as Android
 * would, grants the permissions it asks for, runs each activity it starts for a result and hands
 * the result back, and prints what each screen and dialog shows. The tests use it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    private static ShadowActivity.PermissionsRequest answered;
    private static String lastPrinted;
    private static final AtomicInteger running = new AtomicInteger();

    /** The README's start command: mvn -B -q test -Dtest=Launch#start (not part of the test run). */
    @Test
    public void start()
    {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = run(splash);
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
        {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            run(splash);
        }
    }

    /** The README's start behind the licence check: mvn -B -q test -Dtest=Launch#main (signed in as ADMIN). */
    @Test
    public void main() throws Exception
    {
        ErpServer server = SignedIn.as("ADMIN");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((TextView) home.findViewById(R.id.txtTitle)).getText().length() > 0);
        run(home);
        server.stop();
    }

    /** Follows activity until nothing more happens, printing each screen; returns the last dialog. */
    public static Dialog run(Activity activity)
    {
        Dialog shown = null;
        java.util.List<Intent> served = new java.util.ArrayList<>();
        for (int step = 0; step < 20; step++)
        {
            idle();
            print(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != shown)
            {
                shown = dialog;
                System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
            }
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered)
            {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            ShadowActivity.IntentForResult forResult = nextForResult(activity);
            if (forResult != null)
            {
                served.add(forResult.intent);
                Activity child = start(forResult.intent);
                if (!child.isFinishing())
                    return shown;
                ShadowActivity childShadow = shadowOf(child);
                shadow.receiveResult(forResult.intent, childShadow.getResultCode(), childShadow.getResultIntent());
                continue;
            }
            Intent started = shadow.getNextStartedActivity();
            if (started != null)
            {
                if (started.getComponent() != null && served.stream().noneMatch(started::filterEquals))
                    System.out.println("[started] " + started.getComponent().getClassName());
                continue;
            }
            if (activity.isFinishing())
                System.out.println("[finished] " + activity.getClass().getSimpleName());
            return shown;
        }
        return shown;
    }

    /** The next activity started for a result, past Android's own permission screen (answered above). */
    public static ShadowActivity.IntentForResult nextForResult(Activity activity)
    {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && next.intent.getComponent() == null)
            next = shadowOf(activity).getNextStartedActivityForResult();
        return next;
    }

    /** Builds and shows the activity an intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            print(activity);
            return activity;
        }
        catch (ClassNotFoundException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs the main looper until the app's background work has all come back and done is true. */
    public static void waitFor(BooleanSupplier done)
    {
        track();
        long end = System.currentTimeMillis() + 30000;
        do
        {
            idle();
            if (running.get() == 0 && done.getAsBoolean())
                return;
            try { Thread.sleep(20); } catch (InterruptedException ex) { return; }
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Counts the RxJava work still to run (a screen may load the same list twice as it opens). */
    public static void track()
    {
        if (RxJavaPlugins.getScheduleHandler() == null)
            RxJavaPlugins.setScheduleHandler(task ->
            {
                running.incrementAndGet();
                return () ->
                {
                    try
                    {
                        task.run();
                    }
                    finally
                    {
                        running.decrementAndGet();
                    }
                };
            });
    }

    /** True while the screen's busy overlay (MyAppActivity.StatusView) is shown. */
    public static boolean busy(Activity activity)
    {
        try
        {
            java.lang.reflect.Field overlay = com.solrinix.genesis_core.model.MyAppActivity.class.getDeclaredField("statusOverlay");
            overlay.setAccessible(true);
            View view = (View) overlay.get(activity);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /** Taps a button of the trolley row whose text holds line; waits for a dialog when one opens. */
    public static void tap(Activity on, String line, int button)
    {
        RecyclerView list = on.findViewById(R.id.lstEvents);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (texts(row).contains(line))
            {
                row.findViewById(button).performClick();
                break;
            }
        }
        if (button != R.id.btnDelete)
            waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(Activity activity)
    {
        String line = "[" + activity.getClass().getSimpleName() + "] " + texts(activity.getWindow().getDecorView());
        if (!line.equals(lastPrinted))
            System.out.println(line);
        lastPrinted = line;
    }

    /** The texts of the shown TextViews (and buttons) under view, in order. */
    public static String texts(View view)
    {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
