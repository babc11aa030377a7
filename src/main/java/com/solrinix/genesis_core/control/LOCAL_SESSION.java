/*
 * Holds a snapshot of the preferences file named by app_name, taken when the object is built. The
 * fields do not follow later changes to the file, and the class never writes back.
 * GLOBAL_SESSION.ini uses it to restore the signed-in account, and GLOBAL_SESSION.SignOut edits
 * the same file through getPrefs.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinix.genesis_core.R;

/**
 * The signed-in user, the current debtor and the document in progress, as the screens and the
 * sign-in store them in the preferences file named by app_name. Unset strings read as "".
 */
public class LOCAL_SESSION
{
    public String APP_ID = "";
    public String APP_MODULE = "";
    public boolean ICON_CREATED = false;

    // Signed-in user
    public String USERCODE = "";
    public String USERID = "";
    public String USERNAME = "";
    public String USERGROUP = "";
    public String CO = "";
    public String BRANCH = "";
    public String TILLNO = "";
    public String DEFSALESREP = "";
    public String DEFACCOUNT = "";

    // Current rep, debtor and document
    public String SALESREP = "";
    public String NAME = "";
    public String VATINDICATOR = "";
    public String ACCOUNTTYPE = "";
    public String DEBGROUPCODE = "";
    public String ACCOUNT = "";
    public String ACCOUNT_PRICECODE = "";
    public String CURRENT_DOCNO = "";
    public String CURRENT_TXTP = "";
    public String CURRENT_ADDRESS1 = "";
    public String CURRENT_ADDRESS2 = "";
    public String CURRENT_ADDRESS3 = "";
    public String CURRENT_ADDRESS4 = "";
    public String CURRENT_TEL = "";
    public String CURRENT_EMAIL = "";
    public String DOC_REF = "";
    public boolean CURRENT_LAST_STOCK = false;

    /**
     * Every string key is read through get, so an absent key reads as ""; the two flags default to
     * false.
     */
    public LOCAL_SESSION(Context context)
    {
        SharedPreferences prefs = getPrefs(context);

        APP_ID              = get(prefs, "APP_ID");
        APP_MODULE          = get(prefs, "APP_MODULE");
        ICON_CREATED        = prefs.getBoolean("ICON_CREATED", false);

        USERCODE            = get(prefs, "USERCODE");
        USERID              = get(prefs, "USERID");
        USERNAME            = get(prefs, "USERNAME");
        USERGROUP           = get(prefs, "USERGROUP");
        CO                  = get(prefs, "CO");
        BRANCH              = get(prefs, "BRANCH");
        TILLNO              = get(prefs, "TILLNO");
        DEFSALESREP         = get(prefs, "DEFSALESREP");
        DEFACCOUNT          = get(prefs, "DEFACCOUNT");

        SALESREP            = get(prefs, "SALESREP");
        NAME                = get(prefs, "NAME");
        VATINDICATOR        = get(prefs, "VATINDICATOR");
        ACCOUNTTYPE         = get(prefs, "ACCOUNTTYPE");
        DEBGROUPCODE        = get(prefs, "DEBGROUPCODE");
        ACCOUNT             = get(prefs, "ACCOUNT");
        ACCOUNT_PRICECODE   = get(prefs, "ACCOUNT_PRICECODE");
        CURRENT_DOCNO       = get(prefs, "CURRENT_DOCNO");
        CURRENT_TXTP        = get(prefs, "CURRENT_TXTP");
        CURRENT_ADDRESS1    = get(prefs, "CURRENT_ADDRESS1");
        CURRENT_ADDRESS2    = get(prefs, "CURRENT_ADDRESS2");
        CURRENT_ADDRESS3    = get(prefs, "CURRENT_ADDRESS3");
        CURRENT_ADDRESS4    = get(prefs, "CURRENT_ADDRESS4");
        CURRENT_TEL         = get(prefs, "CURRENT_TEL");
        CURRENT_EMAIL       = get(prefs, "CURRENT_EMAIL");
        DOC_REF             = get(prefs, "DOC_REF");
        CURRENT_LAST_STOCK  = prefs.getBoolean("CURRENT_LAST_STOCK", false);
    }

    /** The preferences file this session is read from (named by app_name). */
    public static SharedPreferences getPrefs(Context context)
    {
        // The file name comes from the app_name string resource, so a change to that string opens
        // a different file, and values stored under the old name are no longer read.
        return context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private static String get(SharedPreferences prefs, String key)
    {
        // A value written as null (e.g. a debtor without an e-mail) also reads as "".
        String value = prefs.getString(key, "");
        // getString returns the default only when the key is absent, so a key stored with a null
        // value still needs this check.
        return value == null ? "" : value;
    }
}
