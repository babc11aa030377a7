/*
 * Shows the line items of one sales document passed in through the launching intent, along with
 * its total, a record count and a cloud icon for server reachability. onCreate restores the shared
 * session if needed, finds the views, then loads the details on an RxJava io thread through the
 * global connection and renders them on the main thread. The network receiver is registered and
 * the check service started in onResume, and both are released in onPause, so the icon changes
 * only while the screen is resumed. Swipe-to-refresh and a successful child-screen result rerun
 * the same load.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerDOCDetailsAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DocumentDetailsActivity extends MyAppActivity {
    private static final String TAG = "DocumentDetailsActivity";
    /**
     * Set in onCreate before any loading step; the other methods use it as context and for
     * resources, so it stays null if onCreate fails before that assignment.
     */
    private MyAppActivity curActivity = null;


    TextView txtFooter;
    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerView listDoc;
    private RecyclerDOCDetailsAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView txtTotal;
    private ImageView imgLogo;
    private LOCAL_SESSION session;

    /**
     * Document whose details are listed, read from the "HEADER" extra in DB_INI; when it is
     * absent, RefreshMethod closes the screen instead of loading.
     */
    private DOCHeader myHeader;

    //Check for connectivity changes
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts with no action or a different action are ignored before any extra is
                // read.
                if (intent == null || intent.getAction() == null) return;
                if (!intent.getAction().equalsIgnoreCase("network_status")) return;

                // A missing extra counts as unreachable, so the crossed-cloud icon is shown.
                boolean serverReachable = intent.getBooleanExtra("server_reachable", false);

                // Broadcasts only arrive after onResume registers the receiver, which follows
                // onCreate where imgLogo is looked up; if that lookup failed, the resulting
                // exception is logged by the catch below.
                if(serverReachable) { imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud)); }
                else { imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross)); }
            } catch (Exception e) { Log.w(TAG, "Recovered from an unexpected error", e);
            } }
    };

    /**
     * Shared exit path for the power button, back press and a missing header.
     */
    void Out() {
        curActivity.finish();
    }

    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        // The stored value is cast to DOCHeader, so another type under "HEADER" throws here and is
        // caught by onCreate.
        if(extras != null && extras.containsKey("HEADER")) { myHeader = (DOCHeader) extras.get("HEADER"); }

        // The global session is reloaded from the local session's app id and user code only when
        // there is no profile or its primary database name is null or empty; this needs session,
        // so it must run after the LOCAL_SESSION is created.
        if(GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }
    void loadFooter_Controls() {
        txtFooter = findViewById(com.solrinix.gensaleorders.R.id.txtFooter);
    }
    void loadHeader_Controls() {
        TextView txtHeader = findViewById(com.solrinix.gensaleorders.R.id.txtHeader);

        // The title is chosen by transaction type, e.g. TXTP "POSASL" falls through to the
        // "Invoice" case; any unlisted type gets "Document". With no header, the layout's default
        // text stays.
        if(myHeader != null)
            switch (myHeader.TXTP) {
                case "DEBSOR":
                    txtHeader.setText(Html.fromHtml("Order <b>"+ myHeader.DOCNO +"</b> Details"));
                    break;
                case "DEBQOT":
                    txtHeader.setText(Html.fromHtml("Quotation <b>"+ myHeader.DOCNO +"</b> Details"));
                    break;
                case "POSCSH":
                case "POSASL":
                    txtHeader.setText(Html.fromHtml("Invoice <b>"+ myHeader.DOCNO +"</b> Details"));
                    break;
                default:
                    txtHeader.setText(Html.fromHtml("Document <b>"+ myHeader.DOCNO +"</b> Details"));
                    break;
            }

        ImageButton btnPower = findViewById(com.solrinix.gensaleorders.R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());

        imgLogo = findViewById(com.solrinix.gensaleorders.R.id.imgLogo);
        // Initial icon comes from device connectivity only; later broadcasts replace it with the
        // server reachability result.
        if(Utils.isNetworkConnected(curActivity)) { imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud)); }
        else { imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.gensaleorders.R.drawable.cloud_cross)); }
    }
    void loadEmpty_Controls() {
        EmptyView = findViewById(com.solrinix.gensaleorders.R.id.EmptyForm);
        MessageEmpty = findViewById(com.solrinix.gensaleorders.R.id.txtEmpty);

        ImageView imgEmpty = findViewById(com.solrinix.gensaleorders.R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Exactly one of the list and the empty view is visible after each call.
     */
    private void ShowRecords(boolean visible) {
        MessageEmpty.setText(Html.fromHtml("No records found."));

        if (visible) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows the header's total including tax as a formatted decimal, then starts the load; it
     * reads txtTotal, so loadMain_Controls must have found that view first.
     */
    void RefreshMethod() {
        if(myHeader != null) {

            txtTotal.setText(Html.fromHtml(Utils.formatDecimal(myHeader.TOTALINCL)));

            StatusView(true, "Loading Records...");
            SearchRecords();
        } else {
            Out();
        }
    }
    void loadMain_Controls() {
        txtTotal = findViewById(com.solrinix.gensaleorders.R.id.txtTotal);

        listDoc = findViewById(com.solrinix.gensaleorders.R.id.lstEvents);
        swipeRefreshLayout = findViewById(com.solrinix.gensaleorders.R.id.swiperefresh);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        listDoc.setLayoutManager(llm);
        listDoc.setHasFixedSize(true);
        listDoc.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once; loading progress is shown through StatusView
            // instead.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        // Initial load runs last because it uses views from all the other load methods.
        RefreshMethod();
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solrinix.gensaleorders.R.layout.activity_document_details);

        try {
            //Register Parent Class
            Binding(SplashActivity.class);

            // Fullscreen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;
            session = new LOCAL_SESSION(this);
            // Must follow the session creation above, since DB_INI reads its app id and user code.
            DB_INI();

            // Order matters: the empty, header and footer views must exist before
            // loadMain_Controls triggers the first load.
            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            // Any failure leaves the screen partly built; the user only gets a toast.
            Log.e(TAG, "Failed to build the window", e);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_open_failed), Toast.LENGTH_LONG).show();
        }
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
        Out();
    }
    @Override protected void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");

            // From Android 13 a runtime receiver must declare whether it is exported, so the
            // three-argument overload is used there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
            else registerReceiver(networkStatusReceiver, filter);

            // The check service runs only while the screen is resumed and is stopped again in
            // onPause.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Log.e(TAG, "onResume failed", e);
            Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_screen_resume_failed), Toast.LENGTH_LONG).show();
        }
    }
    @Override protected void onPause() {
        super.onPause();
        try {
            // If registration in onResume failed, this unregister throws; the catch logs it so the
            // service is not stopped in that case.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) { Log.e(TAG, "onPause failed", e); }
    }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled; a null data intent throws and lands in
        // the catch below.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                try {
                    Bundle extras = data.getExtras();
                    String Status = "";
                    String Message = "";
                    if(extras != null) {
                        if(extras.containsKey("Status")) { Status = extras.getString("Status"); }

                        if (extras.containsKey("Message")) { Message = extras.getString("Message"); }

                        // "MSG" is read after "Message", so it wins when both keys are present.
                        if (extras.containsKey("MSG")) { Message = extras.getString("MSG"); }
                    }

                    // "0" shows any message and reloads, "1" shows the error, "xx" reloads the
                    // session, "x" closes the screen, and any other status is ignored. A key
                    // mapped to null makes requireNonNull throw, handled by the catch.
                    switch (Objects.requireNonNull(Status).toLowerCase()) {
                        case "0":
                            if(!Objects.requireNonNull(Message).isEmpty()) SuccessDialog(Message);

                            RefreshMethod();
                            break;
                        case "1":
                            if(!Objects.requireNonNull(Message).isEmpty()) ErrorDialog(Message);
                            break;
                        case "xx":
                            DB_INI();
                            break;
                        case "x":
                            finish();
                            break;
                    }
                } catch (Exception e) {
                    StatusView(false, "");
                    Log.e(TAG, "Unexpected error", e);
                    Toast.makeText(this, getString(com.solrinix.gensaleorders.R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Uses myHeader without a null check; RefreshMethod only calls this when a header exists.
     */
    private void SearchRecords() {
        StatusView(true, "Loading Records...");

        Observable.fromCallable(() -> {
            List<DOCDetails> Records = new ArrayList<>();
            try {
                // Details are keyed by the header's company, branch, transaction type and document
                // number.
                Records = GLOBAL_SESSION.connection.GetDocumentDetails(myHeader.CO, myHeader.BRANCH, myHeader.TXTP, myHeader.DOCNO);
                return Records;
            } catch (Exception e) { Log.w(TAG, "Recovered from an unexpected error", e);
                return Records;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DOCDetails>>() {
            @Override public void onSubscribe (Disposable d) {}
            @Override public void onNext (List<DOCDetails > Records){

                StatusView(false, "");

                try {
                    if (Records != null) {
                        // e.g. three rows render "Records <b>3</b>" in the footer.
                        txtFooter.setText(Html.fromHtml("Records <b>" + Records.size() + "</b>"));

                        // A new adapter is built on every load, replacing the previous list
                        // contents.
                        objAdapter = new RecyclerDOCDetailsAdapter(Records);
                        listDoc.setAdapter(objAdapter);
                        objAdapter.setOnClickListener((view, position) -> {
                        });

                        // An empty result shows the empty view with its "No records found." text.
                        ShowRecords(!Records.isEmpty());

                        // The connection's error text is checked even after a successful fetch, so
                        // a message it recorded is still shown over an empty or partial list.
                        if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                            ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                    } else {
                        ShowRecords(false);
                        StatusView(false, "");
                        ErrorDialog("No matching record was found.<br>"+"Retrieving Issue.");
                    }
                } catch (Exception e) {
                    ShowRecords(false);
                    StatusView(false, "");

                    Log.e(TAG, "Unexpected error", e);
                    ErrorDialog(getString(com.solrinix.gensaleorders.R.string.msg_unexpected_error));
                }
            }
            // Reached when the fetch emits an error or null; the loading status is cleared before
            // the dialog.
            @Override public void onError (Throwable e){
                StatusView(false, "");
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(com.solrinix.gensaleorders.R.string.msg_unexpected_error));
            }
            @Override public void onComplete () { }
        });
    }

}
