/*
 * Shows a debtor's account statement for a chosen range of accounting periods and lets the user
 * open it as a PDF. onCreate reads the debtor from the launching intent, makes sure the global
 * session is loaded, then wires the header, empty-state and main controls, and loading the main
 * controls ends with a first RefreshMethod call. RefreshMethod checks the From and To spinner
 * periods and hands a valid range to SearchRecords, which fetches the statement on the io
 * scheduler and fills the balances and transaction list on the main thread. The download button
 * opens the export URL as a PDF or saves it through DownloadFile, and launchActivity handles the
 * results returned by screens started from here. Between onResume and onPause a broadcast receiver
 * updates the cloud icon from network status broadcasts.
 */
package com.solrinix.gensaleorders.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gensaleorders.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DEBStatement;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.view.widget.RecyclerDEBTxanAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Extends MyAppActivity, whose inherited helpers ErrorDialog, SuccessDialog, FatalError,
 * StatusView and Binding are used throughout; savedInstanceState is not read, so after recreation
 * the screen rebuilds itself from the launching intent.
 */
public class StatementActivity extends MyAppActivity
{
    private static final String TAG = "StatementActivity";

    /**
     * Set to this in onCreate and used as the Context and finish target; it is null until then, so
     * the result callback and the receiver rely on onCreate having run.
     */
    private MyAppActivity curActivity = null;
    /**
     * Created in onCreate before DB_INI, which reads its APP_ID and USERCODE; the result callback
     * replaces it with a fresh instance each time a launched screen returns.
     */
    private LOCAL_SESSION session;

    //region Header Controls
    private ImageView imgLogo;
    //endregion

    //region Footer Controls
    TextView txtFooter;
    /**
     * Debtor whose statement is shown, taken from the DEBMASTER intent extra; when it stays null,
     * RefreshMethod closes the screen with a result message instead of loading anything.
     */
    private DEBMaster debtor;

    //endregion

    //region Empty Controls
    private View EmptyView;
    /**
     * Text inside EmptyView; ShowRecords rewrites it on every call.
     */
    private TextView MessageEmpty;

    //endregion

    //region Main Controls
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Replaced with a new adapter on every successful fetch rather than updated in place.
     */
    private RecyclerDEBTxanAdapter objAdapter;

    private TextInputEditText txtAccount;
    private TextView txtOpenBal;
    private TextView txtBal;
    private Spinner spFrom;
    /**
     * Both spinners share one adapter over listAP, so they offer the same 13 periods and both
     * start on index 0.
     */
    private Spinner spTo;


    //endregion

    //region Variables
    private final Date today = new Date();
    /**
     * Filled once in loadMain_Controls with 13 accounting periods, newest first; today is captured
     * when the activity object is built, so the list does not move if the screen stays open into a
     * new month.
     */
    private final List<Integer> listAP = new ArrayList<>();
    //endregion

    //region Constructor, Start, Execution, and Exit
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call in the load methods below.
        setContentView(R.layout.activity_statement);

        try
        {
            // Inherited setup call, given the splash screen class; it runs before the session and
            // controls are touched.
            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;
            // The local session must exist before DB_INI reads its APP_ID and USERCODE.
            this.session = new LOCAL_SESSION(curActivity);

            // DB_INI runs before the load methods because the header title needs debtor and the
            // empty image needs GLOBAL_SESSION.Full_IMAGE_URL_360.
            DB_INI();

            loadEmpty_Controls();

            loadHeader_Controls();

            loadFooter_Controls();

            // Main controls come last: they end with RefreshMethod, whose ShowRecords calls need
            // EmptyView and MessageEmpty from loadEmpty_Controls.
            loadMain_Controls();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Out();
    }

    /**
     * Shared exit path for back and the power button; finishing without setResult returns
     * RESULT_CANCELED to a caller that asked for a result.
     */
    void Out()
    {
        curActivity.finish();
    }

    /**
     * Loads the debtor passed by the caller and re-initialises GLOBAL_SESSION when no profile or
     * no primary database name is loaded; the result callback also calls it before restarting the
     * splash screen.
     */
    void DB_INI()
    {
        try
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                if (bundle.containsKey("DEBMASTER"))
                {
                    // The extra must hold a DEBMaster, otherwise the cast throws and the catch
                    // shows the generic error with debtor left null.
                    this.debtor = (DEBMaster) bundle.get("DEBMASTER");
                }
            }
            // A missing profile, a null name or an empty name each trigger the reload; the checks
            // are ordered so a null profile is never dereferenced.
            if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
            {
                // ini runs before LoadLocalParameters, each keyed by an id held in the local
                // session.
                GLOBAL_SESSION.ini(curActivity, this.session.APP_ID);
                GLOBAL_SESSION.LoadLocalParameters(curActivity, this.session.USERCODE);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    void loadFooter_Controls()
    {
        txtFooter = findViewById(R.id.txtFooter);
    }

    /**
     * Builds the title from the debtor name when present, wires the power button to Out and sets
     * the first cloud icon; the receiver later replaces the icon.
     */
    void loadHeader_Controls()
    {
        TextView txtHeader = findViewById(R.id.txtHeader);
        if (this.debtor != null)
        {
            // The name goes through Html.fromHtml, so markup characters in it are interpreted
            // rather than shown literally.
            txtHeader.setText(Html.fromHtml(this.debtor.Name + "'s Statement"));
        }
        else
        {
            txtHeader.setText(Html.fromHtml("Statement"));
        }
        ImageButton btn = findViewById(R.id.btnPower);
        btn.setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);

        // This first icon reflects only whether a network is connected, not whether the server
        // answers.
        if (Utils.isNetworkConnected(curActivity))
        {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        }
        else
        {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void loadEmpty_Controls()
    {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        // Reads GLOBAL_SESSION, so it depends on DB_INI having loaded the session first.
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Toggles between the transaction list and the empty view; exactly one of the two is visible
     * after each call.
     */
    private void ShowRecords(boolean Available)
    {
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (Available)
        {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else
        {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the main views, fills the period spinners, attaches the refresh, spinner and download
     * listeners, and finishes with an initial RefreshMethod call.
     */
    void loadMain_Controls()
    {
        try
        {
            txtAccount = findViewById(R.id.txtAccount);
            txtOpenBal = findViewById(R.id.txtOpenBal);
            txtBal = findViewById(R.id.txtBal);
            listDoc = findViewById(R.id.lstEvents);

            spFrom = findViewById(R.id.spFrom);
            spTo = findViewById(R.id.spTo);

            swipeRefreshLayout = findViewById(R.id.swiperefresh);
            FloatingActionButton btnPrint = findViewById(R.id.btnDownload);
            Calendar mCalendar = Calendar.getInstance();
            int i;
            // Accounting periods for the current month and the 12 months before it
            for (i = 0; i <= 12; i++)
            {
                // Resetting to today on every pass keeps each step relative to today, so
                // day-of-month clamping in a short month never carries over; i = 3 gives the month
                // three back from today.
                mCalendar.setTime(today);
                mCalendar.add(Calendar.MONTH, (i * -1));
                // The period is the formatted date parsed to an int; RefreshMethod treats a value
                // of zero or below as no valid period.
                int ap = Utils.String2Int(Utils.APFormat.format(mCalendar.getTime()));
                listAP.add(ap);
            }


            // One adapter serves both spinners; listAP is not changed after this point, so the two
            // lists stay identical.
            ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<>(StatementActivity.this, android.R.layout.simple_spinner_item, listAP);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spTo.setAdapter(spinnerArrayAdapter);
            spFrom.setAdapter(spinnerArrayAdapter);

            listDoc.setLayoutManager(new LinearLayoutManager(StatementActivity.this));

            // The list's own size does not depend on adapter contents, which lets RecyclerView
            // skip relayout when items change.
            listDoc.setHasFixedSize(true);
            listDoc.setItemAnimator(new DefaultItemAnimator());

            swipeRefreshLayout.setOnRefreshListener(() ->
            {
                // The pull indicator is cleared at once; loading feedback comes from StatusView
                // inside SearchRecords instead.
                swipeRefreshLayout.setRefreshing(false);
                RefreshMethod();
            });

            // Any change to either spinner re-runs RefreshMethod, which checks the range again and
            // fetches again.
            spFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    swipeRefreshLayout.setRefreshing(false);
                    RefreshMethod();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            spTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    swipeRefreshLayout.setRefreshing(false);
                    RefreshMethod();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            // Builds the server export URL from the selected periods, the debtor account and
            // session identifiers, then hands it to the PDF opener.
            btnPrint.setOnClickListener(view ->
            {
                try
                {
                    // The spinner values become strings for the URL path and the file name.
                    String AP_FROM = String.valueOf(spFrom.getSelectedItem());
                    String AP_TO = String.valueOf(spTo.getSelectedItem());

                    // Path segments are the app id in upper case, the account, the From period and
                    // the To period; output=D and the user code go in the query.
                    String ExportURL = GLOBAL_SESSION.connection.ServerURL + "V1/Local-DEBSTATEMENT/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/" + this.debtor.Account + "/" + AP_FROM + "/" + AP_TO + "?output=D&usercode=" + GLOBAL_SESSION.CURRENT_USERCODE;
                    // Client, company and branch are appended as further query parameters, with
                    // company and branch upper-cased.
                    ExportURL += "&client=" + GLOBAL_SESSION.CurrentProfile.ServerCode + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase() + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();

                    // Example: account A100 with From 5 and To 7 gives STATEMENT_A100_5_7, and
                    // DownloadFile adds the .pdf extension.
                    String FileName = "STATEMENT_" + this.debtor.Account + "_" + AP_FROM + "_" + AP_TO;


                    try
                    {
                        URL url = new URL(ExportURL);
                        // launchActivity is passed to the opener, tying any result it delivers to
                        // the callback below.
                        Utils.OpenPDF(curActivity, url, launchActivity);

                    }
                    catch (MalformedURLException ignored)
                    {
                        // Fall back to downloading the file
                        DownloadFile(ExportURL, FileName);
                    }

                }
                catch (Exception e)
                {
                    // Errors while building the URL are shown as a toast, so the screen stays as
                    // it was.
                    Log.e(TAG, "Unexpected error", e);
                    Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                }
            });
            // Initial load with both spinners on index 0, the newest period.
            RefreshMethod();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Single entry point for loading: checks the selected range, then either calls SearchRecords
     * or clears the balances and shows the empty view.
     */
    void RefreshMethod()
    {
        try
        {
            if (this.debtor != null)
            {
                txtAccount.setText(this.debtor.Account + " - " + this.debtor.Name);
                // The adapter has 13 entries, so a selection exists; the cast matches the Integer
                // items of listAP.
                int AP_FROM = (Integer) spFrom.getSelectedItem();
                int AP_TO = (Integer) spTo.getSelectedItem();
                // A period of zero or below on either side skips the fetch without a message and
                // shows zero balances.
                if (AP_FROM > 0 && AP_TO > 0)
                {
                    // Equal periods are allowed and fetch a single period.
                    if (AP_FROM <= AP_TO)
                    {
                        SearchRecords(AP_FROM, AP_TO);
                    }
                    else
                    {
                        // Example: From 5 and To 3 clears both balances to a formatted zero, hides
                        // the list and shows a dialog naming AP(5) and AP(3).
                        txtOpenBal.setText(Html.fromHtml(Utils.formatDecimal(0F)));
                        txtBal.setText(Html.fromHtml(Utils.formatDecimal(0F)));
                        ShowRecords(false);
                        ErrorDialog("Sorry, [FROM] AP(" + AP_FROM + ") Should Be Equal Or Less Than [TO] AP(" + AP_TO + ").");
                    }
                }
                else
                {
                    txtOpenBal.setText(Html.fromHtml(Utils.formatDecimal(0F)));
                    txtBal.setText(Html.fromHtml(Utils.formatDecimal(0F)));
                    ShowRecords(false);
                }
            }
            else
            {
                // Without a debtor the screen closes at once, returning RESULT_OK with Status "0"
                // and MSG, the same extras that launchActivity reads from screens it starts.
                Intent intent = new Intent();
                intent.putExtra("Status", "0");
                intent.putExtra("MSG", "Please Select Debtor To Get Statement");
                setResult(RESULT_OK, intent);
                curActivity.finish();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Receives results from screens started with this launcher, such as the PDF opener; it reads a
     * status and a message from the extras and acts on the lower-cased status.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            // A fresh local session is built on every return, before the status is handled.
            session = new LOCAL_SESSION(curActivity);
            // Any other result code, including a cancelled screen, is ignored.
            if (result.getResultCode() == Activity.RESULT_OK)
            {
                Intent data = result.getData();
                if (data != null)
                {
                    // Both start empty, so missing keys fall through to the no-op default or skip
                    // the dialogs.
                    String Status = "";
                    String MSG = "";
                    Bundle bundle = data.getExtras();
                    if (bundle != null)
                    {
                        if (bundle.containsKey("Status"))
                            Status = bundle.getString("Status");
                        if (bundle.containsKey("Message"))
                            MSG = bundle.getString("Message");

                        // MSG is read after Message, so when both keys are present MSG wins.
                        if (bundle.containsKey("MSG"))
                            MSG = bundle.getString("MSG");
                    }

                    // requireNonNull throws if the Status key held null; lower-casing makes "X"
                    // and "x" match alike.
                    switch (Objects.requireNonNull(Status).toLowerCase())
                    {
                        // Status 0 is success, and its message is shown only when non-empty.
                        case "0":
                            if (!Objects.requireNonNull(MSG).isEmpty())
                            {
                                SuccessDialog(MSG);
                            }
                            break;

                        // Status 1 reports a fatal error tagged SUB_FORM; an empty message skips
                        // it.
                        case "1":
                            if (!Objects.requireNonNull(MSG).isEmpty())
                            {
                                FatalError("SUB_FORM", MSG, true);
                            }
                            break;

                        // x closes this screen.
                        case "x":
                            curActivity.finish();
                            break;

                        // xx reloads the session, restarts the splash screen with the current
                        // module and app id, and closes this screen.
                        case "xx":
                            DB_INI();
                            Intent intent = new Intent(curActivity, SplashActivity.class);
                            intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                            intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                            startActivity(intent);
                            curActivity.finish();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    });

    /**
     * Registers the receiver and starts the network check service; onPause undoes both, so the
     * pair stays balanced across each resume and pause.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            IntentFilter filter = new IntentFilter("network_status");

            // From Android 13 a context-registered receiver must declare whether it is exported;
            // this one passes RECEIVER_EXPORTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
            }
            else
            {
                registerReceiver(networkStatusReceiver, filter);
            }

            // Started here and stopped in onPause, so it runs while the screen is in the
            // foreground.
            startService(new Intent(this, NetworkCheckService.class));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try
        {
            // Matches the registration in onResume; unregistering a receiver that is not
            // registered throws, which the catch reports.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Switches the header icon on network_status broadcasts: cloud when the server_reachable extra
     * is true, cloud_cross when it is false or missing.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Intents without an action are ignored, and the action is compared
                // case-insensitively.
                if (intent == null || intent.getAction() == null)
                    return;
                String action = intent.getAction();
                if (!action.equalsIgnoreCase("network_status"))
                    return;

                boolean serverReachable = intent.getBooleanExtra("server_reachable", false);

                if (serverReachable)
                {
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.genesis_core.R.drawable.cloud));
                }
                else
                {
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(com.solrinix.genesis_core.R.drawable.cloud_cross));
                }
            }
            catch (Exception e)
            {
                // Icon failures are only logged, so a bad broadcast never interrupts the user.
                Log.w(TAG, "Recovered from an unexpected error", e);
            }
        }
    };

    /**
     * The fetch runs on the io scheduler and the results are applied on the main thread. An
     * exception from GetStatement is logged and passed on to onError, which shows it.
     */
    private void SearchRecords(int Start, int Ending)
    {
        // Status is switched on before subscribing and switched off first thing in onNext and in
        // onError.
        this.StatusView(true, "Loading Records...");
        Observable.fromCallable(() ->
                {
                    DEBStatement Data = new DEBStatement();
                    try
                    {
                        // The periods are sent as strings, together with the account type and the
                        // app version.
                        Data = GLOBAL_SESSION.connection.GetStatement(GLOBAL_SESSION.APP_VERSION, this.debtor.Account, this.debtor.AccountType, String.valueOf(Start), String.valueOf(Ending));
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "Statement fetch failed", e);
                        // Rethrowing lets fromCallable deliver the exception to onError instead of
                        // returning an empty statement.
                        throw e;
                    }

                    return Data;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DEBStatement>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        // Nothing
                    }

                    @Override
                    public void onNext(DEBStatement Data)
                    {
                        StatusView(false, "");
                        try
                        {
                            if (Data != null)
                            {

                                // Opening and closing balances come from the statement, formatted
                                // and rendered as HTML.
                                txtOpenBal.setText(Html.fromHtml(Utils.formatDecimal(Data.OPEN_BALANCE)));
                                txtBal.setText(Html.fromHtml(Utils.formatDecimal(Data.CLOSE_BALANCE)));
                                // A new adapter over the fetched transactions replaces the old
                                // one; its click listener does nothing.
                                objAdapter = new RecyclerDEBTxanAdapter(curActivity, Data.TRANSACTIONS);

                                listDoc.setAdapter(objAdapter);
                                objAdapter.setOnClickListener((View v, int position) ->
                                {
                                    // Nothing
                                });
                                // An empty transaction list shows the empty view even though the
                                // balances are filled.
                                ShowRecords(!Data.TRANSACTIONS.isEmpty());
                                // The shared connection may carry an error message after the
                                // fetch; a non-empty one is shown on top of the loaded data.
                                if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                {
                                    ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                                }
                            }
                            else
                            {
                                ShowRecords(false);
                                StatusView(false, "");
                                ErrorDialog("No statement was found for this account.<br>Retrieving Issue.");
                            }
                        }
                        catch (Exception e)
                        {
                            // Failures while filling the views hide the list and show a generic
                            // error.
                            ShowRecords(false);
                            StatusView(false, "");
                            Log.e(TAG, "Unexpected error", e);
                            ErrorDialog(getString(R.string.msg_unexpected_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        StatusView(false, "");
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete()
                    {
                        // Nothing
                    }
                });
    }

    /**
     * Saves the PDF at ActualUrl to Downloads/GENESIS/PDF/FileName.pdf on the io scheduler, then
     * opens it on the main thread; the outcome travels in a SparseArray keyed 0 for status, 1 for
     * message and 2 for file path.
     */
    private void DownloadFile(String ActualUrl, String FileName)
    {
        this.StatusView(true, "Downloading <b>" + FileName + "</b>..");
        Observable.fromCallable(() ->
                {


                    SparseArray<String> result = new SparseArray<>();

                    try
                    {
                        File downloadsDir;
                        downloadsDir = new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                "GENESIS/PDF"
                        );
                        // mkdirs also creates the missing GENESIS parent folder.
                        if (!downloadsDir.exists())
                        {
                            downloadsDir.mkdirs();
                        }
                        // An existing file of the same name is overwritten, since FileOutputStream
                        // truncates it.
                        File pdfFile = new File(downloadsDir, FileName + ".pdf");

                        URL url = new URL(ActualUrl);
                        InputStream input = url.openStream();
                        FileOutputStream outputStream = new FileOutputStream(pdfFile.getAbsolutePath());
                        int data;
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks, writing only the count read each time, until
                        // read returns -1 at end of stream.
                        while ((data = input.read(buffer)) > -1)
                        {
                            outputStream.write(buffer, 0, data);
                        }
                        outputStream.close();
                        input.close();
                        // Success: status "0", message Done and the saved path at key 2.
                        result.put(0, "0");
                        result.put(1, "Done");
                        result.put(2, pdfFile.getAbsolutePath());
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "Recovered from an unexpected error", e);
                        // Failure: status Ex with the exception message and no path, so onNext
                        // shows the message.
                        result.put(0, "Ex");
                        result.put(1, e.getMessage());
                    }

                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        // Nothing
                    }

                    @Override
                    public void onNext(SparseArray<String> result)
                    {
                        StatusView(false, "");
                        try
                        {
                            // Status "0" opens the file by path through the same launchActivity
                            // callback; any other status shows the message at key 1.
                            if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0"))
                            {
                                Utils.OpenPDF(curActivity, Utils.Number_Map_String(result, 2), launchActivity);
                            }
                            else
                            {
                                ErrorDialog(Utils.Number_Map_String(result, 1));
                            }
                        }
                        catch (Exception e)
                        {
                            // If opening fails, the list is hidden and the exception message is
                            // shown.
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // The callable catches its own exceptions and reports them through the
                        // result, so this handles failures outside it with a generic message.
                        Log.e(TAG, "Unexpected error", e);
                        ErrorDialog(getString(R.string.msg_unexpected_error));
                    }

                    @Override
                    public void onComplete()
                    {
                        // Nothing
                    }
                });
    }

    //endregion


}
