/*
 * Keeps the app's process-wide state in static fields: the signed-in account, the server profile
 * and URL, the printer and slip settings from the genesis_settings preferences, and the parameter
 * and access-right maps fetched through a Connection. ini must run before anything relies on
 * connection or myDB. It creates both once, restores the account from LOCAL_SESSION when none is
 * set, and then calls ReloadSettings. LoadLocalParameters and LoadStockPrice call ini themselves
 * when what they need is missing, and they replace the static maps and lists whole instead of
 * changing them in place. SignOut removes the stored user keys and empties the maps, while
 * SetImageURL rebuilds the logo URL whenever the account or the server URL changes.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide state: the signed-in account, the server profile, the parameters and access rights
 * loaded from the ERP server, the printer and slip settings, the connection and the local store.
 */
public class GLOBAL_SESSION
{
    private static final String TAG = "GLOBAL_SESSION";

    /** The SharedPreferences file SettingsActivity writes and ReloadSettings reads. */
    public static final String SETTINGS_PREFS = "genesis_settings";

    /** The server profile in use. */
    public static class Profile implements Serializable
    {
        public String ServerCode = "";
        public String Primary_DB_NAME = "";
    }

    public static String SYSTEM_DIR = "";
    public static String APP_VERSION = "";
    public static String CURRENT_APPID = "";
    public static String CURRENT_MODULE = "";
    public static String CURRENT_USERCODE = "";
    public static String CURRENT_USERID = "";
    public static String ACCOUNT_COMPANY = "";
    public static String ACCOUNT_BRANCH = "";

    /**
     * Null until ReloadSettings builds a profile from SERVER_CODE; every reload replaces it with a
     * new object.
     */
    public static Profile CurrentProfile = null;
    /**
     * Created on first need by ini or ReloadSettings and then reused; ReloadSettings sets its
     * ServerURL on each reload.
     */
    public static Connection connection = null;
    /**
     * Created once by ini from the application context rather than from the screen passed in.
     */
    public static LocalDB myDB = null;

    /** The settings as last read from genesis_settings (empty until ini/ReloadSettings). */
    public static HashMap<String, String> SETTINGS = new HashMap<>();
    /**
     * Written only by SetImageURL; stays "" while no server URL is known.
     */
    public static String Full_IMAGE_URL_360 = "";
    /**
     * Formats a moment as 14 digits with no separators, from the year down to the seconds;
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static SimpleDateFormat DTO = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    // Numbered parameters (1..n) and access rights ("Y"/"N")
    public static SparseArray<String> CO_Param = new SparseArray<>();
    public static SparseArray<String> BR_Param = new SparseArray<>();
    public static SparseArray<String> USER_Param = new SparseArray<>();
    public static SparseArray<String> USER_Param_Super = new SparseArray<>();
    /**
     * The three access maps come from connection.GetAccess for the TIL, DEB and STK areas; SignOut
     * resets them to empty maps.
     */
    public static SparseArray<String> TIL_Access = new SparseArray<>();
    public static SparseArray<String> DEB_Access = new SparseArray<>();
    public static SparseArray<String> STK_Access = new SparseArray<>();

    /** The price rows of the item last passed to LoadStockPrice. */
    public static List<PriceGrid> PRICEGRID = new ArrayList<>();

    // Printer and slip settings
    public static String PRINTER_DEVICE = "";
    public static String PRINTER_BT_ADDRESS = "";
    public static String PRINTER_NET_ADDRESS = "";
    /**
     * Starts at the same value as DEFAULT_NET_PORT; ReloadSettings overwrites it, falling back to
     * 9100 when the stored text is empty or not a number.
     */
    public static int PRINTER_NET_PORT = 9100;
    public static String PRINTER_CPCL_WIFI_ADDRESS = "";
    public static String PRINTER_CPCL_BT_ADDRESS = "";
    /**
     * The USB product and vendor ids read 0 when they are unset or not numeric.
     */
    public static int PRINTER_CPCL_USB_PRODUCTID = 0;
    public static int PRINTER_CPCL_USB_VENDORID = 0;
    public static String PRINTER_CPCL_PAPER_TYPE = "";
    public static String PRINTER_CPCL_PAPER_SIZE = "";
    public static String SLIP_LINE_CHAR = "-";
    public static int SLIP_LINE_CHAR_TOTALS = 45;
    public static boolean ASK_TO_CUT_SLIP = false;
    public static boolean SCANNER_SoundEffect = true;

    // Defaults used when a setting is unset
    public static final int DEFAULT_NET_PORT = 9100;
    public static final String DEFAULT_SLIP_LINE_CHAR = "-";
    public static final int DEFAULT_SLIP_LINE_CHAR_TOTALS = 45;

    /**
     * Prepares the session for a screen; any exception is logged and swallowed, so the fields set
     * before the failure keep their new values and the rest keep their old ones.
     */
    public static void ini(Context activity, String appId)
    {
        try
        {
            SYSTEM_DIR = activity.getFilesDir().getAbsolutePath();
            // A null or empty appId keeps the current id, so LoadLocalParameters can pass
            // CURRENT_APPID back in without losing it.
            if (appId != null && !appId.isEmpty())
                CURRENT_APPID = appId;
            try
            {
                // A null versionName or a failed lookup leaves APP_VERSION as "" without stopping
                // the rest of the set-up.
                APP_VERSION = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                if (APP_VERSION == null)
                    APP_VERSION = "";
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not read the app version", e);
                APP_VERSION = "";
            }
            // Objects that already exist are kept, so repeated ini calls share one connection and
            // one database helper.
            if (connection == null)
                connection = new Connection();
            if (myDB == null)
                myDB = new LocalDB(activity.getApplicationContext());
            // Read fresh from the preferences on every call, so it reflects the latest sign-in.
            LOCAL_SESSION session = new LOCAL_SESSION(activity);
            // A screen opened without the splash (e.g. after the process was restarted) takes the
            // signed-in account from the stored session.
            if (CURRENT_USERCODE == null || CURRENT_USERCODE.isEmpty())
            {
                // Restores only when the stored user code is non-empty, and it passes
                // CURRENT_APPID rather than the stored APP_ID.
                if (!session.USERCODE.isEmpty())
                    SetAuth(CURRENT_APPID, session.APP_MODULE, session.USERCODE, session.USERID, session.CO, session.BRANCH);
            }
            // Runs on every ini call, even when the account is already set, so settings saved
            // since the last call take effect here.
            ReloadSettings(activity, session);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Session set-up failed", e);
        }
    }

    /**
     * Overwrites all six account fields as given, with no checks, then rebuilds the image URL from
     * the new app id and company.
     */
    public static void SetAuth(String appId, String module, String usercode, String userid, String co, String branch)
    {
        CURRENT_APPID = appId;
        CURRENT_MODULE = module;
        CURRENT_USERCODE = usercode;
        CURRENT_USERID = userid;
        ACCOUNT_COMPANY = co;
        ACCOUNT_BRANCH = branch;
        SetImageURL();
    }

    /** Reads the settings file into the fields above and points the connection at the server. */
    public static void ReloadSettings(Context activity, LOCAL_SESSION session)
    {
        SharedPreferences prefs = activity.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        HashMap<String, String> settings = new HashMap<>();
        // Every stored value becomes text through String.valueOf: a stored boolean reads as "true"
        // or "false" and a stored int 80 reads as "80".
        for (String key : prefs.getAll().keySet())
        {
            Object value = prefs.getAll().get(key);
            settings.put(key, value == null ? "" : String.valueOf(value));
        }
        // A new map replaces the old one, so keys removed from the file also disappear from
        // SETTINGS.
        SETTINGS = settings;

        // The URL is trimmed and given one trailing slash, so "x/api" becomes "x/api/" and
        // SetImageURL can append "V1/..." directly; an empty URL stays empty.
        String url = prefs.getString("SERVER_URL", "");
        if (url == null)
            url = "";
        url = url.trim();
        if (!url.isEmpty() && !url.endsWith("/"))
            url = url + "/";

        Profile profile = new Profile();
        profile.ServerCode = prefs.getString("SERVER_CODE", "");
        // The server code names the profile's database on the ERP server.
        profile.Primary_DB_NAME = profile.ServerCode;
        CurrentProfile = profile;

        PRINTER_DEVICE = prefs.getString("PRINTER_DEVICE", "");
        PRINTER_BT_ADDRESS = prefs.getString("PRINTER_BT_ADDRESS", "");
        PRINTER_NET_ADDRESS = prefs.getString("PRINTER_NET_ADDRESS", "");
        // toInt falls back to the default, so "" or "abc" gives 9100.
        PRINTER_NET_PORT = toInt(prefs.getString("PRINTER_NET_PORT", ""), DEFAULT_NET_PORT);
        PRINTER_CPCL_WIFI_ADDRESS = prefs.getString("PRINTER_CPCL_WIFI_ADDRESS", "");
        PRINTER_CPCL_BT_ADDRESS = prefs.getString("PRINTER_CPCL_BT_ADDRESS", "");
        PRINTER_CPCL_USB_PRODUCTID = toInt(prefs.getString("PRINTER_CPCL_USB_PRODUCTID", ""), 0);
        PRINTER_CPCL_USB_VENDORID = toInt(prefs.getString("PRINTER_CPCL_USB_VENDORID", ""), 0);
        PRINTER_CPCL_PAPER_TYPE = prefs.getString("PRINTER_CPCL_PAPER_TYPE", "");
        PRINTER_CPCL_PAPER_SIZE = prefs.getString("PRINTER_CPCL_PAPER_SIZE", "");
        // An empty stored value falls back to "-", so slips always have a line character.
        SLIP_LINE_CHAR = prefs.getString("SLIP_LINE_CHAR", "");
        if (SLIP_LINE_CHAR == null || SLIP_LINE_CHAR.isEmpty())
            SLIP_LINE_CHAR = DEFAULT_SLIP_LINE_CHAR;
        SLIP_LINE_CHAR_TOTALS = toInt(prefs.getString("SLIP_LINE_CHAR_TOTALS", ""), DEFAULT_SLIP_LINE_CHAR_TOTALS);
        ASK_TO_CUT_SLIP = prefs.getBoolean("ASK_TO_CUT_SLIP", false);
        SCANNER_SoundEffect = prefs.getBoolean("SCANNER_SoundEffect", true);

        // A direct call that bypasses ini can find no connection yet, so one is created here
        // before ServerURL is set.
        if (connection == null)
            connection = new Connection();
        connection.ServerURL = url;
        // Must come after ServerURL is set, because the URL is built from it.
        SetImageURL();
    }

    /**
     * Loads the company, branch and user parameters and the access rights of the signed-in user
     * from the ERP server. Returns code (key 0, "0" = ok) and message (key 1).
     */
    public static SparseArray<String> LoadLocalParameters(Context activity, String usercode)
    {
        SparseArray<String> result = new SparseArray<>();
        try
        {
            // Re-runs the set-up when the connection, the store or the company is missing; ini may
            // restore the company from the stored session.
            if (connection == null || myDB == null || ACCOUNT_COMPANY == null || ACCOUNT_COMPANY.isEmpty())
                ini(activity, CURRENT_APPID);
            // Checked after ini so that a failed argument still leaves the session initialised.
            if (usercode == null || usercode.isEmpty())
            {
                result.put(0, "E-0001");
                result.put(1, "No user is signed in.");
                return result;
            }
            // Set before any fetch, so it stays set even when a later step returns an error.
            CURRENT_USERCODE = usercode;
            String co = ACCOUNT_COMPANY;
            String branch = ACCOUNT_BRANCH;

            // Cleared so that a message left by an earlier call is not reported; the checks below
            // read it after each fetch.
            connection.ErrorMessage = "";
            SysCompany company = connection.GetCompany(co);
            // A null company returns E-0013 with the connection's message when there is one,
            // otherwise with a message naming the code.
            if (company == null)
            {
                result.put(0, "E-0013");
                result.put(1, connection.ErrorMessage.isEmpty() ? "The company [" + co + "] could not be found." : connection.ErrorMessage);
                return result;
            }
            SysBranch sysBranch = connection.GetBranch(branch);
            if (sysBranch == null)
            {
                result.put(0, "E-0013");
                result.put(1, connection.ErrorMessage.isEmpty() ? "The branch [" + branch + "] could not be found." : connection.ErrorMessage);
                return result;
            }

            // All eight fetches run before anything is stored, so one error message after them
            // leaves the previous maps and stored rows untouched.
            SparseArray<String> coParam = connection.GetParameters("CO", co, branch, usercode);
            SparseArray<String> brParam = connection.GetParameters("BR", co, branch, usercode);
            SparseArray<String> userParam = connection.GetParameters("USER", co, branch, usercode);
            SparseArray<String> userSuper = connection.GetParameters("USER_SUPER", co, branch, usercode);
            SparseArray<String> sysParam = connection.GetParameters("SYS", co, branch, usercode);
            SparseArray<String> tilAccess = connection.GetAccess("TIL", co, usercode);
            SparseArray<String> debAccess = connection.GetAccess("DEB", co, usercode);
            SparseArray<String> stkAccess = connection.GetAccess("STK", co, usercode);
            if (!connection.ErrorMessage.isEmpty())
            {
                result.put(0, "E-0006");
                result.put(1, connection.ErrorMessage);
                return result;
            }

            // Null maps become empty ones, so readers of these fields never meet null.
            CO_Param = nonNull(coParam);
            BR_Param = nonNull(brParam);
            USER_Param = nonNull(userParam);
            USER_Param_Super = nonNull(userSuper);
            TIL_Access = nonNull(tilAccess);
            DEB_Access = nonNull(debAccess);
            STK_Access = nonNull(stkAccess);
            // Only the CO, BR and SYS parameters are written to the local store, keyed by company
            // and branch; the user parameters and access rights stay in memory only, and SYS has
            // no static field.
            myDB.putAppParameters("CO", co, branch, CO_Param);
            myDB.putAppParameters("BR", co, branch, BR_Param);
            myDB.putAppParameters("SYS", co, branch, nonNull(sysParam));

            result.put(0, "0");
            result.put(1, "");
        }
        catch (Exception e)
        {
            // Any exception gives E-0006 with its message, or its toString when the message is
            // null.
            Log.e(TAG, "Could not load the parameters", e);
            result.put(0, "E-0006");
            result.put(1, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** Fills PRICEGRID with the price rows that apply to the item for the debtor. */
    public static void LoadStockPrice(Context activity, TrolleyItem item, DEBMaster debtor)
    {
        // A failed fetch or a null result leaves PRICEGRID empty rather than holding the previous
        // item's rows.
        List<PriceGrid> grid = null;
        try
        {
            // If ini fails and the connection stays null, the call below throws; that exception is
            // caught and the grid is left empty.
            if (connection == null)
                ini(activity, CURRENT_APPID);
            grid = connection.GetPriceGrid(item, debtor);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not load the price grid", e);
        }
        PRICEGRID = grid == null ? new ArrayList<>() : grid;
    }

    /** Clears the signed-in user from the app preferences, then calls back. */
    public static void SignOut(Context activity, String appId, ActionListenerCallback listener)
    {
        // Removes the user keys from the LOCAL_SESSION preferences file; CO, BRANCH, APP_ID and
        // the debtor and document keys are kept.
        try
        {
            SharedPreferences.Editor editor = LOCAL_SESSION.getPrefs(activity).edit();
            editor.remove("USERCODE");
            editor.remove("USERID");
            editor.remove("USERNAME");
            editor.remove("USERGROUP");
            editor.remove("TILLNO");
            editor.remove("DEFSALESREP");
            editor.remove("DEFACCOUNT");
            editor.remove("SALESREP");
            // commit writes synchronously, so a LOCAL_SESSION built right after this no longer
            // sees the user.
            editor.commit();

            // ACCOUNT_COMPANY and ACCOUNT_BRANCH keep their values, and so do the printer
            // settings.
            CURRENT_USERCODE = "";
            CURRENT_USERID = "";
            CO_Param = new SparseArray<>();
            BR_Param = new SparseArray<>();
            USER_Param = new SparseArray<>();
            USER_Param_Super = new SparseArray<>();
            TIL_Access = new SparseArray<>();
            DEB_Access = new SparseArray<>();
            STK_Access = new SparseArray<>();

            // Uses the same code-and-message shape as LoadLocalParameters, with "0" meaning
            // success.
            SparseArray<String> response = new SparseArray<>();
            response.put(0, "0");
            response.put(1, "Signed out");
            if (listener != null)
                listener.onActionComplete(response);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Sign out failed", e);
            // Errors go to onActionError; with a null listener, neither callback runs.
            if (listener != null)
                listener.onActionError(e);
        }
    }

    /**
     * For example, ServerURL "x/api/", app "POS" and company "01" give
     * "x/api/V1/LOCAL-IMAGE/POS/CO/01/LOGO?h=360".
     */
    private static void SetImageURL()
    {
        if (connection == null || connection.ServerURL.isEmpty())
            Full_IMAGE_URL_360 = "";
        else
            Full_IMAGE_URL_360 = connection.ServerURL + "V1/LOCAL-IMAGE/" + CURRENT_APPID + "/CO/" + ACCOUNT_COMPANY + "/LOGO?h=360";
    }

    private static SparseArray<String> nonNull(SparseArray<String> params)
    {
        return params == null ? new SparseArray<>() : params;
    }

    /**
     * Trims the text before parsing, so " 80 " gives 80; blank, non-numeric or out-of-range text
     * such as "80x" returns def, and only the non-numeric cases are logged.
     */
    private static int toInt(String value, int def)
    {
        try
        {
            if (value == null || value.trim().isEmpty())
                return def;
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "Not a number: " + value, e);
            return def;
        }
    }
}
