/*
 * Lets the user search and page through sales reps and hands the chosen one back to the calling
 * screen as an activity result. onCreate reads the launch extras and fills in defaults, then
 * builds the header, empty-state, footer and list controls, and loads page 1. RefreshMethod
 * fetches one page of reps from the shared GLOBAL_SESSION.connection on an IO thread. Back on the
 * main thread it rebuilds the page buttons, footer and list adapter, and tapping a rep finishes
 * the screen with it. While the screen is resumed, a broadcast receiver swaps the cloud icon
 * according to "network_status" broadcasts, and NetworkCheckService is started and stopped
 * alongside it.
 */
package com.solrinix.gensaleorders.view;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerSysRepSelAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Both ways out report RESULT_OK, so callers must tell them apart by the "Status" extra. It is "0"
 * with a SYSSALESREP extra after a pick, and "101" with no rep after the back key or the header
 * button.
 */
public class SelectRepActivity extends MyAppActivity {

    private static final String TAG = "SelectRepActivity";
    private ImageView               imgLogo;

    private LinearLayout vwPager;
    private View EmptyView;

    /**
     * Page size sent with every GetSaleReps call, so one request asks for at most 12 reps.
     */
    private final int pagemax = 12;
    /**
     * Set to this in onCreate before any loader runs. The loaders, the receiver and the click
     * listeners use it as their context and to finish the screen.
     */
    private MyAppActivity       curActivity = null;
    private LOCAL_SESSION        session;

    private RecyclerSysRepSelAdapter objAdapter;
    private TextInputEditText edtWords;

    /**
     * Taken from the SELECTABLE extra. In this class it only switches the header title between
     * "Select" and "View".
     */
    private boolean               SELECTABLE = true;
    /**
     * Search words. They are seeded from the WORD extra and shown in the edit box, then replaced
     * by the trimmed box text when Enter or Search is pressed.
     */
    private String                query = "";
    private String            PRICECODE = "";
    private String              WH = "";
    /**
     * Returned unchanged in the TXTP extra of the selection result. The caller gets back the value
     * it passed, or "DEBQOT" if it passed none.
     */
    private String              TXTP = "DEBQOT";

    private TextView              MessageEmpty;
    private RecyclerView         listDoc;

    TextView                txtFooter ;

    /**
     * Page asked for by the latest RefreshMethod call. Pull-to-refresh reloads this page instead
     * of going back to page 1.
     */
    private int           last_page = 1;
    private SwipeRefreshLayout 	swipeRefreshLayout;

    /**
     * Finishes with RESULT_OK and Status "101" and no rep, which is how the caller learns that
     * nothing was chosen.
     */
    void Out()  {
        Intent ret = new Intent();
        ret.putExtra("Status","101");
        setResult(Activity.RESULT_OK, ret);
        curActivity.finish();
    }


    /**
     * Must run after curActivity and session are set, because the reload branch reads
     * session.APP_ID and session.USERCODE. An extra only overrides its field when its key is
     * present, so a missing key keeps the field's initial value.
     */
    void  DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {   query = extras.getString("WORD");   }
            if (extras.containsKey("PRICECODE")) {   PRICECODE = extras.getString("PRICECODE");   }
            if (extras.containsKey("WH")) {   WH = extras.getString("WH");   }
            if (extras.containsKey("TXTP")) {   TXTP = extras.getString("TXTP");   }
            if (extras.containsKey("SELECTABLE")) {  SELECTABLE = extras.getBoolean("SELECTABLE");   }
        }
        // Reloads the global session and the local parameters when there is no profile, or the
        // profile has no primary database name. This happens before BR_Param is read below.
        if (GLOBAL_SESSION.CurrentProfile == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }

        // An empty PRICECODE falls back to what Utils.Number_Map_String returns for BR_Param and
        // 6, and then to "01" if that is empty too. WH below does the same with 1.
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,6) ;
            if (PRICECODE.isEmpty()) {
                PRICECODE = "01" ;
            }
        }

        if (WH.isEmpty()) {
            WH =  Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,1) ;
            if (WH.isEmpty()) {
                WH = "01" ;
            }
        }

    }


    /**
     * Must run before the first RefreshMethod result arrives, since onNext writes the page counter
     * or the record count into txtFooter.
     */
    void  loadFooter_Controls() {
        txtFooter =  findViewById(com.solrinix.gensaleorders.R.id.txtFooter);
    }

    /**
     * Reads SELECTABLE, so it has to run after DB_INI. The cloud icon set here reflects
     * Utils.isNetworkConnected at build time only, and the receiver replaces it later from
     * broadcasts.
     */
    void  loadHeader_Controls() {

        TextView tvTitle=  findViewById(com.solrinix.gensaleorders.R.id.txtHeader);

        String  Title = "Select" ;
        if (!SELECTABLE) {
            Title = "View" ;
        }
        tvTitle.setText(Html.fromHtml(Title  + " Sale Rep."));

        ImageButton btnBack =  findViewById(com.solrinix.gensaleorders.R.id.btnPower);
        // The header button takes the same exit as the back key: Status "101" and finish.
        btnBack.setOnClickListener(view -> Out());

        imgLogo = findViewById(com.solrinix.gensaleorders.R.id.imgLogo);
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud_cross));
        }

    }


    /**
     * Caches the empty-state views that ShowRecords toggles. It has to run before
     * loadMain_Controls, whose first RefreshMethod call ends in ShowRecords.
     */
    void  loadEmpty_Controls() {
        EmptyView =  findViewById(com.solrinix.gensaleorders.R.id.EmptyForm);
        MessageEmpty =  findViewById(com.solrinix.gensaleorders.R.id.txtEmpty);
        ImageView  imgEmpty = findViewById(com.solrinix.gensaleorders.R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    // ShowRecords
    private void ShowRecords( boolean  do_show) {
        // After each call exactly one of listDoc and EmptyView is visible, chosen by do_show. The
        // empty message is set again on every call.
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (do_show) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the list, pull-to-refresh and the search box, then starts the first load on page 1
     * with the query taken from the extras.
     */
    void  loadMain_Controls() {
        edtWords =  findViewById(com.solrinix.gensaleorders.R.id.edtWords);
        listDoc =  findViewById(com.solrinix.gensaleorders.R.id.lstEvents);


        vwPager =  findViewById(com.solrinix.gensaleorders.R.id.pagePager);
        swipeRefreshLayout = findViewById(com.solrinix.gensaleorders.R.id.swiperefresh);

        //set layout manager for recyclerView
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        //for improving performance
        listDoc.setHasFixedSize(true);
        // set default item animator
        listDoc.setItemAnimator(new DefaultItemAnimator());


        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once because RefreshMethod shows its own loading
            // state through StatusView.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down event of Enter, numpad Enter or Search starts a search. Returning
            // true consumes that event, and every other key returns false so the box handles it as
            // usual.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                // A new search always restarts at page 1, since the old page number may not exist
                // for the new words.
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        // The box is filled before the first load, so the text shown matches the query used for
        // page 1.
        edtWords.setText(query);

        RefreshMethod(1);
        edtWords.requestFocus();

    }


    /**
     * The order of the calls inside the try matters. curActivity and session come before DB_INI,
     * DB_INI comes before the header because of SELECTABLE, and the empty and footer views come
     * before loadMain_Controls, which triggers the first load. Any exception skips the remaining
     * steps and leaves a partly built screen with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.solrinix.gensaleorders.R.layout.activity_select_rep);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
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

    // backKey
    @Override
    public void onBackPressed() {
        // Out() sets the Status "101" result before the activity finishes.
        Out();
        super.onBackPressed();
    }

    /**
     * Reacts only to intents whose action equals "network_status", ignoring case. It reads
     * "server_reachable" and treats a missing extra as unreachable. It is registered in onResume
     * and unregistered in onPause, so updates only arrive while the screen is in the foreground.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null intent or action returns early, which also keeps the equalsIgnoreCase
                // call below from throwing.
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if (!intent.getAction().equalsIgnoreCase("network_status")) {
                    return;
                }

                boolean is_server_up = intent.getBooleanExtra("server_reachable", false);
                try {
                    if (is_server_up) {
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

    /**
     * Registering here and unregistering in onPause pairs each register with one unregister across
     * resume and pause cycles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            final IntentFilter intent_filters = new IntentFilter("network_status");
            // On API 33 and above the overload with an explicit export flag is used, and older
            // versions take the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, intent_filters, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, intent_filters);
            }

            // The checker service is started on every resume and stopped again in onPause.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onResume failed", e);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * If registering failed in onResume, unregisterReceiver throws IllegalArgumentException here.
     * The catch logs it, and stopService is then skipped because it sits later in the same try.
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
     * Records the page, shows a loading status, and calls GetSaleReps(query, page, 12, true) on an
     * RxJava IO thread. Any exception from that call is logged and becomes an empty list, so
     * onNext still runs and shows the empty form instead of onError. The rows are handled on the
     * main thread together with TOTAL_PAGES, PAGE_NUM and ErrorMessage, which are read from the
     * same shared connection.
     */
    private void  RefreshMethod(int page) {

        last_page = page;
        StatusView(true,"Loading Records...");

        // fromCallable defers the database call until subscribe, and subscribeOn moves it off the
        // main thread.
        Observable.fromCallable(() -> {
            List<SysSalesRep> reps = new ArrayList<>();
            try {
                reps = GLOBAL_SESSION.connection.GetSaleReps(query,page,pagemax,true );
            } catch (Exception ex) {
                Log.w(TAG, "Recovered from an unexpected error", ex);
            }

            return  reps;
        })  .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SysSalesRep>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {

                    }

                    @SuppressLint({"SetTextI18n", "NonConstantResourceId"})
                    @Override
                    public void onNext(final List<SysSalesRep> reps) {
                        StatusView(false,"");
                        try {

                            // When the connection reports pages, the footer shows
                            // PAGE_NUM/TOTAL_PAGES and the pager row is rebuilt from scratch.
                            // Otherwise the pager is cleared and the footer shows how many reps
                            // came back.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES  > 0 ) {
                                txtFooter.setText(Html.fromHtml( "<b>" + GLOBAL_SESSION.connection.PAGE_NUM  + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));

                                vwPager.removeAllViews();

                                LinearLayout.LayoutParams params;
                                Button btnTag;

                                params =  new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                // setMargins takes raw pixels, so these gaps do not scale with
                                // screen density.
                                params.setMargins(5, 5, 5, 5);

                                // A single page gets only the footer counter and no buttons. A
                                // page beyond TOTAL_PAGES gets an empty pager row.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES  > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES !=1) {
                                    if (page <= GLOBAL_SESSION.connection.TOTAL_PAGES) {

                                        // Upper bound for the following-page loop. With iC < page
                                        // + 2, that loop adds at most one button, for page + 1.
                                        int MAX = page + 2;

                                        // Example for page 3 of 5: "<<" to 1, "2", "3" with no
                                        // click listener, "4", then ">>" to 5. Page 1 of 5 gives
                                        // "1", "2", ">>", and page 5 of 5 gives "<<", "4", "5".
                                        if (page > 1) {

                                            btnTag = new Button(curActivity);
                                            btnTag.setLayoutParams(params);
                                            btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                            // Every clickable button carries its target page as an
                                            // Integer tag. Its listener casts the tag back to int
                                            // and loads that page.
                                            btnTag.setTag(1) ;
                                            btnTag.setText("<<");
                                            btnTag.setHint("First Page");
                                            btnTag.setOnClickListener(view -> {
                                                int iFrom = (int) view.getTag();
                                                RefreshMethod(iFrom);
                                            });
                                            vwPager.addView(btnTag);

                                            // This loop runs once, adding the button for page - 1
                                            // right after "<<".
                                            for (int iC = (page - 1); iC < page; iC++) {
                                                if (iC > 0 ) {
                                                    btnTag = new Button(curActivity);
                                                    btnTag.setLayoutParams(params);
                                                    btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                                    btnTag.setTag(iC) ;
                                                    btnTag.setText( String.valueOf(iC));
                                                    btnTag.setHint("Page " + iC) ;
                                                    btnTag.setOnClickListener(view -> {
                                                        int iFrom = (int) view.getTag();
                                                        RefreshMethod(iFrom);
                                                    });
                                                    vwPager.addView(btnTag);
                                                }
                                            }

                                            // The current page uses the button_normal background
                                            // and gets no click listener, so tapping it does
                                            // nothing.
                                            if (page == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                btnTag = new Button(curActivity);
                                                btnTag.setLayoutParams(params);
                                                btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                                btnTag.setTag(page) ;
                                                btnTag.setText( String.valueOf(page));
                                                btnTag.setHint("Page " + page) ;
                                                vwPager.addView(btnTag);

                                            } else {

                                                btnTag = new Button(curActivity);
                                                btnTag.setLayoutParams(params);
                                                btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                                btnTag.setTag(page) ;
                                                btnTag.setText( String.valueOf(page));
                                                btnTag.setHint("Page " + page) ;
                                                vwPager.addView(btnTag);
                                            }

                                        } else {

                                            btnTag = new Button(curActivity);
                                            btnTag.setLayoutParams(params);
                                            btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                            btnTag.setTag(page) ;
                                            btnTag.setText( String.valueOf(page));
                                            btnTag.setHint("Page " + page) ;
                                            vwPager.addView(btnTag);

                                        }



                                        // Adds the page + 1 button only while that page is within
                                        // TOTAL_PAGES.
                                        for (int iC = (page + 1); iC < MAX; iC++) {
                                            if (iC <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                btnTag = new Button(curActivity);
                                                btnTag.setLayoutParams(params);
                                                btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                                btnTag.setTag(iC) ;
                                                btnTag.setText( String.valueOf(iC));
                                                btnTag.setHint("Page " + iC) ;
                                                btnTag.setOnClickListener(view -> {
                                                    int iFrom = (int) view.getTag();
                                                    RefreshMethod(iFrom);
                                                });
                                                vwPager.addView(btnTag);
                                            }
                                        }

                                        // ">>" is tagged with TOTAL_PAGES, so it jumps straight to
                                        // the last page. It is left out when the current page is
                                        // already the last one.
                                        if (page < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            btnTag = new Button(curActivity);
                                            btnTag.setLayoutParams(params);
                                            btnTag.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                            btnTag.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES) ;
                                            btnTag.setText(">>");
                                            btnTag.setHint("Last Page") ;
                                            btnTag.setOnClickListener(view -> {
                                                int iFrom = (int) view.getTag();
                                                RefreshMethod(iFrom);
                                            });
                                            vwPager.addView(btnTag);
                                        }
                                    }

                                }

                            } else {
                                vwPager.removeAllViews();
                                // With no page count reported, this number covers only the rows
                                // returned by this one call.
                                txtFooter.setText(Html.fromHtml("Records <b>" + reps.size() + "</b>"));
                            }

                            //create an adapter
                            objAdapter = new RecyclerSysRepSelAdapter(reps);
                            // A fresh adapter is set on every load, so the list shows only the
                            // page just fetched.
                            listDoc.setAdapter(objAdapter);
                            // Tapping a rep with a non-empty RepCode finishes with Status "0", the
                            // TXTP value and the rep itself. A null rep or an empty RepCode shows
                            // an error dialog and keeps the screen open. Any exception while
                            // building the result is shown in a dialog as well.
                            objAdapter.setOnClickListener((v, pos) -> {
                                // pos indexes the list this adapter was built from, which is the
                                // same list reps.
                                SysSalesRep selected = reps.get(pos) ;
                                try {
                                    if (selected == null || selected.RepCode.isEmpty()) {
                                        StatusView(false,"");
                                        Utils.MessageDialog(curActivity,"Error", "Please select a valid sales rep.", 1).show();
                                    } else {
                                        Intent ret = new Intent();
                                        ret.putExtra("Status", "0");
                                        ret.putExtra("TXTP", TXTP);
                                        ret.putExtra("SYSSALESREP", selected);
                                        setResult(Activity.RESULT_OK, ret);
                                        curActivity.finish();
                                    }
                                } catch (Exception ex) {
                                    StatusView(false,"");
                                    Utils.MessageDialog(curActivity,"Error",  ex.getMessage(), 1).show();
                                }

                            });


                            // An empty list, including the one produced when GetSaleReps threw,
                            // switches to the empty form.
                            boolean hasData = true ;
                            if (reps.isEmpty()) {  hasData= false;    }
                            ShowRecords(hasData) ;

                            // A non-empty ErrorMessage on the shared connection is reported
                            // through FatalError after the list or empty form is shown, even when
                            // rows were returned.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(),true);
                            }

                        } catch (Exception ex) {
                            // Any failure while building the pager, footer or adapter falls back
                            // to the empty form and reports the fixed code "X-0013" with the
                            // exception's message.
                            ShowRecords(false) ;
                            StatusView(false,"");
                            FatalError("X-0013",ex.getMessage(),true);
                        }

                    }

                    // Reached only when the callable fails outside its own try, for example when
                    // it returns null, which fromCallable turns into an error. The loading status
                    // is not cleared on this path.
                    @Override
                    public void onError(final Throwable e) {
                        FatalError(e.getMessage(),true);
                    }

                    @Override
                    public void onComplete() {
                        // Nothing to do on completion.
                    }

                });

    }

}
