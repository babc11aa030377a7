/*
 * Searches stock items one page at a time, then either hands the chosen item back to the caller or
 * only shows it. onCreate reads the launch extras, fills any missing price code and warehouse from
 * branch parameters, builds the controls and runs the first search. RefreshMethod queries
 * GLOBAL_SESSION.connection on an IO thread and, back on the main thread, rebuilds the list
 * adapter and a row of page buttons whose clicks call RefreshMethod again. Tapping an item returns
 * it as "RECORD", and the view action opens StockInfo's detail dialog, whose picture opens an
 * image slider from ViewStockImages. Between onResume and onPause a receiver for "network_status"
 * broadcasts swaps the cloud icon while NetworkCheckService runs.
 */
package com.solrinix.gensaleorders.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gensaleorders.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKMstSizes;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.ImageAdapter;
import com.solrinix.genesis_core.view.StockBalanceAdapter;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerStockSelAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewItemsActivity extends MyAppActivity {

    private static final String TAG = "ViewItemsActivity";

    private ImageView imgLogo;

    /**
     * Empty-state panel shown in place of the list by ShowRecords when a search returns no rows or
     * fails while the results are being drawn.
     */
    private View EmptyView;
    private TextView MessageEmpty;

    /**
     * Detail dialog created once, on the first successful StockInfo, and then reused; its content
     * view is set again on every use, so its child views and listeners are rebuilt each time.
     */
    private BoldDialog dialog_view;

    private RecyclerView listDoc;
    private LinearLayout vwPager;
    /**
     * Rows per page passed to SearchStock; with 12 rows per page, 30 matches would need pages 1 to
     * 3.
     */
    private final int pagemax = 12;

    /**
     * Replaced by a new adapter on every completed search, so row clicks always index into the
     * latest result list.
     */
    private RecyclerStockSelAdapter objAdapter;

    /**
     * Shows "page/total" in bold when the server reports pages, otherwise "Records" with the
     * number of rows returned.
     */
    TextView txtFooter;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to this activity in onCreate and used as the Context inside lambdas and observers; it
     * stays null until then.
     */
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    /**
     * Defaults to true when the caller passes no SELECTABLE extra; it picks the header title and
     * decides whether a row click returns the record.
     */
    private boolean SELECTABLE = true;


    private TextInputEditText edtWords;

    /**
     * Search words sent to SearchStock; they start as the WORD extra and are replaced when Enter
     * or Search is pressed in edtWords.
     */
    private String query = "";
    private String PRICECODE = "";
    private String WH = "";
    /**
     * True only when entry 85 of GLOBAL_SESSION.TIL_Access is "Y" in any case; the value is passed
     * to both SearchStock and GetStockDetails.
     */
    private boolean ViewAllStores = false;

    /**
     * Always true; passed to SearchStock as its fifth argument.
     */
    private final boolean GetBalance = true;

    /**
     * Page of the most recent search, kept so that a swipe refresh reloads the same page rather
     * than page 1.
     */
    private int last_page = 1;

    /**
     * Sets Status "0" with RESULT_OK but no RECORD extra, unlike a row selection, and then
     * finishes the screen.
     */
    void Out() {

        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        this.setResult(RESULT_OK, intent);

        curActivity.finish();

    }

    /**
     * Must run before the controls are built, because the first search in loadMain_Controls uses
     * query, PRICECODE, WH and ViewAllStores. Each extra overrides its default only when its key
     * is present.
     */
    void DB_INI() {

        Bundle bd = getIntent().getExtras();

        if (bd != null) {

            if (bd.containsKey("WORD")) {
                query = bd.getString("WORD");
            }

            if (bd.containsKey("PRICECODE")) {
                PRICECODE = bd.getString("PRICECODE");
            }

            if (bd.containsKey("WH")) {
                WH = bd.getString("WH");
            }

            if (bd.containsKey("SELECTABLE")) {
                SELECTABLE = bd.getBoolean("SELECTABLE");
            }

        }


        // When no profile is loaded or its primary database name is empty, the global session is
        // rebuilt from the local session's app id and user code, so that BR_Param and TIL_Access
        // below hold values.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {

            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);

        }


        // Fallback order for the price code: the caller's extra, then entry 6 of the branch
        // parameters, then "01".
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);

            if (PRICECODE.isEmpty()) {
                PRICECODE = "01";
            }

        }


        // Fallback order for the warehouse: the caller's extra, then entry 1 of the branch
        // parameters, then "01".
        if (WH.isEmpty()) {
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);

            if (WH.isEmpty()) {
                WH = "01";
            }

        }


        ViewAllStores = Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 85).equalsIgnoreCase("Y");

    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    /**
     * Title becomes "Select Stock" or "View Stock". The cloud icon starts from a local
     * connectivity check, and networkStatusReceiver replaces it later.
     */
    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);

        String title;

        if (SELECTABLE) {
            title = "Select";
        } else {
            title = "View";
        }

        title = title + " Stock";

        txtHeader.setText(Html.fromHtml(title));

        ImageButton btnPower = findViewById(R.id.btnPower);

        btnPower.setOnClickListener(view -> Out());

        imgLogo = findViewById(R.id.imgLogo);

        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));

        }

    }

    /**
     * The empty-state picture is loaded by Glide from GLOBAL_SESSION.Full_IMAGE_URL_360, showing
     * the loader drawable until the load finishes.
     */
    void loadEmpty_Controls() {

        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);

        ImageView gifImageView = findViewById(R.id.imgEmpty);

        Glide.with(this)
                .load(GLOBAL_SESSION.Full_IMAGE_URL_360)
                .placeholder(R.drawable.loader1)
                .into(gifImageView);

    }

    /**
     * Toggles between the list and the empty panel, so exactly one of the two is visible after
     * every search.
     */
    private void ShowRecords(boolean visible) {

        MessageEmpty.setText(Html.fromHtml("No records found."));

        if (visible) {
            this.listDoc.setVisibility(View.VISIBLE);
            this.EmptyView.setVisibility(View.GONE);
        } else {
            this.listDoc.setVisibility(View.GONE);
            this.EmptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Must be called last in onCreate, because it starts the first search and the search result
     * writes to txtFooter, EmptyView and MessageEmpty.
     */
    void loadMain_Controls() {

        this.edtWords = findViewById(R.id.edtWords);
        this.listDoc = findViewById(R.id.lstEvents);
        this.vwPager = findViewById(R.id.pagePager);
        this.swipeRefreshLayout = findViewById(R.id.swiperefresh);

        this.listDoc.setLayoutManager(new LinearLayoutManager(this));
        this.listDoc.setHasFixedSize(true);
        this.listDoc.setItemAnimator(new DefaultItemAnimator());

        // The swipe spinner is stopped at once because RefreshMethod shows its own loading status;
        // the reload repeats last_page.
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);

        });


        // Only ACTION_DOWN is handled, so one key press starts one search rather than two. A new
        // query always restarts at page 1, because its page count can differ from the previous
        // one.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {

                query = Objects.requireNonNull(edtWords.getText()).toString().trim();

                RefreshMethod(1);

                // Returning true consumes the Enter key, so the field gets no newline.
                return true;
            }
            return false;
        });

        // Setting the text does not fire the key listener, so the initial search has to be started
        // explicitly on the next line.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();

    }

    /**
     * Order matters: the session and extras are read first, the empty, header and footer views are
     * then bound, and loadMain_Controls comes last because it fires the first search. Any failure
     * is logged and shown as a toast, and the screen stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_items);

        try {

            Binding(SplashActivity.class);

            // Hides the status bar for this window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            this.curActivity = this;
            session = new LOCAL_SESSION(this);

            DB_INI();

            loadEmpty_Controls();

            loadHeader_Controls();

            loadFooter_Controls();

            loadMain_Controls();

        } catch (Exception error) {
            Log.e(TAG, "Failed to build the window", error);
            Toast.makeText(this, getString(R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Out sets the result before super.onBackPressed finishes the activity, so the caller still
     * receives Status "0".
     */
    @Override
    public void onBackPressed() {
        Out();
        super.onBackPressed();
    }

    /**
     * Registration here is paired with unregistration in onPause, so the receiver and
     * NetworkCheckService run only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {

            IntentFilter filter = new IntentFilter("network_status");


            // From Android 13 (TIRAMISU), registerReceiver needs an explicit export flag for
            // receivers that are not system-only; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
            } else {
                this.registerReceiver(networkStatusReceiver, filter);
            }

            Intent intent = new Intent(this, NetworkCheckService.class);
            this.startService(intent);

        } catch (Exception error) {
            Log.e(TAG, "onResume failed", error);
            Toast.makeText(this, getString(R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();

        }


    }

    /**
     * If registration in onResume failed, unregisterReceiver throws here; the exception is caught
     * and logged, so onPause still completes.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            this.unregisterReceiver(networkStatusReceiver);
            this.stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception error) {
            Log.e(TAG, "onPause failed", error);

        }

    }

    /**
     * Records the page first, so that a swipe refresh or a later failure retry uses it. The
     * loading status stays up until onNext clears it.
     */
    private void RefreshMethod(int page) {

        last_page = page;

        StatusView(true, "Loading Records...");

        // Exceptions from SearchStock are logged and an empty list is emitted instead, so onNext
        // still runs and reports any server message through connection.ErrorMessage. If
        // SearchStock returns null, fromCallable signals an error and onError runs instead of
        // onNext.
        Observable.fromCallable(() -> {

                    List<StkMaster> stock = new ArrayList<>();

                    try {


                        // An account-specific price code on the local session takes precedence
                        // over PRICECODE.
                        String price = !session.ACCOUNT_PRICECODE.isEmpty() ? session.ACCOUNT_PRICECODE : PRICECODE;

                        stock = GLOBAL_SESSION.connection.SearchStock(session.ACCOUNT, price, WH, query,
                                GetBalance,
                                false, true, false, ViewAllStores,
                                true, page, pagemax, true);

                    } catch (Exception error) {
                        Log.w(TAG, "Recovered from an unexpected error", error);

                    }

                    return (stock);

                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<StkMaster>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<StkMaster> stock) {
                        StatusView(false, "");

                        try {

                            // PAGE_NUM and TOTAL_PAGES are read from the shared connection after
                            // SearchStock has run. When TOTAL_PAGES is 0, the footer shows only
                            // the size of the returned list, and the pager row is cleared.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {

                                String PAGES_INFO = "<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>";

                                txtFooter.setText(Html.fromHtml(PAGES_INFO));

                                vwPager.removeAllViews();

                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                layoutParams.setMargins(5, 5, 5, 5);

                                Button button;

                                // Page buttons: first, previous, current, next and last
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {

                                    if (page <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        // With endpage = page + 2, the loop further down adds at
                                        // most one following page. Example, page 3 of 7: "<<",
                                        // "2", "3", "4", ">>".
                                        int endpage = page + 2;


                                        // "<<" and the previous-page button appear only from page
                                        // 2 on. Each clickable button stores its target page as an
                                        // Integer tag, which the click handler unboxes.
                                        if (page > 1) {

                                            button = new Button(curActivity);
                                            button.setLayoutParams(layoutParams);
                                            button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            button.setTag(1);

                                            button.setText("<<");
                                            button.setHint("First Page");

                                            button.setOnClickListener(view -> {

                                                int val = (int) view.getTag();

                                                RefreshMethod(val);

                                            });

                                            vwPager.addView(button);


                                            // Runs once, for page - 1; the i > 0 check always
                                            // holds here because page is greater than 1.
                                            for (int i = (page - 1); i < page; i++) {

                                                if (i > 0) {
                                                    button = new Button(curActivity);
                                                    button.setLayoutParams(layoutParams);
                                                    button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    button.setTag(i);

                                                    button.setText(String.valueOf(i));
                                                    button.setHint("Page " + i);

                                                    button.setOnClickListener(view -> {

                                                        int val = (int) view.getTag();

                                                        RefreshMethod(val);

                                                    });


                                                    vwPager.addView(button);
                                                }

                                            }


                                            // The current page uses the button_normal background
                                            // and gets no click listener, so tapping it does
                                            // nothing.
                                            if (page == GLOBAL_SESSION.connection.TOTAL_PAGES) {

                                                button = new Button(curActivity);
                                                button.setLayoutParams(layoutParams);
                                                button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                button.setTag(page);

                                                button.setText(String.valueOf(page));
                                                button.setHint("Page " + page);

                                                vwPager.addView(button);

                                            } else {

                                                button = new Button(curActivity);
                                                button.setLayoutParams(layoutParams);
                                                button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                button.setTag(page);

                                                button.setText(String.valueOf(page));
                                                button.setHint("Page " + page);

                                                vwPager.addView(button);

                                            }


                                        } else {
                                            // Reached only on page 1, where there is no "<<" or
                                            // previous button. Example, page 1 of 2: "1", "2",
                                            // ">>".
                                            button = new Button(curActivity);
                                            button.setLayoutParams(layoutParams);
                                            button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            button.setTag(page);

                                            button.setText(String.valueOf(page));
                                            button.setHint("Page " + page);

                                            vwPager.addView(button);

                                        }

                                        // Adds page + 1 only when it exists; on the last page this
                                        // loop adds nothing.
                                        for (int i = (page + 1); i < (endpage); i++) {

                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                button = new Button(curActivity);
                                                button.setLayoutParams(layoutParams);
                                                button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                button.setTag(i);

                                                button.setText(String.valueOf(i));
                                                button.setHint("Page " + i);

                                                button.setOnClickListener(view -> {

                                                    int val = (int) view.getTag();

                                                    RefreshMethod(val);

                                                });

                                                vwPager.addView(button);
                                            }

                                        }


                                        // ">>" is tagged with TOTAL_PAGES and is left out on the
                                        // last page. Example, page 7 of 7: "<<", "6", "7".
                                        if (page < GLOBAL_SESSION.connection.TOTAL_PAGES) {

                                            button = new Button(curActivity);
                                            button.setLayoutParams(layoutParams);
                                            button.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            button.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);

                                            button.setText(">>");
                                            button.setHint("Last Page");

                                            button.setOnClickListener(view -> {

                                                int val = (int) view.getTag();

                                                RefreshMethod(val);

                                            });

                                            vwPager.addView(button);
                                        }


                                    }

                                }


                            } else {
                                // With no page count reported, the footer shows only the number of
                                // rows returned for this call.
                                vwPager.removeAllViews();
                                txtFooter.setText(Html.fromHtml("Records <b>" + stock.size() + "</b>"));
                            }


                            // The click handlers below capture this page's list, so each adapter
                            // position maps directly to a StkMaster in it.
                            objAdapter = new RecyclerStockSelAdapter(stock, session.VATINDICATOR);
                            listDoc.setAdapter(objAdapter);

                            objAdapter.setOnClickListener((view, position) -> {

                                StkMaster record = stock.get(position);

                                try {

                                    // A null row or one with an empty StockCode is rejected with a
                                    // dialog, and nothing is returned to the caller.
                                    if (record == null || record.StockCode.isEmpty()) {

                                        StatusView(false, "");

                                        Utils.MessageDialog(curActivity, "Error", "Please select a valid stock item.", 1).show();

                                        return;
                                    }


                                    // In view-only mode a row click does nothing; details are
                                    // reached through the view listener below.
                                    if (SELECTABLE) {
                                        Intent intent = new Intent();

                                        intent.putExtra("Status", "0");
                                        // The record travels in the result Intent under "RECORD",
                                        // with the same Status "0" that Out uses.
                                        intent.putExtra("RECORD", record);
                                        ViewItemsActivity.this.setResult(Activity.RESULT_OK, intent);

                                        curActivity.finish();

                                    }


                                } catch (Exception error) {

                                    StatusView(false, "");

                                    Utils.MessageDialog(curActivity, "Error", error.getMessage(), 1).show();

                                }

                            });


                            // Opens the detail dialog for the tapped row; the loading status shown
                            // here is cleared in StockInfo's onNext.
                            objAdapter.setOnViewListener((view, position) -> {

                                StkMaster record = stock.get(position);

                                try {

                                    if (record == null || record.StockCode.isEmpty()) {

                                        StatusView(false, "");

                                        Utils.MessageDialog(curActivity, "Error", "Please select a valid stock item.", 1).show();

                                        return;
                                    }

                                    StatusView(true, "Loading...");

                                    StockInfo(record);


                                } catch (Exception error) {

                                    StatusView(false, "");

                                    Utils.MessageDialog(curActivity, "Error", error.getMessage(), 1).show();

                                }

                            });


                            ShowRecords(!stock.isEmpty());

                            // A non-empty ErrorMessage on the shared connection is reported after
                            // the list is drawn, so any rows still stay visible behind the error.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {

                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                            }


                        } catch (Exception error) {

                            // Failure while drawing the results switches to the empty panel and
                            // reports code "X-0013" with the exception message.
                            ShowRecords(false);

                            StatusView(false, "");
                            FatalError("X-0013", error.getMessage(), true);

                        }

                    }

                    @Override
                    public void onError(Throwable e) {

                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * The three lists are created here, filled inside the background callable, and read in onNext
     * only after the result is delivered on the main thread.
     */
    private void StockInfo(StkMaster record) {

        List<STKAltBarcodes> barcodes = new ArrayList<>();
        List balance = new ArrayList<>();
        List<STKMstSizes> sizes = new ArrayList<>();

        StatusView(true, "Loading...");

        Observable.fromCallable(() -> {

                    SparseArray<String> _result = new SparseArray<>();

                    try {

                        String price = !session.ACCOUNT_PRICECODE.isEmpty() ? session.ACCOUNT_PRICECODE : PRICECODE;

                        // The returned map is read by key: 0 is the status, where "0" means
                        // success; 1 is the message; 2, 3 and 11 hold JSON arrays for barcodes,
                        // balances and sizes.
                        _result = GLOBAL_SESSION.connection.GetStockDetails(WH, price, ViewAllStores, record);

                        if (Utils.Number_Map_String(_result, 0).equalsIgnoreCase("0")) {

                            // Each section is parsed only when its key holds text, and null array
                            // entries are skipped; an invalid JSON string throws and is handled by
                            // the catch below.
                            if (!Utils.Number_Map_String(_result, 2).isEmpty()) {

                                JSONArray jsonArray = new JSONArray(Utils.Number_Map_String(_result, 2));

                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(j);

                                    if (jsonObject != null) {

                                        STKAltBarcodes barcode = JSONObjectConvert.JSON2STOCKBARCODE(jsonObject);
                                        barcodes.add(barcode);
                                    }

                                }

                            }

                            if (!Utils.Number_Map_String(_result, 3).isEmpty()) {

                                JSONArray jsonArray = new JSONArray(Utils.Number_Map_String(_result, 3));

                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(j);

                                    if (jsonObject != null) {

                                        balance.add(JSONObjectConvert.JSON2STOCKBALANCE(jsonObject));
                                    }

                                }

                            }

                            if (!Utils.Number_Map_String(_result, 11).isEmpty()) {

                                JSONArray jsonArray = new JSONArray(Utils.Number_Map_String(_result, 11));

                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(j);

                                    if (jsonObject != null) {

                                        STKMstSizes size = JSONObjectConvert.JSON2STKSIZE(jsonObject);
                                        sizes.add(size);
                                    }

                                }

                            }

                        }


                    } catch (Exception error) {
                        Log.w(TAG, "Recovered from an unexpected error", error);
                        // On failure, keys 0 and 1 are overwritten with code "E-0006" and the
                        // exception message, so onNext shows them through FatalError.
                        _result.put(0, "E-0006");
                        _result.put(1, error.getMessage());

                    }

                    return (_result);

                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");

                        try {

                            if (result == null) {
                                ErrorDialog("No result was returned. Please try again.");
                                return;
                            }


                            // Any status other than "0" goes to FatalError with the code and
                            // message from keys 0 and 1.
                            if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {

                                if (dialog_view == null) {
                                    dialog_view = new BoldDialog(curActivity, Gravity.CENTER);

                                }

                                // Setting the content view again replaces the previous item's
                                // views, so every findViewById below returns fresh views for this
                                // record.
                                dialog_view.setContentView(com.solrinix.genesis_core.R.layout.dialog_info_stock);

                                TextView title = dialog_view.findViewById(com.solrinix.genesis_core.R.id.title);
                                TextView message = dialog_view.findViewById(com.solrinix.genesis_core.R.id.message);
                                View viewBalance = dialog_view.findViewById(com.solrinix.genesis_core.R.id.vwBalance);
                                ListView listBalance = dialog_view.findViewById(com.solrinix.genesis_core.R.id.lstBalance);
                                ImageButton btnClose = dialog_view.findViewById(com.solrinix.genesis_core.R.id.btnClose);
                                ImageView imageView = dialog_view.findViewById(com.solrinix.genesis_core.R.id.picMain);

                                btnClose.setOnClickListener(view -> dialog_view.dismiss());

                                // Tapping the picture loads the full image set for the same stock
                                // and link codes.
                                imageView.setOnClickListener(view -> ViewStockImages(record.StockCode, record.LinkCode));


                                String ImageCode = record.LinkCode;
                                String CODE = record.StockCode;

                                // Image URL built from the server URL, upper-cased app id, stock
                                // code and link code, with h=300. Stock "A1" and link "L9" give
                                // ".../STK/A1/L9?h=300", followed by client, company and branch
                                // parameters.
                                String IMAGEURL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/STK/" + CODE + "/" + ImageCode + "?h=300";
                                String IMAGEURL_TEMP = IMAGEURL + "&client=" + GLOBAL_SESSION.CurrentProfile.ServerCode + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase() + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();

                                Utils.DisplayImage(curActivity, IMAGEURL_TEMP, imageView);

                                // HTML body: the stock code is always shown, link code, barcode
                                // and supplier code only when non-empty, then description and
                                // units.
                                StringBuilder view_filter = new StringBuilder("Stock Code: <b>" + record.StockCode + "</b><br>");

                                if (!record.LinkCode.isEmpty()) {
                                    view_filter.append("Link Code: <b>").append(record.LinkCode).append("</b><br>");
                                }

                                if (!record.Barcode.isEmpty()) {
                                    view_filter.append("Barcode: <b>").append(record.Barcode).append("</b><br>");
                                }

                                if (!record.SupplierCode.isEmpty()) {
                                    view_filter.append("Supplier Code: <b>").append(record.SupplierCode).append("</b><br>");
                                }

                                view_filter.append("Description: <b>").append(record.Description1).append("</b><br/>");
                                view_filter.append("Units: <b>").append(record.Units).append("</b><br/>");

                                // Alternate barcodes and size/colour quantities are appended as
                                // sections only when they were parsed; each entry ends with a
                                // rule.
                                if (!barcodes.isEmpty()) {

                                    view_filter.append("<h3>Barcodes:</h3>");

                                    for (STKAltBarcodes tmp_record : barcodes) {

                                        view_filter.append("Barcode*: <b>")
                                                .append(tmp_record.BARCODE)
                                                .append("</b><br/><hr/>");

                                    }

                                }


                                if (!sizes.isEmpty()) {

                                    view_filter.append("<h3>Sizes/Colours:</h3>");

                                    for (STKMstSizes tmp_record : sizes) {

                                        view_filter.append("<b>")
                                                .append(tmp_record.SizeCode)
                                                .append("</b> : ")
                                                .append(tmp_record.Quantity)
                                                .append("<br/><hr/>");
                                    }
                                }


                                // The balance list is shown only when key 3 produced at least one
                                // entry; otherwise its panel is hidden.
                                if (!balance.isEmpty()) {
                                    viewBalance.setVisibility(View.VISIBLE);

                                    listBalance.setAdapter(new StockBalanceAdapter(curActivity, balance, record));

                                } else {
                                    viewBalance.setVisibility(View.GONE);
                                }


                                message.setText(Html.fromHtml(view_filter.toString()));
                                title.setText(Html.fromHtml(curActivity.getResources().getString(com.solrinix.genesis_core.R.string.app_name)));

                                dialog_view.show();


                            } else {
                                FatalError(Utils.Number_Map_String(result, 0), Utils.Number_Map_String(result, 1), true);
                            }


                        } catch (Exception error) {
                            Log.e(TAG, "Unexpected error", error);
                            ErrorDialog(getString(R.string.msg_unexpected_error));

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Runs like StockInfo: the image list is fetched on an IO thread, and a fetch exception is
     * logged and treated as an empty list, which leads to the "No images" dialog.
     */
    private void ViewStockImages(String stockcode, String linkcode) {
        StatusView(true, "Loading <b>Images</b>...");

        Observable.fromCallable(() -> {

                    List<String> imagelist = new ArrayList<>();

                    try {

                        // The 800 is passed to GetStockImages_URL together with the two codes.
                        imagelist = GLOBAL_SESSION.connection.GetStockImages_URL(stockcode, linkcode, 800);

                    } catch (Exception error) {
                        Log.w(TAG, "Recovered from an unexpected error", error);

                    }

                    return (imagelist);

                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<String> imagelist) {
                        StatusView(false, "");

                        try {

                            if (!imagelist.isEmpty()) {

                                // A new slider dialog is created on every call, unlike the reused
                                // detail dialog.
                                final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog.setContentView(R.layout.dialog_imageslider);

                                TextView txtTitle = dialog.findViewById(R.id.title);
                                ViewPager pageView = dialog.findViewById(R.id.viewPage);
                                ImageButton btnClose = dialog.findViewById(R.id.btnClose);

                                btnClose.setOnClickListener(view -> dialog.dismiss());


                                pageView.setAdapter(new ImageAdapter(curActivity, imagelist));

                                // The title shows the link code when there is one, otherwise the
                                // stock code.
                                if (!linkcode.isEmpty()) {
                                    txtTitle.setText(Html.fromHtml("CODE: " + linkcode));
                                } else {
                                    txtTitle.setText(Html.fromHtml("CODE: " + stockcode));
                                }

                                dialog.show();


                            } else {
                                ErrorDialog("No images available for this item.");

                            }


                        } catch (Exception error) {
                            Log.e(TAG, "Unexpected error", error);
                            ErrorDialog(getString(R.string.msg_unexpected_error));

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Swaps the header cloud icon for each "network_status" broadcast received while it is
     * registered between onResume and onPause.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                if (intent != null && intent.getAction() != null) {

                    if (intent.getAction().equalsIgnoreCase(("network_status"))) {

                        // A broadcast without the "server_reachable" extra counts as unreachable
                        // and shows the crossed-out cloud.
                        boolean isConnected = intent.getBooleanExtra("server_reachable", false);

                        try {

                            if (isConnected) {
                                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.genesis_core.R.drawable.cloud));

                            } else {
                                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.genesis_core.R.drawable.cloud_cross));

                            }


                        } catch (Exception error) {
                            Log.w(TAG, "Recovered from an unexpected error", error);

                        }

                    }

                }


            } catch (Exception error) {
                Log.w(TAG, "Recovered from an unexpected error", error);

            }

        }

    };


}
