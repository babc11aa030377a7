package com.solrinix.gensaleorders;

import android.content.Context;
import android.util.SparseArray;

import androidx.core.content.FileProvider;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import erp.ErpServer;

/**
 * Tests begin behind the licence check (DESIGN.md): this leaves the state that a signed-in session
 * leaves, as AuthActivity stores it, with the settings pointing at a fresh in-process ERP stand-in.
 * It stores no registration.
 */
public final class SignedIn
{
    private SignedIn()
    {
    }

    /** Signs the seeded user in (ADMIN, REP1 or REP2) against a new ERP stand-in; stop it after the test. */
    public static ErpServer as(String usercode) throws Exception
    {
        ErpServer server = ErpServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GLOBAL_SESSION.SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
                .putString("SERVER_URL", "http://127.0.0.1:" + server.port() + "/").putString("SERVER_CODE", "ERP").commit();
        String rep = usercode.equals("REP2") ? "R02" : "R01";
        LOCAL_SESSION.getPrefs(app).edit()
                .putString("APP_ID", "genSaleOrders").putString("APP_MODULE", "POS").putBoolean("ICON_CREATED", true)
                .putString("USERCODE", usercode).putString("USERID", "1").putString("USERNAME", usercode)
                .putString("USERGROUP", "SALES").putString("CO", "01").putString("BRANCH", "HO")
                .putString("TILLNO", usercode.equals("REP2") ? "T02" : "T01")
                .putString("DEFSALESREP", rep).putString("SALESREP", rep).putString("DEFACCOUNT", "CASH01").commit();
        // Each test has a new application: the library's statics start over, as after a restart.
        GLOBAL_SESSION.connection = null;
        GLOBAL_SESSION.myDB = null;
        GLOBAL_SESSION.CURRENT_USERCODE = "";
        GLOBAL_SESSION.PRICEGRID = new ArrayList<>();
        GLOBAL_SESSION.CO_Param = new SparseArray<>();
        GLOBAL_SESSION.BR_Param = new SparseArray<>();
        GLOBAL_SESSION.USER_Param = new SparseArray<>();
        GLOBAL_SESSION.USER_Param_Super = new SparseArray<>();
        GLOBAL_SESSION.TIL_Access = new SparseArray<>();
        GLOBAL_SESSION.DEB_Access = new SparseArray<>();
        GLOBAL_SESSION.STK_Access = new SparseArray<>();
        Field providers = FileProvider.class.getDeclaredField("sCache");
        providers.setAccessible(true);
        ((Map<?, ?>) providers.get(null)).clear();
        GLOBAL_SESSION.ini(app, "genSaleOrders");
        Launch.track();
        return server;
    }
}
