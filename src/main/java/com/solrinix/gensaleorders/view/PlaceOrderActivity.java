/*
 * Runs the screen where a sales rep builds a quotation, order or delivery order, chosen by TXTP,
 * for one debtor account. onCreate binds the session, the trolley store sDB and the views, then
 * SetupPage loads till, warehouse, rep, debtor and promotions on an IO thread and may pre-fill the
 * trolley from the account's last purchases. A typed or scanned code goes through ScanRecords,
 * then EditItem's quantity dialog, then ValidateTrolleyStock, which writes the line and re-runs
 * variant and combo promotions before RefreshMethod redraws the list and total. Delete and combo
 * paths follow the same background-then-refresh pattern, and every subscription joins disposables,
 * which onDestroy clears.
 */
package com.solrinix.gensaleorders.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKColorMaster;
import com.solrinix.genesis_core.model.STKSizeMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkLastSale;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.ImageAdapter;
import com.solrinix.genesis_core.view.StockBalanceAdapter;
import com.solrinix.genesis_core.view.StockItemAdapter2;
import com.solrinix.gensaleorders.R;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.control.LocalUtility;
import com.solrinix.gensaleorders.control.SQLliteDB;
import com.solrinix.gensaleorders.view.widget.RecyclerComboItemsAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerTrolleyAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerTrolleyTabletAdapter;
import com.solrinix.gensaleorders.view.widget.SpColorMstAdapter;
import com.solrinix.gensaleorders.view.widget.SpSizeMstAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceOrderActivity extends MyAppActivity {
    private static final String TAG = "PlaceOrderActivity";

    private TextInputEditText edtStockcode;
    TextView txtLogo;
    private RecyclerView listDoc;
    private TextView txtTotal;
    private Button btnDone;
    private View EmptyView;
    private TextView MessageEmpty;
    private LOCAL_SESSION session;
    private SQLliteDB sDB;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Fallback price code. DB_INI replaces it with the branch parameter at key 6, or "01" again if
     * that is empty. Every pricing path prefers session.ACCOUNT_PRICECODE and uses this value only
     * when the account has none.
     */
    private String PRICECODE = "01";
    /**
     * Holds the DealUser of the first DDEAL price grid met while a combo is split back into single
     * lines. Once it is non-empty, later DDEAL grids do not overwrite it.
     */
    private String gDSupervisor2 = "";

    /**
     * Set by SetupPage from today's date and passed to GetAllPromotions together with the next
     * three fields. SetupPage always resets the two VIP fields to empty strings, and DEFACCOUNT
     * comes from the session.
     */
    private String TODAY = "";
    private String is_VIPMEMBER = "";
    private String VIPNO = "";
    private String DEFACCOUNT = "";

    /**
     * Set to this activity at the start of onCreate's try block. It is the context for dialogs,
     * intents and network checks, including those made inside background callables.
     */
    private MyAppActivity curActivity = null;
    /**
     * These four records are filled by SetupPage on an IO thread and stay null until it finishes.
     * Code that runs earlier and reads them (curRep.RepName, curWH.WH, curDEB.VATIndicator)
     * throws, and the surrounding catch blocks turn that into an error dialog.
     */
    private POSTillMaster curPOSTill;
    private DEBMaster curDEB;
    private SysSalesRep curRep;
    private SYSWH curWH;

    /**
     * Created on first use and then reused. StockBrowser resets its content view each time, so the
     * list and listeners always belong to the latest search.
     */
    BoldDialog dialog_browser;
    /**
     * Reused stock-info dialog, created on first use in StockInfo and re-inflated on every call.
     */
    private BoldDialog dialog_view;
    private String query = "";
    /**
     * Document type code. It starts as "DEBQOT" and DB_INI replaces it with session.CURRENT_TXTP.
     * It selects the header label, is passed to every GetTrolleyItem call and to promotion
     * loading, and decides which stock checks ValidateTrolleyStock applies.
     */
    private String TXTP = "DEBQOT";
    /**
     * Snapshot of the trolley lines on screen. The adapter click listeners index into this list by
     * position, so RefreshMethod replaces it before building a new adapter over the same list.
     */
    private List<TrolleyItem> resultItems = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Opens the private preferences file named after the app_name string. Every writer below calls
     * apply() and then builds a new LOCAL_SESSION, so the session fields reflect the values just
     * written.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Matches TXTP without regard to case. For example, "debsor" gives "Order", and any code
     * outside the three known ones gives "Document".
     */
    private String docTypeLabel() {
        if (TXTP.equalsIgnoreCase("DEBQOT")) return "Quotation";
        if (TXTP.equalsIgnoreCase("DEBSOR")) return "Order";
        if (TXTP.equalsIgnoreCase("DEBQOD")) return "Delivery Order";
        return "Document";
    }

    /**
     * Shows the closing dialog. "[Back To Menu]" only finishes the screen, which keeps the stored
     * header and trolley for later. "[Void]" blanks the stored header fields, clears the trolley
     * and then finishes.
     */
    void Out() {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView txtTitle = dialog.findViewById(R.id.title);
        TextView txtMessage = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
            curActivity.finish();
        });
        btnYes.setOnClickListener(v -> {
            try {
                SharedPreferences.Editor ed = getAppPrefs().edit();
                ed.putString("NAME", "");
                ed.putString("VATINDICATOR", "");
                ed.putString("ACCOUNTTYPE", "");
                ed.putString("DEBGROUPCODE", "");
                ed.putString("ACCOUNT", "");
                ed.putString("CURRENT_DOCNO", "");
                ed.putString("CURRENT_TXTP", "");
                ed.putString("CURRENT_ADDRESS1", "");
                ed.putString("CURRENT_ADDRESS2", "");
                ed.putString("CURRENT_ADDRESS3", "");
                ed.putString("CURRENT_ADDRESS4", "");
                ed.putString("CURRENT_TEL", "");
                ed.putString("CURRENT_EMAIL", "");
                // Resetting this flag lets SetupPage pre-fill the next document from the account's
                // last-bought stock again.
                ed.putBoolean("CURRENT_LAST_STOCK", false);
                ed.apply();
                session = new LOCAL_SESSION(curActivity);
                sDB.clearTrolley();
                curActivity.finish();
            } catch (Exception e) {
                // If any step fails, the screen stays open and the dialog is still dismissed
                // below, so the user can retry or go back to the menu.
                Log.e(TAG, "Sign out failed", e);
                Toast.makeText(curActivity, getString(R.string.msg_sign_out_failed), Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });
        btnNo.setText("[Back To Menu]");
        btnYes.setText("[Void]");
        txtTitle.setText(Html.fromHtml("Closing"));
        txtMessage.setText(Html.fromHtml("Select Closing Method:"));
        dialog.show();
    }

    /**
     * Calls GLOBAL_SESSION.ini and LoadLocalParameters only when there is no profile or no primary
     * database name, such as when the globals are empty, and otherwise reuses them. It runs from
     * onCreate before sDB exists and again when a launched screen returns status "xx".
     */
    void DB_INI() {
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
        TXTP = session.CURRENT_TXTP;
        // The price code is read from the branch parameters at key 6. An empty value falls back to
        // "01", so PRICECODE is never blank after this method runs.
        PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
        if (PRICECODE.isEmpty()) PRICECODE = "01";
    }

    /**
     * Binds btnDone here. loadMain_Controls sets that button's label, so this method must run
     * first, as onCreate does.
     */
    void loadHeader_Controls() {
        txtLogo = findViewById(R.id.txtHeader);
        Button btnBack = findViewById(R.id.btnBack);
        txtLogo.setText(Html.fromHtml("Place Document"));
        btnBack.setOnClickListener(v -> Out());
        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> clickSave());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Switches between the trolley list and the empty-state view. The empty message is reset every
     * time, so any text written to it elsewhere is replaced on the next call.
     */
    private void ShowRecords(boolean STATUS) {
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (STATUS) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the document menu, which has four actions (promotions, stock browser, header edit and
     * settings) and a summary of the stored header. Telephone, email and address lines are added
     * only when their session value is non-empty. The title reads curRep, so before SetupPage has
     * set it the call throws and the outer catch shows the generic error.
     */
    protected void DocMenu() {
        try {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_terminal_menu);
            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView txtMessage = dialog.findViewById(R.id.message);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog.dismiss());
            Button btnHeader = dialog.findViewById(R.id.btnHeader);
            Button btnPromotions = dialog.findViewById(R.id.btnPromotions);
            Button btnStock = dialog.findViewById(R.id.btnStock);
            Button btnSettings = dialog.findViewById(R.id.btnSettings);
            btnPromotions.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    // The debtor and document type go to the promotions screen. What it returns is
                    // handled by launchActivity's status switch.
                    Intent intent = new Intent(curActivity, PromotionsActivity.class);
                    intent.putExtra("DEBTOR", curDEB);
                    intent.putExtra("TXTP", TXTP);
                    launchActivity.launch(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                }
            });
            btnStock.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    // The text already typed in the code field becomes the browser's search word,
                    // and the field is cleared so the next scan starts empty.
                    String word = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                    edtStockcode.setText("");
                    Intent intent = new Intent(curActivity, ViewItemsActivity.class);
                    if (curWH != null) intent.putExtra("WH", curWH.WH);
                    else ErrorDialog("Please select a valid warehouse.");
                    intent.putExtra("WORD", word);
                    intent.putExtra("SELECTABLE", true);
                    launchActivity.launch(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                }
            });
            btnHeader.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    EditHeader();
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                }
            });
            btnSettings.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    Intent intent = new Intent(curActivity, SettingsActivity.class);
                    // SHOW_RESET is passed as true. Returning with status "xx" makes
                    // launchActivity call DB_INI so the settings are reloaded.
                    intent.putExtra("USERCODE", session.USERCODE);
                    intent.putExtra("SHOW_RESET", true);
                    launchActivity.launch(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
                }
            });
            StringBuilder sb = new StringBuilder();
            sb.append("Reference: <strong>").append(session.DOC_REF).append("</strong><br/>");
            sb.append("Account: <strong>").append(session.ACCOUNT).append("</strong><br/>");
            sb.append("Name: <strong>").append(session.NAME).append("</strong><br/>");
            if (!session.CURRENT_TEL.isEmpty()) sb.append("Telephone: <strong>").append(session.CURRENT_TEL).append("</strong><br/>");
            if (!session.CURRENT_EMAIL.isEmpty()) sb.append("Email: <strong>").append(session.CURRENT_EMAIL).append("</strong><br/>");
            if (!session.CURRENT_ADDRESS1.isEmpty()) sb.append("Address #1: <strong>").append(session.CURRENT_ADDRESS1).append("</strong><br/>");
            if (!session.CURRENT_ADDRESS2.isEmpty()) sb.append("Address #2: <strong>").append(session.CURRENT_ADDRESS2).append("</strong><br/>");
            if (!session.CURRENT_ADDRESS3.isEmpty()) sb.append("Address #3: <strong>").append(session.CURRENT_ADDRESS3).append("</strong><br/>");
            if (!session.CURRENT_ADDRESS4.isEmpty()) sb.append("Address #4: <strong>").append(session.CURRENT_ADDRESS4).append("</strong><br/>");
            txtMessage.setText(Html.fromHtml(sb.toString()));
            txtMessage.setVisibility(View.VISIBLE);
            txtTitle.setText(Html.fromHtml(curRep.RepName + " - " + docTypeLabel()));
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    // Handles the "Status" / "Message" / "MSG" extras returned by launched screens.
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        // Rebuilds session on every return, whatever the result code, so any header values stored
        // meanwhile are picked up. Only RESULT_OK with data goes through the status switch below.
        @Override
        public void onActivityResult(ActivityResult o) {
            session = new LOCAL_SESSION(curActivity);
            if (o.getResultCode() == Activity.RESULT_OK) {
                Intent intent = o.getData();
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    String Status = "";
                    String Message = "";
                    if (extras != null) {
                        // When both "Message" and "MSG" are present, "MSG" wins because it is read
                        // last. An absent key leaves the empty default, which the branches below
                        // treat as no message.
                        if (extras.containsKey("Status")) Status = extras.getString("Status");
                        if (extras.containsKey("Message")) Message = extras.getString("Message");
                        if (extras.containsKey("MSG")) Message = extras.getString("MSG");
                    }
                    // Status is lower-cased before the switch. Codes that match no case, including
                    // an empty status, are ignored, so the screen stays as it was.
                    switch (Objects.requireNonNull(Status).toLowerCase()) {
                        case "1":
                            if (!Objects.requireNonNull(Message).isEmpty()) {
                                ErrorDialog(Message);
                            }
                            break;
                        // A returned stock record becomes a new line. Any quantity already in an
                        // editable trolley line for the same stock, link and barcode is carried
                        // over. For example, with 4 already on the trolley, the dialog opens with
                        // 4. RefreshMethod runs right away, while EditItem's network step is still
                        // pending.
                        case "0":
                            if (Objects.requireNonNull(extras).containsKey("RECORD")) {
                                final StkMaster record = (StkMaster) extras.get("RECORD");
                                if (record != null) {
                                    TrolleyItem editablePortion = null;
                                    float QTY01 = 0;
                                    // Scale items never take a quantity from an existing line, so
                                    // QTY01 stays 0 for them.
                                    if (!record.ScaleItem.equalsIgnoreCase("Y")) {
                                        editablePortion = sDB.getTrolleyItemEditable(record.StockCode, record.LinkCode, record.Barcode, "", 0, "");
                                        if (editablePortion != null)
                                            if (editablePortion.getRecID() > 0) QTY01 = editablePortion.getQuantity();
                                    }
                                    TrolleyItem stockItem = Utils.GetTrolleyItem(record, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, QTY01);
                                    // When the record has no warehouse, the current one is used.
                                    // This needs curWH to be set.
                                    if (stockItem.getWH().isEmpty()) stockItem.setWH(curWH.WH);
                                    if (editablePortion != null) {
                                        if (editablePortion.getRecID() > 0)
                                            stockItem.setEditable(editablePortion.getEditable());
                                    }
                                    stockItem.setQuantity(QTY01);
                                    // Price code rule shared by every path: the account's own code
                                    // when it has one, otherwise PRICECODE.
                                    stockItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                    // The old prices and the 01 prices all start from the record's
                                    // Incl and Excl.
                                    stockItem.setOldIncl(record.Incl);
                                    stockItem.setOldExcl(record.Excl);
                                    stockItem.setIncl01(record.Incl);
                                    stockItem.setExcl01(record.Excl);
                                    EditItem(stockItem, false);
                                }
                            }
                            if (!Objects.requireNonNull(Message).isEmpty()) SuccessDialog(Message);
                            RefreshMethod();
                            break;
                        case "xx":
                            DB_INI();
                            break;
                        // Reports status "0" with the received message back to this screen's
                        // caller, then closes it.
                        case "x-1": {
                            Intent res = new Intent();
                            res.putExtra("Status", "0");
                            res.putExtra("MSG", Message);
                            setResult(Activity.RESULT_OK, res);
                            curActivity.finish();
                        }
                        break;
                        case "x":
                            curActivity.finish();
                            break;
                    }
                }
            }
        }
    });

    /**
     * Reloads the trolley in "DESC" order and sums getLineTotal. For example, lines of 10.50 and
     * 4.25 show 14.75 through formatDecimal. It then attaches the tablet or phone adapter and
     * toggles the empty view. Without a rep, it returns status "1" with an error to the caller and
     * closes.
     */
    void RefreshMethod() {
        if (curRep != null) {
            txtLogo.setText(Html.fromHtml(curRep.RepName + " - " + docTypeLabel()));
            float Total = 0;
            resultItems = sDB.getTrolleyItems("DESC", false);
            for (TrolleyItem item : resultItems) {
                Total += item.getLineTotal();
            }
            txtTotal.setText(Utils.formatDecimal(Total));
            if (Utils.isTablet(curActivity)) {
                final RecyclerTrolleyTabletAdapter mAdapter = new RecyclerTrolleyTabletAdapter(curActivity, resultItems);
                listDoc.setAdapter(mAdapter);
                // Tablet delete. Lines with a blank stock code are skipped, and any exception is
                // swallowed, so a failed tap does nothing visible.
                mAdapter.setOnDeleteClickListener((view, position) -> {
                    try {
                        TrolleyItem record = resultItems.get(position);
                        if (record != null) {
                            if (!record.getStockCode().isEmpty()) DeleteTrolley(record, true);
                        }
                    } catch (Exception ignored) {
                    }
                });
                mAdapter.setOnManipulationClickListener(new RecyclerTrolleyTabletAdapter.ManipulationClickListener() {
                    @Override
                    public void onEditClick(View view, int position) {
                        try {
                            TrolleyItem record = resultItems.get(position);
                            if (record != null) {
                                if (!record.getStockCode().isEmpty()) {
                                    if (!record.getStockType().equalsIgnoreCase("H")) {
                                        if (record.getPin().isEmpty())
                                            EditItem(record, true);
                                        else
                                            ErrorDialog("Vouchers cannot be edited.");
                                    } else {
                                        ErrorDialog("This item cannot be edited.");
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onUpdateClick(View view, int position, final float QTY01, final int NOBOX) {
                        try {
                            final TrolleyItem editItem = resultItems.get(position);
                            if (editItem != null) {
                                StatusView(true, "Please Wait...");
                                Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
                                    SparseArray<String> MESSAGE = new SparseArray<>();
                                    try {
                                        if (Utils.isNetworkConnected(curActivity)) {
                                            if (curWH != null) if (!curWH.WH.isEmpty()) editItem.setWH(curWH.WH);
                                            GLOBAL_SESSION.LoadStockPrice(curActivity, editItem, curDEB);
                                            MESSAGE.put(0, "0");
                                            MESSAGE.put(1, "Done.");
                                        } else {
                                            MESSAGE.clear();
                                            MESSAGE.put(0, "E-0005");
                                            MESSAGE.put(1, "No network connection. Please check your connection and try again.");
                                        }
                                    } catch (Exception ex) {
                                        MESSAGE.put(0, "E-0006");
                                        MESSAGE.put(1, ex.getMessage());
                                    }
                                    return MESSAGE;
                                });
                                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        disposables.add(d);
                                    }

                                    @Override
                                    public void onNext(SparseArray<String> OBJECT) {
                                        StatusView(false, "");
                                        try {
                                            // Codes from the callable: "0" continues, an empty
                                            // code shows a normal error, and any other code, such
                                            // as E-0005 for no network, goes to FatalError.
                                            String CODE = Utils.Number_Map_String(OBJECT, 0);
                                            String MESSAGE = Utils.Number_Map_String(OBJECT, 1);
                                            switch (CODE) {
                                                case "0":
                                                    editItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                    editItem.setQuantity(QTY01);
                                                    editItem.setNOOFBOX(NOBOX);
                                                    // Here the object returned by CalculatePrice is used
                                                    // from this point on. The dialog paths in EditItem
                                                    // keep using temp after the same call.
                                                    TrolleyItem override = LocalUtility.CalculatePrice(editItem);
                                                    LocalUtility.CalculateLineTotal(override);
                                                    StatusView(true, "Re-Valuate Trolley");
                                                    ValidateTrolleyStock(override, true);
                                                    break;
                                                case "":
                                                    ErrorDialog(MESSAGE);
                                                    break;
                                                default:
                                                    FatalError(MESSAGE);
                                                    break;
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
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
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onInfoClick(View view, int position) {
                        try {
                            TrolleyItem record = resultItems.get(position);
                            if (record != null) {
                                boolean COMBO = record.getPromotionType().equalsIgnoreCase("COMBO");
                                if (!COMBO) {
                                    StatusView(true, "Loading...");
                                    StockInfo(record);
                                } else {
                                    ComboDialog(record);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            } else {
                // Phone layout. Unlike the tablet layout, its info button always opens
                // ComboDialog, whether or not the line is a combo.
                final RecyclerTrolleyAdapter mAdapter = new RecyclerTrolleyAdapter(curActivity, resultItems);
                listDoc.setAdapter(mAdapter);
                mAdapter.setOnDeleteClickListener((view, position) -> {
                    try {
                        TrolleyItem record = resultItems.get(position);
                        if (record != null) {
                            if (!record.getStockCode().isEmpty()) DeleteTrolley(record, false);
                        }
                    } catch (Exception ignored) {
                    }
                });
                mAdapter.setOnEditClickListener((v, position) -> {
                    try {
                        TrolleyItem record = resultItems.get(position);
                        if (record != null) {
                            if (!record.getStockCode().isEmpty()) {
                                // The first else binds to the inner pin test and the second to the
                                // outer stock-type test. A type "H" line gets "cannot be edited".
                                // Other lines open EditItem when the pin is empty, or get the
                                // voucher message when it is not.
                                if (!record.getStockType().equalsIgnoreCase("H")) if (record.getPin().isEmpty())
                                    EditItem(record, true);
                                else
                                    ErrorDialog("Vouchers cannot be edited.");
                                else
                                    ErrorDialog("This item cannot be edited.");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                mAdapter.setOnInfoClickListener((v, position) -> {
                    try {
                        TrolleyItem record = resultItems.get(position);
                        if (record != null) ComboDialog(record);
                    } catch (Exception ignored) {
                    }
                });
            }
            ShowRecords(!resultItems.isEmpty());
            edtStockcode.requestFocus();
        } else {
            Intent res = new Intent();
            res.putExtra("Status", "1");
            res.putExtra("MSG", "Please Select Valid Rep.");
            setResult(Activity.RESULT_OK, res);
            curActivity.finish();
        }
    }

    /**
     * Runs in two phases. On an IO thread it moves the item to the current warehouse, reloads its
     * price and, for size items, loads size and colour choices. On the main thread it builds the
     * quantity dialog. EDITING is passed on to ValidateTrolleyStock, which picks the update for an
     * existing line or the write for a new one.
     */
    void EditItem(final TrolleyItem stk_temp, final boolean EDITING) {
        // These lists are captured by both the callable and the observer. They are filled on the
        // IO thread and read only in onNext, after the callable has returned.
        List<String> Sizes_Till = new ArrayList<>();
        List<STKColorMaster> Colors_Till = new ArrayList<>();
        StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> MESSAGE = new SparseArray<>();
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    if (curWH != null) if (!curWH.WH.isEmpty()) stk_temp.setWH(curWH.WH);
                    GLOBAL_SESSION.LoadStockPrice(curActivity, stk_temp, curDEB);
                    Sizes_Till.clear();
                    Colors_Till.clear();
                    // Size items load the sizes of their size group, or the full size list when
                    // the group is blank. Colours start with a blank entry, so the spinner can
                    // leave the colour empty.
                    if (stk_temp.SizeItem.equalsIgnoreCase("Y")) {
                        if (!stk_temp.SIZEGRPCODE.isEmpty()) {
                            Sizes_Till.addAll(SpSizeMstAdapter.getSizes(GLOBAL_SESSION.connection.GetStockSizeMst(session.CO, stk_temp.SIZEGRPCODE, ""), stk_temp.SIZEGRPCODE));
                        } else {
                            Sizes_Till.addAll(SpSizeMstAdapter.getSizes(GLOBAL_SESSION.connection.GetStockSizeMst(session.CO, "", ""), stk_temp.SIZEGRPCODE));
                        }
                        Colors_Till.add(new STKColorMaster(session.CO, ""));
                        Colors_Till.addAll(GLOBAL_SESSION.connection.GetStockColorMst(session.CO, ""));
                    }
                    MESSAGE.put(0, "0");
                    MESSAGE.put(1, "Done.");
                } else {
                    MESSAGE.clear();
                    MESSAGE.put(0, "E-0005");
                    MESSAGE.put(1, "No network connection. Please check your connection and try again.");
                }
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
            }
            return MESSAGE;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(SparseArray<String> OBJECT) {
                StatusView(false, "");
                try {
                    String CODE = Utils.Number_Map_String(OBJECT, 0);
                    String MESSAGE = Utils.Number_Map_String(OBJECT, 1);
                    switch (CODE) {
                        case "0":
                            try {
                                TrolleyItem temp;
                                if (stk_temp != null) {
                                    // UpdatePricing gives the line the dialog works on. Every
                                    // later change and the final validation use temp, not
                                    // stk_temp.
                                    temp = LocalUtility.UpdatePricing(sDB, stk_temp, curDEB.VATIndicator);
                                } else {
                                    ErrorDialog("Please select a valid stock item.");
                                    StatusView(false, "");
                                    return;
                                }
                                // A price grid is looked up only when PRICEGRID is non-empty. Its
                                // description and any deal terms are added to the dialog text.
                                PriceGrid priceGrid = null;
                                if (!GLOBAL_SESSION.PRICEGRID.isEmpty()) {
                                    priceGrid = LocalUtility.spg_PickLowestPrice(-1, 0);
                                }
                                // The dialog title shows the link code when present, otherwise the
                                // stock code.
                                String codeToShow = temp.getStockCode();
                                if (temp.getLinkCode() != null) if (!temp.getLinkCode().isEmpty())
                                    codeToShow = temp.getLinkCode();
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("<b>").append(temp.getDescription1()).append("</b><br>");
                                BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog.setContentView(R.layout.dialog_qty_box);
                                TextView txtTitle = dialog.findViewById(R.id.title);
                                EditText txtQty = dialog.findViewById(R.id.txtQty);
                                EditText txtBox = dialog.findViewById(R.id.txtBox);
                                ImageButton btnBoxAdd = dialog.findViewById(R.id.btnBoxAdd);
                                ImageButton btnBoxMinus = dialog.findViewById(R.id.btnBoxMinus);
                                ImageButton btnQtyAdd = dialog.findViewById(R.id.btnQtyAdd);
                                ImageButton btnQtyMinus = dialog.findViewById(R.id.btnQtyMinus);
                                View vwQty = dialog.findViewById(R.id.vwQty);
                                View vwBox = dialog.findViewById(R.id.vwBox);
                                View vwSizes = dialog.findViewById(R.id.vwSizes);
                                TextView lblBox = dialog.findViewById(R.id.lblBox);
                                TextView lblQty = dialog.findViewById(R.id.lblLoose);
                                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                TextView txtMessage = dialog.findViewById(R.id.message);
                                Button btnEnter = dialog.findViewById(R.id.button);
                                Button btnImage = dialog.findViewById(R.id.btnInfo);
                                Spinner spSizes = dialog.findViewById(R.id.spSizes);
                                Spinner spColors = dialog.findViewById(R.id.spColors);
                                TextView lblColors = dialog.findViewById(R.id.lblColors);
                                if (!temp.getBarcode().isEmpty())
                                    stringBuilder.append("<br/>Barcode <b>").append(temp.getBarcode()).append("</b>");
                                // Size items show the size and colour pickers instead of the
                                // on-hand and price lines.
                                if (temp.SizeItem.equalsIgnoreCase("Y")) {
                                    vwSizes.setVisibility(View.VISIBLE);
                                    // When no sizes were loaded but the item already has a size,
                                    // that size is added so the spinner can still show it.
                                    if (Sizes_Till.isEmpty() && !temp.SizeCode.isEmpty())
                                        Sizes_Till.add(temp.SizeCode);
                                    SpSizeMstAdapter spSizeMstAdapter = new SpSizeMstAdapter(curActivity, com.solrinix.genesis_core.R.layout.combo_item, com.solrinix.genesis_core.R.id.txtTitle, Sizes_Till);
                                    spSizes.setAdapter(spSizeMstAdapter);
                                    // indexOf matches size codes exactly, with case counting.
                                    // Colours below are matched without regard to case.
                                    int selectedPosition = Sizes_Till.indexOf(temp.SizeCode);
                                    if (selectedPosition > -1) spSizes.setSelection(selectedPosition);
                                    int selectedPosition_colour = -1;
                                    for (int i = 0; i < Colors_Till.size(); i++) {
                                        if (Colors_Till.get(i).COLORCODE.equalsIgnoreCase(temp.COLORCODE)) {
                                            selectedPosition_colour = i;
                                            break;
                                        }
                                    }
                                    // A colour that is not in the loaded list is appended and
                                    // selected, so an existing line keeps its colour.
                                    if (selectedPosition_colour < 0)
                                        if (!temp.COLORCODE.isEmpty()) {
                                            Colors_Till.add(new STKColorMaster(session.CO, temp.COLORCODE));
                                            selectedPosition_colour = (Colors_Till.size() - 1);
                                        }
                                    // With only the blank entry, the colour label and spinner are
                                    // hidden.
                                    lblColors.setVisibility(Colors_Till.size() > 1 ? View.VISIBLE : View.GONE);
                                    spColors.setVisibility(Colors_Till.size() > 1 ? View.VISIBLE : View.GONE);
                                    SpColorMstAdapter spColorMstAdapter = new SpColorMstAdapter(curActivity, com.solrinix.genesis_core.R.layout.combo_item, com.solrinix.genesis_core.R.id.txtTitle, Colors_Till);
                                    spColors.setAdapter(spColorMstAdapter);
                                    if (selectedPosition_colour > -1)
                                        spColors.setSelection(selectedPosition_colour);
                                } else {
                                    vwSizes.setVisibility(View.GONE);
                                    // The on-hand figure is rounded to a whole number and followed
                                    // by the current warehouse name.
                                    stringBuilder.append("<br/>On Hand: <b>").append(Math.round(temp.getOnHand())).append("</b> [").append(curWH.WHNAME).append("]");
                                    stringBuilder.append("<br/>Price: <b>").append(Utils.formatDecimal(temp.getPrice())).append("</b>");
                                }
                                if (priceGrid != null) {
                                    stringBuilder.append("<h2><b>").append(priceGrid.Description).append("</b></h2>");
                                    if (!priceGrid.PromoNo.isEmpty()) {
                                        // Worked examples: when FromQty equals ToQty, with ToQty 3
                                        // and PriceIncl 5.00, the text reads "Qty. 3 For 15.00".
                                        // For a range of 2 to 5 at 4.00, it reads "Qty 2 - 5 For
                                        // 4.00 each."
                                        if (priceGrid.FromQty == priceGrid.ToQty) {
                                            stringBuilder.append("Deal: Qty. <b>").append(Math.round(priceGrid.ToQty)).append("</b> For <b>").append(Utils.formatDecimal((priceGrid.PriceIncl * priceGrid.ToQty))).append("<b>");
                                        } else {
                                            stringBuilder.append("Deal: Qty <b>").append(Math.round(priceGrid.FromQty)).append("</b> - <b>").append(Math.round(priceGrid.ToQty)).append("</b> For <b>").append(Utils.formatDecimal(priceGrid.PriceIncl)).append("<b> each.");
                                        }
                                    }
                                }
                                // Tile items are entered as whole boxes plus a loose quantity
                                if (temp.getTileItem().equalsIgnoreCase("Y") && temp.getSQMBOX() != 1.0F && temp.getSQMBOX() != 0) {
                                    // The box layout applies only to tile items whose area per box
                                    // is neither 0 nor 1. Other tile items get the plain quantity
                                    // layout.
                                    vwBox.setVisibility(View.VISIBLE);
                                    lblBox.setVisibility(View.VISIBLE);
                                    vwQty.setVisibility(View.GONE);
                                    if (temp.getQuantity() > 0) {
                                        // An existing quantity is split into whole boxes and a
                                        // remainder. For example, 7.5 with 2 per box gives
                                        // floor(3.75) = 3 boxes and 7.5 - 6 = 1.5 loose. A new
                                        // line starts at 1 box and 0 loose.
                                        int tempBox = (int) Math.floor((temp.getQuantity() / temp.getSQMBOX()));
                                        double tempQty = temp.getQuantity() - (tempBox * temp.getSQMBOX());
                                        txtBox.setText(String.valueOf(tempBox));
                                        txtQty.setText(String.valueOf(tempQty));
                                    } else {
                                        txtBox.setText(String.valueOf(1));
                                        txtQty.setText(String.valueOf(0));
                                    }
                                    lblQty.setText("Quantity");
                                } else {
                                    lblQty.setText("Quantity");
                                    // Non-tile lines show their current quantity, or 1 for a new
                                    // line whose quantity is still zero or below.
                                    txtQty.setText(Utils.formatWeight((temp.getQuantity() <= 0) ? 1 : temp.getQuantity()));
                                    vwBox.setVisibility(View.GONE);
                                    lblBox.setVisibility(View.GONE);
                                }
                                btnClose.setOnClickListener(v -> dialog.dismiss());
                                txtQty.setSelectAllOnFocus(true);
                                txtQty.setOnFocusChangeListener((v, hasFocus) -> {
                                    if (hasFocus) txtQty.selectAll();
                                });
                                // A decrement that would reach 0 is ignored, so the box count
                                // cannot go below 1 through this button. For example, 1 box stays
                                // 1.
                                btnBoxMinus.setOnClickListener(v -> {
                                    float QTY = Utils.String2Float(txtBox.getText().toString()) - 1;
                                    if (QTY > 0) {
                                        // The boxes carry the whole quantity, so the loose part is cleared
                                        String ST = String.valueOf(0f);
                                        txtQty.setText(ST);
                                        String ST_BOX = String.valueOf(QTY);
                                        txtBox.setText(ST_BOX);
                                    }
                                });
                                btnBoxAdd.setOnClickListener(v -> {
                                    int QTY = Utils.String2Int(txtBox.getText().toString()) + 1;
                                    if (QTY > 0) {
                                        // The boxes carry the whole quantity, so the loose part is cleared
                                        String ST = String.valueOf(0f);
                                        txtQty.setText(ST);
                                        String ST_BOX = String.valueOf(QTY);
                                        txtBox.setText(ST_BOX);
                                    }
                                });
                                // For tile items, the box count is re-suggested as the ceiling of
                                // quantity over area per box, but only when the quantity exceeds
                                // one box. For example, 5 with 2 per box gives 3, and 1.5 gives 0.
                                // The quantity can reach zero or below here, and Enter then
                                // rejects it.
                                btnQtyMinus.setOnClickListener(v -> {
                                    float QTY = Utils.String2Float(txtQty.getText().toString()) - 1;
                                    int BOX = 0;
                                    if (temp.getTileItem().equalsIgnoreCase("Y")) {
                                        float SQMBOX = temp.getSQMBOX();
                                        if (QTY != 0 && SQMBOX != 0) if (QTY > SQMBOX) BOX = (int) Math.ceil(QTY / SQMBOX);
                                    }
                                    txtQty.setText(String.valueOf(QTY));
                                    String ST_BOX = String.valueOf(BOX);
                                    txtBox.setText(ST_BOX);
                                });
                                // Same box suggestion as the minus button. For example, going from
                                // 4 to 5 with 2 per box sets the box field to 3.
                                btnQtyAdd.setOnClickListener(v -> {
                                    float QTY = Utils.String2Float(txtQty.getText().toString()) + 1;
                                    int BOX = 0;
                                    if (temp.getTileItem().equalsIgnoreCase("Y")) {
                                        float SQMBOX = temp.getSQMBOX();
                                        if (QTY != 0 && SQMBOX != 0) if (QTY > SQMBOX) BOX = (int) Math.ceil(QTY / SQMBOX);
                                    }
                                    txtQty.setText(String.valueOf(QTY));
                                    String ST_BOX = String.valueOf(BOX);
                                    txtBox.setText(ST_BOX);
                                });
                                txtMessage.setText(Html.fromHtml(stringBuilder.toString()));
                                // Opens the stock-information view for this line and closes the
                                // quantity dialog without saving.
                                btnImage.setOnClickListener(v -> {
                                    try {
                                        StatusView(true, "Loading...");
                                        StockInfo(temp);
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Unexpected error", ex);
                                        ErrorDialog(getString(R.string.msg_unexpected_error));
                                        dialog.dismiss();
                                    }
                                });
                                // Builds the final quantity. For tile items with visible boxes, 3
                                // boxes of 2 plus 1.5 loose gives 7.5. With no boxes entered, the
                                // count is derived, so 5 with 2 per box gives 3. Otherwise the
                                // entry is rejected when the ceiling of quantity over area per box
                                // is below the boxes entered.
                                btnEnter.setOnClickListener(v -> {
                                    try {
                                        float QTY = Utils.String2Float(txtQty.getText().toString());
                                        int BOX = (int) Utils.String2Float(txtBox.getText().toString());
                                        if (temp.getTileItem().equalsIgnoreCase("Y")) {
                                            float SQMBOX = temp.getSQMBOX();
                                            // Shown boxes add their area to the loose quantity, as the keyboard's Done does
                                            if (vwBox.getVisibility() == View.VISIBLE) QTY += BOX * SQMBOX;
                                            if (QTY != 0 && BOX == 0) {
                                                if (SQMBOX != 0 && QTY > SQMBOX)
                                                    BOX = (int) Math.ceil(QTY / SQMBOX);
                                            } else {
                                                if (SQMBOX != 0) if (QTY > SQMBOX) {
                                                    int CalcBox = (int) Math.ceil(QTY / SQMBOX);
                                                    if (CalcBox < BOX) {
                                                        ErrorDialog("Box <b>" + Utils.formatDecimal(CalcBox) + "</b> Not Equal To What You Have Entered  <b>" + Utils.formatDecimal(BOX) + "</b>. ");
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        // A size item cannot be saved without a size. The blank
                                        // colour entry stores an empty colour code.
                                        if (temp.SizeItem.equalsIgnoreCase("Y")) {
                                            String SIZECODE = (String) spSizes.getSelectedItem();
                                            if (SIZECODE != null && !SIZECODE.isEmpty()) {
                                                temp.SizeCode = SIZECODE;
                                                STKColorMaster COLOR = (STKColorMaster) spColors.getSelectedItem();
                                                temp.COLORCODE = (COLOR != null) ? COLOR.COLORCODE : "";
                                            } else {
                                                ErrorDialog("Please select a valid size.");
                                                return;
                                            }
                                        }
                                        temp.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                        temp.setQuantity(QTY);
                                        temp.setNOOFBOX(BOX);
                                        // Both the quantity and the price after CalculatePrice and
                                        // CalculateLineTotal must be above zero. The dialog closes
                                        // only once validation has started, and if validation
                                        // fails, its error dialog reopens EditItem.
                                        if (temp.getQuantity() > 0) {
                                            LocalUtility.CalculatePrice(temp);
                                            LocalUtility.CalculateLineTotal(temp);
                                            if (temp.getPrice() > 0) {
                                                StatusView(true, "Re-Valuate Trolley");
                                                ValidateTrolleyStock(temp, EDITING);
                                                dialog.dismiss();
                                            } else {
                                                ErrorDialog("The price cannot be zero.");
                                            }
                                        } else {
                                            txtQty.setError("Please enter a quantity.");
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Unexpected error", ex);
                                        ErrorDialog(getString(R.string.msg_unexpected_error));
                                        dialog.dismiss();
                                    }
                                });
                                // Done on the box field. Unlike Enter, it rounds the loose
                                // quantity to 3 decimals and always adds boxes times area per box
                                // for tile items, whether or not the box row is visible. It does
                                // not read the size and colour spinners, so the line keeps its
                                // earlier size.
                                txtBox.setOnEditorActionListener((v, actionId, event) -> {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {
                                            float QTY = Utils.sg_RoundTo(Utils.String2Float(txtQty.getText().toString()), 3);
                                            int BOX = (int) Utils.String2Float(txtBox.getText().toString());
                                            if (temp.getTileItem().equalsIgnoreCase("Y")) {
                                                QTY += BOX * temp.getSQMBOX();
                                            }
                                            temp.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                            temp.setQuantity(QTY);
                                            temp.setNOOFBOX(BOX);
                                            if (temp.getQuantity() > 0) {
                                                LocalUtility.CalculatePrice(temp);
                                                LocalUtility.CalculateLineTotal(temp);
                                                if (temp.getPrice() > 0) {
                                                    StatusView(true, "Re-Valuate Trolley");
                                                    ValidateTrolleyStock(temp, EDITING);
                                                    dialog.dismiss();
                                                } else {
                                                    ErrorDialog("The price cannot be zero.");
                                                    return true;
                                                }
                                            } else {
                                                txtQty.setError("Please enter a quantity.");
                                                return true;
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                            dialog.dismiss();
                                        }
                                        return true;
                                    }
                                    return false;
                                });
                                // Done on the quantity field follows the same steps as Done on the
                                // box field, with the same rounding, box addition and checks.
                                txtQty.setOnEditorActionListener((v, actionId, event) -> {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {
                                            float QTY = Utils.sg_RoundTo(Utils.String2Float(txtQty.getText().toString()), 3);
                                            int BOX = (int) Utils.String2Float(txtBox.getText().toString());
                                            if (temp.getTileItem().equalsIgnoreCase("Y")) {
                                                QTY += BOX * temp.getSQMBOX();
                                            }
                                            temp.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                            temp.setQuantity(QTY);
                                            temp.setNOOFBOX(BOX);
                                            if (temp.getQuantity() > 0) {
                                                LocalUtility.CalculatePrice(temp);
                                                LocalUtility.CalculateLineTotal(temp);
                                                if (temp.getPrice() > 0) {
                                                    StatusView(true, "Re-Valuate Trolley");
                                                    ValidateTrolleyStock(temp, EDITING);
                                                    dialog.dismiss();
                                                } else {
                                                    ErrorDialog("The price cannot be zero.");
                                                    return true;
                                                }
                                            } else {
                                                txtQty.setError("Please enter a quantity.");
                                                return true;
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                            dialog.dismiss();
                                        }
                                        return true;
                                    }
                                    return false;
                                });
                                txtTitle.setText(Html.fromHtml("CODE: " + codeToShow));
                                StatusView(false, "");
                                dialog.show();
                                // The keyboard opens on the box field for tile items and on the
                                // quantity field for all other items.
                                if (temp.getTileItem().equalsIgnoreCase("Y")) {
                                    dialog.setOnShowListener(dialogInterface -> Utils.showKeyboardFrom(curActivity, txtBox));
                                } else {
                                    dialog.setOnShowListener(dialogInterface -> Utils.showKeyboardFrom(curActivity, txtQty));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Unexpected error", ex);
                                ErrorDialog(getString(R.string.msg_unexpected_error));
                                StatusView(false, "");
                            }
                            break;
                        // An empty code and any error code both show the returned message. Only
                        // "0" opens the dialog.
                        case "":
                            ErrorDialog(MESSAGE);
                            break;
                        default:
                            ErrorDialog(MESSAGE);
                            break;
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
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
     * Binds the list, total, menu and search controls. It ends by calling SetupPage, so the
     * network load starts only after every view it later touches is bound.
     */
    void loadMain_Controls() {
        TextInputEditText txtQuery = findViewById(R.id.edtStockcode);
        listDoc = findViewById(R.id.lstEvents);
        txtTotal = findViewById(R.id.txtTotal);
        Button btnTools = findViewById(R.id.btnEdit);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        btnDone.setText(Html.fromHtml("View " + docTypeLabel()));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listDoc.setLayoutManager(mLayoutManager);
        edtStockcode = txtQuery;
        listDoc.setHasFixedSize(true);
        listDoc.setItemAnimator(new DefaultItemAnimator());
        btnTools.setOnClickListener(v -> DocMenu());
        // The spinner is stopped at once, because RefreshMethod reads only the local trolley and
        // the adapter.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });
        // Acts on key-down of Enter or Search and consumes that key. Other keys pass through to
        // the field. "?" or "." opens the browser, and any other text is searched in the current
        // warehouse.
        txtQuery.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                        query = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                        if (curWH != null) {
                            // "?" or "." opens the stock browser instead of searching
                            if (query.equalsIgnoreCase("?") || (query.equalsIgnoreCase("."))) {
                                edtStockcode.setText("");
                                Intent intent = new Intent(curActivity, ViewItemsActivity.class);
                                intent.putExtra("WH", curWH.WH);
                                intent.putExtra("WORD", "");
                                intent.putExtra("SELECTABLE", true);
                                launchActivity.launch(intent);
                            } else {
                                StatusView(true, "Getting Stock Details..");
                                ScanRecords(curWH.WH, query);
                            }
                        } else {
                            ErrorDialog("Please select a valid warehouse.");
                        }
                        return true;
                }
            }
            return false;
        });
        // The scan button is hidden, but its listener is still attached. The volume keys open the
        // same scan terminal through dispatchKeyEvent.
        FloatingActionButton btnScanner = findViewById(R.id.btnScanner);
        btnScanner.setVisibility(View.GONE);
        btnScanner.setOnClickListener(v -> {
            Intent intent = new Intent(curActivity, ScanTerminalActivity.class);
            intent.putExtra("POSTILL", curPOSTill);
            intent.putExtra("REP", curRep);
            intent.putExtra("WH", curWH);
            launchActivity.launch(intent);
        });
        // Hardware scans reuse the typed-search path but skip the "?" and "." shortcut. Empty
        // codes are ignored.
        curActivity.setOnScanListner((code, type) -> {
            if (!code.isEmpty()) {
                query = code;
                if (curWH != null) {
                    StatusView(true, "Getting Stock Details..");
                    ScanRecords(curWH.WH, query);
                } else {
                    ErrorDialog("Please select a valid warehouse.");
                }
            }
        });
        SetupPage();
    }

    /**
     * Edits the stored document header, with a separate layout for tablets. The account is shown
     * but not saved. Reference, name, addresses, telephone and email are saved either from the
     * button or by pressing Enter or Search in the email field.
     */
    void EditHeader() {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        if (Utils.isTablet(curActivity)) dialog.setContentView(R.layout.dialog_header_edit_tablet);
        else dialog.setContentView(R.layout.dialog_header_edit);
        TextView txtTitle = dialog.findViewById(R.id.title);
        TextInputEditText txtReference = dialog.findViewById(R.id.txtReference);
        TextInputEditText txtAccount = dialog.findViewById(R.id.txtAccount);
        TextInputEditText txtName = dialog.findViewById(R.id.txtName);
        TextInputEditText txtAddress1 = dialog.findViewById(R.id.txtAddress1);
        TextInputEditText txtAddress2 = dialog.findViewById(R.id.txtAddress2);
        TextInputEditText txtAddress3 = dialog.findViewById(R.id.txtAddress3);
        TextInputEditText txtAddress4 = dialog.findViewById(R.id.txtAddress4);
        TextInputEditText txtTel = dialog.findViewById(R.id.txtTel);
        TextInputEditText txtEmail = dialog.findViewById(R.id.txtEmail);
        txtReference.setText(session.DOC_REF);
        txtAccount.setText(session.ACCOUNT);
        txtName.setText(session.NAME);
        txtAddress1.setText(session.CURRENT_ADDRESS1);
        txtAddress2.setText(session.CURRENT_ADDRESS2);
        txtAddress3.setText(session.CURRENT_ADDRESS3);
        txtAddress4.setText(session.CURRENT_ADDRESS4);
        txtTel.setText(session.CURRENT_TEL);
        txtEmail.setText(session.CURRENT_EMAIL);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        Button btnEnter = dialog.findViewById(R.id.button);
        Button btnImage = dialog.findViewById(R.id.buttonPromo);
        btnImage.setVisibility(View.GONE);
        // One save routine for both triggers. It writes the fields, rebuilds session so DocMenu
        // and later screens see the new header, and dismisses the dialog.
        Runnable saveAction = () -> {
            try {
                SharedPreferences.Editor ed = getAppPrefs().edit();
                ed.putString("CURRENT_ADDRESS1", Objects.requireNonNull(txtAddress1.getText()).toString());
                ed.putString("CURRENT_ADDRESS2", Objects.requireNonNull(txtAddress2.getText()).toString());
                ed.putString("CURRENT_ADDRESS3", Objects.requireNonNull(txtAddress3.getText()).toString());
                ed.putString("CURRENT_ADDRESS4", Objects.requireNonNull(txtAddress4.getText()).toString());
                ed.putString("CURRENT_TEL", Objects.requireNonNull(txtTel.getText()).toString());
                ed.putString("CURRENT_EMAIL", Objects.requireNonNull(txtEmail.getText()).toString());
                ed.putString("DOC_REF", Objects.requireNonNull(txtReference.getText()).toString());
                ed.putString("NAME", Objects.requireNonNull(txtName.getText()).toString());
                ed.apply();
                session = new LOCAL_SESSION(curActivity);
                dialog.dismiss();
            } catch (Exception ex) {
                Log.e(TAG, "Unexpected error", ex);
                ErrorDialog(getString(R.string.msg_unexpected_error));
                dialog.dismiss();
            }
        };
        txtEmail.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                        saveAction.run();
                        return true;
                }
            }
            return false;
        });
        btnEnter.setOnClickListener(v -> saveAction.run());
        txtTitle.setText(Html.fromHtml(curActivity.getResources().getString(R.string.app_name)));
        // The keyboard is requested before show, and after show the window's not-focusable flags
        // are cleared so the text fields can take keyboard input.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Lists the combo's components from the local promotion table, found by the line's promotion
     * number. "Remove" deletes the whole combo line. Deleting one component removes that component
     * and puts the others back into the trolley as single lines.
     */
    void ComboDialog(final TrolleyItem trolleyItem) {
        try {
            final BoldDialog dialog_ = new BoldDialog(curActivity, Gravity.CENTER);
            dialog_.setContentView(R.layout.dialog_combo_items);
            TextView txtTitle = dialog_.findViewById(R.id.title);
            Button btnRemove = dialog_.findViewById(R.id.button);
            TextView txtMessage = dialog_.findViewById(R.id.message);
            final ListView listView_items = dialog_.findViewById(R.id.lstItems);
            txtMessage.setText(Html.fromHtml(trolleyItem.getDescription1()));
            final List<PROMO_COMBO_PRICE> fullCheck = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(trolleyItem.getPromotionNo());
            final RecyclerComboItemsAdapter recordsDataAdapter = new RecyclerComboItemsAdapter(dialog_.getContext(), fullCheck, curDEB.VATIndicator);
            listView_items.setAdapter(recordsDataAdapter);
            ImageButton btnClose = dialog_.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog_.dismiss());
            btnRemove.setOnClickListener(v -> {
                try {
                    DeleteTrolleyCombo(trolleyItem, null);
                    dialog_.dismiss();
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                    dialog_.dismiss();
                }
            });
            recordsDataAdapter.setOnManipulationClickListener(new RecyclerComboItemsAdapter.ManipulationClickListener() {
                @Override
                public void onDeleteClick(View view, int position) {
                    try {
                        PROMO_COMBO_PRICE record = fullCheck.get(position);
                        if (record != null) {
                            DeleteTrolleyCombo(trolleyItem, record);
                            dialog_.dismiss();
                        } else {
                            ErrorDialog("A combo item quantity cannot be zero.");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Unexpected error", ex);
                        ErrorDialog(getString(R.string.msg_unexpected_error));
                    }
                }

                // Quantity changes made in the combo rows are ignored in this dialog.
                @Override
                public void onUpdateClick(View view, int position, float QTY01, int NOBOX) {
                }
            });
            txtTitle.setText(Html.fromHtml("Combo: <b>" + trolleyItem.getPromotionNo() + "</b>"));
            Objects.requireNonNull(dialog_.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog_.setOnDismissListener(dialog -> {
            });
            dialog_.show();
        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Passes till, warehouse, rep and debtor to the completion screen. Its result returns through
     * launchActivity, where status "x" or "x-1" also closes this screen.
     */
    void clickSave() {
        Intent intent = new Intent(curActivity, CompleteOrderActivity.class);
        intent.putExtra("TILL", curPOSTill);
        intent.putExtra("SYSWH", curWH);
        intent.putExtra("REP", curRep);
        intent.putExtra("DEB", curDEB);
        launchActivity.launch(intent);
    }

    /**
     * Shown when a search finds several items. Picking one builds a new line exactly as a single
     * match does, including the carried-over editable quantity. The warehouse is not set here, and
     * EditItem's background step assigns curWH.WH when curWH is set.
     */
    void StockBrowser(final List<StkMaster> stkItems, final String WORD) {
        try {
            edtStockcode.setText("");
            if (dialog_browser == null) dialog_browser = new BoldDialog(curActivity, Gravity.CENTER);
            dialog_browser.setContentView(R.layout.dialog_list);
            TextView txtTitle = dialog_browser.findViewById(R.id.title);
            ListView listViewStock = dialog_browser.findViewById(R.id.lstResults);
            ImageButton btnClose = dialog_browser.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog_browser.dismiss());
            final StockItemAdapter2 recordsDataAdapter = new StockItemAdapter2(curActivity, stkItems);
            listViewStock.setAdapter(recordsDataAdapter);
            recordsDataAdapter.setOnBtnClickListener((v, position) -> {
                try {
                    StkMaster stk_temp = stkItems.get(position);
                    if (stk_temp != null) {
                        if (!stk_temp.StockCode.isEmpty()) {
                            TrolleyItem editablePortion = null;
                            float QTY01 = 0;
                            if (!stk_temp.ScaleItem.equalsIgnoreCase("Y")) {
                                editablePortion = sDB.getTrolleyItemEditable(stk_temp.StockCode, stk_temp.LinkCode, stk_temp.Barcode, "", 0, "");
                                if (editablePortion != null)
                                    if (editablePortion.getRecID() > 0) QTY01 = editablePortion.getQuantity();
                            }
                            TrolleyItem stockItem = Utils.GetTrolleyItem(stk_temp, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, QTY01);
                            if (editablePortion != null)
                                if (editablePortion.getRecID() > 0)
                                    stockItem.setEditable(editablePortion.getEditable());
                            stockItem.setQuantity(QTY01);
                            stockItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                            stockItem.setOldIncl(stk_temp.Incl);
                            stockItem.setOldExcl(stk_temp.Excl);
                            stockItem.setIncl01(stk_temp.Incl);
                            stockItem.setExcl01(stk_temp.Excl);
                            dialog_browser.dismiss();
                            EditItem(stockItem, false);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            });
            txtTitle.setText(Html.fromHtml("Stocks: <b>" + WORD + "</b>"));
            StatusView(false, "");
            dialog_browser.show();
        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
            ErrorDialog(getString(R.string.msg_unexpected_error));
            StatusView(false, "");
        }
    }

    /**
     * Order matters: the session comes before DB_INI, which reads it. sDB comes before any view
     * code that reads the trolley. The empty and header controls come before loadMain_Controls,
     * which labels btnDone and starts SetupPage.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_order);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            sDB = new SQLliteDB(curActivity);
            loadEmpty_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Both volume keys are consumed on press and release, so the volume never changes on this
     * screen. The scan terminal opens only on release, which gives one launch per press.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            // Volume keys open the scan terminal on release
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_UP) {
                        Intent intent = new Intent(curActivity, ScanTerminalActivity.class);
                        intent.putExtra("POSTILL", curPOSTill);
                        intent.putExtra("REP", curRep);
                        intent.putExtra("WH", curWH);
                        launchActivity.launch(intent);
                    }
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
            Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG).show();
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes every pending background subscription, so their observers do not reach views of
        // a destroyed activity.
        disposables.clear();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. It opens the same closing dialog as the header
        // back button.
        Out();
    }

    /**
     * Loads parameters, user, till, warehouse, rep and debtor on an IO thread, may pre-fill the
     * trolley, then loads promotions. If the parameter code is not "0", the parameter result
     * itself is returned. The final code decides in onNext whether RefreshMethod runs or an error
     * is shown.
     */
    private void SetupPage() {
        StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> MESSAGE = new SparseArray<>();
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    String CURRENT_APPVERSION = Utils.getMyVersion(curActivity);
                    publishStatus("Get Parameters...");
                    SparseArray<String> Params = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
                    if (Utils.Number_Map_String(Params, 0).equalsIgnoreCase("0")) {
                        TODAY = Utils.dateFormat.format(new Date());
                        is_VIPMEMBER = "";
                        VIPNO = "";
                        DEFACCOUNT = session.DEFACCOUNT;
                        publishStatus("Getting User...");
                        SysUser curUSER = GLOBAL_SESSION.myDB.getUser(session.USERCODE);
                        // The local user record is tried first, then the server.
                        if (curUSER == null) curUSER = GLOBAL_SESSION.connection.GetUSER(session.USERCODE);
                        publishStatus("Loading Till...");
                        curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(session.TILLNO);
                        publishStatus("Loading Warehouse...");
                        // The warehouse comes from the branch parameters at key 1, falling back to
                        // the user's default. If it is missing locally, all warehouses are fetched
                        // and the lookup is retried once. The rep below follows the same local,
                        // fetch, retry pattern.
                        String WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
                        if (WH.isEmpty() && curUSER != null) WH = curUSER.DEFWH;
                        curWH = GLOBAL_SESSION.myDB.getWH(WH);
                        if (curWH == null) {
                            GLOBAL_SESSION.connection.GetWHes(0, 0, false);
                            curWH = GLOBAL_SESSION.myDB.getWH(WH);
                        }
                        publishStatus("Loading Sale's Rep...");
                        // With no rep in the session, the default rep code is used.
                        if (session.SALESREP.isEmpty()) session.SALESREP = session.DEFSALESREP;
                        curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                        if (curRep == null) {
                            GLOBAL_SESSION.connection.GetSaleReps(0, 0, false);
                            curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                        }
                        publishStatus("Loading Debtor Profile...");
                        curDEB = GLOBAL_SESSION.connection.GetDebtor(CURRENT_APPVERSION, session.ACCOUNT);
                        resultItems = sDB.getTrolleyItems("DESC", false);
                        // Pre-fill the trolley with the debtor's last bought stock once per document
                        if (!session.CURRENT_LAST_STOCK || resultItems.isEmpty()) {
                            // Pre-fill runs when the stored flag is false or the trolley is empty.
                            // A fresh document therefore gets the account's last-bought lines at
                            // quantity 0, and an emptied trolley is filled again on the next
                            // setup.
                            publishStatus("Getting Last Bought Stock...");
                            final List<StkLastSale> recordsSale = GLOBAL_SESSION.connection.GetLastSaleStock(session.ACCOUNT, session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE, 0, 0, false);
                            for (StkLastSale lastSale : recordsSale) {
                                TrolleyItem stockItem = Utils.GetTrolleyItem(lastSale, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, 0);
                                if (stockItem.getWH().isEmpty()) stockItem.setWH(curWH.WH);
                                stockItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                // For a debtor whose VAT indicator is "E", the excluding price
                                // becomes the line price. All other debtors get the including
                                // price.
                                if (curDEB != null && curDEB.VATIndicator != null && curDEB.VATIndicator.equalsIgnoreCase("E")) {
                                    stockItem.setPrice(stockItem.getExcl());
                                } else {
                                    stockItem.setPrice(stockItem.getIncl());
                                }
                                LocalUtility.CalculatePrice(stockItem);
                                LocalUtility.CalculateLineTotal_LITE(stockItem);
                                sDB.updateTrolleyItem(stockItem, true, true);
                            }
                            // The flag is stored only when the connection reports no error, so a
                            // failed fetch is tried again on the next setup.
                            if (GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                SharedPreferences.Editor ed = getAppPrefs().edit();
                                ed.putBoolean("CURRENT_LAST_STOCK", true);
                                ed.apply();
                            }
                        }
                        // The till and debtor checks come after the pre-fill. If both records
                        // exist, the promotion result becomes the final message and its code
                        // decides whether the list is shown.
                        if (curPOSTill == null || curPOSTill.TILLNO.isEmpty()) {
                            MESSAGE.clear();
                            MESSAGE.put(0, "E-0013");
                            MESSAGE.put(1, "The till[" + session.TILLNO + "] record could not be found.");
                        } else if (curDEB == null || curDEB.Account.isEmpty()) {
                            MESSAGE.clear();
                            MESSAGE.put(0, "E-0013");
                            MESSAGE.put(1, "The debtor profile [" + session.ACCOUNT + "] could not be found.");
                        } else {
                            publishStatus("Loading Promotions...");
                            MESSAGE = GLOBAL_SESSION.connection.GetAllPromotions(TODAY, session.ACCOUNT, is_VIPMEMBER, VIPNO, TXTP, DEFACCOUNT);
                        }
                    } else {
                        return Params;
                    }
                } else {
                    MESSAGE.clear();
                    MESSAGE.put(0, "E-0005");
                    MESSAGE.put(1, "No network connection. Please check your connection and try again.");
                }
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
            }
            return MESSAGE;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(SparseArray<String> OBJECT) {
                StatusView(false, "");
                try {
                    String CODE = Utils.Number_Map_String(OBJECT, 0);
                    String MESSAGE = Utils.Number_Map_String(OBJECT, 1);
                    // Only code "0" shows the trolley. An empty or any other code leaves the list
                    // unbuilt and shows the message instead.
                    if (!CODE.isEmpty()) {
                        if (CODE.equalsIgnoreCase("0")) RefreshMethod();
                        else ErrorDialog(MESSAGE);
                    } else {
                        ErrorDialog(MESSAGE);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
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
     * Searches the given warehouse with the active price code on an IO thread. An exception is
     * logged and an empty list returned, so the user sees the not-found message. A null list shows
     * the retrieving-issue message.
     */
    private void ScanRecords(final String WH, final String Word) {
        StatusView(true, "Please Wait...");
        Observable<List<StkMaster>> observable = Observable.fromCallable(() -> {
            List<StkMaster> RECORDS = new ArrayList<>();
            try {
                String USERPRICECODE = session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE;
                publishStatus("Searching '" + Word + "'...");
                RECORDS = GLOBAL_SESSION.connection.SearchStock(session.ACCOUNT, USERPRICECODE, WH, Word, true, false, true, false, false, true, 0, 0, false);
            } catch (Exception ex) {
                Log.e("SCAN", ex.getMessage());
            }
            return RECORDS;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<StkMaster>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(List<StkMaster> OBJECT) {
                StatusView(false, "");
                try {
                    boolean proceed;
                    if (OBJECT == null) {
                        ShowRecords(false);
                        StatusView(false, "");
                        ErrorDialog("No matching record was found.<br>Retrieving Issue.");
                        return;
                    }
                    // A single match is checked for hold status "H", archived status "X" and the
                    // reserved code. The reserved code applies when the branch parameter at key
                    // 101 is "Y" and the one at key 107 equals the stock code. Every check runs,
                    // so more than one dialog can appear, and any failed check stops the item from
                    // being added.
                    if (OBJECT.size() == 1) {
                        proceed = true;
                        final StkMaster record = OBJECT.get(0);
                        if (record.Status.equalsIgnoreCase("H")) {
                            edtStockcode.setText("");
                            ErrorDialog("The item [" + record.Description1 + "] is on hold and cannot be sold.");
                            proceed = false;
                        }
                        if (record.Status.equalsIgnoreCase("X")) {
                            edtStockcode.setText("");
                            ErrorDialog("The item [" + record.Description1 + "] is archived and cannot be sold.");
                            proceed = false;
                        }
                        if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 101).equalsIgnoreCase("Y")) {
                            if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 107).equalsIgnoreCase(record.StockCode)) {
                                edtStockcode.setText("");
                                ErrorDialog("This item code is reserved for airtime sales only.");
                                proceed = false;
                            }
                        }
                        if (proceed) {
                            TrolleyItem editablePortion = null;
                            float QTY01 = 0;
                            if (!record.ScaleItem.equalsIgnoreCase("Y")) {
                                editablePortion = sDB.getTrolleyItemEditable(record.StockCode, record.LinkCode, record.Barcode, "", 0, "");
                                if (editablePortion != null)
                                    if (editablePortion.getRecID() > 0) QTY01 = editablePortion.getQuantity();
                            }
                            TrolleyItem stockItem = Utils.GetTrolleyItem(record, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, QTY01);
                            if (editablePortion != null)
                                if (editablePortion.getRecID() > 0)
                                    stockItem.setEditable(editablePortion.getEditable());
                            stockItem.setQuantity(QTY01);
                            stockItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                            stockItem.setOldIncl(record.Incl);
                            stockItem.setOldExcl(record.Excl);
                            stockItem.setIncl01(record.Incl);
                            stockItem.setExcl01(record.Excl);
                            EditItem(stockItem, false);
                        }
                        edtStockcode.setText("");
                    } else if (OBJECT.size() > 1) {
                        StockBrowser(OBJECT, Word);
                        edtStockcode.setText("");
                        edtStockcode.requestFocus();
                    } else {
                        edtStockcode.setText("");
                        ErrorDialog("Sorry, we could not find the product [" + Word + "].");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                    return;
                }
                // After any result, a non-empty connection error is also shown, even when an item
                // was found.
                try {
                    if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Checks and saves one line on an IO thread. The line is accepted when it has a price above
     * zero and stock on hand, or whenever TXTP is not "DEBSOR". For example, an order line priced
     * 12 with 0 on hand is rejected, while a quotation line passes. After accepting, it writes the
     * line and re-runs promotions.
     */
    private void ValidateTrolleyStock(final TrolleyItem temp_, final boolean EDITING) {
        StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> MESSAGE = new SparseArray<>();
            TrolleyItem temp = temp_;
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    temp = LocalUtility.Revalue_MultiContractLines(sDB, temp, curDEB.VATIndicator);
                    LocalUtility.UpdatePricing(sDB, temp, curDEB.VATIndicator);
                    if ((temp.getIncl() > 0 && temp.getOnHand() > 0 )
                            || (!TXTP.equalsIgnoreCase("DEBSOR")) ) {
                        // Kit items must have at least one child line defined
                        if (temp_.getStockType().equalsIgnoreCase("K")) {
                            // Kit items need at least one child row. The KitChildren counts of
                            // every row in RESULT are added up, and a total of 0 rejects the line.
                            // A non-zero server code is passed on, and an empty code is reported
                            // as "X".
                            JSONObject resStk = GLOBAL_SESSION.connection.GetSQLResult("SELECT COUNT(*) AS [KitChildren] FROM [STKKitMaster] "
                                    + "WITH(NOLOCK)  "
                                    + "WHERE [CO] = '" + GLOBAL_SESSION.ACCOUNT_COMPANY + "' "
                                    + "AND [Branch] = '" + GLOBAL_SESSION.ACCOUNT_BRANCH + "' "
                                    + "AND [StockCode] = '" + temp_.getStockCode().replace("'", "''") + "' ");
                            if (resStk != null) {
                                String CODE = Utils.JSON_String(resStk, "CODE");
                                String MSG = Utils.JSON_String(resStk, "MESSAGE");
                                if (CODE.equalsIgnoreCase("0")) {
                                    int KitChildren = 0;
                                    if (resStk.get("RESULT") instanceof JSONArray) {
                                        JSONArray array = resStk.getJSONArray("RESULT");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject OB = array.getJSONObject(i);
                                            if (OB != null) KitChildren = KitChildren + Utils.JSON_Int(OB, "KitChildren");
                                        }
                                    }
                                    if (KitChildren == 0) {
                                        MESSAGE.clear();
                                        MESSAGE.put(0, "E-0004");
                                        MESSAGE.put(1, "This KIT item has no KIT structure defined.");
                                        return MESSAGE;
                                    }
                                } else {
                                    MESSAGE.clear();
                                    MESSAGE.put(0, CODE.isEmpty() ? "X" : CODE);
                                    MESSAGE.put(1, MSG.isEmpty() ? "The server did not respond. Please check your connection and try again." : MSG);
                                    return MESSAGE;
                                }
                            } else {
                                MESSAGE.clear();
                                MESSAGE.put(0, "XNULL");
                                MESSAGE.put(1, " <b>Sorry, The server did not respond. Please check your connection and try again.</b>");
                                return MESSAGE;
                            }
                        }
                        // The negative-stock check skips POSCSR, POSART, DEBQOT and DEBSOR. It
                        // applies only when the user or supervisor parameter at key 13 is "N" and
                        // the item's NegativeQty is "N". For example, 5 on hand less 2 × 3 units
                        // gives -1, which rejects the line.
                        if (!TXTP.equalsIgnoreCase("POSCSR") && !TXTP.equalsIgnoreCase("POSART") && !TXTP.equalsIgnoreCase("DEBQOT") && !TXTP.equalsIgnoreCase("DEBSOR")) {
                            if (Utils.Number_Map_String(GLOBAL_SESSION.USER_Param, 13).equalsIgnoreCase("N") || Utils.Number_Map_String(GLOBAL_SESSION.USER_Param_Super, 13).equalsIgnoreCase("N")) {
                                if (temp.getNegativeQty().equalsIgnoreCase("N")) {
                                    if ((temp.getOnHand() - (temp.getQuantity() * temp.getUnits())) < 0) {
                                        MESSAGE.clear();
                                        MESSAGE.put(0, "E-0006");
                                        MESSAGE.put(1, "The total quantity cannot be negative.");
                                        return MESSAGE;
                                    }
                                }
                            }
                        }
                        LocalUtility.CalculatePrice(temp);
                        LocalUtility.CalculateLineTotal_LITE(temp);
                        // Limits from 1 up to 999998 count as a promotion maximum. Reaching the
                        // limit, for example 6 of a maximum of 6, marks the line not editable.
                        if (temp.getPromoMaxQuantity() > 0 && temp.getPromoMaxQuantity() < 999999) {
                            if (temp.getQuantity() >= temp.getPromoMaxQuantity()) {
                                temp.setEditable("N");
                            }
                        }
                    } else {
                        // Rejected lines have their quantity set to 0 and are priced again, but
                        // the method returns before anything is written to the trolley. Code "1"
                        // or "E-1" then goes to the error dialog.
                        if (temp.getIncl() == 0) {
                            temp.setQuantity(0);
                            LocalUtility.CalculatePrice(temp);
                            LocalUtility.CalculateLineTotal_LITE(temp);
                            MESSAGE.put(0, "1");
                            MESSAGE.put(1, "Stock Does Not Have Selling Price, Price Code[<b>" + temp.getPriceCode() + "</b>], Please Contact Store Manager/Supervisor.");
                        } else if (temp.getOnHand() == 0) {
                            temp.setQuantity(0);
                            LocalUtility.CalculatePrice(temp);
                            LocalUtility.CalculateLineTotal_LITE(temp);
                            MESSAGE.put(0, "1");
                            MESSAGE.put(1, "Stock Does Not Have OnHand Stock From Warehouse Code[<b>" + temp.getWH() + "</b>], Please Contact Store Manager/Supervisor.");
                        } else {
                            temp.setQuantity(0);
                            LocalUtility.CalculatePrice(temp);
                            LocalUtility.CalculateLineTotal_LITE(temp);
                            MESSAGE.put(0, "E-1");
                            MESSAGE.put(1, "This item has no selling price or stock on hand. Please contact your store manager or supervisor.");
                        }
                        return MESSAGE;
                    }
                } else {
                    MESSAGE.clear();
                    MESSAGE.put(0, "E-0005");
                    MESSAGE.put(1, "No network connection. Please check your connection and try again.");
                    return MESSAGE;
                }
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
                return MESSAGE;
            }
            try {
                // Existing lines go through updateTrolleyItem_Editable and new lines through
                // updateTrolleyItem. A variant line then gets the "PLUS" variant promotion unless
                // it is a DDEAL or price-changed line, and combo lines are recomputed after every
                // write.
                if (EDITING) sDB.updateTrolleyItem_Editable(temp);
                else sDB.updateTrolleyItem(temp, true, true);
                if (!temp.getVariant().isEmpty()) {
                    if (!temp.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                        if (!temp.getPriceChange().equalsIgnoreCase("Y")) {
                            LocalUtility.svp_Process_VariantPromo("PLUS", temp, sDB, curDEB.VATIndicator);
                        }
                    }
                }
                LocalUtility.Process_ComboLines(sDB, curDEB.VATIndicator);
                MESSAGE.put(0, "0");
                MESSAGE.put(1, "Done.");
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
                return MESSAGE;
            }
            return MESSAGE;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(SparseArray<String> OBJECT) {
                StatusView(false, "");
                try {
                    if (OBJECT != null) {
                        if (Utils.Number_Map_String(OBJECT, 0).equalsIgnoreCase("0")) {
                            StatusView(false, "");
                            RefreshMethod();
                        } else {
                            // When validation fails, closing the error reopens EditItem with the
                            // line as it was passed in, so the user can correct the quantity or
                            // size.
                            ErrorDialog(Utils.Number_Map_String(OBJECT, 1), new MyAppActivity.DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    EditItem(temp_, EDITING);
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            });
                            StatusView(false, "");
                        }
                    } else {
                        ErrorDialog("No result was returned. Please try again.");
                        StatusView(false, "");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reloads the line's price, sets it editable, lowers its quantity by 1 and prices it again,
     * then deletes its trolley row by RecID. The lowered item is what the multi-contract
     * revaluation and the "MINUS" variant step receive, and combo lines are recomputed last.
     * tabletMode does not change these steps.
     */
    private void DeleteTrolley(final TrolleyItem stockItem, final boolean tabletMode) {
        StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> MESSAGE = new SparseArray<>();
            try {
                GLOBAL_SESSION.LoadStockPrice(curActivity, stockItem, curDEB);
                stockItem.setEditable("Y");
                stockItem.setQuantity(stockItem.getQuantity() - 1);
                LocalUtility.UpdatePricing(sDB, stockItem, curDEB.VATIndicator);
                LocalUtility.CalculatePrice(stockItem);
                LocalUtility.CalculateLineTotal_LITE(stockItem);
                sDB.deleteTrolley(stockItem.getRecID());
                TrolleyItem tempMASTER = LocalUtility.Revalue_MultiContractLines(sDB, stockItem, curDEB.VATIndicator);
                if (!tempMASTER.getVariant().isEmpty()) {
                    if (!tempMASTER.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                        if (!tempMASTER.getPriceChange().equalsIgnoreCase("Y")) {
                            LocalUtility.svp_Process_VariantPromo("MINUS", tempMASTER, sDB, curDEB.VATIndicator);
                        }
                    }
                }
                LocalUtility.Process_ComboLines(sDB, curDEB.VATIndicator);
                MESSAGE.put(0, "0");
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
            }
            return MESSAGE;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(SparseArray<String> OBJECT) {
                StatusView(false, "");
                try {
                    if (OBJECT != null) {
                        if (Utils.Number_Map_String(OBJECT, 0).equalsIgnoreCase("0")) {
                            StatusView(false, "");
                            RefreshMethod();
                        } else {
                            ErrorDialog(Utils.Number_Map_String(OBJECT, 1));
                            StatusView(false, "");
                        }
                    } else {
                        ErrorDialog("No result was returned. Please try again.");
                        StatusView(false, "");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * With comboPrice null, only the combo line is deleted. Otherwise every component except the
     * removed one is rebuilt as a single line, and errors are collected in stringBuilder. Rebuilt
     * lines are written before the error check, so lines saved earlier stay even if a later write
     * fails. The combo is kept in that case.
     */
    private void DeleteTrolleyCombo(final TrolleyItem stockItem, final PROMO_COMBO_PRICE comboPrice) {
        StatusView(true, "Deleting Combo: <b>" + stockItem.getPromotionNo() + "</b>...");
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> MESSAGE = new SparseArray<>();
            try {
                if (comboPrice != null) {
                    // Put the remaining combo components back into the trolley as single lines
                    List<PROMO_COMBO_PRICE> fullCheck = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(stockItem.getPromotionNo());
                    List<TrolleyItem> UPDATES = new ArrayList<>();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (PROMO_COMBO_PRICE edt : fullCheck) {
                        // A component is skipped only when its link, stock and variant codes all
                        // match the removed one without regard to case.
                        if (!edt.LINKCODE.equalsIgnoreCase(comboPrice.LINKCODE) || !edt.STOCKCODE.equalsIgnoreCase(comboPrice.STOCKCODE) || !edt.VARIANTCODE.equalsIgnoreCase(comboPrice.VARIANTCODE)) {
                            String STOCKCODE = edt.STOCKCODE;
                            String LINKCODE = edt.LINKCODE;
                            // A component with blank stock and link codes is resolved through the
                            // combo line's variant sub-record. When that record is missing, an
                            // error is recorded and the search still runs with the blank codes.
                            if (STOCKCODE.isEmpty() && LINKCODE.isEmpty()) {
                                TrolleyItemSubs variantStock = sDB.getTrolleyItemSub(stockItem.getRecID(), edt.VARIANTCODE);
                                if (variantStock != null) {
                                    STOCKCODE = variantStock.STOCKCODE;
                                    LINKCODE = variantStock.LINKCODE;
                                } else {
                                    stringBuilder.append("Failed To Find Variant Item: <b>").append(edt.VARIANTCODE).append(" On ").append(edt.COMBONO).append(" </b><br>");
                                }
                            }
                            StkMaster record = GLOBAL_SESSION.connection.SearchStkMaster(STOCKCODE, LINKCODE, false);
                            if (record != null) {
                                TrolleyItem editablePortion = null;
                                float QTY01 = 0;
                                if (!record.ScaleItem.equalsIgnoreCase("Y")) {
                                    editablePortion = sDB.getTrolleyItemEditable(record.StockCode, record.LinkCode, record.Barcode, stockItem.SizeCode, 0, "");
                                    if (editablePortion != null) {
                                        if (editablePortion.getRecID() > 0) QTY01 = editablePortion.getQuantity();
                                    }
                                }
                                if (!record.ScaleItem.equalsIgnoreCase("Y")) {
                                    editablePortion = sDB.getTrolleyItemEditable(record.StockCode, record.LinkCode, record.Barcode, stockItem.SizeCode, 0, "");
                                    if (editablePortion != null)
                                        if (editablePortion.getRecID() > 0)
                                            QTY01 = editablePortion.getQuantity();
                                }
                                // The component quantity is added to any editable line already in
                                // the trolley. For example, 2 already present plus a component
                                // quantity of 1 gives 3.
                                QTY01 += edt.QUANTITY;
                                TrolleyItem stockItem_ = Utils.GetTrolleyItem(record, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, QTY01);
                                if (editablePortion != null)
                                    if (editablePortion.getRecID() > 0)
                                        stockItem_.setEditable(editablePortion.getEditable());
                                stockItem_.setQuantity(QTY01);
                                stockItem_.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                stockItem_.setOldIncl(record.Incl);
                                stockItem_.setOldExcl(record.Excl);
                                stockItem_.setIncl01(record.Incl);
                                stockItem_.setExcl01(record.Excl);
                                GLOBAL_SESSION.LoadStockPrice(curActivity, stockItem_, curDEB);
                                // The grid is chosen from this line's quantity and the trolley
                                // total for the item plus this line. For example, 3 on this line
                                // and 4 elsewhere gives 7.
                                float totalQUANTITY = sDB.svp_Sum_Item_Quantity(stockItem_);
                                totalQUANTITY += stockItem_.getQuantity();
                                PriceGrid priceGrid = LocalUtility.spg_PickLowestPrice(stockItem_.getQuantity(), totalQUANTITY);
                                // A found grid supplies the prices, deal and free-stock fields.
                                // The promotion type comes from the code, matched without regard
                                // to case: DDEAL gives D, and codes beginning CONT, SELL, CSTP,
                                // DEP or ITM give C, S, T, E or I. PROMO gives P. For example,
                                // "cont01" becomes C with Promotion "Y", and any other code keeps
                                // "N".
                                if (priceGrid != null) {
                                    stockItem_.setIncl(priceGrid.PriceIncl);
                                    stockItem_.setExcl(priceGrid.PriceExcl);
                                    if (curDEB != null && curDEB.VATIndicator != null && curDEB.VATIndicator.equalsIgnoreCase("E")) {
                                        stockItem_.setPrice(stockItem_.getExcl());
                                    } else {
                                        stockItem_.setPrice(stockItem_.getIncl());
                                    }
                                    stockItem_.setDEBDeal(priceGrid.DebDeal);
                                    stockItem_.setPromotionNo(priceGrid.PromoNo);
                                    stockItem_.setPromotionCode(priceGrid.Code);
                                    stockItem_.setFreeStockCode(priceGrid.FreeStCode);
                                    stockItem_.setFreeLinkCode(priceGrid.FreeLCode);
                                    stockItem_.setFreeDescription01(priceGrid.FreeDescr);
                                    stockItem_.setFreePerQty(priceGrid.FreePer);
                                    stockItem_.setFreeQuantity(priceGrid.FreeQty);
                                    stockItem_.setPromotion("N");
                                    if (stockItem_.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                                        stockItem_.setPromotionType("D");
                                        stockItem_.setPromotion("Y");
                                        if (gDSupervisor2.isEmpty())
                                            gDSupervisor2 = priceGrid.DealUser;
                                    }
                                    if (stockItem_.getPromotionCode().regionMatches(true, 0, "CONT", 0, 4)) {
                                        stockItem_.setPromotionType("C");
                                        stockItem_.setPromotion("Y");
                                    }
                                    if (stockItem_.getPromotionCode().equalsIgnoreCase("PROMO")) {
                                        stockItem_.setPromotionType("P");
                                        stockItem_.setPromotion("Y");
                                    }
                                    if (stockItem_.getPromotionCode().regionMatches(true, 0, "SELL", 0, 4)) {
                                        stockItem_.setPromotionType("S");
                                        stockItem_.setPromotion("Y");
                                    }
                                    if (stockItem_.getPromotionCode().regionMatches(true, 0, "CSTP", 0, 4)) {
                                        stockItem_.setPromotionType("T");
                                        stockItem_.setPromotion("Y");
                                    }
                                    if (stockItem_.getPromotionCode().regionMatches(true, 0, "DEP", 0, 3)) {
                                        stockItem_.setPromotionType("E");
                                        stockItem_.setPromotion("Y");
                                    }
                                    if (stockItem_.getPromotionCode().regionMatches(true, 0, "ITM", 0, 3)) {
                                        stockItem_.setPromotionType("I");
                                        stockItem_.setPromotion("Y");
                                    }
                                } else {
                                    // With no matching grid, all three prices are zero.
                                    stockItem_.setIncl(0);
                                    stockItem_.setExcl(0);
                                    stockItem_.setPrice(0);
                                }
                                LocalUtility.CalculatePrice(stockItem_);
                                LocalUtility.CalculateLineTotal(stockItem_);
                                UPDATES.add(stockItem_);
                            } else {
                                stringBuilder.append("Failed To Find Stock Item: <b>").append(edt.DESCRIPTION).append(" </b><br>");
                            }
                        }
                    }
                    for (TrolleyItem upd : UPDATES) {
                        SparseArray<String> DONE = sDB.updateTrolleyItem(upd, true, true);
                        if (!Utils.Number_Map_String(DONE, 0).equalsIgnoreCase("0")) {
                            stringBuilder.append("ERR| ").append(Utils.Number_Map_String(DONE, 1)).append("<br>");
                        }
                    }
                    // The combo's price rows are reset and the combo line deleted only when no
                    // component failed. A delete count of 0 or less is reported as failure.
                    if (stringBuilder.toString().isEmpty()) {
                        for (PROMO_COMBO_PRICE edt : fullCheck) {
                            edt.GRIDQTY = 0;
                            edt.STATUS = "";
                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(edt);
                        }
                        int ID = sDB.deleteTrolley(stockItem.getRecID());
                        if (ID > 0) {
                            MESSAGE.put(0, "0");
                            MESSAGE.put(1, "Done.");
                        } else {
                            MESSAGE.put(0, "E-0003");
                            MESSAGE.put(1, "The combo could not be removed. Please try again.");
                        }
                    } else {
                        MESSAGE.clear();
                        MESSAGE.put(0, "E-0003");
                        MESSAGE.put(1, stringBuilder.toString());
                    }
                } else {
                    int ID = sDB.deleteTrolley(stockItem.getRecID());
                    if (ID > 0) {
                        MESSAGE.put(0, "0");
                        MESSAGE.put(1, "Done.");
                    } else {
                        MESSAGE.put(0, "E-0003");
                        MESSAGE.put(1, "The combo could not be removed. Please try again.");
                    }
                }
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
            }
            return MESSAGE;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(SparseArray<String> OBJECT) {
                StatusView(false, "");
                try {
                    String CODE = Utils.Number_Map_String(OBJECT, 0);
                    String MESSAGE = Utils.Number_Map_String(OBJECT, 1);
                    if (!CODE.isEmpty()) {
                        if (CODE.equalsIgnoreCase("0")) {
                            // After a successful delete, the "MINUS" variant step and the combo
                            // recalculation run here in onNext, before the list is refreshed.
                            if (!stockItem.getVariant().isEmpty()) {
                                if (!stockItem.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                                    if (!stockItem.getPriceChange().equalsIgnoreCase("Y")) {
                                        LocalUtility.svp_Process_VariantPromo("MINUS", stockItem, sDB, curDEB.VATIndicator);
                                    }
                                }
                            }
                            LocalUtility.Process_ComboLines(sDB, curDEB.VATIndicator);
                            RefreshMethod();
                        } else {
                            ErrorDialog(MESSAGE);
                        }
                    } else {
                        ErrorDialog(MESSAGE);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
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
     * Fetches details for the line's warehouse with the active price code. The barcodes, balances
     * and sizes arrive as JSON arrays in keys 2, 3 and 11 and are converted into the three lists
     * on the IO thread. Key 7 set to "Y" adds the cost lines, and a code other than "0" goes to
     * FatalError.
     */
    private void StockInfo(final TrolleyItem STK_ITEM) {
        final List<STKAltBarcodes> recordsBARCODE = new ArrayList<>();
        final List recordsBALANCE = new ArrayList<>();
        final List<STKSizeMaster> recordsSIZES = new ArrayList<>();
        StatusView(true, "Loading...");
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> MESSAGE = new SparseArray<>();
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    String USERPRICECODE = session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE;
                    MESSAGE = GLOBAL_SESSION.connection.GetStockDetails(STK_ITEM.getWH(), USERPRICECODE, false, STK_ITEM);
                    if (Utils.Number_Map_String(MESSAGE, 0).equalsIgnoreCase("0")) {
                        if (!Utils.Number_Map_String(MESSAGE, 2).isEmpty()) {
                            JSONArray RES = new JSONArray(Utils.Number_Map_String(MESSAGE, 2));
                            for (int i = 0; i < RES.length(); i++) {
                                JSONObject OB = RES.getJSONObject(i);
                                if (OB != null) recordsBARCODE.add(JSONObjectConvert.JSON2STOCKBARCODE(OB));
                            }
                        }
                        if (!Utils.Number_Map_String(MESSAGE, 3).isEmpty()) {
                            JSONArray RES = new JSONArray(Utils.Number_Map_String(MESSAGE, 3));
                            for (int i = 0; i < RES.length(); i++) {
                                JSONObject OB = RES.getJSONObject(i);
                                if (OB != null) recordsBALANCE.add(JSONObjectConvert.JSON2STOCKBALANCE(OB));
                            }
                        }
                        if (!Utils.Number_Map_String(MESSAGE, 11).isEmpty()) {
                            JSONArray RES = new JSONArray(Utils.Number_Map_String(MESSAGE, 11));
                            for (int i = 0; i < RES.length(); i++) {
                                JSONObject OB = RES.getJSONObject(i);
                                if (OB != null) recordsSIZES.add(JSONObjectConvert.JSON2STKSIZEMASTER(OB));
                            }
                        }
                    }
                } else {
                    MESSAGE.clear();
                    MESSAGE.put(0, "E-0005");
                    MESSAGE.put(1, "No network connection. Please check your connection and try again.");
                }
            } catch (Exception ex) {
                MESSAGE.put(0, "E-0006");
                MESSAGE.put(1, ex.getMessage());
            }
            return MESSAGE;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(SparseArray<String> OBJECT) {
                StatusView(false, "");
                try {
                    if (OBJECT != null) {
                        boolean COST_PRICE_PERMISSION = Utils.Number_Map_String(OBJECT, 7).equalsIgnoreCase("Y");
                        if (Utils.Number_Map_String(OBJECT, 0).equalsIgnoreCase("0")) {
                            if (dialog_view == null) dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                            dialog_view.setContentView(com.solrinix.genesis_core.R.layout.dialog_info_stock);
                            TextView txtTitle = dialog_view.findViewById(com.solrinix.genesis_core.R.id.title);
                            TextView txtMessage = dialog_view.findViewById(com.solrinix.genesis_core.R.id.message);
                            View vwBalance = dialog_view.findViewById(com.solrinix.genesis_core.R.id.vwBalance);
                            ListView lstBalance = dialog_view.findViewById(com.solrinix.genesis_core.R.id.lstBalance);
                            ImageButton btnClose = dialog_view.findViewById(com.solrinix.genesis_core.R.id.btnClose);
                            ImageView picMain = dialog_view.findViewById(com.solrinix.genesis_core.R.id.picMain);
                            btnClose.setOnClickListener(v -> dialog_view.dismiss());
                            picMain.setOnClickListener(v -> {
                                ViewStockImages(STK_ITEM.getStockCode(), STK_ITEM.getLinkCode());
                            });
                            // The picture URL combines the server URL, the app id, and the stock
                            // and link codes at height 300, then adds the client, company and
                            // branch as query parameters. Tapping the picture opens the full image
                            // slider.
                            String url = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/STK/" + STK_ITEM.getStockCode() + "/" + STK_ITEM.getLinkCode() + "?h=300";
                            url += "&client=" + GLOBAL_SESSION.CurrentProfile.ServerCode + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase() + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();
                            Utils.DisplayImage(curActivity, url, picMain);
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("Stock Code: <b>").append(STK_ITEM.getStockCode()).append("</b><br>");
                            if (!STK_ITEM.getLinkCode().isEmpty())
                                stringBuilder.append("Link Code: <b>").append(STK_ITEM.getLinkCode()).append("</b><br>");
                            if (!STK_ITEM.getBarcode().isEmpty())
                                stringBuilder.append("Barcode: <b>").append(STK_ITEM.getBarcode()).append("</b><br>");
                            if (!STK_ITEM.SuppCode.isEmpty())
                                stringBuilder.append("Supplier Code: <b>").append(STK_ITEM.SuppCode).append("</b><br>");
                            stringBuilder.append("Description: <b>").append(STK_ITEM.getDescription1()).append("</b><br/>");
                            stringBuilder.append("Units: <b>").append(STK_ITEM.getUnits()).append("</b><br/>");
                            if (COST_PRICE_PERMISSION) {
                                stringBuilder.append("Cost Excl.: <b>").append(Utils.formatDecimal(STK_ITEM.getCostExcl())).append("</b><br/>");
                                stringBuilder.append("Cost Incl.: <b>").append(Utils.formatDecimal(STK_ITEM.getCostIncl())).append("</b><br/>");
                            }
                            if (!recordsBARCODE.isEmpty()) {
                                stringBuilder.append("<h3>Barcodes:</h3>");
                                for (STKAltBarcodes edt : recordsBARCODE) {
                                    stringBuilder.append("Barcode*: <b>").append(edt.BARCODE).append("</b><br/><hr/>");
                                }
                            }
                            if (!recordsSIZES.isEmpty()) {
                                stringBuilder.append("<h3>Sizes/Colours:</h3>");
                                for (STKSizeMaster edt : recordsSIZES) {
                                    stringBuilder.append("<b>").append(edt.SIZECODE).append("</b> : ").append(edt.DESCRIPTION).append("<br/><hr/>");
                                }
                            }
                            // The balance list is shown only when at least one balance row came
                            // back.
                            if (!recordsBALANCE.isEmpty()) {
                                vwBalance.setVisibility(View.VISIBLE);
                                StockBalanceAdapter mAdapter = new StockBalanceAdapter(curActivity, recordsBALANCE, STK_ITEM);
                                lstBalance.setAdapter(mAdapter);
                            } else {
                                vwBalance.setVisibility(View.GONE);
                            }
                            txtMessage.setText(Html.fromHtml(stringBuilder.toString()));
                            txtTitle.setText(Html.fromHtml(curActivity.getResources().getString(com.solrinix.genesis_core.R.string.app_name)));
                            dialog_view.show();
                        } else {
                            FatalError(Utils.Number_Map_String(OBJECT, 0), Utils.Number_Map_String(OBJECT, 1), true);
                        }
                    } else {
                        ErrorDialog("No result was returned. Please try again.");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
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
     * Fetches the image URLs at size 800 on an IO thread. Any failure gives an empty list, which
     * shows "No images available". The slider title prefers the link code over the stock code.
     */
    private void ViewStockImages(final String stockcode, final String linkcode) {
        StatusView(true, "Loading <b>Images</b>...");
        Observable<List<String>> observable = Observable.fromCallable(() -> {
            List<String> images_urls = new ArrayList<>();
            try {
                images_urls = GLOBAL_SESSION.connection.GetStockImages_URL(stockcode, linkcode, 800);
            } catch (Exception ignored) {
            }
            return images_urls;
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(List<String> OBJECT) {
                StatusView(false, "");
                try {
                    if (!OBJECT.isEmpty()) {
                        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                        dialog.setContentView(R.layout.dialog_imageslider);
                        TextView txtTitle = dialog.findViewById(R.id.title);
                        ViewPager viewPager = dialog.findViewById(R.id.viewPage);
                        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                        btnClose.setOnClickListener(v -> dialog.dismiss());
                        ImageAdapter viewPagerAdapter = new ImageAdapter(curActivity, OBJECT);
                        viewPager.setAdapter(viewPagerAdapter);
                        if (!linkcode.isEmpty()) {
                            txtTitle.setText(Html.fromHtml("CODE: " + linkcode));
                        } else {
                            txtTitle.setText(Html.fromHtml("CODE: " + stockcode));
                        }
                        dialog.show();
                    } else {
                        ErrorDialog("No images available for this item.");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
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
}
