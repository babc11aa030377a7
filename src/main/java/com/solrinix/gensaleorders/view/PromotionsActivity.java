/*
 * Shows promotion records from the local database for the debtor passed in the intent, filtered by
 * a type code chosen in a spinner and a search word. onCreate reads the extras, makes sure the
 * global profile is loaded, then builds the header, empty-state and list controls in that order. A
 * spinner selection, an Enter or Search key, a scan and a swipe refresh all lead to RefreshMethod,
 * which reads the shared query and promo_type fields to pick a database search and adapter. The
 * sync button fetches promotions from the server on an IO thread and reloads the list when the
 * returned status is "0". A receiver registered in onResume and unregistered in onPause switches
 * the logo between the reachable and unreachable cloud images.
 */
package com.solrinix.gensaleorders.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerPromoComboAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerPromoContractAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerPromoSupplierAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerPromoVariantAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerVIPRewardsAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PromotionsActivity extends com.solrinix.genesis_core.model.MyAppActivity {
    private static final String TAG = "PromotionsActivity";
    /**
     * Set to the current date by SyncPromotions and sent as the promotion date.
     */
    private String TODAY = "";
    private TextInputEditText edtWord;
    private Spinner spTypes;
    private ImageView imgLogo;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listDoc;
    private View EmptyView;
    private TextView MessageEmpty;
    /**
     * Assigned to this in onCreate before any loader runs; DB_INI, the header loader and the
     * adapters all use it.
     */
    private MyAppActivity curActivity=null;
    private LOCAL_SESSION session;
    /**
     * The search word and the type code last chosen; RefreshMethod reads both, and an empty
     * promo_type falls to the contract branch.
     */
    private String query="";
    private String promo_type="";
    /**
     * Optional extra, passed unchanged to the server call.
     */
    private String TXTP="";
    /**
     * RefreshMethod closes the screen while this is null, and SyncPromotions reads its Account
     * inside the callable's try block.
     */
    private DEBMaster curDebtor;
    /**
     * When non-null, the sync request sends "Y" with this member's VIPNo; otherwise it sends "N"
     * and an empty string.
     */
    private VIPMembers curVIP;

    /**
     * Closes the screen; the power button, the back key and RefreshMethod with no debtor all end
     * here.
     */
    void Out()
    {
        curActivity.finish();
    }

    /**
     * Each extra is optional, so a key that is absent leaves its field at the initial value. Needs
     * session and curActivity, which onCreate sets first.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            if (extras.containsKey("TXTP")){
                TXTP=extras.getString("TXTP");
            }
            if (extras.containsKey("DEBTOR")){
                curDebtor=(DEBMaster) extras.get("DEBTOR");
            }
            if (extras.containsKey("VIP")){
                curVIP=(VIPMembers) extras.get("VIP");
            }
        }
        // Reloads the global profile and local parameters if the profile, its database name, or a
        // non-empty name is missing.
        if(GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
        {
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
    }

    void loadHeader_Controls() {
        TextView txtHeader = this.findViewById(com.solrinix.gensaleorders.R.id.txtHeader);
        txtHeader.setText(Html.fromHtml("Promotions"));

        ImageButton btnPower = this.findViewById(com.solrinix.gensaleorders.R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());

        imgLogo = this.findViewById(com.solrinix.gensaleorders.R.id.imgLogo);
        // Sets the logo from a one-time check when the screen opens; later changes come from
        // networkStatusReceiver.
        boolean connected = Utils.isNetworkConnected(curActivity);
        if (connected)
        {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud));
        }
        else
        {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud_cross));
        }
    }

    void loadEmpty_Controls() {
        EmptyView=this.findViewById(com.solrinix.gensaleorders.R.id.EmptyForm);
        MessageEmpty= this.findViewById(com.solrinix.gensaleorders.R.id.txtEmpty);
        ImageView imgEmpty = this.findViewById(com.solrinix.gensaleorders.R.id.imgEmpty);
        Utils.DisplayImage(curActivity,  GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Shows the list when bState is true, or the empty form when it is false. The two views never
     * show at the same time. The empty message is set again on every call.
     */
    private void ShowRecords(boolean bState)
    {
        MessageEmpty.setText(Html.fromHtml( "No records found."));
        if (bState){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else
        {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void loadMain_Controls() {
        spTypes = this.findViewById(com.solrinix.gensaleorders.R.id.spTypes);
        edtWord =  this.findViewById(com.solrinix.gensaleorders.R.id.edtWord);
        listDoc = this.findViewById(com.solrinix.gensaleorders.R.id.lstEvents);
        Button btnSync = this.findViewById(com.solrinix.gensaleorders.R.id.btnSync);

        swipeRefreshLayout =  this.findViewById(com.solrinix.gensaleorders.R.id.swiperefresh);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        listDoc.setLayoutManager(llm);
        listDoc.setHasFixedSize(true);
        DefaultItemAnimator dia = new DefaultItemAnimator();
        listDoc.setItemAnimator(dia);

        // Adding Listener
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clears the spinner at once, since RefreshMethod runs synchronously on the main
            // thread. It reuses the stored query and type and does not read the edit box again.
            swipeRefreshLayout.setRefreshing(false); RefreshMethod();
        });

        edtWord.setOnKeyListener((v, keyCode, event) -> {
            // Acts only on ACTION_DOWN, so one Enter press runs one search. Returning true
            // consumes the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:

                        query=Objects.requireNonNull(edtWord.getText()).toString().trim();
                        // Utils.StripCode turns the spinner text into the type code that
                        // RefreshMethod switches on.
                        promo_type=Utils.StripCode(spTypes.getSelectedItem().toString());
                        RefreshMethod();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });
        btnSync.setOnClickListener(v -> {
            SyncPromotions();
        });

        // A scanned code replaces the query without changing the edit box text; empty scans are
        // ignored.
        curActivity.setOnScanListner((code, language) -> {
            if (!code.isEmpty()){
                query=code;
                promo_type=Utils.StripCode(spTypes.getSelectedItem().toString());
                RefreshMethod();
            }
        });

        spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                query=Objects.requireNonNull(edtWord.getText()).toString().trim();
                promo_type=Utils.StripCode(spTypes.getSelectedItem().toString());
                RefreshMethod();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Selects the first type. Loading the list is left to the selection listener above.
        spTypes.setSelection(0);
    }

    /**
     * Asks the server for all promotions, then rebuilds the list from the local database if the
     * reply reports success.
     */
    void SyncPromotions()
    {
        TODAY=Utils.dateFormat.format(new Date());

        StatusView(true,"Please Wait...");
        // Runs on an IO thread. It returns a SparseArray with the status at key 0 and the message
        // at key 1. Any Exception, including a null curDebtor, becomes status "E-0006" with its
        // message, so onNext handles it rather than onError.
        Observable.fromCallable( () -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                publishStatus("Loading Promotions...");
                return GLOBAL_SESSION.connection.GetAllPromotions(TODAY, session.ACCOUNT, (curVIP!=null) ? "Y" : "N",(curVIP!=null) ? curVIP.VIPNo : "",TXTP, curDebtor.Account);
            } catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
                return result;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override public void onSubscribe(Disposable d) { }
                    @Override
                    public void onNext(SparseArray<String> value) {
                        // Hides the wait view before the result is read, so it is cleared on every
                        // outcome.
                        StatusView(false,"");
                        try {
                            String status = Utils.Number_Map_String(value,0);
                            String msg=Utils.Number_Map_String(value,1);

                            // An empty status or any code other than "0" shows the message. For
                            // example, a caught exception arrives as "E-0006" and the dialog shows
                            // the exception text. Only "0" reloads the list.
                            if (status.isEmpty())
                            {
                                ErrorDialog(msg);
                            }
                            else
                            {
                                if (status.equalsIgnoreCase("0"))
                                {
                                    RefreshMethod();
                                }
                                else
                                {
                                    ErrorDialog(msg);
                                }
                            }
                        }
                        catch (Exception e) {
                            ErrorDialog( e.getMessage());
                        }
                    }
                    // Reached only for throwables that escape the callable's catch. It shows the
                    // generic unexpected-error message, not the raw error.
                    @Override public void onError(Throwable e) {
                        Log.e(TAG, "Unexpected error", e);
                        FatalError("EX", PromotionsActivity.this.getString(com.solrinix.gensaleorders.R.string.msg_unexpected_error)); }
                    @Override public void onComplete() { }
                });
    }

    /**
     * Queries the local database synchronously on the calling thread. Code "2" loads variant
     * prices, "3" combo prices, "4" supplier contracts and "5" VIP rewards. Any other code,
     * including an empty one, loads contract prices. Each call sets a new adapter in place of the
     * old one, and the list's emptiness decides between the list and the empty form.
     */
    void RefreshMethod() {

        if (curDebtor!=null)
        {
           switch (promo_type)
            {
                case "2":
                    // Load Promo Variant
                    List<PROMO_VARIANT_PRICE> CurListVar = GLOBAL_SESSION.myDB.getPROMO_VARIANT_PRICE_SEARCH(query);
                    RecyclerPromoVariantAdapter adapterVar = new RecyclerPromoVariantAdapter(curActivity, CurListVar);
                    listDoc.setAdapter(adapterVar);
                    ShowRecords(!CurListVar.isEmpty());
                    break;
                case "4":
                    // Load Promo Supplier
                    List<PROMO_CONTRACT_SUPPLIER> CurListSup = GLOBAL_SESSION.myDB.getPROMO_CONTRACT_SUPPLIERS_SEARCH(query);
                    RecyclerPromoSupplierAdapter adapterSup = new RecyclerPromoSupplierAdapter(curActivity, CurListSup);
                    listDoc.setAdapter(adapterSup);
                    ShowRecords(!CurListSup.isEmpty());
                    break;
                case "3":
                    // Load Promo Combo
                    List<PROMO_COMBO_PRICE> CurListCMB = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE_SEARCH(query);
                    RecyclerPromoComboAdapter adapterCMB = new RecyclerPromoComboAdapter(curActivity, CurListCMB);
                    listDoc.setAdapter(adapterCMB);
                    ShowRecords(!CurListCMB.isEmpty());
                    break;
                case "5":
                    // Load VIP Rewards
                    List<POSVIPRewardDet> CurListVIPRew = GLOBAL_SESSION.myDB.getVIPRewards_SEARCH(query);
                    RecyclerVIPRewardsAdapter adapterVIPRew = new RecyclerVIPRewardsAdapter(curActivity, CurListVIPRew);
                    listDoc.setAdapter(adapterVIPRew);
                    ShowRecords(!CurListVIPRew.isEmpty());
                    break;
                default:
                    // Load Promo Contract
                    List<STKCprDet> CurListCPR = GLOBAL_SESSION.myDB.getPROMO_CONTRACT_PRICE_SEARCH(query);
                    RecyclerPromoContractAdapter adapterCPR = new RecyclerPromoContractAdapter(curActivity, CurListCPR);
                    listDoc.setAdapter(adapterCPR);
                    ShowRecords(!CurListCPR.isEmpty());
                    break;
            }
        }
        else
        {
            // With no debtor there is nothing to filter by, so the screen is closed.
            Out();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call in the loaders below.
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gensaleorders.R.layout.activity_promotions);
        try {
            // An exception in any of these steps is logged and shown as a toast. The screen then
            // stays open, built only up to the step that failed.
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // curActivity and session must be set before DB_INI, which uses both.
            // loadEmpty_Controls runs before loadMain_Controls because a spinner selection can
            // call ShowRecords, which needs the empty views.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            Log.e(TAG, "Failed to build the window", e);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Out calls finish after the default back handling has run.
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Listens for "network_status" broadcasts. On Android 13 and later the receiver is
            // registered with an explicit RECEIVER_EXPORTED flag.
            IntentFilter intentFilter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, intentFilter);
            }
            // The service is started here and stopped in onPause, matching the receiver's
            // lifetime.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onResume failed", e);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // If registration in onResume failed, unregistering throws; the catch only logs it, so
            // the service stop after it is skipped in that case.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onPause failed", e);
        }
    }

    /**
     * Updates the logo from each "network_status" broadcast. The action is compared without regard
     * to case, and a missing server_reachable extra counts as false, which shows the unreachable
     * image.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean serverReachable = intent.getBooleanExtra("server_reachable", false);
                    if (serverReachable) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
            }
        }
    };
}
