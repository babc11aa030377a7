package com.solrinix.genesis_core.model;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;

import appstore.AppStore;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The base of every screen: the busy overlay (StatusView / publishStatus), the message dialogs,
 * a hardware barcode scanner's key input, the session binding and the printer service fields.
 */
public class MyAppActivity extends AppCompatActivity
{
    private static final String TAG = "MyAppActivity";

    /** Told when a dialog closes, or when it could not be shown. */
    public interface DialogListenerCallback
    {
        void onClose();

        void onError(Throwable err);
    }

    /** A code read by a hardware scanner that types into the screen; type is the scanner's symbology when known, else "". */
    public interface OnScanListener
    {
        void onScan(String code, String type);
    }

    public MyPrinter myPrinter;
    public IWoyouService woyouService;
    public ICallback callback;
    /** The screen's current message dialog (see Utils.MessageDialog). */
    public AlertDialog msgDialog;

    private Class<?> bindingClass;
    private OnScanListener scanListener;
    private final StringBuilder scanBuffer = new StringBuilder();
    private FrameLayout statusOverlay;
    private TextView statusText;

    //region Session
    /** The screen to go back to when the signed-in session is lost (checked on every resume). */
    public void Binding(Class<?> returnTo)
    {
        bindingClass = returnTo;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (bindingClass == null || bindingClass.isInstance(this))
            return;
        try
        {
            LOCAL_SESSION session = new LOCAL_SESSION(this);
            if (session.USERCODE.isEmpty())
            {
                Intent intent = new Intent(this, bindingClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("MODULE", session.APP_MODULE);
                intent.putExtra("APPID", session.APP_ID);
                startActivity(intent);
                finish();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Session check failed", e);
        }
    }
    //endregion

    //region Busy overlay
    /** Shows (or hides) the busy overlay with an HTML status line. Any thread. */
    public void StatusView(boolean show, String msg)
    {
        runOnUiThread(() -> {
            try
            {
                if (statusOverlay == null || statusOverlay.getParent() == null)
                    loadStatus_Controls();
                statusText.setText(Utils.fromHtml(msg));
                statusOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show)
                    statusOverlay.bringToFront();
            }
            catch (Exception e)
            {
                Log.e(TAG, "StatusView failed", e);
            }
        });
    }

    /** Changes the overlay's status line. Any thread. */
    public void publishStatus(String msg)
    {
        runOnUiThread(() -> {
            try
            {
                if (statusOverlay == null || statusOverlay.getParent() == null)
                    loadStatus_Controls();
                statusText.setText(Utils.fromHtml(msg));
            }
            catch (Exception e)
            {
                Log.e(TAG, "publishStatus failed", e);
            }
        });
    }

    /** Puts the (hidden) busy overlay over the screen's current content. */
    public void loadStatus_Controls()
    {
        ViewGroup content = findViewById(android.R.id.content);
        if (statusOverlay != null && statusOverlay.getParent() instanceof ViewGroup)
            ((ViewGroup) statusOverlay.getParent()).removeView(statusOverlay);

        float density = getResources().getDisplayMetrics().density;
        statusOverlay = new FrameLayout(this);
        statusOverlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // The overlay takes every touch, so the screen below cannot be used while busy.
        statusOverlay.setClickable(true);
        statusOverlay.setFocusable(true);
        statusOverlay.setElevation(64 * density);
        statusOverlay.setVisibility(View.GONE);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(24 * density);
        box.setPadding(pad, pad, pad, pad);

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        box.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, pad / 2, 0, 0);
        box.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusOverlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(statusOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    //endregion

    //region Dialogs
    public void ErrorDialog(String msg)
    {
        ErrorDialog(msg, null);
    }

    public void ErrorDialog(String msg, DialogListenerCallback listener)
    {
        showMessage("Error", msg, android.R.drawable.ic_dialog_alert, "OK", listener);
    }

    public void SuccessDialog(String msg)
    {
        SuccessDialog(msg, null);
    }

    public void SuccessDialog(String msg, DialogListenerCallback listener)
    {
        showMessage("Success", msg, android.R.drawable.ic_dialog_info, "OK", listener);
    }

    public void FatalError(String msg)
    {
        FatalError("", msg, false);
    }

    public void FatalError(String code, String msg)
    {
        FatalError(code, msg, false);
    }

    public void FatalError(String msg, boolean keepOpen)
    {
        FatalError("", msg, keepOpen);
    }

    /** An error the screen cannot go on from: once the dialog closes the screen closes, unless keepOpen. */
    public void FatalError(String code, String msg, boolean keepOpen)
    {
        String text = (msg == null || msg.isEmpty()) ? "An unexpected error occurred." : msg;
        if (code != null && !code.isEmpty())
            text += "<br/><br/><small>Code: " + code + "</small>";
        showMessage("Error", text, android.R.drawable.ic_dialog_alert, "OK", new DialogListenerCallback()
        {
            @Override
            public void onClose()
            {
                if (!keepOpen)
                    finish();
            }

            @Override
            public void onError(Throwable err)
            {
                if (!keepOpen)
                    finish();
            }
        });
    }

    /** The app may not be used (e.g. the server refuses this version): closing the dialog closes the screen, unless canContinue. */
    public void BlockDialog(String msg, boolean canContinue)
    {
        showMessage("Blocked", msg, android.R.drawable.ic_lock_lock, canContinue ? "Continue" : "Close", new DialogListenerCallback()
        {
            @Override
            public void onClose()
            {
                if (!canContinue)
                    finish();
            }

            @Override
            public void onError(Throwable err)
            {
                if (!canContinue)
                    finish();
            }
        });
    }

    private void showMessage(String title, String msg, int icon, String button, DialogListenerCallback listener)
    {
        runOnUiThread(() -> {
            try
            {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setIcon(icon)
                        .setMessage(Utils.fromHtml(msg))
                        .setCancelable(false)
                        .setPositiveButton(button, (d, which) -> d.dismiss())
                        .create();
                if (listener != null)
                    dialog.setOnDismissListener(d -> listener.onClose());
                dialog.show();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not show the dialog", e);
                if (listener != null)
                    listener.onError(e);
            }
        });
    }
    //endregion

    //region Hardware scanner
    /** A hardware scanner types the code as keys and ends with ENTER; the code goes to listener (null stops it). */
    public void setOnScanListner(OnScanListener listener)
    {
        scanListener = listener;
        scanBuffer.setLength(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // A text field that has the focus takes the keys itself.
        if (scanListener != null && !(getCurrentFocus() instanceof EditText) && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            {
                if (scanBuffer.length() > 0)
                {
                    String code = scanBuffer.toString().trim();
                    scanBuffer.setLength(0);
                    try
                    {
                        scanListener.onScan(code, "");
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Scan listener failed", e);
                    }
                    return true;
                }
            }
            else
            {
                int c = event.getUnicodeChar();
                if (c != 0 && !Character.isISOControl(c))
                    scanBuffer.append((char) c);
            }
        }
        return super.dispatchKeyEvent(event);
    }
    //endregion

    //region Services
    /** Asks the app store whether a newer version is published; nothing happens when there is none. */
    public void RunInApp_Update()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppStore.checkForUpdate(getPackageName(), PackageInfoCompat.getLongVersionCode(info), (available, version) -> {
                if (available)
                    SuccessDialog("A new version of the app is available. Please update it from the app store.");
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "Update check failed", e);
        }
    }

    public void IniMQTT()
    {
        // There is no MQTT broker to connect to; nothing to set up.
    }

    /** Drops the printer wrapper, so the next print builds it again with the current Sunmi service. */
    public void ResetSunmiService()
    {
        myPrinter = null;
    }
    //endregion
}
