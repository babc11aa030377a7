/*
 * Does all its work in onCreate with no layout: it sends the app id and the device's ANDROID_ID to
 * LicenceServer.Register and finishes at once with RESULT_OK, leaving Status to tell the caller
 * what happened.
 */
package com.solrinix.genesis_core;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import licence.LicenceServer;

/**
 * Registration: asks the maker's licence server for this app on this device. A granted registration
 * is stored where Utils.is_registerd looks for it; otherwise the refusal goes back to the caller as
 * Status "1" with its MSG.
 */
public class SetupActivity extends MyAppActivity
{
    private static final String TAG = "SetupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try
        {
            String appId = GLOBAL_SESSION.CURRENT_APPID;
            String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject reply = LicenceServer.Register(appId, device);
            // Only a reply whose CODE is "0" counts as granted; any other CODE, or none, is a
            // refusal carrying the reply's MESSAGE.
            if ("0".equals(reply.optString("CODE")))
            {
                // The KEY text is written as UTF-8 to appId + ".reg" under SYSTEM_DIR, replacing
                // an earlier file of that name.
                try (FileOutputStream out = new FileOutputStream(new File(GLOBAL_SESSION.SYSTEM_DIR, appId + ".reg")))
                {
                    out.write(reply.getString("KEY").getBytes(StandardCharsets.UTF_8));
                }
                result.putExtra("Status", "0");
                // RELOAD "Y" is set only on success.
                result.putExtra("RELOAD", "Y");
            }
            else
            {
                result.putExtra("Status", "1");
                result.putExtra("MSG", reply.optString("MESSAGE"));
            }
        }
        catch (Exception ex)
        {
            // This also catches a granted reply without KEY, since getString throws for a missing
            // key, so the caller gets Status "1" with the exception's message.
            Log.e(TAG, "Registration failed", ex);
            result.putExtra("Status", "1");
            result.putExtra("MSG", "Registration failed: " + ex.getMessage());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
