/*
 * Lets the user search a paged list of VIP members and hand the tapped member back to the calling
 * screen. Launch extras set the search text, price code, warehouse, transaction type and header
 * mode, and DB_INI fills an empty price code or warehouse from branch parameters, falling back to
 * "01". Every search, swipe or pager tap goes through RefreshMethod, which looks up the branch
 * once and fetches one page on an IO thread. On the main thread it then rebuilds the footer, the
 * pager buttons and the list adapter. While the screen is resumed, a receiver for "network_status"
 * swaps the header cloud icon and NetworkCheckService runs.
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
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerVIPSelAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SelectVIPMasterActivity extends MyAppActivity {
    private static final String TAG = "SelectVIPMasterActivity";
    /**
     * Sent to GetVIPMembers right after the page number on every fetch, so each request asks for
     * the same fixed count of 12.
     */
    private final int pagemax = 12;
    /**
     * Assigned to this in onCreate before any other setup step; Out(), DB_INI, the header code and
     * the receiver all go through it, so they depend on that assignment having run.
     */
    private MyAppActivity curActivity = null;
    /**
     * Defaults to true and can be turned off by the launch extra; in this class it is read only to
     * choose the header word "Select" or "View", and tapping a member returns it either way.
     */
    private boolean SELECTABLE = true;
    /**
     * Defaults used when the matching launch extra is absent; query is the search text sent on
     * each fetch, and TXTP is copied unchanged into the result intent when a member is picked.
     */
    private String query = "", PRICECODE = "", WH = "", TXTP = "DEBQOT";
    /**
     * Page of the most recent request, set at the start of RefreshMethod; a swipe refresh reloads
     * this page, so after moving to page 3 a swipe asks for page 3 again.
     */
    private int last_page = 1;
    private LOCAL_SESSION session;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    private RecyclerVIPSelAdapter objAdapter;
    private LinearLayout vwPager;
    TextView txtFooter;
    private ImageView imgLogo;
    private View EmptyView;
    private TextView MessageEmpty;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Cached after the first non-null GetBranch result; while it stays null the lookup is retried
     * on every refresh, and no members are fetched.
     */
    private SysBranch branch;
    /**
     * Finishes with RESULT_OK and Status "101", which the caller must tell apart from the Status
     * "0" sent when a member is chosen.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "101");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }
    /**
     * Each extra is read only when its key is present, so a missing key keeps the field default
     * from its declaration.
     */
    void DB_INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("WORD"))
                query = bundle.getString("WORD");
            if (bundle.containsKey("PRICECODE"))
                PRICECODE = bundle.getString("PRICECODE");
            if (bundle.containsKey("WH"))
                WH = bundle.getString("WH");
            if (bundle.containsKey("TXTP"))
                TXTP = bundle.getString("TXTP");
            if (bundle.containsKey("SELECTABLE"))
                SELECTABLE = bundle.getBoolean("SELECTABLE");
        }
        // Reloads the global session when no profile is loaded or its primary database name is
        // null or empty; this uses session.APP_ID and session.USERCODE, so session must be created
        // before DB_INI runs, as onCreate does.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
        // An empty price code is taken from BR_Param with the argument 6; if that also gives an
        // empty string it becomes "01", e.g. no PRICECODE extra and no branch value ends as "01".
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
            if (PRICECODE.isEmpty())
                PRICECODE = "01";
        }
        // The warehouse follows the same fallback with the argument 1, again ending at "01" when
        // both the extra and the branch value are empty.
        if (WH.isEmpty()) {
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
            if (WH.isEmpty())
                WH = "01";
        }
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(com.solrinix.gensaleorders.R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(com.solrinix.gensaleorders.R.id.txtHeader);
        // The title shows "Select Member" or "View Member" depending on SELECTABLE.
        txtHeader.setText(Html.fromHtml(((SELECTABLE) ? "Select" : "View") + " Member"));
        ImageButton btnPower = findViewById(com.solrinix.gensaleorders.R.id.btnPower);
        btnPower.setOnClickListener(view -> Out());
        imgLogo = findViewById(com.solrinix.gensaleorders.R.id.imgLogo);
        // The icon reflects connectivity only at creation time; later changes arrive through
        // networkStatusReceiver.
        final boolean isOnline = Utils.isNetworkConnected(curActivity);
        if (isOnline)
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud));
        else
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud_cross));
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(com.solrinix.gensaleorders.R.id.EmptyForm);
        MessageEmpty = findViewById(com.solrinix.gensaleorders.R.id.txtEmpty);
        ImageView imgEmpty = findViewById(com.solrinix.gensaleorders.R.id.imgEmpty);
        // The empty-state picture is loaded from the global Full_IMAGE_URL_360 address.
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Exactly one of the list and the empty form is visible after each call; the empty message
     * text is reset every time.
     */
    private void ShowRecords(boolean display) {
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (display) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void loadMain_Controls() {
        edtWords = findViewById(com.solrinix.gensaleorders.R.id.edtWords);
        listDoc = findViewById(com.solrinix.gensaleorders.R.id.lstEvents);
        vwPager = findViewById(com.solrinix.gensaleorders.R.id.pagePager);
        swipeRefreshLayout = findViewById(com.solrinix.gensaleorders.R.id.swiperefresh);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listDoc.setLayoutManager(layoutManager);
        listDoc.setHasFixedSize(true);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        listDoc.setItemAnimator(itemAnimator);
        // The swipe spinner is cleared at once, and the reload of last_page shows its own progress
        // through StatusView.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        edtWords.setOnKeyListener((view, keyCode, event) -> {
            // Only a key-down of Enter, numpad Enter or Search starts a search; other keys return
            // false so normal typing still reaches the field.
            if((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                // The trimmed text becomes the new query and the search restarts at page 1, e.g. "
                // ann " is sent as "ann".
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });
        // The box is filled with the query from the extras before the first load, so the shown
        // text matches what page 1 is fetched with.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gensaleorders.R.layout.activity_select_vipmaster);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to build the window", ex);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Out() sets the "101" result and finishes before the default back handling runs.
        Out();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");
            // Android 13 and later require an explicit export flag when registering a receiver at
            // run time, so the call differs by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }
            // The receiver is registered before the network check service is started.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception ex) {
            Log.e(TAG, "onResume failed", ex);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Undoes what onResume set up; a failure here is logged only, and the pause still
            // completes.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception ex) {
            Log.e(TAG, "onPause failed", ex);
        }
    }

    /**
     * Reads the "server_reachable" extra, defaulting to false, so a broadcast without it shows the
     * offline icon. The inner catch keeps a failed icon update from escaping onReceive.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean isOnline = intent.getBooleanExtra("server_reachable", false);
                        try {
                            if (isOnline) {
                                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                            } else {
                                imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Recovered from an unexpected error", ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Recovered from an unexpected error", ex);
            }
        }
    };
    /**
     * Stores the page first so a later swipe repeats it, then fetches on an IO thread and delivers
     * the list on the main thread. Inside the callable any exception is logged and the list stays
     * empty, so such failures appear as "no records" rather than reaching onError.
     */
    private void RefreshMethod(int pgnum) {
        last_page = pgnum;
        StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            List<VIPMembers> list = new ArrayList<>();
            try {
                // The branch is looked up by the session's BRANCH code only while no branch is
                // cached.
                if(branch == null) {
                    branch = GLOBAL_SESSION.connection.GetBranch(session.BRANCH);
                }
                if(branch != null) {
                    // Branch category, CO and branch code come from the cached branch, together
                    // with the query, the app version, the requested page and pagemax.
                    list = GLOBAL_SESSION.connection.GetVIPMembers(false, query, Utils.getMyVersion(curActivity), branch.BranchCategory, branch.CO, branch.Branch, pgnum, pagemax, true);
                }
            } catch (Exception ex) {
                Log.w(TAG, "Recovered from an unexpected error", ex);
            }
            return list;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<VIPMembers>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(List<VIPMembers> list) {
                        StatusView(false, "");
                        try {
                            // Paging information is read from the connection's PAGE_NUM and
                            // TOTAL_PAGES fields rather than from the returned list; when
                            // TOTAL_PAGES is not above zero, the else branch clears the pager and
                            // shows a record count instead.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                // Pager: first, previous, current, next and last page buttons
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lparams.setMargins(5, 5, 5, 5);
                                // With a single page the pager stays empty and only the "1/1"
                                // footer is shown.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                                    if (pgnum <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        // The pager shows first, one previous, current, one next
                                        // and last. Example: page 4 of 10 gives "<<" (tag 1), 3,
                                        // 4, 5 and ">>" (tag 10), and page 1 of 2 gives 1, 2 and
                                        // ">>".
                                        int minpage = pgnum;
                                        int maxpage = minpage + 2;
                                        if (pgnum > 1) {
                                            Button nButton = new Button(curActivity);
                                            nButton.setLayoutParams(lparams);
                                            nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                            // Each clickable button stores its target page in the
                                            // tag, and the shared click pattern casts it back to
                                            // int and calls RefreshMethod with it.
                                            nButton.setTag(1);
                                            nButton.setText("<<");
                                            nButton.setHint("First Page");
                                            nButton.setOnClickListener(view -> {
                                                int page = (int) view.getTag();
                                                RefreshMethod(page);
                                            });
                                            vwPager.addView(nButton);
                                            // Starting at minpage - 1, which equals pgnum - 1,
                                            // this adds just the previous page, and the i > 0
                                            // check keeps page 0 out.
                                            for (int i = minpage - 1; i < pgnum; i++) {
                                                if(i > 0) {
                                                    nButton = new Button(curActivity);
                                                    nButton.setLayoutParams(lparams);
                                                    nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                                    nButton.setTag(i);
                                                    nButton.setText(String.valueOf(i));
                                                    nButton.setHint("Page " + i);
                                                    nButton.setOnClickListener(view -> {
                                                        int page = (int) view.getTag();
                                                        RefreshMethod(page);
                                                    });
                                                    vwPager.addView(nButton);
                                                }
                                            }
                                            if (pgnum == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                nButton = new Button(curActivity);
                                                nButton.setLayoutParams(lparams);
                                                // The current page uses the button_normal background
                                                // and has no click listener, which marks it and
                                                // makes it inert.
                                                nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                                nButton.setTag(pgnum);
                                                nButton.setText(String.valueOf(pgnum));
                                                nButton.setHint("Page " + pgnum);
                                                vwPager.addView(nButton);
                                            } else {
                                                nButton = new Button(curActivity);
                                                nButton.setLayoutParams(lparams);
                                                nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                                nButton.setTag(pgnum);
                                                nButton.setText(String.valueOf(pgnum));
                                                nButton.setHint("Page " + pgnum);
                                                vwPager.addView(nButton);
                                            }
                                        } else {
                                            Button nButton = new Button(curActivity);
                                            nButton.setLayoutParams(lparams);
                                            nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_normal));
                                            nButton.setTag(pgnum);
                                            nButton.setText(String.valueOf(pgnum));
                                            nButton.setHint("Page " + pgnum);
                                            vwPager.addView(nButton);
                                        }
                                        // maxpage is pgnum + 2, so this adds only pgnum + 1, and
                                        // only when that page exists.
                                        for (int i = minpage + 1; i < maxpage; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button nButton = new Button(curActivity);
                                                nButton.setLayoutParams(lparams);
                                                nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                                nButton.setTag(i);
                                                nButton.setText(String.valueOf(i));
                                                nButton.setHint("Page " + i);
                                                nButton.setOnClickListener(view -> {
                                                    int page = (int) view.getTag();
                                                    RefreshMethod(page);
                                                });
                                                vwPager.addView(nButton);
                                            }
                                        }
                                        // The last-page button is omitted when already on the last
                                        // page, e.g. page 10 of 10 ends with "9 10".
                                        if (pgnum < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button nButton = new Button(curActivity);
                                            nButton.setLayoutParams(lparams);
                                            nButton.setBackground(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.button_white));
                                            nButton.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            nButton.setText(">>");
                                            nButton.setHint("Last Page");
                                            nButton.setOnClickListener(view -> {
                                                int page = (int) view.getTag();
                                                RefreshMethod(page);
                                            });
                                            vwPager.addView(nButton);
                                        }
                                    }
                                }
                            } else {
                                vwPager.removeAllViews();
                                txtFooter.setText(Html.fromHtml("Records <b>" + list.size() + "</b>"));
                            }
                            // A new adapter is built for every load; its click listener captures
                            // this list, so positions index the page currently shown.
                            objAdapter = new RecyclerVIPSelAdapter(list);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListener((v, position) -> {
                                VIPMembers item = list.get(position);
                                try {
                                    // Only a non-null member with a non-empty VIPNo is returned;
                                    // the member itself goes into the extra, which compiles only
                                    // because VIPMembers is Parcelable or Serializable.
                                    if (item != null && item.VIPNo.isEmpty() == false) {
                                        Intent intent = new Intent();
                                        intent.putExtra("Status", "0");
                                        intent.putExtra("TXTP", TXTP);
                                        intent.putExtra("VIPMASTER", item);
                                        // RESULT_OK is the same code Out() sends, so the
                                        // caller must check the "Status" extra: "0" means a member
                                        // was picked, "101" means the screen was left.
                                        setResult(RESULT_OK, intent);
                                        curActivity.finish();
                                    } else {
                                        // For an invalid row the screen stays open and shows an
                                        // error dialog instead of returning a result.
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Please select a valid member.", 1).show();
                                    }
                                } catch (Exception ex) {
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1).show();
                                }
                            });
                            // An empty page, including one produced by a failed fetch, switches to
                            // the empty form.
                            ShowRecords(!list.isEmpty());
                            // The connection's ErrorMessage is checked after the list is shown;
                            // any non-empty text is passed to FatalError.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                            }
                        } catch (Exception ex) {
                            // If building the pager or list throws, the empty form is shown, the
                            // status is cleared, and FatalError is raised with code "X-0013".
                            ShowRecords(false);
                            StatusView(false, "");
                            FatalError("X-0013", ex.getMessage(), true);
                        }
                    }
                    @Override
                    public void onError(Throwable ex) {
                        // Reached only by errors outside the callable's own try block, since fetch
                        // failures inside it are turned into an empty list.
                        FatalError(ex.getMessage(), true);
                    }
                    @Override
                    public void onComplete() {}
                });
    }
}
