/*
 * Lets the user capture a new debtor account and send it to the server. onCreate reads the intent
 * extras and may re-initialise the global session (DB_INI), binds the header and form views, then
 * SetupPage loads local parameters on an IO thread and resets the form when the result code is
 * "0". The Save button runs SaveAccount, which copies the form into a DEBMaster, checks for a name
 * and a phone number, and calls UpdateDebtor off the main thread. Both background calls return a
 * SparseArray whose entry 0 is a result code and entry 1 a message. Their subscriptions go into
 * one CompositeDisposable that onDestroy clears.
 */
package com.solrinix.gensaleorders.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gensaleorders.SplashActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

public class NewDebtorActivity extends MyAppActivity {

    private static final String TAG = "NewDebtorActivity";
    /**
     * Holds the subscriptions from both background calls so onDestroy can dispose any that are
     * still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    TextView txtLogo;
    private LOCAL_SESSION session;
    private SysBranch branch;
    /**
     * Set from the boolean "EDIT" intent extra and stays false when that extra is absent.
     */
    private boolean edit_window = false;

    //Control Views
    private TextInputEditText edtName, edtTradeName, edtAddress1, edtAddress2, edtAddress3, edtAddress4,
            edtPostCode, edtCellphone, edtEmail, edtCOREGNo, edtVATNumber, edtContact, edtTelephone;
    private TextInputLayout vwAddress1, vwAddress2, vwAddress3, vwAddress4;
    private Button btnSave;

    private Spinner spAccountType, spDebtorType;
    /**
     * The record being built. SaveAccount creates it only when it is null and reuses it after a
     * failed validation or save; a successful save sets it back to null.
     */
    private DEBMaster DEBTOR;

    /**
     * Assigned first in onCreate. Out, DB_INI, onResume and the result dialogs all go through it,
     * so they work only after onCreate has set it.
     */
    private MyAppActivity curActivity = null;

    /*
    ===================
    References
    ===================
     */

    void Out(){
        curActivity.finish();
    }

    /**
     * Needs the focused view's window token; with nothing focused it does nothing, and any
     * Throwable is logged rather than thrown to the caller.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();

            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Could not hide the keyboard", e);
        }
    }

    /**
     * Mirrors hideKeyboard but forces the soft keyboard open for the focused view; failures are
     * only logged.
     */
    private static void showKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();

            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Could not show the keyboard", e);
        }
    }

    /**
     * Uses session.APP_ID and session.USERCODE, so it must run after onCreate has created the
     * session.
     */
    void DB_INI(){

        if (getIntent().getExtras()!= null){
            Bundle pams =getIntent().getExtras();
            if (pams.containsKey("BRANCH")){
                branch = (SysBranch) pams.get("BRANCH");
            }

            if (pams.containsKey("EDIT")){
                edit_window = pams.getBoolean("EDIT");
            }
        }

        // The global profile counts as missing when it is null or has a null or empty primary
        // database name. Only then are the session and the local parameters reloaded,
        // synchronously on the calling thread.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    /**
     * Takes its view ids from the core R class, while the form fields come from the app's own R.
     */
    void loadHeader_Controls() {
        txtLogo = findViewById(R.id.txtHeader);
        txtLogo.setText(Utils.fromHtml("New <b>Debtor</b>"));
        btnSave = findViewById(R.id.btnDone);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setText(Utils.fromHtml("Save"));

        // Back and Save are wired here, so Save cannot be tapped before the form fields are bound
        // a few steps later in onCreate.
        findViewById(R.id.btnBack).setOnClickListener(view -> Out());
        btnSave.setOnClickListener(view -> SaveAccount());
    }

    /**
     * Puts both spinners back on their first entry and focuses the name field. Runs after the
     * parameter load succeeds and when the success dialog closes.
     */
    void DataRefresh(){
        spAccountType.setSelection(0);
        spDebtorType.setSelection(0);
        edtName.requestFocus();
    }

    void loadMain_Controls(){
        edtName = findViewById(com.solrinix.gensaleorders.R.id.edtName);
        edtTradeName = findViewById(com.solrinix.gensaleorders.R.id.edtTradeName);
        edtCellphone = findViewById(com.solrinix.gensaleorders.R.id.edtCellphone);
        edtEmail = findViewById(com.solrinix.gensaleorders.R.id.edtEmail);
        edtAddress1 = findViewById(com.solrinix.gensaleorders.R.id.edtAddress1);
        edtAddress2 = findViewById(com.solrinix.gensaleorders.R.id.edtAddress2);
        edtAddress3 = findViewById(com.solrinix.gensaleorders.R.id.edtAddress3);
        edtAddress4 = findViewById(com.solrinix.gensaleorders.R.id.edtAddress4);
        edtTradeName = findViewById(com.solrinix.gensaleorders.R.id.edtTradeName);

        vwAddress1 = findViewById(com.solrinix.gensaleorders.R.id.vwAddress1);
        vwAddress2 = findViewById(com.solrinix.gensaleorders.R.id.vwAddress2);
        vwAddress3 = findViewById(com.solrinix.gensaleorders.R.id.vwAddress3);
        vwAddress4 = findViewById(com.solrinix.gensaleorders.R.id.vwAddress4);

        edtPostCode = findViewById(com.solrinix.gensaleorders.R.id.edtPostCode);
        edtCOREGNo = findViewById(com.solrinix.gensaleorders.R.id.edtCOREGNo);
        edtVATNumber = findViewById(com.solrinix.gensaleorders.R.id.edtVATNumber);
        edtContact = findViewById(com.solrinix.gensaleorders.R.id.edtContact);
        edtTelephone = findViewById(com.solrinix.gensaleorders.R.id.edtTelephone);

        spAccountType = findViewById(com.solrinix.gensaleorders.R.id.spAccountType);
        spDebtorType = findViewById(com.solrinix.gensaleorders.R.id.spDebtorType);

        // Called last, so every field and spinner is bound before the load result can reach
        // DataRefresh.
        SetupPage();
    }

    /**
     * Validation comes after all fields are copied into DEBTOR. A rejected form therefore leaves
     * those values in DEBTOR, and the next tap overwrites them.
     */
    void SaveAccount(){
        try{
            if (DEBTOR == null){
                DEBTOR = new DEBMaster();
            }

            DEBTOR.Name = Objects.requireNonNull(edtName.getText()).toString();
            DEBTOR.DebtorType = spDebtorType.getSelectedItem() != null ? Utils.StripCode(Objects.requireNonNull(spDebtorType.getSelectedItem()).toString()) : "D"; //defaults to Debtors
            // Selected spinner text goes through Utils.StripCode, and "OI" is used when no account
            // type is selected.
            DEBTOR.AccountType = spAccountType.getSelectedItem() != null ? Utils.StripCode(Objects.requireNonNull(spAccountType.getSelectedItem()).toString()) : "OI";
            DEBTOR.TradeName = Objects.requireNonNull(edtTradeName.getText()).toString();
            DEBTOR.Contact = Objects.requireNonNull(edtContact.getText()).toString();
            DEBTOR.CORegNo = Objects.requireNonNull(edtCOREGNo.getText()).toString();
            DEBTOR.VATNumber = Objects.requireNonNull(edtVATNumber.getText()).toString();

            DEBTOR.BusAddress1 = Objects.requireNonNull(edtAddress1.getText()).toString();
            DEBTOR.BusAddress2 = Objects.requireNonNull(edtAddress2.getText()).toString();
            DEBTOR.BusAddress3 = Objects.requireNonNull(edtAddress3.getText()).toString();
            DEBTOR.BusAddress4 = Objects.requireNonNull(edtAddress4.getText()).toString();
            DEBTOR.BusPostCode = Objects.requireNonNull(edtPostCode.getText()).toString();

            DEBTOR.Email = Objects.requireNonNull(edtEmail.getText()).toString();
            DEBTOR.CellPhone = Objects.requireNonNull(edtCellphone.getText()).toString();
            DEBTOR.Telephone = Objects.requireNonNull(edtTelephone.getText()).toString();
            // Company and branch come from the local session, not from the BRANCH extra.
            DEBTOR.CO = session.CO;
            DEBTOR.Branch = session.BRANCH;

            // Stops before any server call when the name is empty and shows the error on the name
            // field.
            if (DEBTOR.Name.isEmpty()){
                edtName.setError("Please enter name");
                edtName.requestFocus();
                return;
            }

            // Either number satisfies this check. For example, a blank cellphone with telephone
            // "011" passes, and only both blank puts the error on the cellphone field.
            if (DEBTOR.CellPhone.isEmpty() && DEBTOR.Telephone.isEmpty()){
                edtCellphone.setError("Please enter phone");
                edtCellphone.requestFocus();
                return;
            }

            // The status view stays up until onNext hides it.
            StatusView(true, "Saving...");
            // Runs on an IO thread. UpdateDebtor's own map is returned on success, and an
            // exception becomes a map with code "E-0006" so onNext handles both cases the same
            // way.
            Observable.fromCallable(() -> {

                // Filled and returned only when UpdateDebtor throws.
                SparseArray<String> map = new SparseArray<>();
                try{
                    return GLOBAL_SESSION.connection.UpdateDebtor(DEBTOR);
                }catch (Exception e){
                    Log.e(TAG, "Could not save the member", e);
                    map.put(0, "E-0006");
                    map.put(1, "Could not save the member");
                }

                return  map;

            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable newDisposable) {
                            // Registering here lets onDestroy cancel a save still in flight.
                            disposables.add(newDisposable);
                        }

                        @Override
                        public void onNext(@NonNull SparseArray<String> map) {
                            StatusView(false, "");

                            try {
                                if (map == null) {
                                    ErrorDialog("Could not apply the save result");
                                    return;
                                }

                                // Entry 0 holds the result code, entry 1 the message, and entry 2
                                // the new account number shown on success.
                                String hdrErrCode = Utils.Number_Map_String(map, 0);
                                String hdrErrMess = Utils.Number_Map_String(map, 1);
                                String extra = Utils.Number_Map_String(map, 2);
                                // Only a code that is "0" after trimming counts as success. For
                                // example, " 0" succeeds and "E-0006" falls through to the error
                                // dialog.
                                boolean success = hdrErrCode.trim().equalsIgnoreCase("0");

                                if (success) {

                                    // Cleared so that a later save builds a fresh DEBMaster
                                    // instead of resending this record.
                                    DEBTOR = null;
                                    final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                    dialog.setContentView(R.layout.dialog_icon_button1);

                                    TextView txtTitle = dialog.findViewById(R.id.title);
                                    TextView txtMess = dialog.findViewById(R.id.message);
                                    ImageView imgMain = dialog.findViewById(R.id.imgMain);
                                    ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                    Button btnProceed = dialog.findViewById(R.id.btnYes);
                                    // Close and Ok both only dismiss the dialog; the dismiss
                                    // listener below does the reset and the exit.
                                    btnClose.setOnClickListener(v -> dialog.dismiss());

                                    btnProceed.setText("Ok");

                                    imgMain.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.good_quality_100px));
                                    btnProceed.setOnClickListener(v -> dialog.dismiss());

                                    // Shows the server message with the account number from entry
                                    // 2 as a heading.
                                    txtMess.setText(Utils.fromHtml(hdrErrMess + "<h3>Account NO.: " + extra + "</h3>"));
                                    txtTitle.setText(Utils.fromHtml(curActivity.getResources().getString(com.solrinix.gensaleorders.R.string.app_name)));
                                    // Any way of dismissing the dialog resets the form and then
                                    // finishes the activity.
                                    dialog.setOnDismissListener(dialog1 -> {
                                        DataRefresh();
                                        edtName.requestFocus();
                                        curActivity.finish();
                                    });
                                    dialog.show();
                                } else {
                                    // A non-zero code shows the server's own message from entry 1.
                                    ErrorDialog(hdrErrMess);
                                }

                            } catch (Exception e) {
                                // Hides the status view again and reports a failure while reading
                                // the map or building the dialog.
                                StatusView(false, "");
                                Log.e(TAG, "Could not apply the save result", e);
                                ErrorDialog("Could not apply the save result");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable err) {
                            // Logs the stream failure and shows a generic error dialog.
                            Log.e(TAG, "Save member stream failed", err);
                            ErrorDialog("Save member stream failed");
                        }

                        @Override
                        public void onComplete() { }

                    });
        } catch (Exception e) {
            // Catches failures while collecting the form. For example, requireNonNull throws here
            // when a field's getText() returns null, and no server call is made.
            Log.e(TAG, "Could not collect the member details", e);
            ErrorDialog("Failed to save debtor account");
        }
    }

    /*
    ===================
    Activity Life Cycle
    ===================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gensaleorders.R.layout.activity_new_debtor);

        try
        {
            // Runs before curActivity and the session are set up.
            Binding(SplashActivity.class);
            // Must come before DB_INI and the loaders, which all use curActivity.
            curActivity = this;
            session = new LOCAL_SESSION(this);

            DB_INI();
            // Runs before loadMain_Controls, whose SetupPage call shows the status view straight
            // away.
            loadStatus_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e){
            Log.e(TAG, "Could not open the registration form", e);
            // A failure anywhere in the setup chain shows an error dialog, and the screen stays
            // open.
            ErrorDialog("Could not open the registration form");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() disposes every pending subscription, so no result callbacks reach this destroyed
        // screen.
        disposables.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // A new LOCAL_SESSION is built on every resume, and settings are reloaded only when
            // the global profile or its database name has been lost.
            session = new LOCAL_SESSION(curActivity);
            if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                    GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
                GLOBAL_SESSION.ReloadSettings(curActivity, this.session);
            }
        } catch (Exception e){
            Log.e(TAG, "Could not resume the registration form", e);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call already finishes the activity, and Out finishes it again through
        // curActivity.
        super.onBackPressed();
        Out();
    }


    /*
    ===================
    Calling Functions
    ===================
     */

    private void SetupPage(){

        // Shows the status view until onNext hides it.
        StatusView(true, "Please wait...");
        Observable.fromCallable(() -> {

            SparseArray<String> map = new SparseArray<>();
            try{
                // The map from LoadLocalParameters is passed on as is; an exception is turned into
                // an "E-0006" map below.
                return GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);

            }catch (Exception e){
                Log.e(TAG, "Could not load the registration form data", e);
                map.put(0, "E-0006");
                map.put(1, "Could not load the registration form data");
            }

            return  map;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable newDisposable) {
                        // Registered so that onDestroy cancels a load still in flight.
                        disposables.add(newDisposable);
                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> map) {
                        StatusView(false, "");

                        try {
                            String hdrErrCode = Utils.Number_Map_String(map, 0);
                            String hdrErrMess = Utils.Number_Map_String(map, 1);

                            // An empty result code is reported as a display failure before any
                            // success check is made.
                            if (hdrErrCode.isEmpty()) {
                                ErrorDialog("Could not display the registration form data");
                                return;
                            }

                            // Unlike the save result, the code is not trimmed here, so only
                            // exactly "0" (any case) counts as success and triggers DataRefresh.
                            boolean success = hdrErrCode.equalsIgnoreCase("0");
                            if (success) {
                                DataRefresh();
                            } else {
                                // A non-zero code shows the loader's message from entry 1.
                                ErrorDialog(hdrErrMess);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Could not display the registration form data", e);
                            ErrorDialog("Could not display the registration form data");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable err) {
                        // Logs the stream failure and shows a generic error dialog.
                        Log.e(TAG, "Registration form data stream failed", err);
                        ErrorDialog("Registration form data stream failed");
                    }

                    @Override
                    public void onComplete() { }
                });

    }
}
