/*
 * Lists one type of sales document (the TXTP extra, quotation by default) from the shared server
 * connection, twelve per page, with a search box, a status filter spinner and rebuilt pager
 * buttons. Each row can open a details screen, open a PDF, or print a slip. onCreate must set
 * curActivity and session, run DB_INI, then build the controls, and loadMain_Controls triggers the
 * first fetch. Fetches and slip building run on the RxJava io scheduler, and results come back on
 * the main thread. The search, filter, page and print position are kept in fields shared by these
 * callbacks.
 */
package com.solrinix.gensaleorders.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gensaleorders.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.UserMessage;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.control.LitePrinter;
import com.solrinix.gensaleorders.view.widget.RecyclerDOCHeadersAdapter;

import cpcl.PrinterHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Activity that browses, previews and prints documents, built on the inherited MyAppActivity
 * helpers (StatusView, ErrorDialog, SuccessDialog, myPrinter).
 */
public class MyOrdersActivity extends MyAppActivity {
    private static final String TAG = "MyOrdersActivity";
    //Control declarations
    private TextInputEditText edtWords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView imgLogo;
    private TextView MessageEmpty;
    /**
     * Container for the pager buttons; it is emptied and refilled on every fetch result.
     */
    private LinearLayout vwPager;
    /**
     * Empty-state panel shown instead of listDoc when a fetch returns no rows or fails.
     */
    private View EmptyView;
    /**
     * Shows "page/total" when the server reports pages, otherwise the count of records returned.
     */
    TextView txtFooter;
    /*Controls*/
    private RecyclerDOCHeadersAdapter objAdapter;
    /**
     * RecyclerView of document headers; it gets a fresh adapter on every fetch result.
     */
    private RecyclerView listDoc;
    /**
     * Read for SALESREP, VATINDICATOR, APP_ID and USERCODE; rebuilt each time a launched screen
     * returns.
     */
    private LOCAL_SESSION session;
    private Spinner spFilter;
    /**
     * These four are filled on the io thread in PrintingSale and passed straight to
     * LitePrinter.Sale_Slip.
     */
    private SysBranch curBranch;
    private SysCompany curCompany;
    private SysSalesRep curRep;
    private POSTillMaster curPOSTill;
    /*Printing*/
    private int print_line = 0;
    /**
     * Slips waiting to print, with print_line as the index of the next one; PrintLoop advances
     * print_line and stops once it reaches mySlips.size().
     */
    private List<StringBuilder> mySlips = new ArrayList<StringBuilder>();
    /**
     * Rows per page sent to both search calls in RefreshMethod.
     */
    private final int pagemax = 12;

    /**
     * Set to this in onCreate before anything that needs a Context; the lambdas and inner classes
     * use it for dialogs, drawables and the printer.
     */
    private MyAppActivity curActivity = null;
    /**
     * Only chooses "Select" or "View" in the header text; a caller may override it with the
     * SELECTABLE extra.
     */
    private boolean SELECTABLE = true;
    /**
     * Search text, seeded from the WORD extra and replaced by the edit box text on Enter, Search
     * or a filter change.
     */
    private String query = "";
    /**
     * TXTP picks the document type to list, and query_filter holds the stripped spinner value,
     * where empty or "*" means the default status set.
     */
    private String PRICECODE = "",WH="",TXTP="DEBQOT",query_filter = "";
    /**
     * Page last asked for, so swipe refresh and returns from launched screens reload the same
     * page.
     */
    private int last_page = 1;
    //region NetworkStatus Service*******************************
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts with no intent or no action are ignored; the action is matched
                // without regard to case.
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean isServerReachable = intent.getBooleanExtra("server_reachable", false);
                        // Icon errors are logged and dropped so the receiver never throws, for
                        // example if imgLogo is not yet bound.
                        try{
                            if(isServerReachable){
                                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.genesis_core.R.drawable.cloud));
                            } else {
                                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.genesis_core.R.drawable.cloud_cross));
                            }
                        }  catch (Exception cve) {
                            Log.w(TAG, "Recovered from an unexpected error", cve);
                        }
                    }
                }
            } catch (Exception cve) {
                Log.w(TAG, "Recovered from an unexpected error", cve);
            }
        }
    };
    /**
     * Every screen started through this launcher reports back here: details, and PDF viewing
     * through Utils.OpenPDF.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // The session is rebuilt and the current page reloaded before the result code is read,
            // so the list refreshes even when the user just backs out (RESULT_CANCELED).
            session = new LOCAL_SESSION(curActivity);
            //REFRESH
            RefreshMethod(last_page);
            if (result.getResultCode() == Activity.RESULT_OK) {
                // There are no request codes
                Intent data = result.getData();
                // Both start empty, so a result with no extras matches no case below and does
                // nothing more.
                String Status = "", Message = "";
                if (data != null) {
                    //Select Extras
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        if (extras.containsKey("Status")) {
                            Status = extras.getString("Status");
                        }
                        if (extras.containsKey("Message")) {
                            Message = extras.getString("Message");
                        }
                        // Checked after "Message", so when both extras are present the MSG text
                        // wins.
                        if (extras.containsKey("MSG")) {
                            Message = extras.getString("MSG");
                        }
                    }
                    // requireNonNull throws if a Status key is present but holds null, and the
                    // outer catch is absent here. Status is lowercased, so "X" and "x" both close
                    // this screen.
                    switch (Objects.requireNonNull(Status).toLowerCase()) {
                        case "0":
                            if (!Objects.requireNonNull(Message).isEmpty()) {
                                SuccessDialog(Message);
                            }
                            break;
                        case "1":
                            if (!Objects.requireNonNull(Message).isEmpty()) {
                                FatalError("SUB_FORM", Message, true);
                            }
                            break;
                        // A child returning Status "x" also finishes this list, without the Status
                        // "0" result that Out() would set.
                        case "x":
                            curActivity.finish();
                            break;
                    }
                }
            }
        }
    });
    //endregion
    void Out() {
        // Ends the screen with RESULT_OK and Status "0" so the caller knows it was left normally.
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }
    /**
     * Reads the launch extras over the field defaults. It reloads the global profile if none is
     * loaded, then fills PRICECODE and WH when no extra gave them. It must run before the controls
     * are built, because the header reads TXTP and SELECTABLE and the search box reads query.
     */
    void DB_INI() {
        //Extract Parameters
        Bundle objBundle = this.getIntent().getExtras();
        if (objBundle != null) {
            if (objBundle.containsKey("WORD")) {
                query = objBundle.getString("WORD");
            }
            if (objBundle.containsKey("PRICECODE")) {
                PRICECODE = objBundle.getString("PRICECODE");
            }
            if (objBundle.containsKey("WH")) {
                WH = objBundle.getString("WH");
            }
            if (objBundle.containsKey("TXTP")) {
                TXTP = objBundle.getString("TXTP");
            }
            if (objBundle.containsKey("SELECTABLE")) {
                SELECTABLE = objBundle.getBoolean("SELECTABLE");
            }
        }
        // A missing profile or an empty primary database name means the shared session was never
        // set up in this process, so it is initialised from this session's APP_ID and USERCODE.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
        //FETCH PRICE CODE & WAREHOUSE
        if (PRICECODE.isEmpty()) {
            // The value at index 6 of the branch parameters is used when no extra gave one; if
            // that is empty too, "01" is used.
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
            if (PRICECODE.isEmpty()) {
                PRICECODE = "01";
            }
        }
        // Same fallback as the price code, from index 1 of the branch parameters, then "01".
        if (WH.isEmpty()) {
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
            if (WH.isEmpty()) {
                WH = "01";
            }
        }
    }
    /**
     * The footer text is written only later, in RefreshMethod's result handler.
     */
    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    /**
     * Builds the title from TXTP and SELECTABLE, wires the power button and sets the first network
     * icon.
     */
    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);

        // Types are matched without regard to case. For example SELECTABLE false with TXTP
        // "debsor" shows "View - Order"; any unlisted type gets "Document".
        if(TXTP.equalsIgnoreCase("DEBQOT")) {
            txtHeader.setText(Html.fromHtml(((SELECTABLE) ? "Select" : "View") + " - Quotation"));
        } else if(TXTP.equalsIgnoreCase("DEBSOR")) {
            txtHeader.setText(Html.fromHtml(((SELECTABLE) ? "Select" : "View") + " - Order"));
        } else if(TXTP.equalsIgnoreCase("DEBQOD")) {
            txtHeader.setText(Html.fromHtml(((SELECTABLE) ? "Select" : "View") + " - Delivery Order"));
        } else {
            txtHeader.setText(Html.fromHtml(((SELECTABLE) ? "Select" : "View") + " - Document"));
        }

        ImageButton btnPower = findViewById(R.id.btnPower);
        // The power button leaves the same way as back, through Out().
        btnPower.setOnClickListener(v -> Out());
        //NETWORK STATUS
        imgLogo = findViewById(R.id.imgLogo);
        // First icon comes from a local connectivity check; the receiver replaces it once the
        // service broadcasts.
        boolean isServerReachable = Utils.isNetworkConnected(curActivity);
        if (isServerReachable) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    /**
     * Binds the empty-state views and loads its picture from the shared image URL.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Switches between the list and the empty panel; only one is visible at a time.
     */
    private void ShowRecords(boolean Display) {
        // The empty message is reset on every call, even when the list is shown.
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (Display) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the list, search and filter controls, wires their listeners and starts the first fetch
     * at page 1.
     */
    void loadMain_Controls() {
        vwPager = findViewById(R.id.pagePager);
        spFilter = findViewById(R.id.spFilter);
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // Vertical list; fixed size lets RecyclerView skip re-measuring itself when the adapter
        // changes.
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setHasFixedSize(true);
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is stopped at once; progress is shown through StatusView inside
        // RefreshMethod instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // Only the key-down of Enter or Search runs a search, and returning true consumes it.
        // Other keys return false so typing still reaches the field.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // If the event is a key-down event on the "enter" or "search" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                // A new search always restarts at page 1, since the old page number may not exist
                // for the new results.
                query_filter = Utils.StripCode(spFilter.getSelectedItem().toString()).trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });
        edtWords.setText(query);

        // Changing the status filter re-reads the search text too and reloads from page 1.
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                query_filter = Utils.StripCode(spFilter.getSelectedItem().toString()).trim();
                RefreshMethod(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        edtWords.setText(query);
        // First fetch; it runs asynchronously, so onCreate returns before the rows arrive.
        RefreshMethod(1);
        edtWords.requestFocus();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        try {
            this.Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Must be set before DB_INI, since GLOBAL_SESSION.ini and the control loaders use
            // curActivity.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();//Check Basic Setting
            loadEmpty_Controls();
            loadHeader_Controls();//Control Load
            loadFooter_Controls();//Control Load
            loadMain_Controls();//Control Load
        } catch (Exception cve) {
            // Any failure while building the screen is logged and toasted, and the activity stays
            // open as far as it got.
            Log.e(TAG, "Failed to build the window", cve);
            Toast.makeText(this, getString(R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Out() sets the result and finishes before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        Out();
        super.onBackPressed();
    }

    //region REGISTER SERVICE*******************************************
    @Override
    protected void onResume() {
        // Registers the network receiver and starts NetworkCheckService; both are undone in
        // onPause, so they only run while the screen is in front.
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");
            // From API 33 a runtime receiver needs an export flag; RECEIVER_EXPORTED lets it
            // receive broadcasts sent from other apps as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Ensures Receiver is exported
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                // For Android 12 and lower, no issue
                registerReceiver(networkStatusReceiver, filter);
            }
            // The service is started after the receiver is registered so that broadcasts it sends
            // right away are caught.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception cve) {
            Log.e(TAG, "onResume failed", cve);
            Toast.makeText(this, getString(R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * unregisterReceiver throws if onResume failed before registering; that case is logged by the
     * catch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception cve) {
            Log.e(TAG, "onPause failed", cve);
        }
    }
    //endregion

    //region ****** Server Call & Responses ************************************
    private void RefreshMethod(int pagenum) {
        // last_page is stored first so later reloads repeat this page. The search runs on the io
        // thread, and on the main thread the pager, footer and adapter are rebuilt from the result
        // plus the connection's PAGE_NUM and TOTAL_PAGES.
        last_page = pagenum;
        StatusView(true, "Loading Records...");
        // Any exception inside is logged and an empty list returned, so onNext always runs;
        // server-side problems show through connection.ErrorMessage instead.
        Observable.fromCallable(() -> {
            List<DOCHeader> results = new ArrayList<>();
            try {
                /*1. CHECK FOR USER-REP*/
                String isRep = Utils.Number_Map_String(GLOBAL_SESSION.myDB.getAppParameters("SYS", GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH), 18);
                /*2.GET STATUS FILTER*/
                String[] STATUS_ARRAY = {"0", "1", "2", "5", "9"};
                // With no filter or "*", statuses 0, 1, 2, 5 and 9 are searched. Otherwise only
                // the one selected value is searched; for example a stripped value "2" gives
                // {"2"}.
                if (!query_filter.isEmpty() && !query_filter.equalsIgnoreCase("*")) {
                    STATUS_ARRAY = new String[]{query_filter};
                }
                /*3.EXECUTE*/
                if (isRep.equalsIgnoreCase("Y")) {
                    // When the parameter at index 18 of the SYS app parameters is "Y", the search
                    // is limited to this session's sales rep; otherwise SearchOrders gets an empty
                    // string in that argument.
                    results = GLOBAL_SESSION.connection.SearchOrders_ByRep(session.SALESREP, TXTP, query, STATUS_ARRAY, pagenum, pagemax, true);
                } else {
                    results = GLOBAL_SESSION.connection.SearchOrders(TXTP, query, STATUS_ARRAY, "", pagenum, pagemax, true);
                }
            } catch (Exception cve) {
                // Errors here are only logged; the user sees an empty list unless the connection
                // recorded an ErrorMessage.
                Log.w(TAG, "Recovered from an unexpected error", cve);
            }
            return results;
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<List<DOCHeader>>() {
              @Override
              public void onSubscribe(@NonNull Disposable d) {}
              @Override
              public void onNext(@NonNull List<DOCHeader> result) {
                  // Clears the loading status before building anything, so a later exception still
                  // leaves the screen usable.
                  StatusView(false, "");
                    try {
                        // TOTAL_PAGES and PAGE_NUM are read from the shared connection, so they
                        // describe whatever search ran last on it.
                        if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                            //DISPLAY PAGER
                            txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                            // Old buttons are removed even when no new ones follow, for example
                            // when there is a single page.
                            vwPager.removeAllViews();
                            //SETUP LAYOUT PARAMS
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(5, 5, 5, 5);//SET THE LAYOUT PARAMETERS
                            // Buttons are built only for more than one page and a requested page
                            // within range; with one page only the footer shows "1/1".
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1 && pagenum <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                //GET CURRENT PAGE
                                int myPage = pagenum;
                                // Shows a window of pages around the current one. With pagenum 3
                                // of 10, lastPage is 5 and the row is: << 2 [3] 4 >>. The "<<"
                                // button is tagged 1 and ">>" is tagged 10.
                                int lastPage = myPage + 2;

                                //ADD BUTTON FOR FIRST PAGES
                                if (myPage > 1) {
                                    // The "<<" button appears only past page 1 and its tag holds
                                    // the target page (1) read back in the click handler.
                                    Button btn = new Button(curActivity);
                                    btn.setLayoutParams(params);
                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    btn.setTag(1);
                                    btn.setText("<<");
                                    btn.setHint("First Page");
                                    btn.setOnClickListener(v -> {
                                        int page = (Integer) v.getTag();
                                        RefreshMethod(page);
                                    });
                                    vwPager.addView(btn);
                                    //ADD BUTTON FOR PREVIOUS PAGES
                                    for (int i = myPage - 1; i < myPage; i++) {
                                        // The loop runs once, for the page just before the current
                                        // one; the i > 0 check keeps page 0 out.
                                        if (i > 0) {
                                            Button btn1 = new Button(curActivity);
                                            btn1.setLayoutParams(params);
                                            btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn1.setTag(i);
                                            btn1.setText(String.valueOf(i));
                                            btn1.setHint("Page " + i);
                                            btn1.setOnClickListener(v -> {
                                                int page = (Integer) v.getTag();
                                                RefreshMethod(page);
                                            });
                                            vwPager.addView(btn1);
                                        }
                                    }
                                    // The current page button uses the button_normal style and has
                                    // no click listener; both branches build the same button.
                                    if (myPage == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btn1 = new Button(curActivity);
                                        btn1.setLayoutParams(params);
                                        btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btn1.setTag(pagenum);
                                        btn1.setText(String.valueOf(pagenum));
                                        btn1.setHint("Page " + pagenum);
                                        vwPager.addView(btn1);
                                    } else {
                                        Button btn1 = new Button(curActivity);
                                        btn1.setLayoutParams(params);
                                        btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btn1.setTag(pagenum);
                                        btn1.setText(String.valueOf(pagenum));
                                        btn1.setHint("Page " + pagenum);
                                        vwPager.addView(btn1);
                                    }
                                } else {
                                    // On page 1 there is no "<<" or previous button, so the row
                                    // starts with the current page, for example [1] 2 >>.
                                    Button btn1 = new Button(curActivity);
                                    btn1.setLayoutParams(params);
                                    btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    btn1.setTag(pagenum);
                                    btn1.setText(String.valueOf(pagenum));
                                    btn1.setHint("Page " + pagenum);
                                    vwPager.addView(btn1);
                                }
                                //ADD BUTTON FOR NEXT PAGES
                                for (int i = pagenum + 1; i < lastPage; i++) {
                                    // At most one following page is added (i < pagenum + 2), and
                                    // only if it exists; on the last page none is added.
                                    if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btn1 = new Button(curActivity);
                                        btn1.setLayoutParams(params);
                                        btn1.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btn1.setTag(i);
                                        btn1.setText(String.valueOf(i));
                                        btn1.setHint("Page " + i);
                                        btn1.setOnClickListener(v -> {
                                            int page = (Integer) v.getTag();
                                            RefreshMethod(page);
                                        });
                                        vwPager.addView(btn1);
                                    }
                                }
                                //ADD BUTTON FOR MORE PAGES
                                if (pagenum < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                    // The ">>" button is tagged with TOTAL_PAGES and is left out
                                    // on the last page.
                                    Button btn = new Button(curActivity);
                                    btn.setLayoutParams(params);
                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    btn.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                    btn.setText(">>");
                                    btn.setHint("Last Page");
                                    btn.setOnClickListener(v -> {
                                        int page = (Integer) v.getTag();
                                        RefreshMethod(page);
                                    });
                                    vwPager.addView(btn);
                                }
                            }
                        } else {
                            // With no page count, the pager is cleared and the footer shows how
                            // many rows came back.
                            vwPager.removeAllViews();
                            txtFooter.setText(Html.fromHtml("Records <b>" + result.size() + "</b>"));
                        }
                        // Plug the adapter into the RecyclerView
                        objAdapter = new RecyclerDOCHeadersAdapter(result,session.VATINDICATOR);
                        listDoc.setAdapter(objAdapter);
                      
                        objAdapter.setOnClickListener(new RecyclerDOCHeadersAdapter.ClickListener() {
                            //OPEN FOR EDIT
                            public void onItemClick(View v, int position) {
                                // A null header or an empty DOCNO stops here with an error instead
                                // of opening the details screen.
                                DOCHeader curItem = result.get(position);
                                try {
                                    if (curItem == null || curItem.DOCNO.isEmpty()) {
                                        StatusView(false, "");
                                        ErrorDialog("Please select a valid document.");
                                        return;
                                    }
                                    //START ACTIVITY
                                    Intent objIntent = new Intent(curActivity, DocumentDetailsActivity.class);
                                    // Started through launchActivity so that returning reloads the
                                    // list and handles the Status, Message or MSG extras.
                                    objIntent.putExtra("TXTP", TXTP);
                                    objIntent.putExtra("HEADER", curItem);
                                    launchActivity.launch(objIntent);
                                } catch (Exception cve) {
                                    StatusView(false, "");
                                    Log.e(TAG, "Unexpected error", cve);
                                    ErrorDialog(getString(R.string.msg_unexpected_error));
                                }
                            }

                            //OPEN PDF PREVIEW
                            public void onPDF(View v, int position) {
                                DOCHeader SelectedItem = result.get(position);
                                try {
                                    if (SelectedItem == null || SelectedItem.DOCNO.isEmpty()) {
                                        StatusView(false, "");
                                        ErrorDialog("Please select a valid document.");
                                        return;
                                    }
                                    //GENERATE ORDER/QUOTATION
                                    String CRD_URL = GLOBAL_SESSION.connection.ServerURL + "V1/Local-Order-File/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/" + SelectedItem.TXTP + "/" + SelectedItem.DOCNO + "?output=D&usercode=" + GLOBAL_SESSION.CURRENT_USERCODE;
                                    CRD_URL += "&client=" + GLOBAL_SESSION.CurrentProfile.ServerCode + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase() + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();
                                    // A malformed URL throws MalformedURLException, which the
                                    // catch below turns into the generic error dialog.
                                    URL URL_FINAL = new URL(CRD_URL);
                                    Utils.OpenPDF(curActivity, URL_FINAL, launchActivity);
                                } catch (Exception cve) {
                                    StatusView(false, "");
                                    Log.e(TAG, "Unexpected error", cve);
                                    ErrorDialog(getString(R.string.msg_unexpected_error));
                                }
                            }

                            //PRINT SLIP
                            public void onSlip(View v, int position) {
                                // Validates the row like the other actions, then hands it to
                                // PrintingSale, which shows its own progress dialog.
                                DOCHeader SelectedItem = result.get(position);
                                try {
                                    if (SelectedItem == null || SelectedItem.DOCNO.isEmpty()) {
                                        StatusView(false, "");
                                        ErrorDialog("Please select a valid document.");
                                        return;
                                    }
                                    //PRINTING COMES HERE
                                    PrintingSale(SelectedItem);
                                } catch (Exception cve) {
                                    StatusView(false, "");
                                    Log.e(TAG, "Unexpected error", cve);
                                    ErrorDialog(getString(R.string.msg_unexpected_error));
                                }
                            }
                        });
                        // The list is shown only when the page returned rows; otherwise the empty
                        // panel appears.
                        ShowRecords((!result.isEmpty()));
                        // A non-empty ErrorMessage on the connection is shown even when rows were
                        // displayed.
                        if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                            ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                        }
                    } catch (Exception cve) {
                        // Any failure while building the pager or adapter hides the list and shows
                        // the exception message.
                        ShowRecords(false);
                        StatusView(false, "");
                        ErrorDialog(cve.getMessage());
                    }
              }
              @Override
              public void onError(@NonNull Throwable e) {
                  // The callable catches its own exceptions, so this runs only for errors raised
                  // by Rx itself.
                  Log.e(TAG, "Unexpected error", e);
                  ErrorDialog(getString(R.string.msg_unexpected_error));
              }
              @Override
              public void onComplete() {}
          });
    }

    /**
     * Downloads a PDF from CRD_URL into SYSTEM_DIR on the io thread and opens it through
     * Utils.OpenPDF on success. Codes in the result map: "0" ready, "1" download or save failure,
     * "E-0006" no profile or an exception.
     */
    private void OpenPDFRecord(String CRD_URL, String TXTP) {
        StatusView(true, "Downloading...");
        // The name is built once here from the type and a formatted timestamp, so the download and
        // the opening step use the same File object.
        File myfile = new File(GLOBAL_SESSION.SYSTEM_DIR, TXTP + GLOBAL_SESSION.DTO.format(new Date()) + ".pdf");
        Observable.fromCallable(() -> {
                SparseArray<String> results = new SparseArray<>();
                try {
                    // Without a registered profile nothing is requested, and E-0006 is reported.
                    if (GLOBAL_SESSION.CurrentProfile == null) {
                        results.put(0, "E-0006");
                        results.put(1, "Sorry, App is Not Registered!");
                        return results;
                    }
                    Log.e("CRD_URL", CRD_URL);
                    //Delete Old File if available
                    try {
                        // An existing file of the same name is deleted first; a failed delete is
                        // only logged and the download still goes ahead.
                        if (myfile.exists()) {
                            boolean deleted = myfile.delete();
                            if (deleted)
                                Log.i("PDF_DELETE", "file deleted :" + myfile.getPath());
                            else
                                Log.e("PDF_DELETE", "file not deleted :" + myfile.getPath());
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                    //REQUEST FOR THE PDF
                    URL url = new URL(CRD_URL);
                    // The request runs synchronously with OkHttp, which is why it must stay on the
                    // io scheduler and never on the main thread.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    //Save The PDF
                    if (response.code() == 200) {
                        // Only HTTP 200 is saved; the body is streamed to the file in 4096-byte
                        // chunks, and try-with-resources closes both streams.
                        try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(myfile)) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                            // The existence check after writing decides between "Ready" and the
                            // tracker failure message.
                            if (myfile.exists()) {
                                results.put(0, "0");
                                results.put(1, "Ready");
                            } else {
                                results.put(0, "1");
                                results.put(1, "Oops, Failed to generate file[Tracker]!!");
                            }
                        } catch (IOException e) {
                            // A write failure keeps the server's status message in the text, after
                            // an HTML line break, for the dialog.
                            results.put(0, "1");
                            results.put(1, "Oops, Error saving file.<br/>" + response.message());
                        }
                    } else {
                        results.put(0, "1");
                        results.put(1, "Oops, Failed to generate file.<br/>" + response.message());
                    }
                } catch (Exception cve) {
                    cve.fillInStackTrace();
                    // Any other exception, including connection failures, becomes E-0006 with a
                    // friendly message and an empty slot 2.
                    results.put(0, "E-0006");
                    results.put(1, UserMessage.friendly(cve));
                    results.put(2, "");
                }
                return results;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {}
                @Override
                public void onNext(@NonNull SparseArray<String> results) {
                    try {
                        StatusView(false, "");
                        // Missing keys read as empty, so an empty code shows the message directly;
                        // "0" opens the file and any other code shows the message.
                        String result_code = Utils.Number_Map_String(results, 0);
                        String result_message = Utils.Number_Map_String(results, 1);
                        if (result_code.isEmpty()) {
                            ErrorDialog(result_message);
                            return;
                        }
                        //EXTRACT STATUS CODE*******************************************************
                        boolean success = result_code.equalsIgnoreCase("0");
                        if (success) {
                            Utils.OpenPDF(curActivity, myfile, launchActivity);
                        } else {
                            ErrorDialog(result_message);
                        }
                    } catch (Exception cve) {
                        ErrorDialog(UserMessage.friendly(cve));
                    }
                }
                @Override
                public void onError(@NonNull Throwable e) {
                    ErrorDialog(UserMessage.friendly(e));
                }
                @Override
                public void onComplete() {}
            });
    }

    /**
     * Shows a blocking "Printing" dialog, builds one slip for the document on the io thread, then
     * starts PrintLoop at slip 0 on the main thread. mySlips is cleared first so slips from an
     * earlier print are not repeated.
     */
    private void PrintingSale(DOCHeader myDOC) {
        //PROCESSING DIALOG
        BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        // The listener returns true for Back, so the loader cannot be dismissed by the user; only
        // onNext dismisses it.
        xDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        TextView msg = xDialog.findViewById(R.id.StatusMessage);
        ImageButton no = xDialog.findViewById(R.id.btnClose);
        no.setVisibility(View.GONE);
        msg.setText(Html.fromHtml("Printing The Slip..."));
        xDialog.show();
        //START PRINTING
        mySlips.clear();
        // The branch, company, rep, till and detail lines are all fetched from the connection
        // before the slip is built.
        Observable.fromCallable(() -> {
                SparseArray<String> results = new SparseArray<>();
                try {
                    /*DOCUMENT HEADER*/
                    if (myDOC != null) {
                        /*BRANCH*/
                        curBranch = GLOBAL_SESSION.connection.GetBranch(myDOC.BRANCH);
                        /*Company*/
                        curCompany = GLOBAL_SESSION.connection.GetCompany(myDOC.CO);
                        /*Rep*/
                        curRep = GLOBAL_SESSION.connection.GetSaleRep(myDOC.SALESREP);
                        /*Till*/
                        curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(myDOC.TILLNO);
                        /*DETAILS*/
                        List<DOCDetails> myDocDetails = GLOBAL_SESSION.connection.GetDocumentDetails(myDOC.CO, myDOC.BRANCH, myDOC.TXTP, myDOC.DOCNO);
                        // The branch parameter at index 109 is passed on to Sale_Slip as its
                        // grouping argument.
                        String isGrouped = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,109);
                        /*FETCHED*/
                        StringBuilder ESC_CODES = LitePrinter.Sale_Slip(1, myDOC.TOTALVAT, "Y", myDOC, myDocDetails, curPOSTill, curBranch, curCompany, curRep,isGrouped,GLOBAL_SESSION.PRINTER_DEVICE);
                        // One slip per document; PrintLoop still walks mySlips by index, so more
                        // slips added here would print in order.
                        mySlips.add(ESC_CODES);
                    }
                    // "0" is reported even when myDOC is null; PrintLoop then finds no slips and
                    // shows "Done Printing".
                    results.put(0, "0");
                    results.put(1, "Ready");
                } catch (Exception cve) {
                    cve.fillInStackTrace();
                    results.put(0, "E-PRINT");
                    results.put(1, "Exception: "+cve.getMessage());
                }
                return results;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {}
                @Override
                public void onNext(@NonNull SparseArray<String> results) {
                    // Any code other than "0" shows the message text (or takes the "X" path)
                    // instead of printing.
                    StatusView(false, "");
                    try {
                        if (Utils.Number_Map_String(results, 0).equalsIgnoreCase("0")) {
                            //START PRINTING
                            print_line = 0;
                            PrintLoop(myDOC.DOCNO);
                        } else {
                            boolean portalPrinter = Utils.Number_Map_String(results, 0).equalsIgnoreCase("X");
                            if (portalPrinter) {
                                ResetSunmiService();
                            } else {
                                DialogListenerCallback dcListener = new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {}
                                    @Override
                                    public void onError(Throwable e) {}
                                };
                                ErrorDialog(Utils.Number_Map_String(results, 1), dcListener);
                            }
                        }
                    } catch (Exception cve) {
                        ErrorDialog(cve.getMessage());
                    }
                    // The loader closes after PrintLoop has made its first attempt, which may
                    // already have shown a result dialog.
                    xDialog.dismiss();
                }
                @Override
                public void onError(@NonNull Throwable e) {
                    // The loader is not dismissed on this path; only the error dialog is shown.
                    ErrorDialog(e.getMessage());
                }
                @Override
                public void onComplete() {}
            });
    }
    //PRINT TO ESC/POS PRINTER
    private void PrintLoop(String ID) {
        // Prints mySlips[print_line] to the printer type named by PRINTER_DEVICE. Each success
        // raises print_line and calls itself again, and an index past the end shows "Done
        // Printing". A failure sets print_line to the list size when its dialog closes, so nothing
        // else continues.
        try {
            // For example, with one slip: the first call prints index 0, a success sets print_line
            // to 1, and the next call falls to "Done Printing".
            if ((mySlips.size() > print_line)) {
                StringBuilder curSlip = mySlips.get(print_line);
                // The printer helper is created on first use from the inherited Context, service
                // and callback fields, then reused.
                if(myPrinter == null) {
                    myPrinter = new MyPrinter(curActivity, woyouService, callback);
                }
                // The device name is uppercased, so a stored "cpcl_bt" matches the "CPCL_BT" case.
                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()) {
                    case "CPCL_WIFI":
                        /*CPCL LABEL WIFI PRINTER*/
                        int ret_code = cpcl.PrinterHelper.portOpenWIFI(curActivity,GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
                        // portOpenWIFI returns 0 for an open port; paper type and size must be set
                        // before the slip commands are sent.
                        if (ret_code == 0) {
                            //SET PAPER SIZE
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE,GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            // Print_CPCL reports "0" in slot 0 when the slip's commands were
                            // accepted; otherwise slot 1 carries the reason shown after "Oops".
                            SparseArray<String> results = LitePrinter.Print_CPCL(curSlip.toString());
                            if(Utils.Number_Map_String(results,0).equalsIgnoreCase("0")){
                                // Feeds paper after the slip; Print() must return a positive value
                                // for the slip to count as printed.
                                cpcl.PrinterHelper.Postfeed("1");
                                ret_code = cpcl.PrinterHelper.Print();
                                if (ret_code > 0) {
                                    print_line += 1;
                                    PrintLoop(ID);
                                } else {
                                    //DIALOG = COMPLETE
                                    DialogListenerCallback dcListener = new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            // These callbacks run when the dialog closes; pushing
                                            // print_line to the end stops any later PrintLoop call
                                            // from printing more.
                                            print_line = mySlips.size();//END THE PRINT
                                        }
                                        @Override
                                        public void onError(Throwable e) {
                                            print_line = mySlips.size();//END THE PRINT
                                        }
                                    };
                                    ErrorDialog("Failed To Print", dcListener);
                                }
                            } else {
                                //DIALOG = COMPLETE
                                DialogListenerCallback dcListener = new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size();//END THE PRINT
                                    }
                                    @Override
                                    public void onError(Throwable e) {
                                        print_line = mySlips.size();//END THE PRINT
                                    }
                                };
                                ErrorDialog("Oops" + Utils.Number_Map_String(results,1), dcListener);
                            }
                            // The port is closed after every attempt that opened it, whether or
                            // not printing worked; a port that failed to open is not closed.
                            PrinterHelper.portClose();
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            ErrorDialog("Failed To Connect To The Printer", dcListener);
                        }
                        break;
                    case "CPCL_BT":
                        /*CPCL LABEL BLUETOOTH PRINTER*/
                        ret_code = cpcl.PrinterHelper.portOpenBT(curActivity,GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS);
                        // Same steps as the Wi-Fi case, with the port opened over Bluetooth at the
                        // configured address.
                        if (ret_code == 0) {
                            //SET PAPER SIZE
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE,GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> results = LitePrinter.Print_CPCL(curSlip.toString());
                            if(Utils.Number_Map_String(results,0).equalsIgnoreCase("0")){
                                cpcl.PrinterHelper.Postfeed("1");
                                ret_code = cpcl.PrinterHelper.Print();
                                if (ret_code > 0) {
                                    print_line += 1;
                                    PrintLoop(ID);
                                } else {
                                    //DIALOG = COMPLETE
                                    DialogListenerCallback dcListener = new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            print_line = mySlips.size();//END THE PRINT
                                        }
                                        @Override
                                        public void onError(Throwable e) {
                                            print_line = mySlips.size();//END THE PRINT
                                        }
                                    };
                                    ErrorDialog("Failed To Print", dcListener);
                                }
                            } else {
                                //DIALOG = COMPLETE
                                DialogListenerCallback dcListener = new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size();//END THE PRINT
                                    }
                                    @Override
                                    public void onError(Throwable e) {
                                        print_line = mySlips.size();//END THE PRINT
                                    }
                                };
                                ErrorDialog("Oops" + Utils.Number_Map_String(results,1), dcListener);
                            }
                            PrinterHelper.portClose();
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            ErrorDialog("Failed To Connect To The Printer", dcListener);
                        }
                        break;
                    case "CPCL_USB":
                        /*CPCL LABEL USB PRINTER*/
                        UsbDevice usb_Device = Utils.getUSB_Device(curActivity,GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID, GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID);
                        // The USB device is looked up by the configured product and vendor ids,
                        // then opened; the print steps match the Wi-Fi case.
                        ret_code = cpcl.PrinterHelper.portOpenUSB(curActivity,usb_Device);
                        if (ret_code == 0) {
                            //SET PAPER SIZE
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE,GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> results = LitePrinter.Print_CPCL(curSlip.toString());
                            if(Utils.Number_Map_String(results,0).equalsIgnoreCase("0")){
                                cpcl.PrinterHelper.Postfeed("1");
                                ret_code = cpcl.PrinterHelper.Print();
                                if (ret_code > 0) {
                                    print_line += 1;
                                    PrintLoop(ID);
                                } else {
                                    //DIALOG = COMPLETE
                                    DialogListenerCallback dcListener = new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            print_line = mySlips.size();//END THE PRINT
                                        }
                                        @Override
                                        public void onError(Throwable e) {
                                            print_line = mySlips.size();//END THE PRINT
                                        }
                                    };
                                    ErrorDialog("Failed To Print", dcListener);
                                }
                            } else {
                                //DIALOG = COMPLETE
                                DialogListenerCallback dcListener = new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size();//END THE PRINT
                                    }
                                    @Override
                                    public void onError(Throwable e) {
                                        print_line = mySlips.size();//END THE PRINT
                                    }
                                };
                                ErrorDialog("Oops" + Utils.Number_Map_String(results,1), dcListener);
                            }
                            PrinterHelper.portClose();
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            ErrorDialog("Failed To Connect To The Printer", dcListener);
                        }
                        break;
                    case "NET":
                        // Network printing reports through a map: CODE "0" is success and MSG
                        // explains a failure.
                        HashMap<String, String> results = curActivity.myPrinter.Print_Raw_Slip(ID, curSlip, null);
                        if (Utils.Map_String(results,"CODE").equalsIgnoreCase("0")) {
                            //CONTINUE FOLLOWING RECEIPTS
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                // With ASK_TO_CUT_SLIP on, the next slip waits for this dialog; OK
                                // and the close button both just dismiss it.
                                BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                xDialog.setContentView(R.layout.dialog_button1);
                                TextView msg = xDialog.findViewById(R.id.message);
                                TextView title = xDialog.findViewById(R.id.title);
                                ImageButton no = xDialog.findViewById(R.id.btnClose);
                                Button YES = xDialog.findViewById(R.id.btnYes);
                                YES.setText("[OK]");// title,message
                                no.setOnClickListener(view -> xDialog.dismiss());
                                YES.setOnClickListener(v -> xDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                // Advancing on dismiss, not on a button, means every way of
                                // closing the dialog moves on to the next slip.
                                xDialog.setOnDismissListener(dialog -> {
                                    print_line += 1;
                                    PrintLoop(ID);
                                });
                                xDialog.show();
                            } else {
                                // Without the cut prompt the next slip starts at once.
                                print_line += 1;
                                PrintLoop(ID);
                            }
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            // A failure shows MSG after "Oops" and ends the run when the dialog
                            // closes.
                            ErrorDialog("Oops" + Utils.Map_String(results,"MSG"), dcListener);
                        }
                        break;
                    case "BT":
                        // getBytes() uses the platform default charset, so the slip text is sent
                        // in that encoding.
                        byte[] data = curSlip.toString().getBytes();
                        // Bluetooth printing follows the same CODE, cut-prompt and failure flow as
                        // the network case.
                        HashMap<String, String> btResults = myPrinter.BTPrintData(data);
                        if (Utils.Map_String(btResults,"CODE").equalsIgnoreCase("0")) {
                            //CONTINUE FOLLOWING RECEIPTS
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                xDialog.setContentView(R.layout.dialog_button1);
                                TextView msg = xDialog.findViewById(R.id.message);
                                TextView title = xDialog.findViewById(R.id.title);
                                ImageButton no = xDialog.findViewById(R.id.btnClose);
                                Button YES = xDialog.findViewById(R.id.btnYes);
                                YES.setText("[OK]");// title,message
                                no.setOnClickListener(view -> xDialog.dismiss());
                                YES.setOnClickListener(v -> xDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                xDialog.setOnDismissListener(dialog -> {
                                    print_line += 1;
                                    PrintLoop(ID);
                                });
                                xDialog.show();
                            } else {
                                print_line += 1;
                                PrintLoop(ID);
                            }
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            ErrorDialog("Oops" + Utils.Map_String(btResults,"MSG"), dcListener);
                        }
                        break;
                    case "USB":
                        // A plain USB printer is always refused, and the run ends when the dialog
                        // closes.
                        ErrorDialog("USB Printer["+GLOBAL_SESSION.PRINTER_DEVICE+"] Not Supported!!",new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                print_line = mySlips.size();//END THE PRINT
                            }
                            @Override
                            public void onError(Throwable e) {
                                print_line = mySlips.size();//END THE PRINT
                            }
                        });break;
                    case "SUNMI":
                        // Same success, cut-prompt and failure flow as the network case, through a
                        // different myPrinter call.
                        HashMap<String, String> sunmiResults = curActivity.myPrinter.Print_Woyou_Slip(ID, curSlip, null);
                        if (Utils.Map_String(sunmiResults,"CODE").equalsIgnoreCase("0")) {
                            //CONTINUE FOLLOWING RECEIPTS
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                xDialog.setContentView(R.layout.dialog_button1);
                                TextView msg = xDialog.findViewById(R.id.message);
                                TextView title = xDialog.findViewById(R.id.title);
                                ImageButton no = xDialog.findViewById(R.id.btnClose);
                                Button YES = xDialog.findViewById(R.id.btnYes);
                                YES.setText("[OK]");// title,message
                                no.setOnClickListener(view -> xDialog.dismiss());
                                YES.setOnClickListener(v -> xDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                xDialog.setOnDismissListener(dialog -> {
                                    print_line += 1;
                                    PrintLoop(ID);
                                });
                                xDialog.show();
                            } else {
                                print_line += 1;
                                PrintLoop(ID);
                            }
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            ErrorDialog("Oops" + Utils.Map_String(sunmiResults,"MSG"), dcListener);
                        }
                        break;
                    case "HK716":
                        // Same flow again, through another myPrinter call that also returns CODE
                        // and MSG.
                        HashMap<String, String> hk716Results = curActivity.myPrinter.Print_HK716_Slip(ID, curSlip, null);
                        if (Utils.Map_String(hk716Results,"CODE").equalsIgnoreCase("0")) {
                            //CONTINUE FOLLOWING RECEIPTS
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                xDialog.setContentView(R.layout.dialog_button1);
                                TextView msg = xDialog.findViewById(R.id.message);
                                TextView title = xDialog.findViewById(R.id.title);
                                ImageButton no = xDialog.findViewById(R.id.btnClose);
                                Button YES = xDialog.findViewById(R.id.btnYes);
                                YES.setText("[OK]");// title,message
                                no.setOnClickListener(view -> xDialog.dismiss());
                                YES.setOnClickListener(v -> xDialog.dismiss());
                                title.setText(Html.fromHtml("Receipt!!"));
                                msg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                xDialog.setOnDismissListener(dialog -> {
                                    print_line += 1;
                                    PrintLoop(ID);
                                });
                                xDialog.show();
                            } else {
                                print_line += 1;
                                PrintLoop(ID);
                            }
                        } else {
                            //DIALOG = COMPLETE
                            DialogListenerCallback dcListener = new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            };
                            ErrorDialog("Oops" + Utils.Map_String(hk716Results,"MSG"), dcListener);
                        }
                        break;
                    default:
                        // Distinguishes a configured but unknown device from no device at all;
                        // both end the run when the dialog closes.
                        if(!GLOBAL_SESSION.PRINTER_DEVICE.isEmpty()){
                            //*DIALOG = COMPLETE
                            ErrorDialog("Printer["+GLOBAL_SESSION.PRINTER_DEVICE+"] Not Supported!!",new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            });
                        } else {
                            //*DIALOG = COMPLETE
                            ErrorDialog("Please Setup Printer!!",new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                                @Override
                                public void onError(Throwable e) {
                                    print_line = mySlips.size();//END THE PRINT
                                }
                            });
                        }
                }
            } else {
                // Reached once print_line passes the last slip, including when mySlips was empty
                // from the start.
                SuccessDialog("Done Printing");
            }
        } catch (Exception cve) {
            // Unexpected errors, for example a null PRINTER_DEVICE, show their message; print_line
            // is left as it was.
            ErrorDialog(cve.getMessage());
        }
    }
    //endregion
}
