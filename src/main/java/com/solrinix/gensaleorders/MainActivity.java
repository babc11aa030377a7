/*
 * Main menu of the sales module, where the user starts and lists orders, quotations and delivery
 * orders, adds debtors, and opens items, statements and settings. onCreate prepares the session
 * and global database, then builds the header and the menu; SetupPage loads parameters and the
 * sales rep on a background thread and ends in RefreshWindow, which shows each menu card only when
 * the access matrix allows it. Every child screen is opened through the single launchActivity
 * launcher, whose callback reads the Status, Message/MSG and TXTP extras and chains the next step:
 * rep selection, then debtor or VIP selection, then a new local document number and
 * PlaceOrderActivity, or a statement. Shared state is kept in a private SharedPreferences file,
 * and session is rebuilt after each write. The network receiver and NetworkCheckService run only
 * between onResume and onPause.
 */
package com.solrinix.gensaleorders;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;

import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.ActionListenerCallback;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.SysNumbers;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gensaleorders.control.SQLliteDB;
import com.solrinix.gensaleorders.view.MyOrdersActivity;
import com.solrinix.gensaleorders.view.NewDebtorActivity;
import com.solrinix.gensaleorders.view.PlaceOrderActivity;
import com.solrinix.gensaleorders.view.SelectDebMasterActivity;
import com.solrinix.gensaleorders.view.SelectRepActivity;
import com.solrinix.gensaleorders.view.StatementActivity;
import com.solrinix.gensaleorders.view.ViewItemsActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

/**
 * One menu screen that owns the current session, rep and debtor, and reacts to every child
 * screen's result in one place so that the multi-step document flow can continue across launches.
 */
public class MainActivity extends MyAppActivity {
    final private static String TAG = "MainActivity";
    /**
     * Recreated after each preferences write and after every child result, so later reads such as
     * CURRENT_DOCNO, DEFSALESREP or USERCODE come from a new instance rather than the one built in
     * onCreate.
     */
    private LOCAL_SESSION session;
    /**
     * Stays null until onCreate assigns this; lambdas, dialogs and the result callback use it as
     * their Context, so none of them may run before onCreate.
     */
    private MyAppActivity curActivity =null;
    /**
     * Written on an io thread by SetupPage and on the main thread when SelectRepActivity returns a
     * SYSSALESREP extra.
     */
    private SysSalesRep curRep;
    /**
     * Filled on the io thread in StartDeliveryOrder and read in its onNext on the main thread; it
     * is only read after the background step has put code "0".
     */
    private DEBMaster curDeb;
    private TextView txtTitle;
    /**
     * Local store whose only use here is clearing the trolley before a statement when no document
     * is in progress.
     */
    private SQLliteDB sDB;
    private ImageView imgLogo,picMain;
    /**
     * Kept as fields because RefreshWindow hides and shows these cards each time the parameters
     * reload.
     */
    private CardView btnOrders, btnQuotations,btnNewOrder,btnNewQuotation,btnNewDeliveryOrder,btnDeliveryOrder,btnNewDebtor;
    private final String txtp = "DEBQOD";
    /**
     * Collects the subscriptions made by SetupPage and StartDeliveryOrder so onDestroy can dispose
     * of any that are still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Swaps the header icon between cloud and cloud_cross on each "network_status" broadcast; a
     * missing server_reachable extra counts as false and shows the crossed icon.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                if (intent != null) {
                    // A broadcast without an action is ignored here, before equalsIgnoreCase could
                    // be called on null.
                    if (intent.getAction() == null)
                        return;
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean reachable = intent.getBooleanExtra("server_reachable", false);
                        // imgLogo is assigned in loadHeader_Controls during onCreate, and the
                        // receiver is only registered in onResume, which runs after it.
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(reachable ? com.solrinix.genesis_core.R.drawable.cloud: com.solrinix.genesis_core.R.drawable.cloud_cross));
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Registered as a field initializer so it exists before the activity is started, as
     * registerForActivityResult requires; every child screen in this class returns through this
     * one callback.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Runs for every return, including a cancelled one, so the session is rebuilt
                    // and the connection globals are reset whatever the child screen did.
                    session = new LOCAL_SESSION(curActivity);
                    GLOBAL_SESSION.connection.ResetGlobals();
                    try {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                // This local txtp hides the field of the same name; it is the
                                // child's TXTP extra, or empty when absent, and carries the
                                // document type through the rep and debtor steps.
                                String sStatus , ErrorMsg="",txtp="";
                                Bundle extras = data.getExtras();
                                if (extras != null) {
                                    sStatus = extras.containsKey("Status") ? extras.getString("Status"):"";
                                    ErrorMsg = extras.containsKey("Message") ? extras.getString("Message"):"";
                                    // MSG wins over Message when both are present; for example
                                    // Message "a" with MSG "b" shows "b".
                                    ErrorMsg = extras.containsKey("MSG") ? extras.getString("MSG"):ErrorMsg;
                                    txtp = extras.containsKey("TXTP") ? extras.getString("TXTP"):"";
                                } else {sStatus="";}
                                // Any status other than x, xx, 1 or 0, including the empty status
                                // used when there are no extras, leaves the menu unchanged; a null
                                // string from getString throws here and is handled by the outer
                                // catch.
                                switch (Objects.requireNonNull(sStatus).toLowerCase()) {
                                    // "x" closes this menu only.
                                    case "x": curActivity.finish();break;
                                    // "xx" makes sure the global profile is loaded, then restarts
                                    // from SplashActivity with the current module and app id and
                                    // closes this screen.
                                    case "xx": {
                                        DB_INI();
                                        Intent i = new Intent(curActivity, SplashActivity.class);
                                        i.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                                        i.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                                        startActivity(i);
                                        curActivity.finish();
                                        break;
                                    }
                                    // "1" reports a failure; an empty message shows nothing.
                                    case "1":{
                                        if (!Objects.requireNonNull(ErrorMsg).isEmpty())
                                            ErrorDialog(ErrorMsg);
                                        break;
                                    }
                                    // "0" reports success; the extras may carry a chosen rep, a
                                    // debtor, or a VIP member, and each is handled in turn below.
                                    case "0":{
                                        if (!Objects.requireNonNull(ErrorMsg).isEmpty())
                                            SuccessDialog(ErrorMsg);
                                        if(extras != null) {
                                            // A chosen rep is saved under SALESREP, and for any
                                            // flow other than STATEMENT the debtor picker is
                                            // opened next with the same TXTP, so the document type
                                            // survives the extra step.
                                            if(extras.containsKey("SYSSALESREP")) {
                                                curRep = (SysSalesRep) extras.get("SYSSALESREP");
                                                if(curRep!=null) {
                                                    // Save to Shared Preferences
                                                    SharedPreferences.Editor prefsEditor = getAppPrefs().edit();
                                                    prefsEditor.putString("SALESREP", curRep.RepCode);
                                                    prefsEditor.apply();
                                                    session = new LOCAL_SESSION(curActivity);
                                                    if (!Objects.requireNonNull(txtp).equalsIgnoreCase("STATEMENT")) {
                                                        Intent i = new Intent(curActivity, SelectDebMasterActivity.class);
                                                        i.putExtra("TXTP", txtp);
                                                        launchActivity.launch(i);
                                                    }
                                                }
                                            }
                                            // When DEBMASTER is present, the VIPMASTER branch
                                            // below is skipped for this result.
                                            if(extras.containsKey("DEBMASTER")) {
                                                DEBMaster deb = (DEBMaster) extras.get("DEBMASTER");
                                                // Status "O" or an empty status counts as open; any
                                                // other value shows a message and stops. For
                                                // example, "H" shows ON HOLD and no document number
                                                // is taken.
                                                if (!Objects.requireNonNull(deb).Status.equalsIgnoreCase("O") && !deb.Status.isEmpty()) {
                                                    if (deb.Status.equalsIgnoreCase("C"))
                                                        ErrorDialog("Debtor Account Status is CLOSED");
                                                    else if (deb.Status.equalsIgnoreCase("I"))
                                                        ErrorDialog("Debtor Account Status is Inactive");
                                                    else if (deb.Status.equalsIgnoreCase("H"))
                                                        ErrorDialog("Debtor Account Status is ON HOLD");
                                                    else
                                                        ErrorDialog("Debtor Account Status is NOT OPEN");
                                                } else {
                                                    // Statement flow: the chosen debtor goes straight to
                                                    // StatementActivity, and no document number is
                                                    // generated.
                                                    if (Objects.requireNonNull(txtp).equalsIgnoreCase("STATEMENT")) {
                                                        Intent i = new Intent(curActivity, StatementActivity.class);
                                                        i.putExtra("DEBMASTER", deb);
                                                        launchActivity.launch(i);
                                                    } else {
                                                        String docno = "";
                                                        // A new local number for module "POS", the chain's
                                                        // document type, and the account company and branch;
                                                        // a null result leaves docno empty and shows the
                                                        // error below instead of opening the order screen.
                                                        SysNumbers number = GLOBAL_SESSION.myDB.GenerateLocalDocNo("POS", txtp, GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                                                        if (number != null)
                                                            docno = String.valueOf(number.Number);

                                                        // The debtor details, the new number and the type
                                                        // are stored before PlaceOrderActivity starts, and
                                                        // session is rebuilt after apply so this screen's
                                                        // session is a new instance when the child returns.
                                                        if (!docno.isEmpty()) {
                                                            // Save to Shared Preferences
                                                            SharedPreferences.Editor prefsEditor = getAppPrefs().edit();
                                                            prefsEditor.putString("NAME", deb.Name);
                                                            prefsEditor.putString("VATINDICATOR", deb.VATIndicator);
                                                            prefsEditor.putString("ACCOUNTTYPE", deb.AccountType);
                                                            prefsEditor.putString("DEBGROUPCODE", deb.GroupCode);
                                                            prefsEditor.putString("ACCOUNT", deb.Account);
                                                            prefsEditor.putString("ACCOUNT_PRICECODE", deb.PriceCat);
                                                            prefsEditor.putString("CURRENT_DOCNO", docno);
                                                            prefsEditor.putString("CURRENT_TXTP", txtp);
                                                            prefsEditor.putString("CURRENT_ADDRESS1", deb.BusAddress1);
                                                            prefsEditor.putString("CURRENT_ADDRESS2", deb.BusAddress2);
                                                            prefsEditor.putString("CURRENT_ADDRESS3", deb.BusAddress3);
                                                            prefsEditor.putString("CURRENT_ADDRESS4", deb.BusAddress4);
                                                            prefsEditor.putString("CURRENT_TEL", deb.Telephone);
                                                            prefsEditor.putString("CURRENT_EMAIL", deb.Email);
                                                            // Every new document starts with this flag off.
                                                            prefsEditor.putBoolean("CURRENT_LAST_STOCK", false);
                                                            prefsEditor.apply();
                                                            session = new LOCAL_SESSION(curActivity);
                                                            Intent i = new Intent(curActivity, PlaceOrderActivity.class);
                                                            launchActivity.launch(i);
                                                        } else
                                                            ErrorDialog("A document number could not be created. Please try again.");
                                                    }
                                                }
                                            } else if(extras.containsKey("VIPMASTER")) {
                                                VIPMembers vip = (VIPMembers)extras.get("VIPMASTER");
                                                // For VIP members the open status is "A" (or empty),
                                                // unlike "O" for debtors; other values stop with a
                                                // message.
                                                if (!Objects.requireNonNull(vip).Status.equalsIgnoreCase("A") && !vip.Status.isEmpty()) {
                                                    if (vip.Status.equalsIgnoreCase("C"))
                                                        ErrorDialog("Member Account Status is CLOSED");
                                                    else if (vip.Status.equalsIgnoreCase("I"))
                                                        ErrorDialog("Member Account Status is Inactive");
                                                    else if (vip.Status.equalsIgnoreCase("H"))
                                                        ErrorDialog("Member Account Status is ON HOLD");
                                                    else
                                                        ErrorDialog("Member Account Status is NOT OPEN");
                                                } else {
                                                    // The debtor behind the member is resolved on a
                                                    // background thread before the delivery order
                                                    // starts.
                                                    StartDeliveryOrder(vip);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unexpected error", e);
                        ErrorDialog(getString(R.string.msg_unexpected_error));
                    }
                }
            });
    /**
     * Allows the action only when the matrix entry at number equals "Y" in any case; any other
     * value denies it and shows an HTML dialog with the user group, user code, module code, entry
     * number and the value found. For example, with TIL entry 22 equal to "N", a new order is
     * refused and the dialog shows Current Value: N.
     */
    private boolean checkAccess(String mod,SparseArray<String> matrix, String code, int number){
        String access = Utils.Number_Map_String(matrix, number);
        if (!access.equalsIgnoreCase("Y")){
            String fullmsg = "You Don't Have Access Rights For "+mod+"<br/><h2>Access Error</h2>User Group: <strong>" +session.USERGROUP+
                    "</strong><br/>User Code: <strong>"+session.USERCODE +"</strong><br/>Module: <strong>"+code+
                    "</strong><br/>Number: <strong>"+number+"</strong><br/>Current Value: <strong>"+access+"</strong><br/>";
            ErrorDialog(fullmsg);
            return false;
        }
        return true;
    }
    /**
     * Shown when a document number is already stored: [Continue] reopens PlaceOrderActivity on the
     * existing document, [New] runs continueAction (the same start the button makes when nothing
     * is in progress), and the close icon only dismisses.
     */
    private void showInProgressDialog(Runnable continueAction) {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);

        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> dialog.dismiss());

        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
            continueAction.run();
        });

        btnYes.setOnClickListener(v -> {
            dialog.dismiss();
            launchActivity.launch(new Intent(curActivity, PlaceOrderActivity.class));
        });

        // btnNo is labelled [New] and btnYes [Continue], matching the listeners above.
        btnNo.setText("[New]");
        btnYes.setText("[Continue]");
        title.setText(Html.fromHtml("Order/Quotation"));

        // The label follows the stored document type: DEBQOT gives Quotation, DEBSOR Order, DEBQOD
        // Delivery Order, and any other value a generic Document.
        String txtpType;
        if (session.CURRENT_TXTP.equalsIgnoreCase("DEBQOT")) {
            txtpType = "<b>Quotation</b>";
        } else if (session.CURRENT_TXTP.equalsIgnoreCase("DEBSOR")) {
            txtpType = "<b>Order</b>";
        } else if (session.CURRENT_TXTP.equalsIgnoreCase("DEBQOD")) {
            txtpType = "<b>Delivery Order</b>";
        } else {
            txtpType = "<b>Document</b>";
        }

        message.setText(Html.fromHtml("You Have " + txtpType + " in Progress, <b>What Do You Want To Do?</b>"));
        dialog.show();
    }

    /**
     * Every preference write in this class goes to this private file named by the app_name string
     * resource.
     */
    private SharedPreferences getAppPrefs(){return getSharedPreferences(getResources().getString(R.string.app_name),MODE_PRIVATE);}
    /**
     * Order matters: session is built before DB_INI, which reads session.APP_ID, and curActivity
     * is set before DB_INI and the control loaders, which use it; loadMain_Controls ends by
     * starting SetupPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // Both calls happen before the session and controls exist, and any exception from them
            // skips the rest of setup and shows the generic error.
            Binding(SplashActivity.class);
            IniMQTT();
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            session = new LOCAL_SESSION(this);
            curActivity = this;
            sDB = new SQLliteDB(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }
    /**
     * Starts the network checks each time the screen becomes visible; from Android 13 (TIRAMISU)
     * on, the overload with an export flag is used, and older versions use the two-argument form.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            else registerReceiver(networkStatusReceiver, filter);
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onResume failed", e);
            Toast.makeText(this, getString(R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Undoes onResume so that the receiver and the check service run only while the screen is in
     * front; a failure here is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onPause failed", e);
        }
    }
    /**
     * clear disposes of the running background tasks so their onNext handlers no longer touch this
     * screen's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
    /**
     * Back is routed to the closing dialog instead of finishing the screen directly.
     */
    @Override
    public void onBackPressed() {
        Out();
    }
    /**
     * [Close] only finishes this screen, while [Logout] signs out and reopens SplashActivity
     * whether sign-out succeeds or fails; the dialog is dismissed as soon as SignOut returns, not
     * when its callback runs.
     */
    void Out(){
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {dialog.dismiss(); });
        Button btnYes =dialog.findViewById(R.id.btnYes);
        Button btnNo =dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> {dialog.dismiss(); curActivity.finish(); });
        btnYes.setOnClickListener(v -> {
            try {
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> response) {
                        Intent i = new Intent(curActivity, SplashActivity.class);
                        i.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        i.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(i);
                        curActivity.finish();
                    }

                    @Override
                    public void onActionError(Throwable throwable) {
                        Intent i = new Intent(curActivity, SplashActivity.class);
                        i.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        i.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(i);
                        curActivity.finish();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Sign out failed", e);
                Toast.makeText(curActivity, getString(R.string.msg_sign_out_failed), Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });
        btnNo.setText("[Close]");
        btnYes.setText("[Logout]");
        title.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));
        dialog.show();
    }
    /**
     * Loads the global profile only when it is missing or has no primary database name, so
     * repeated calls from onCreate and the "xx" status do nothing once it is set.
     */
    void DB_INI(){
        if (GLOBAL_SESSION.CurrentProfile ==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME ==null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
        }
    }
    /**
     * Tapping the title reruns SetupPage to reload parameters; the power button opens the closing
     * dialog; the first icon comes from a local connectivity check until a network_status
     * broadcast arrives.
     */
    void loadHeader_Controls(){
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Html.fromHtml("<b>"+getResources().getString(R.string.app_name)+"</b>"));
        ImageButton btnClose = findViewById(R.id.btnPower);
        btnClose.setOnClickListener(v -> Out());
        txtHeader.setOnClickListener(v -> SetupPage());
        imgLogo = findViewById(R.id.imgLogo);
        if(Utils.isNetworkConnected(curActivity))
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        else imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
    }
    /**
     * Wires every menu card; each one checks its access entry on the click itself as well, so a
     * card that RefreshWindow has shown still re-checks the current matrix.
     */
    void loadMain_Controls(){
        picMain = findViewById(R.id.picMain);
        btnNewDeliveryOrder = findViewById(R.id.btnNewDeliveryOrder);
        btnDeliveryOrder = findViewById(R.id.btnDeliveryOrder);
        btnNewOrder = findViewById(R.id.btnNewOrder);
        btnOrders = findViewById(R.id.btnOrders);
        btnNewQuotation = findViewById(R.id.btnNewQuotation);
        btnQuotations = findViewById(R.id.btnQuotations);
        btnNewDebtor = findViewById(R.id.btnNewDebtor);
        CardView btnItems = findViewById(R.id.btnItems);
        CardView btnStatement = findViewById(R.id.btnStatement);
        CardView btnSettings = findViewById(R.id.btnSettings);
        txtTitle = findViewById(R.id.txtTitle);

        btnSettings.setOnClickListener(v -> {
            try {
                // Launch settings activity
                Intent i = new Intent(curActivity, SettingsActivity.class);
                // The settings screen receives the user code and a flag to show its reset option,
                // and its result comes back through the shared callback, where "xx" leads to a
                // restart.
                i.putExtra("USERCODE", session.USERCODE);
                i.putExtra("SHOW_RESET", true); // Show reset button
                launchActivity.launch(i);
            } catch (Exception e) {
                Log.e(TAG, "Could not open Settings", e);
                Toast.makeText(curActivity, getString(R.string.msg_settings_open_failed), Toast.LENGTH_LONG).show();
            }
        });

        // Gated by TIL entry 23, the same entry RefreshWindow uses to show the quotation cards.
        btnNewQuotation.setOnClickListener(v -> {
            if (!checkAccess("Sales Orders",GLOBAL_SESSION.TIL_Access,"TIL",23)) {
                return;
            }
            // With a document in progress the user chooses; the method reference lets [New] start
            // exactly as a tap with nothing stored would.
            if (session.CURRENT_DOCNO.isEmpty())
                NewQuotation();
            else showInProgressDialog(this::NewQuotation);
        });

        // Gated by TIL entry 22, which also governs the orders list.
        btnNewOrder.setOnClickListener(v -> {
            if (!checkAccess("Sales Orders",GLOBAL_SESSION.TIL_Access,"TIL",22)) {
                return;
            }
            if (session.CURRENT_DOCNO.isEmpty())
                NewOrder();
            else showInProgressDialog(this::NewOrder);
        });

        // Gated by TIL entry 67, which also governs the delivery order list below.
        btnNewDeliveryOrder.setOnClickListener(v -> {
            if (!checkAccess("Sales Orders",GLOBAL_SESSION.TIL_Access,"TIL",67)) {
                return;
            }
            if (session.CURRENT_DOCNO.isEmpty())
                NewDeliveryOrder();
            else showInProgressDialog(this::NewDeliveryOrder);
        });

        btnDeliveryOrder.setOnClickListener(v -> {
            if (!checkAccess("Sales Orders",GLOBAL_SESSION.TIL_Access,"TIL",67)) {
                return;
            }
            // List screens open with SELECTABLE false and the document type whose records they
            // show.
            Intent i = new Intent(curActivity, MyOrdersActivity.class);
            i.putExtra("SELECTABLE", false);
            i.putExtra("TXTP", "DEBQOD");
            launchActivity.launch(i);
        });

        btnOrders.setOnClickListener(v -> {
            if (!checkAccess("Sales Orders",GLOBAL_SESSION.TIL_Access,"TIL",22)) {
                return;
            }
            Intent i = new Intent(curActivity, MyOrdersActivity.class);
            i.putExtra("SELECTABLE", false);
            i.putExtra("TXTP", "DEBSOR");
            launchActivity.launch(i);
        });

        btnQuotations.setOnClickListener(v -> {
            if (!checkAccess("Sales Orders",GLOBAL_SESSION.TIL_Access,"TIL",23)) {
                return;
            }
            Intent i = new Intent(curActivity, MyOrdersActivity.class);
            i.putExtra("SELECTABLE", false);
            i.putExtra("TXTP", "DEBQOT");
            launchActivity.launch(i);
        });

        // The debtor card is gated by entry 7 of the DEB matrix, which is a different matrix from
        // TIL.
        btnNewDebtor.setOnClickListener(v -> {
            if (!checkAccess("Create Debtor Account",GLOBAL_SESSION.DEB_Access,"DEB",7)) {
                return;
            }
            Intent i = new Intent(curActivity, NewDebtorActivity.class);
            i.putExtra("SELECTABLE", false);
            launchActivity.launch(i);
        });

        // The items card uses STK entry 1 and is never hidden by RefreshWindow, so this click
        // check is its only guard.
        btnItems.setOnClickListener(v -> {
            if(!checkAccess("<b>TASK</b>",GLOBAL_SESSION.STK_Access,"STK",1)){return;}
            Intent i = new Intent(curActivity, ViewItemsActivity.class);
            i.putExtra("SELECTABLE", false);
            launchActivity.launch(i);
        });

        // DEB entry 67 is checked here; it belongs to the DEB matrix, not the TIL entry 67 used
        // for delivery orders.
        btnStatement.setOnClickListener(v -> {
            if (!checkAccess("<b>Access to Transaction Statement</b>",GLOBAL_SESSION.DEB_Access,"DEB",67)) {
                return;
            }
            // The lines of a document in progress stay for [Continue].
            if (session.CURRENT_DOCNO.isEmpty())
                sDB.clearTrolley();
            // STATEMENT skips rep selection and, in the callback, opens the statement instead of
            // creating a document.
            Intent i = new Intent(curActivity, SelectDebMasterActivity.class);
            i.putExtra("TXTP", "STATEMENT");
            launchActivity.launch(i);
        });
        // Runs last so that every card field is assigned before RefreshWindow can touch it.
        SetupPage();
    }
    /**
     * First hides every access-controlled card and then shows those whose entry is "Y", so a
     * reload after rights are removed hides them again. For example, TIL 22 "Y" and 23 "N" leaves
     * the order cards visible and the quotation cards hidden.
     */
    void RefreshWindow(){
        try {
            StringBuilder txt = new StringBuilder();
            txt.append("User: <b>").append(session.USERNAME).append("</b><br/>");
            txt.append("CO: <b>").append(session.CO).append("</b><br/>");
            txt.append("BRANCH: <b>").append(session.BRANCH).append("</b><br/>");
            txt.append("DB: <b>").append(GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME).append("</b><br/>");
            txt.append("V: <b>").append(Utils.getMyVersion(curActivity)).append("</b><br/>");

            // The main picture is drawn from the global image URL on every refresh.
            Utils.DisplayImage(curActivity,GLOBAL_SESSION.Full_IMAGE_URL_360,picMain);

            txtTitle.setText(Utils.fromHtml(txt.toString()));
            btnNewOrder.setVisibility(View.GONE);
            btnOrders.setVisibility(View.GONE);
            btnNewQuotation.setVisibility(View.GONE);
            btnQuotations.setVisibility(View.GONE);
            btnDeliveryOrder.setVisibility(View.GONE);
            btnNewDeliveryOrder.setVisibility(View.GONE);
            btnNewDebtor.setVisibility(View.GONE);

            if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access,22).equalsIgnoreCase("Y")){
                btnNewOrder.setVisibility(View.VISIBLE);
                btnOrders.setVisibility(View.VISIBLE);
            }
            if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access,23).equalsIgnoreCase("Y")){
                btnNewQuotation.setVisibility(View.VISIBLE);
                btnQuotations.setVisibility(View.VISIBLE);
            }
            if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access,67).equalsIgnoreCase("Y")){
                btnDeliveryOrder.setVisibility(View.VISIBLE);
                btnNewDeliveryOrder.setVisibility(View.VISIBLE);
            }
            if (Utils.Number_Map_String(GLOBAL_SESSION.DEB_Access,7).equalsIgnoreCase("Y")){
                btnNewDebtor.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }
    /**
     * Without a default rep the user picks one first, and SelectRepActivity is given the type so
     * the callback can continue to debtor selection; with a default rep it is saved as SALESREP
     * and the debtor picker opens at once.
     */
    void NewDeliveryOrder(){
        if(session.DEFSALESREP.isEmpty()) {
            Intent intent = new Intent(curActivity, SelectRepActivity.class);
            intent.putExtra("TXTP", "DEBQOD");
            launchActivity.launch(intent);
        } else {
            // Save to Shared Preferences
            SharedPreferences.Editor prefsEditor = getAppPrefs().edit();
            prefsEditor.putString("SALESREP", session.DEFSALESREP);
            prefsEditor.apply();
            session = new LOCAL_SESSION(curActivity);
            Intent i = new Intent(curActivity, SelectDebMasterActivity.class);
            i.putExtra("TXTP", "DEBQOD");
            launchActivity.launch(i);
        }
    }
    /**
     * Same two paths as NewDeliveryOrder, with document type DEBSOR.
     */
    void NewOrder(){
        if(session.DEFSALESREP.isEmpty()) {
            Intent intent = new Intent(curActivity, SelectRepActivity.class);
            intent.putExtra("TXTP", "DEBSOR");
            launchActivity.launch(intent);
        } else {
            // Save to Shared Preferences
            SharedPreferences.Editor prefsEditor = getAppPrefs().edit();
            prefsEditor.putString("SALESREP", session.DEFSALESREP);
            prefsEditor.apply();
            session = new LOCAL_SESSION(curActivity);
            Intent i = new Intent(curActivity, SelectDebMasterActivity.class);
            i.putExtra("TXTP", "DEBSOR");
            launchActivity.launch(i);
        }
    }
    /**
     * Same two paths as NewDeliveryOrder, with document type DEBQOT.
     */
    void NewQuotation(){
        if(session.DEFSALESREP.isEmpty()) {
            Intent intent = new Intent(curActivity, SelectRepActivity.class);
            intent.putExtra("TXTP", "DEBQOT");
            launchActivity.launch(intent);
        } else {
            // Save to Shared Preferences
            SharedPreferences.Editor prefsEditor = getAppPrefs().edit();
            prefsEditor.putString("SALESREP", session.DEFSALESREP);
            prefsEditor.apply();
            session = new LOCAL_SESSION(curActivity);
            Intent i = new Intent(curActivity, SelectDebMasterActivity.class);
            i.putExtra("TXTP", "DEBQOT");
            launchActivity.launch(i);
        }
    }
    /**
     * Shows a wait status, then on an io thread loads local parameters and the current rep,
     * fetching reps from the server only when the local lookup finds none. The bundle returned to
     * the main thread holds a code at key 0 and a message at key 1, which onNext turns into a
     * refresh, a block dialog or a fatal error.
     */
    private void SetupPage(){
        StatusView(true,"Please Wait...");
        Observable.fromCallable(() -> {
                SparseArray<String> bundle = new SparseArray<>();
                try {
                    publishStatus("Getting Parameters...");
                    // The bundle is replaced by the one the parameters load returns, so an
                    // exception after this point writes E-0006 and the error text over that
                    // bundle's keys 0 and 1.
                    bundle = GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
                    publishStatus("Getting Rep Account...");
                    curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                    if (curRep ==null) {
                        // One server fetch, then the local lookup is retried; curRep may still be
                        // null after this.
                        GLOBAL_SESSION.connection.GetSaleReps(0, 0, false);
                        curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                    }
                    // The normal path returns here, and the return below is reached only after the
                    // catch has filled in an error.
                    return bundle;
                } catch (Exception e) {
                    bundle.put(0,"E-0006");
                    bundle.put(1,e.getMessage());
                }
                return bundle;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {disposables.add(d);}
                    @Override
                    public void onNext(SparseArray<String> bundle) {
                        StatusView(false,"");
                        try {
                            String Code, Message;
                            Code = Utils.Number_Map_String(bundle,0);
                            Message = Utils.Number_Map_String(bundle,1);
                            // An empty code is fatal; "0" refreshes the menu; "707" and "808" open
                            // a block dialog with false, "707.1" with true; every other code,
                            // including E-0006, is fatal.
                            if (Code.isEmpty())
                                FatalError("EMPTY_CODE",Message);
                            else if (Code.equalsIgnoreCase("0"))
                                RefreshWindow();
                            else if (Code.equalsIgnoreCase("707") || Code.equalsIgnoreCase("808"))
                                BlockDialog(Message, false);
                            else if (Code.equalsIgnoreCase("707.1"))
                                BlockDialog(Message, true);
                            else FatalError(Code, Message);
                        } catch (Exception e) {
                            Log.e(TAG, "Unexpected error", e);
                            FatalError("EXCEPTION", getString(R.string.msg_unexpected_error));
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Unexpected error", e);
                        FatalError("EX", getString(R.string.msg_unexpected_error));
                    }
                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * On an io thread, uses the member's DEBAccount or, when that is empty, BR_Param entry 51, and
     * fetches that debtor from the server; code "0" is returned only when a debtor comes back. On
     * the main thread the debtor's status is checked, a DEBQOD number is generated, and the order
     * screen opens.
     */
    private void StartDeliveryOrder(VIPMembers recVIP){
        StatusView(true,"Please Wait...");
        Observable
                .fromCallable(() -> {
                    SparseArray<String> bundle = new SparseArray<>();
                    try {
                        String ACCOUNTCODE = "";
                        // A null member, an empty account after the fallback, and a debtor not
                        // found each return E-0006 with their own message.
                        if(recVIP !=null){
                            ACCOUNTCODE = recVIP.DEBAccount;
                            if (ACCOUNTCODE.isEmpty()){
                                ACCOUNTCODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,51);
                            }
                            if (!ACCOUNTCODE.isEmpty()){
                                // Server request made on the io thread; the result lands in the
                                // field that onNext reads.
                                curDeb = GLOBAL_SESSION.connection.GetDebtor(GLOBAL_SESSION.APP_VERSION,ACCOUNTCODE);
                                if (curDeb !=null){
                                    bundle.put(0,"0");
                                    bundle.put(1,"");
                                } else{
                                    bundle.put(0,"E-0006");
                                    bundle.put(1,"The debtor account ["+ACCOUNTCODE+"] could not be found.");
                                }
                            } else{
                                bundle.put(0,"E-0006");
                                bundle.put(1,"The debtor account could not be found.");
                            }
                        } else{
                            bundle.put(0,"E-0006");
                            bundle.put(1,"Please select a valid VIP member.");
                        }
                        return bundle;
                    } catch (Exception e) {
                        bundle.put(0,"E-0006");
                        bundle.put(1,e.getMessage());
                    }
                    return bundle;
                }).subscribeOn(Schedulers.io()) // Perform work on background thread
                .observeOn(AndroidSchedulers.mainThread()) // Update UI on main thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                        disposables.add(d);
                    }
                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull SparseArray<String> bundle) {
                        StatusView(false,"");
                        try {
                            String Code, Message;
                            Code = Utils.Number_Map_String(bundle,0);
                            Message = Utils.Number_Map_String(bundle,1);
                            // An empty code only shows its message, whereas a non-zero code goes
                            // to FatalError below.
                            if (Code.isEmpty())
                                ErrorDialog(Message);
                            else if (Code.equalsIgnoreCase("0")){
                                // Same open rule as for a picked debtor ("O" or empty), but a
                                // closed, inactive, held or other status ends in FatalError
                                // instead of a plain message.
                                if (!curDeb.Status.equalsIgnoreCase("O") && !curDeb.Status.isEmpty()) {
                                    if (curDeb.Status.equalsIgnoreCase("C"))
                                        FatalError("Debtor Account Status is CLOSED", true);
                                    else if (curDeb.Status.equalsIgnoreCase("I"))
                                        FatalError("Debtor Account Status is Inactive", true);
                                    else if (curDeb.Status.equalsIgnoreCase("H"))
                                        FatalError("Debtor Account Status is ON HOLD", true);
                                    else
                                        FatalError("Debtor Account Status is NOT OPEN", true);
                                } else {
                                    String docno = "";
                                    // The document type is fixed to DEBQOD here, since this path
                                    // only starts delivery orders.
                                    SysNumbers number = GLOBAL_SESSION.myDB.GenerateLocalDocNo("POS", "DEBQOD" ,GLOBAL_SESSION.ACCOUNT_COMPANY,GLOBAL_SESSION.ACCOUNT_BRANCH);
                                    if (number !=null)
                                        docno = String.valueOf(number.Number);

                                    if (!docno.isEmpty()){
                                        // Save to Shared Preferences
                                        SharedPreferences.Editor prefsEditor = getAppPrefs().edit();
                                        // Name, addresses, phone and email come from the VIP
                                        // member, while VAT indicator, account type, group,
                                        // account and price code come from the fetched debtor.
                                        prefsEditor.putString("NAME", recVIP.Name);
                                        prefsEditor.putString("VATINDICATOR", curDeb.VATIndicator);
                                        prefsEditor.putString("ACCOUNTTYPE", curDeb.AccountType);
                                        prefsEditor.putString("DEBGROUPCODE", curDeb.GroupCode);
                                        prefsEditor.putString("ACCOUNT", curDeb.Account);
                                        prefsEditor.putString("ACCOUNT_PRICECODE",curDeb.PriceCat );
                                        prefsEditor.putString("CURRENT_DOCNO", docno);
                                        prefsEditor.putString("CURRENT_TXTP", "DEBQOD");
                                        prefsEditor.putString("CURRENT_ADDRESS1", recVIP.Address1);
                                        prefsEditor.putString("CURRENT_ADDRESS2", recVIP.Address2);
                                        prefsEditor.putString("CURRENT_ADDRESS3", recVIP.Address3);
                                        prefsEditor.putString("CURRENT_ADDRESS4", recVIP.Address4);
                                        prefsEditor.putString("CURRENT_TEL", recVIP.Telephone);
                                        prefsEditor.putString("CURRENT_EMAIL", recVIP.EMail);
                                        prefsEditor.putBoolean("CURRENT_LAST_STOCK", false);
                                        prefsEditor.apply();

                                        session = new LOCAL_SESSION(curActivity);
                                        Intent i = new Intent(curActivity, PlaceOrderActivity.class);
                                        launchActivity.launch(i);
                                    } else FatalError("DOC-NULL", "A document number could not be created. Please try again.", true);
                                }
                            } else{
                                FatalError(Code, Message, true);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Unexpected error", e);
                            ErrorDialog(getString(R.string.msg_unexpected_error));
                        }
                    }
                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        // Stream-level errors show only the generic message, unlike SetupPage,
                        // which treats them as fatal.
                        Log.e(TAG, "Unexpected error", e);
                        ErrorDialog(getString(R.string.msg_unexpected_error));
                    }
                    @Override
                    public void onComplete() {

                    }
                });
    }
}
