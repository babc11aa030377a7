/*
 * Shows a searchable, paged list of debtors and hands the one the user taps back to the calling
 * screen as an activity result. onCreate reads the launch extras and session defaults, binds the
 * header, empty-state, footer and list views, then loads page 1. Every search, spinner change,
 * swipe or pager tap goes through RefreshMethod, which queries GLOBAL_SESSION.connection on an I/O
 * thread. Back on the main thread it rebuilds the adapter, the page buttons and the footer from
 * paging fields read from that same shared connection object. While the screen is in the
 * foreground, a broadcast receiver swaps the cloud icon to match reachability reports from
 * NetworkCheckService.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerDebtorSelAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * StatusView, FatalError and Binding are inherited helpers: this class calls them without defining
 * them.
 */
public class SelectDebMasterActivity extends MyAppActivity {

    private final static String TAG = "SelectDebMasterActivity";

    /**
     * Page requested by the most recent RefreshMethod call; the swipe-to-refresh handler reloads
     * this page rather than going back to page 1.
     */
    private int last_page = 1;
    /**
     * Page size passed to SearchDebtors, so each request asks for at most 12 debtors.
     */
    private final int pagemax = 12;
    private MyAppActivity curActivity = null;

    private ImageView imgLogo;
    private LOCAL_SESSION session;
    /**
     * Only changes the header text here ("Select" versus "View"); it can be overridden by the
     * SELECTABLE extra.
     */
    private boolean SELECTABLE=true;
    private String query = "";
    private String PRICECODE = "";
    private String WH = "";
    /**
     * Transaction type passed in by the caller; it plays no part in the search and is only echoed
     * back in the TXTP extra of the result when a debtor is chosen.
     */
    private String TXTP = "DEBQOT";
    /**
     * Field code taken from the spinner's selected text after Utils.StripCode; it stays empty
     * until the search key or the spinner listener sets it.
     */
    private String query_filter = "";

    private RecyclerDebtorSelAdapter objAdapter;

    private LinearLayout vwPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView MessageEmpty;
    private View EmptyView;

    private Spinner spFilter;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    TextView txtFooter;

    /**
     * Leaves without a choice: the result is RESULT_OK with Status "0" but no DEBMASTER extra, so
     * the caller must check for that extra rather than the result code to tell whether a debtor
     * was picked.
     */
    void Out(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "0");
        setResult(RESULT_OK, returnIntent);
        curActivity.finish();}

    /**
     * Merges launch extras into the screen state and fills in defaults. It needs session to exist,
     * because the fallback re-initialisation reads session.APP_ID and session.USERCODE; onCreate
     * creates session before calling it.
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("PRICECODE")) {
                PRICECODE = extras.getString("PRICECODE");
            }
            if (extras.containsKey("WH")) {
                WH = extras.getString("WH");
            }
            if (extras.containsKey("TXTP")) {
                TXTP = extras.getString("TXTP");
            }
            if (extras.containsKey("SELECTABLE")) {
                SELECTABLE = extras.getBoolean("SELECTABLE");
            }
        }

        // Reloads the global profile and local parameters when no profile or primary database name
        // is present; the BR_Param lookups below come after this, so they see whatever these calls
        // load.
        if (GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);}

        // Caller's values win. Otherwise the value mapped under key 6 of BR_Param becomes the
        // price code and key 1 the warehouse, with "01" when that lookup comes back empty. For
        // example, no PRICECODE extra and nothing under key 6 gives PRICECODE "01".
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,6);
            if (PRICECODE.isEmpty()){
                PRICECODE = "01";}
        }
        if (WH.isEmpty()) {
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,1);
            if (WH.isEmpty()){
                WH = "01";}
        }
    }
    void loadFooter_Controls(){
        txtFooter = findViewById(com.solrinix.gensaleorders.R.id.txtFooter);
    }
    /**
     * Header title reads "Select Debtor" or "View Debtor", and the power button leaves through
     * Out(). The logo starts from a one-off connectivity check and is later updated by
     * networkStatusReceiver.
     */
    void loadHeader_Controls(){
        TextView txtHeader = findViewById(com.solrinix.gensaleorders.R.id.txtHeader);
        txtHeader.setText(Html.fromHtml(((SELECTABLE)? "Select":"View") + " Debtor"));

        ImageButton btnPower = findViewById(com.solrinix.gensaleorders.R.id.btnPower);
        btnPower.setOnClickListener(event -> { Out(); });

        imgLogo=findViewById(com.solrinix.gensaleorders.R.id.imgLogo);
        if(Utils.isNetworkConnected(curActivity)){
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud));
        }else{
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud_cross));}
    }
    /**
     * Caches the empty-state container and message so ShowRecords can toggle them; the picture is
     * loaded from the URL held in GLOBAL_SESSION.
     */
    void loadEmpty_Controls(){
        EmptyView=findViewById(com.solrinix.gensaleorders.R.id.EmptyForm);
        MessageEmpty = findViewById(com.solrinix.gensaleorders.R.id.txtEmpty);
        ImageView imgEmpty = findViewById(com.solrinix.gensaleorders.R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }
    /**
     * Switches between the list and the empty-state view: true shows the list, false shows the
     * empty message. The message text is set on each call before the visibility switch.
     */
    private void ShowRecords(final boolean sw){
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if(sw){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);}
    }
    /**
     * Wires the search box, filter spinner, list and swipe gesture, then starts the first load. It
     * must run after DB_INI so query already holds any WORD extra, which is both shown in the box
     * and searched on.
     */
    void loadMain_Controls(){
        vwPager = findViewById(com.solrinix.gensaleorders.R.id.pagePager);
        spFilter = findViewById(com.solrinix.gensaleorders.R.id.spFilter);
        edtWords  = findViewById(com.solrinix.gensaleorders.R.id.edtWords);
        listDoc = findViewById(com.solrinix.gensaleorders.R.id.lstEvents);
        swipeRefreshLayout = findViewById(com.solrinix.gensaleorders.R.id.swiperefresh);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size lets RecyclerView skip re-measuring itself when item contents change; the
        // adapter is replaced on each load anyway.
        listDoc.setHasFixedSize(true);
        listDoc.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // The spinner is stopped straight away because RefreshMethod shows its own
                    // loading status; the same page is reloaded, keeping the user where they were.
                    swipeRefreshLayout.setRefreshing(false);
                    RefreshMethod(last_page);
                }
        );

        // Only key-down of Enter or Search starts a search, and returning true consumes it so no
        // newline follows. Every other key returns false, so ordinary typing still reaches the
        // field.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                        query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                        // Both the text and the filter are re-read on each search, and paging
                        // restarts at 1 because the old page count does not apply to the new
                        // query.
                        query_filter = Utils.StripCode(spFilter.getSelectedItem().toString()).trim();
                        RefreshMethod(1);
                        return true;
                    default:
                        break;}
            }
            return false;
        });

        edtWords.setText(query);

        // Changing the filter re-runs the current text at page 1. Android spinners normally report
        // their initial selection once after layout, so this can fire a second load right after
        // the one started at the end of this method.
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                query_filter = Utils.StripCode(spFilter.getSelectedItem().toString()).trim();
                RefreshMethod(1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) { }
        });

        edtWords.setText(query);

        // Initial load of page 1, using whatever query came in through the WORD extra.
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(com.solrinix.gensaleorders.R.layout.activity_select_deb_master);
        try {
            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity=this;
            session = new LOCAL_SESSION(this);

            DB_INI();
            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            Log.e(TAG, "Failed to build the window", e);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Out() records the no-choice result before super finishes the activity, so the caller
        // still gets RESULT_OK with Status "0".
        Out();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The receiver is registered in onResume and removed in onPause, so logo updates
            // arrive only while the screen is in the foreground.
            IntentFilter filter = new IntentFilter("network_status");

            // From API 33, registerReceiver requires an explicit export flag; this registration
            // uses the exported one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            // Starts the service whose network_status broadcasts drive the logo; it is stopped
            // again in onPause.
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
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onResume failed before registering; the catch keeps that from crashing the pause.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onPause failed", e);
        }
    }

    /**
     * Central loader behind every search, paging and refresh path. It fetches one page of debtors
     * off the main thread, then rebuilds the list, footer and pager on the main thread.
     */
    private void RefreshMethod(int page_num){
        // Stored before loading so a later swipe refresh repeats this page.
        last_page=page_num;

        StatusView(true, "Loading Records...");

        Observable.fromCallable(
                () -> {
                    // Starts as an empty list so that any exception below still yields an empty
                    // result, and with it the empty-state view, instead of onError.
                    List<DEBMaster> myData = new ArrayList<>();
                    try{
                        String appVersion = Utils.getMyVersion(curActivity);
                        // Parameter 18 of the SYS app parameters for the current company and
                        // branch sets the scope. "Y" limits the search to this session's sales
                        // rep; anything else passes an empty rep code.
                        String isRep = Utils.Number_Map_String(GLOBAL_SESSION.myDB.getAppParameters("SYS",GLOBAL_SESSION.ACCOUNT_COMPANY,GLOBAL_SESSION.ACCOUNT_BRANCH), 18);
                        if(isRep.equalsIgnoreCase("Y")){
                            myData=GLOBAL_SESSION.connection.SearchDebtors(appVersion,query_filter,query, session.SALESREP, false, page_num,pagemax, true);
                        }else {
                            myData=GLOBAL_SESSION.connection.SearchDebtors(appVersion,query_filter,query,"", false, page_num,pagemax, true);}
                        return myData;
                    } catch (Exception e) {
                        Log.w(TAG,"Recovered from an unexpected error", e);
                        return myData;}
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(

                new Observer<List<DEBMaster>>(){
                    // Holds the page just received so the item click listener can map a clicked
                    // position back to its DEBMaster.
                    List<DEBMaster> items;
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(List<DEBMaster> result) {
                        items = result;
                        StatusView(false, "");
                        try {
                            // A positive TOTAL_PAGES means a paged result: the footer shows
                            // "page/total" and pager buttons are built. Otherwise the pager is
                            // cleared and the footer shows the record count instead.
                            if(GLOBAL_SESSION.connection.TOTAL_PAGES>0){
                                //Pagination!!!
                                int i=page_num;
                                txtFooter.setText(Html.fromHtml("<b>" + (GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES) + "</b>"));
                                // Old buttons are removed first; without this, every load would
                                // append another row of buttons.
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams btnLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                btnLayout.setMargins(5, 5, 5, 5);
                                // With exactly one page, no buttons are added, only the footer. A
                                // page number above TOTAL_PAGES also leaves the pager empty.
                                if(GLOBAL_SESSION.connection.TOTAL_PAGES>0 && GLOBAL_SESSION.connection.TOTAL_PAGES!=1) {
                                    if (page_num<=GLOBAL_SESSION.connection.TOTAL_PAGES){
                                        // Buttons run in this order: first-page "<<", previous
                                        // page, current page, next page, last-page ">>". For page
                                        // 3 of 5 that gives <<(1) 2 [3] 4 >>(5); page 1 of 5 gives
                                        // [1] 2 >>(5); page 5 of 5 gives <<(1) 4 [5].
                                        if(page_num>1){
                                            final Button btn = new Button(curActivity);
                                            btn.setLayoutParams(btnLayout);
                                            btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                            // Each button keeps its target page in its tag; the
                                            // click handler casts the tag back to Integer and
                                            // reloads that page.
                                            btn.setTag(1);
                                            btn.setText("<<");
                                            btn.setHint("First Page");
                                            btn.setOnClickListener(view -> {
                                                int tempPage = (Integer) view.getTag();
                                                RefreshMethod(tempPage);
                                            });
                                            vwPager.addView(btn);

                                            // Runs exactly once, for page_num-1, which is at least
                                            // 1 here because page_num>1; it leaves i equal to
                                            // page_num.
                                            for(i=page_num-1;i<page_num;i++){
                                                if (i>0){
                                                    final Button btnx = new Button(curActivity);
                                                    btnx.setLayoutParams(btnLayout);
                                                    btnx.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                                    btnx.setTag(i);
                                                    btnx.setText(String.valueOf(i));
                                                    btnx.setHint("Page "+i);
                                                    btnx.setOnClickListener(view -> {
                                                        int tempPage = (Integer) view.getTag();
                                                        RefreshMethod(tempPage);
                                                    });
                                                    vwPager.addView(btnx);
                                                }
                                            }

                                            // Both branches add the current page with the
                                            // button_normal background and no click listener, so
                                            // it shows as the selected page and tapping it does
                                            // nothing.
                                            if(i==GLOBAL_SESSION.connection.TOTAL_PAGES){
                                                final Button btny = new Button(curActivity);
                                                btny.setLayoutParams(btnLayout);
                                                btny.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                                btny.setTag(page_num);
                                                btny.setText(String.valueOf(page_num));
                                                btny.setHint("Page "+ page_num);
                                                vwPager.addView(btny);
                                            }else{
                                                final Button btny = new Button(curActivity);
                                                btny.setLayoutParams(btnLayout);
                                                btny.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                                btny.setTag(page_num);
                                                btny.setText(String.valueOf(page_num));
                                                btny.setHint("Page "+ page_num);
                                                vwPager.addView(btny);
                                            }
                                        }else{
                                            // Page 1 case: no "<<" or previous button, just the
                                            // current page marked with button_normal.
                                            final Button btn = new Button(curActivity);
                                            btn.setLayoutParams(btnLayout);
                                            btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                            btn.setTag(page_num);
                                            btn.setText(String.valueOf(page_num));
                                            btn.setHint("Page "+(page_num));
                                            vwPager.addView(btn);
                                        }
                                        // last_pg makes this loop run only for page_num+1, so at
                                        // most one following page is offered, and only if it
                                        // exists.
                                        int last_pg = page_num+2;
                                        for(i=page_num+1;i<last_pg;i++){
                                            if (i<=GLOBAL_SESSION.connection.TOTAL_PAGES){
                                                final Button btn = new Button(curActivity);
                                                btn.setLayoutParams(btnLayout);
                                                btn.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                                btn.setTag(i);
                                                btn.setText(String.valueOf(i));
                                                btn.setHint("Page "+i);
                                                btn.setOnClickListener(view -> {
                                                    int tempPage = (Integer) view.getTag();
                                                    RefreshMethod(tempPage);
                                                });
                                                vwPager.addView(btn);
                                            }
                                        }
                                        // ">>" jumps to the last page through its TOTAL_PAGES tag,
                                        // so on page 2 of 3 both "3" and ">>" lead to page 3.
                                        if(page_num<GLOBAL_SESSION.connection.TOTAL_PAGES){
                                            final Button btnx = new Button(curActivity);
                                            btnx.setLayoutParams(btnLayout);
                                            btnx.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                            btnx.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btnx.setText(">>");
                                            btnx.setHint("Last Page");
                                            btnx.setOnClickListener(view -> {
                                                int tempPage = (Integer) view.getTag();
                                                RefreshMethod(tempPage);
                                            });
                                            vwPager.addView(btnx);
                                        }
                                    }
                                }
                            }else{ vwPager.removeAllViews(); txtFooter.setText(Html.fromHtml("Records <b>" + items.size() + "</b>")); }

                            // A new adapter is built for each load, so the click listener below
                            // has to be attached to this instance.
                            objAdapter = new RecyclerDebtorSelAdapter(items);
                            listDoc.setAdapter(objAdapter);

                            objAdapter.setOnClickListener((view, position) -> {
                                DEBMaster debtor = items.get(position);
                                try{
                                    // A debtor counts as valid only when it is non-null with a
                                    // non-empty Account. The result then carries Status "0", the
                                    // caller's TXTP and the DEBMaster itself, which the Intent
                                    // extra API requires to be Serializable or Parcelable.
                                    if(debtor !=null && !debtor.Account.isEmpty()){
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("Status", "0");
                                        returnIntent.putExtra("TXTP",TXTP);
                                        returnIntent.putExtra("DEBMASTER",debtor);
                                        setResult(RESULT_OK, returnIntent);
                                        curActivity.finish();
                                    }else{
                                        // StatusView is cleared both here and in the catch before
                                        // the dialog is shown.
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Please select a valid debtor.", 1).show();
                                    }
                                }catch(Exception e){
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                                }
                            });

                            // Records are shown before the error check, so a non-empty
                            // ErrorMessage is reported through FatalError on top of whatever list
                            // came back.
                            ShowRecords(!items.isEmpty());
                            if((!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())){
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                            }
                            // On tablets the keyboard is reopened after each load so the user can
                            // type the next search.
                            if(Utils.isTablet(curActivity)) {
                                Utils.showKeyboardFrom(curActivity, edtWords.getRootView());
                            }
                        } catch (Exception e) {
                            // Any failure while building the UI hides the list, clears the status
                            // and raises FatalError with code X-0013.
                            ShowRecords(false);
                            StatusView(false, "");
                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() { }

                }
        );
    }

    /**
     * Listens for the network_status broadcast and switches the logo between the cloud and
     * crossed-cloud drawables.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Intents without an action, or with a different action, are ignored; the action
                // match is case-insensitive.
                if (intent == null || intent.getAction() == null) return;
                if (!intent.getAction().equalsIgnoreCase("network_status")) return;
                // A missing server_reachable extra counts as unreachable and shows the crossed
                // cloud.
                boolean reachable = intent.getBooleanExtra("server_reachable", false);

                try {
                    if (reachable) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }

            } catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
            }
        }
    };
}
