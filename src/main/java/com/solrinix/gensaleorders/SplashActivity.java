/*
 * Splash entry screen that prepares session state and routes the user to registration, sign-in or
 * the main screen. onCreate fills a LOCAL_SESSION, copies its values into GLOBAL_SESSION, runs
 * DBini, stores APP_ID and APP_MODULE in shared preferences, asks for network permissions and
 * calls RunInApp_Update. Once permissions come back granted, Refresh checks registration and then
 * CheckUser, which opens MainActivity or launches AuthActivity. SetupActivity and AuthActivity
 * both return through launchActivity, whose callback reads a Status extra to continue, re-open
 * sign-in, reload, show a message or finish. curActivity and session are shared by all of these
 * and are reassigned in onCreate, onResume and before each check.
 */
package com.solrinix.gensaleorders;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.solrinix.genesis_core.AuthActivity;
import com.solrinix.genesis_core.SetupActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.Objects;

public class SplashActivity extends MyAppActivity
{
    /**
     * Replaced with a new LOCAL_SESSION in onCreate, onResume, CheckUser and the result callback
     * before any of its fields are read.
     */
    private LOCAL_SESSION session;
    private static final String TAG = "SplashActivity";
    /**
     * MODULE goes to GLOBAL_SESSION.SetAuth and Utils.isSigned and is stored as APP_MODULE. APPID
     * keys GLOBAL_SESSION.ini, Utils.is_registerd and the stored APP_ID.
     */
    private final String MODULE = "POS";
    private final String APPID = "genSaleOrders";

    /**
     * Stays null until onCreate assigns this. The result callback, DBini and the dialog callbacks
     * all go through it.
     */
    private MyAppActivity curActivity = null;

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts. The same launcher serves SetupActivity and AuthActivity, so every screen it opens
     * reports back to this one callback.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            ,new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            session = new LOCAL_SESSION(curActivity);
            // A result other than RESULT_OK, such as backing out with RESULT_CANCELED, is ignored
            // and leaves the splash open with nothing launched.
            if(result.getResultCode() == Activity.RESULT_OK)
            {
                Intent data = result.getData();
                if (data != null)
                {
                    Bundle bundle = data.getExtras();
                    String reload = "";
                    String msg = "";
                    String status = "";

                    // Missing keys keep their empty defaults. "MSG" is read after "Message", so
                    // its text wins when both are present.
                    if(bundle != null)
                    {
                        if(bundle.containsKey("RELOAD"))
                            reload = bundle.getString("RELOAD");
                        if(bundle.containsKey("Status"))
                            status = bundle.getString("Status");
                        if(bundle.containsKey("Message"))
                            msg = bundle.getString("Message");
                        if(bundle.containsKey("MSG"))
                            msg = bundle.getString("MSG");
                    }

                    // requireNonNull throws if a key is present but holds null. The status is
                    // trimmed and upper-cased, so " z " matches "Z". A status with no case does
                    // nothing.
                    switch (Objects.requireNonNull(status).trim().toUpperCase())
                    {
                        // Re-initialises global state and then checks registration. An
                        // unregistered app relaunches SetupActivity, whose result comes back here
                        // again; a registered one goes on to CheckUser.
                        case "XX": // Continue to open
                            DBini();
                            if(!Utils.is_registerd(APPID)) // Open registration
                            {
                                try
                                {
                                    Intent intent = new Intent(SplashActivity.this, SetupActivity.class);
                                    launchActivity.launch(intent);
                                }
                                catch (Exception ex)
                                {
                                    Log.e(TAG, "Continue action failed", ex);
                                    Toast.makeText(SplashActivity.this, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                                CheckUser();
                            break;
                        // Same sign-in launch as CheckUser's unsigned branch, with BY_PASS_LIC set
                        // to "N".
                        case "Z": // Open sign-in
                            Intent intent = new Intent(curActivity, AuthActivity.class);
                            intent.putExtra("BY_PASS_LIC", "N");
                            launchActivity.launch(intent);
                            break;
                        case "X": // exit
                            curActivity.finish();
                            break;
                        // Any non-empty RELOAD, such as "Y", runs the full Refresh, which includes
                        // the registration check. An empty RELOAD skips straight to CheckUser.
                        case "0":
                            // reload
                            if(!Objects.requireNonNull(reload).isEmpty())
                                SplashActivity.this.Refresh();
                            else
                                CheckUser();
                            break;
                        // Both dialog callbacks finish the activity, so the screen closes whether
                        // the dialog is dismissed or fails. An empty message closes it without a
                        // dialog.
                        case "1":
                            // Show the message, then exit
                            if(!Objects.requireNonNull(msg).isEmpty())
                            {
                                ErrorDialog(msg, new DialogListenerCallback()
                                {
                                    @Override
                                    public void onClose()
                                    {
                                        curActivity.finish();
                                    }

                                    @Override
                                    public void onError(Throwable err)
                                    {
                                        curActivity.finish();
                                    }
                                });
                            }
                            else
                                curActivity.finish();
                            break;
                        // Leaves the splash open with nothing further launched.
                        case "77":
                            // Just exit
                            break;
                    }
                }
            }
        }
    });
    /**
     * Called before every registration check as well as in onCreate and onResume, always with
     * curActivity, so curActivity must already be set.
     */
    void DBini()
    {
        GLOBAL_SESSION.ini(curActivity, APPID);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before the content view is set, so this line must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        try
        {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            // Pushes whatever login values are stored into global state before any sign-in check,
            // even if the user turns out not to be signed in.
            GLOBAL_SESSION.SetAuth(APPID, MODULE, session.USERCODE, session.USERID, session.CO, session.BRANCH);
            DBini();
            // On the first run ICON_CREATED is false, so a shortcut is added and the flag is
            // saved. The first branch names its preferences file from this app's app_name string,
            // the second from the genesis_core library's app_name. commit writes synchronously.
            if(!session.ICON_CREATED)
            {
                Utils.addShortcut(this, SplashActivity.class, getResources().getString(R.string.app_name), R.mipmap.ic_launcher);
                SharedPreferences preferences  = SplashActivity.this.getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("APP_ID", APPID);
                editor.putString("APP_MODULE", MODULE);
                editor.putBoolean("ICON_CREATED", true);
                editor.commit();
            }
            else
            {
                SharedPreferences preferences  = curActivity.getSharedPreferences(curActivity.getResources().getString(com.solrinix.genesis_core.R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("APP_ID", APPID);
                editor.putString("APP_MODULE", MODULE);
                editor.commit();
            }

            // These three permissions are handed to Utils.workPermissions.
            // onRequestPermissionsResult reacts only to request code 1.
            String[] permissions = new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE
            };
            Utils.workPermissions(this, permissions);

            RunInApp_Update();
            
        }
        catch (Exception ex)
        {
            // A failure anywhere in setup only logs and shows a toast. No routing happens, so the
            // splash stays on screen.
            Log.e(TAG, "Splash screen failed to start", ex);
            Toast.makeText(this, getString(R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onResume()
    {
        // Runs each time the screen returns to the foreground, including after a launched screen
        // returns. It rebuilds curActivity, session and global state so later checks see current
        // values.
        super.onResume();
        try
        {
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            DBini();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onResume failed", ex);
            Toast.makeText(this, getString(R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reached after the permissions are granted and from status "0" with a RELOAD value. It opens
     * SetupActivity until the app is registered, then moves on to CheckUser.
     */
    private void Refresh()
    {
        DBini();
        if(!Utils.is_registerd(APPID)) // Open registration
        {
            try
            {
                Intent intent = new Intent(this, SetupActivity.class);
                launchActivity.launch(intent);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Refresh failed", ex);
                Toast.makeText(SplashActivity.this, getString(R.string.msg_screen_refresh_failed), Toast.LENGTH_LONG).show();
            }
        }
        else
            CheckUser();
    }
    /**
     * When signed in, this refreshes the global auth from the current session, starts MainActivity
     * and finishes, so Back does not return to the splash. Otherwise sign-in opens through the
     * launcher and its result comes back to the callback.
     */
    void CheckUser()
    {
        session = new LOCAL_SESSION(curActivity);
        //Check session
        if(Utils.isSigned(session, MODULE))
        {
            GLOBAL_SESSION.SetAuth(APPID, MODULE, session.USERCODE, session.USERID, session.CO, session.BRANCH);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else
        {
            Intent intent = new Intent(SplashActivity.this, AuthActivity.class);
            intent.putExtra("BY_PASS_LIC","N");
            launchActivity.launch(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Other request codes only reach the superclass.
        if ( requestCode == 1 )
        {
            try
            {
                int counter = 0;
                boolean permission_granted = true;
                StringBuilder msg = new StringBuilder();

                // permissions[i] pairs with grantResults[i], and counter numbers only the denied
                // entries. For results [GRANTED, DENIED, DENIED] the message lists "1 - " with the
                // second permission and "2 - " with the third.
                for ( int i = 0; i < grantResults.length; i++ )
                {
                    if( grantResults[i] != PackageManager.PERMISSION_GRANTED )
                    {
                        counter++;
                        msg.append(counter).append(" - <b>").append(permissions[i]).append("</b><br>");
                        permission_granted = false;
                    }
                }

                if( !permission_granted )
                {
                    // Dismissing the dialog opens this app's system settings page and finishes the
                    // splash. onError is empty, so a dialog failure leaves the splash open with
                    // nothing launched.
                    ErrorDialog( "<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + msg,
                            new DialogListenerCallback()
                            {
                                @Override
                                public void onClose()
                                {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", SplashActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    curActivity.finish();
                                }
                                @Override
                                public void onError(Throwable err)
                                {

                                }
                            });
                }
                else
                {
                    // Also reached when grantResults is empty, because permission_granted starts
                    // true.
                    Refresh();
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG, "Unexpected error", ex);
                // An unexpected exception shows an error dialog without routing, so the splash
                // stays on screen.
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }
        }
    }
    /**
     * Only delegates to the superclass, with no cleanup of its own.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
