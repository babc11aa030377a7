package com.solrinix.genesis_core.mlkit.vision.preference;

import android.content.Context;

/**
 * Camera scanning settings, read from the "genesis_settings" preferences.
 */
public class PreferenceUtils
{
    public static final String SETTINGS_FILE = "genesis_settings";
    public static final String KEY_AUTO_ZOOM = "CAMERA_AUTO_ZOOM";

    /** Whether the scanner may zoom the camera in on small barcodes; on unless set off. */
    public static boolean shouldEnableAutoZoom(Context context)
    {
        return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_ZOOM, true);
    }
}
