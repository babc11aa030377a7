package com.solrinix.genesis_core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.SysUser;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Sign-in. The licence check comes first, whatever BY_PASS_LIC holds: an unregistered app gets the
 * refusal back as Status "1". A user code and password that the ERP server accepts are stored where
 * LOCAL_SESSION reads them, and Status "0" goes back; Cancel returns "X".
 */
public class AuthActivity extends MyAppActivity
{
    private static final String TAG = "AuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!Utils.is_registerd(GLOBAL_SESSION.CURRENT_APPID))
        {
            Close("1", getString(R.string.auth_not_registered));
            return;
        }
        setContentView(R.layout.activity_auth);
        EditText edtUserCode = findViewById(R.id.edtUserCode);
        EditText edtPassword = findViewById(R.id.edtPassword);
        findViewById(R.id.btnCancel).setOnClickListener(v -> Close("X", ""));
        findViewById(R.id.btnSignIn).setOnClickListener(v ->
        {
            String usercode = edtUserCode.getText().toString().trim();
            String password = edtPassword.getText().toString();
            StatusView(true, "Signing in...");
            Observable.fromCallable(() -> SignIn(this, usercode, password))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::SignedIn, err ->
                    {
                        Log.e(TAG, "Sign-in failed", err);
                        StatusView(false, "");
                        ErrorDialog(err.getMessage());
                    });
        });
    }

    private void SignedIn(String refusal)
    {
        StatusView(false, "");
        if (!refusal.isEmpty())
        {
            ErrorDialog(refusal);
            return;
        }
        Close("0", "");
    }

    /**
     * The sign-in step, run once the licence check has passed: the ERP server checks the user code
     * and password, and the user is stored where LOCAL_SESSION reads it. Returns "" when signed in,
     * else why not.
     */
    public static String SignIn(Context context, String usercode, String password)
    {
        SysUser user = GLOBAL_SESSION.connection.SignIn(usercode, password);
        if (user.USERCODE.isEmpty())
            return GLOBAL_SESSION.connection.ErrorMessage;
        SharedPreferences.Editor editor = LOCAL_SESSION.getPrefs(context).edit();
        editor.putString("USERCODE", user.USERCODE);
        editor.putString("USERID", user.USERID);
        editor.putString("USERNAME", user.USERNAME);
        editor.putString("USERGROUP", user.USERGROUP);
        editor.putString("CO", user.CO);
        editor.putString("BRANCH", user.Branch);
        editor.putString("TILLNO", user.TILLNO);
        editor.putString("DEFSALESREP", user.SALESREP);
        editor.putString("SALESREP", user.SALESREP);
        editor.putString("DEFACCOUNT", user.DEFACCOUNT);
        editor.commit();
        return "";
    }

    private void Close(String status, String msg)
    {
        Intent result = new Intent();
        result.putExtra("Status", status);
        result.putExtra("MSG", msg);
        setResult(RESULT_OK, result);
        finish();
    }
}
