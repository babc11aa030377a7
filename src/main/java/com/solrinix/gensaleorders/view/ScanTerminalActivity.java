/*
 * Runs a camera barcode terminal that builds a trolley of sale lines kept in a local SQLite store,
 * for the document type held in the session. onCreate reads the document context from the intent,
 * SetupPage loads whatever is missing on a background thread, and RefreshMethod then reloads the
 * lines, the total and the camera processor. A scanned barcode goes through ScanRecords to a stock
 * search: one hit opens the quantity dialog in EditItem, several open StockBrowser, which leads to
 * the same dialog. The dialog hands a priced line to ValidateTrolleyStock, which saves it,
 * reprocesses variant and combo promotions, and calls RefreshMethod again. The wait_scan flag is
 * shared along this chain so camera results are dropped while a search, dialog or save is in
 * progress, and most database and network steps run in RxJava callables on the io scheduler with
 * results handled on the main thread.
 */
package com.solrinix.gensaleorders.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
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
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.mlkit.barcodescanner.BarcodeScannerProcessor;
import com.solrinix.genesis_core.mlkit.vision.CameraSource;
import com.solrinix.genesis_core.mlkit.vision.CameraSourcePreview;
import com.solrinix.genesis_core.mlkit.vision.GraphicOverlay;
import com.solrinix.genesis_core.mlkit.vision.preference.PreferenceUtils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKColorMaster;
import com.solrinix.genesis_core.model.STKMstSizes;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTxTp;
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
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the checked-change listener so a front/back toggle can switch camera facing. The
 * fields below hold the document context, taken from the caller's extras or loaded by SetupPage,
 * plus the views, the camera pipeline and the trolley rows currently shown; background callables
 * assign some of these fields and main-thread code reads them after onNext.
 */
public class ScanTerminalActivity extends MyAppActivity implements CompoundButton.OnCheckedChangeListener{

    /**
     * While true, camera results are dropped: during a barcode's search, and from the quantity
     * dialog's load until the dialog is cancelled, or until trolley validation succeeds or its
     * null-result or error dialog is closed.
     */
    boolean wait_scan = false;

    /**
     * Local trolley store, created in onCreate only after DB_INI has run, so DB_INI and anything
     * it calls cannot use it.
     */
    private SQLliteDB sDB = null;
    /**
     * Each dialog is created once and reused; every use calls setContentView again and rebinds its
     * buttons, so nothing from an earlier showing carries over.
     */
    private BoldDialog dialog_browser,dialog_view;

    private static final String TAG = "ML KIT SCANNER";
    private static final String BARCODE_DETECTION = "Barcode Scanning";
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other request code
     * are ignored there.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;

    /**
     * Built in loadMain_Controls and released in onDestroy; playSystemBeep checks for null so a
     * beep before setup does nothing.
     */
    private ToneGenerator toneGenerator = null;
    /**
     * Created lazily by createCameraSource and set back to null when the preview cannot start, so
     * the next onResume builds a fresh source.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    /**
     * Set to this activity at the start of onCreate, before any other setup; lambdas, observers
     * and dialogs use it as their context.
     */
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView listDoc;
    private View EmptyView;
    private TextView MessageEmpty;
    TextView txtLogo;
    private Button btnDone;
    /**
     * The document's TXTP and VATINDICATOR steer pricing, combo processing and the negative-stock
     * rule in ValidateTrolleyStock.
     */
    private DOCHeader curDocument;
    private POSTillMaster curPOSTill;
    private SYSWH curWH;
    private SysSalesRep curRep;
    private DEBMaster curDebtor;
    private SysTxTp curTxTp;
    private TextView txtTotal;
    /**
     * Default only; DB_INI overwrites it with the session's current transaction type.
     */
    private String TXTP                  = "DEBQOT";
    /**
     * Fallback price code, used wherever session.ACCOUNT_PRICECODE is empty; DB_INI reloads it
     * from the branch parameters.
     */
    private String PRICECODE             = "01";
    /**
     * Takes the DealUser of the first direct-deal price grid met in DeleteTrolleyCombo and then
     * keeps it for the life of the activity.
     */
    private String  gDSupervisor2       = "";
    /**
     * Replaced on each RefreshMethod; every adapter listener indexes into it by row position, so
     * positions match only the list loaded last.
     */
    private List<TrolleyItem> resultItems = new ArrayList<>();

    /**
     * Leaves without saving: the caller gets RESULT_OK with Status "0". The back button in the
     * header runs it.
     */
    void Out()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status","0");
        setResult(Activity.RESULT_OK ,returnIntent);
        curActivity.finish();
    }


    /**
     * Reads the optional DOCUMENT, ACCOUNT, REP, WH and TXTP extras; a missing key leaves its
     * field null so SetupPage loads it later. Runs from onCreate and again when
     * CompleteOrderActivity returns status "xx".
     */
    void DB_INI()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("DOCUMENT"))
            {curDocument    =  (DOCHeader) bundle.get("DOCUMENT");}

            if (bundle.containsKey("ACCOUNT"))
            {curDebtor  =  (DEBMaster) bundle.get("ACCOUNT");}

            if (bundle.containsKey("REP"))
            {curRep  =  (SysSalesRep) bundle.get("REP");}

            if (bundle.containsKey("WH"))
            {curWH  =  (SYSWH) bundle.get("WH");}

            if (bundle.containsKey("TXTP"))
            {curTxTp  =  (SysTxTp) bundle.get("TXTP");}
        }

        // An empty shared settings map means the global session has not been loaded in this
        // process, so settings and the user's parameters are loaded before BR_Param is read below.
        if(GLOBAL_SESSION.SETTINGS.size() == 0)
        {
            GLOBAL_SESSION.ini(curActivity, GLOBAL_SESSION.CURRENT_APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }

        // The document type always comes from the session here, whatever TXTP extra was passed.
        TXTP        = session.CURRENT_TXTP;
        // Callers send POSTILL, REP and WH only; the document in progress is the one the session holds.
        if(curDocument == null)
        {
            curDocument                 = new DOCHeader();
            curDocument.TXTP            = TXTP;
            curDocument.VATINDICATOR    = session.VATINDICATOR;
        }
        // The price code is branch parameter 6; when that parameter is absent or empty the code
        // falls back to "01".
        PRICECODE   = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
        if(PRICECODE.isEmpty())
        {
            PRICECODE = "01";
        }
    }

    /**
     * Wires the header: back calls Out, and the done button calls clickSave to open the completion
     * screen. Must run before loadMain_Controls, which relabels btnDone.
     */
    void loadHeader_Controls()
    {
        txtLogo                                 = findViewById(R.id.txtHeader);
        // Placeholder title; RefreshMethod replaces it with the rep's name and the document kind.
        txtLogo.setText(Html.fromHtml("Place Document"));
        Button  btnBack                         = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> Out());

        btnDone                                 = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(view -> clickSave());
    }

    /**
     * Binds the empty-state panel shown by ShowRecords(false); its message view is used by
     * ShowRecords, so this must run before the first refresh.
     */
    void  loadEmpty_Controls()
    {
        EmptyView                               = findViewById(R.id.EmptyForm);
        MessageEmpty                               = findViewById(R.id.txtEmpty);

        ImageView imgEmpty                      = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Swaps the trolley list and the empty panel; the empty message is reset on every call,
     * whichever way it goes.
     */
    private void ShowRecords(boolean bShow) {
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (bShow) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Binds the list, total, refresh layout and camera views, then starts SetupPage; RefreshMethod
     * is not called here because it needs the rep that SetupPage may still be loading.
     */
    void loadMain_Controls()
    {
        listDoc                                 = findViewById(R.id.lstEvents);
        txtTotal                                = findViewById(R.id.txtTotal);
        swipeRefreshLayout                      = findViewById(R.id.swiperefresh);

        // Both camera views come from the core library's layout ids; a missing view is only logged
        // here, and the calls on preview in onPause and startCameraSource do not check it again.
        preview                                 = findViewById(com.solrinix.genesis_core.R.id.preview_view);
        if (preview == null) {
            Log.d(TAG, "Preview is null");
        }

        graphicOverlay                          = findViewById(com.solrinix.genesis_core.R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }


        // Tone generator on the notification stream at full volume, played once for each accepted
        // scan when GLOBAL_SESSION.SCANNER_SoundEffect is set.
        int DTMF_volume = ToneGenerator.MAX_VOLUME;
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, DTMF_volume);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setHasFixedSize(true);
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // Pull-to-refresh clears the spinner at once and reloads the trolley synchronously from
        // the local store.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });


        // Button label follows the document type: DEBQOT shows a quotation label, DEBSOR an order
        // label, any other type a generic one.
        if(TXTP.equalsIgnoreCase("DEBQOT"))
        {
            btnDone.setText(Html.fromHtml("View Quotation"));
        }
        else
        {
            if(TXTP.equalsIgnoreCase("DEBSOR"))
            {
                btnDone.setText(Html.fromHtml("View Order"));
            }
            else
            {
                btnDone.setText(Html.fromHtml("View Document"));
            }
        }
        // Loads missing context in the background; RefreshMethod only runs once that load reports
        // code "0".
        SetupPage();
    }


    /**
     * Rebuilds the header title, the trolley list, the total and the camera processor from the
     * local store. Needs curRep to be set, since the title uses its name. Called after SetupPage,
     * pull-to-refresh, a successful save or delete, and an activity result of "0".
     */
    protected void RefreshMethod()
    {
        // Title by type: DEBQOT quotation, DEBSOR order, DEBQOD delivery order, anything else
        // document, each prefixed with the rep's name.
        if(TXTP.equalsIgnoreCase("DEBQOT"))
        {
            txtLogo.setText(Html.fromHtml(curRep.RepName +" - Quotation"));
        } else {
            if (TXTP.equalsIgnoreCase("DEBSOR")) {
                txtLogo.setText(Html.fromHtml(curRep.RepName + " - Order"));
            } else {
                if (TXTP.equalsIgnoreCase("DEBQOD")) {
                    txtLogo.setText(Html.fromHtml(curRep.RepName + " - Delivery Order"));
                } else {
                    txtLogo.setText(Html.fromHtml(curRep.RepName + " - Document"));
                }
            }
        }

        // The total is a float sum of each row's line total; for example rows of 10.50 and 4.25
        // give 14.75, formatted with Utils.formatDecimal. An empty trolley shows a total of zero.
        float fDOC_Total = 0;

        // Replaces resultItems with a fresh read of every trolley row, so the adapters and their
        // listeners below all index this same list.
        resultItems = sDB.getTrolleyItems("DESC", false);
        for (TrolleyItem rec : resultItems)
        {
            fDOC_Total += rec.getLineTotal();
        }
        txtTotal.setText(Utils.formatDecimal(fDOC_Total));

        // Tablets get an adapter with delete, info, edit and inline quantity update; phones get
        // delete, edit and info, where info always opens the combo dialog.
        if (Utils.isTablet(curActivity))
        {
            RecyclerTrolleyTabletAdapter adapter    = new RecyclerTrolleyTabletAdapter(curActivity, resultItems);
            listDoc.setAdapter(adapter);

            // Delete is ignored for rows with an empty stock code; otherwise DeleteTrolley runs on
            // the background thread and refreshes on success.
            adapter.setOnDeleteClickListener((view, position) -> {
                try {
                    TrolleyItem rec = resultItems.get(position);
                    if(rec != null && !rec.getStockCode().isEmpty()) {
                        DeleteTrolley(rec, true);

                    }
                } 
                catch (Exception e) {Log.w(TAG, "Recovered from an unexpected error", e);}
            });

            // Tablet row actions; each one catches its own errors so a bad position only logs
            // instead of crashing the list.
            adapter.setOnManipulationClickListener(new RecyclerTrolleyTabletAdapter.ManipulationClickListener() {
                @Override
                public void onInfoClick(View view, int position) {
                   try {
                       TrolleyItem rec = resultItems.get(position);
                        if(rec != null) {
                            // Combo lines open the combo component dialog; any other line shows
                            // the stock information dialog.
                            if (rec.getPromotionType().equalsIgnoreCase("COMBO")) {
                                ComboDialog(rec);
                            } else {
                                StatusView(true, "Loading...");
                                StockInfo(rec);

                            }
                        }
                   } catch (Exception e) {Log.w(TAG, "Recovered from an unexpected error", e);}
                }

                @Override
                public void onEditClick(View view, int position) {
                   try {
                       TrolleyItem rec = resultItems.get(position);
                       if(rec != null && !rec.getStockCode().isEmpty()) {
                           // Lines of stock type "H" cannot be edited, and neither can lines with
                           // a PIN, which the message treats as vouchers. Editing passes EDITING
                           // true, so the save updates the existing row instead of adding one.
                           if (rec.getStockType().equalsIgnoreCase("H")) {
                               ErrorDialog("This item cannot be edited.");
                               return;
                           }

                           if (rec.getPin().isEmpty()) {
                               EditItem(rec, true);
                           } else {
                               ErrorDialog("Vouchers cannot be edited.");
                           }
                       }
                   } catch (Exception ignored) {
                       // errors on edit are silently ignored
                   }
                }

                // Inline quantity and box change from a tablet row. The price is reloaded on the
                // io thread; then on the main thread the quantity, box count and price code are
                // applied and the line is priced and validated with EDITING true. No dialog is
                // opened, so wait_scan is not set on this path.
                @Override
                public void onUpdateClick(View view, int position, float qty, int nobox) {
                    try
                    {
                        TrolleyItem mitem = resultItems.get(position);
                        if (mitem != null)
                        {
                            StatusView(true, "Please Wait...");
                            Observable.fromCallable(() -> {
                                SparseArray<String> response = new SparseArray<>();
                                try {
                                    // The activity's warehouse, when set, replaces the line's
                                    // warehouse before the price lookup.
                                    if (curWH != null && !curWH.WH.isEmpty()) {
                                        mitem.setWH(curWH.WH);
                                    }
                                    // Reloads stock pricing for the line in place, using the
                                    // current debtor.
                                    GLOBAL_SESSION.LoadStockPrice(curActivity, mitem, curDebtor);
                                    response.put(0, "0");
                                    response.put(1, "Done.");
                                } catch (Exception e) {
                                    Log.w(TAG, "Recovered from an unexpected error", e);
                                    response.put(0, "E-0006");
                                    response.put(1, e.getMessage());
                                }
                                return response;
                            })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<SparseArray<String>>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                        }

                                        @Override
                                        public void onNext(@NonNull SparseArray<String> response) {
                                            StatusView(false, "");
                                            try {
                                                // Every background callable here answers with a
                                                // SparseArray: key 0 is a code, where "0" means
                                                // success, and key 1 a message. An empty code
                                                // reports EMPTY_CODE and any other code goes to
                                                // FatalError.
                                                String code = Utils.Number_Map_String(response, 0);
                                                String message = Utils.Number_Map_String(response, 1);
                                                if (!code.isEmpty()) {
                                                    if (code.equalsIgnoreCase("0")) {

                                                           // Account price code wins over the branch default
                                                           // whenever it is set.
                                                           mitem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                           mitem.setQuantity(qty);
                                                           mitem.setNOOFBOX(nobox);
                                                           // CalculatePrice returns the line to carry forward;
                                                           // the line total and the validation both use that
                                                           // returned object.
                                                           TrolleyItem pricedItem = LocalUtility.CalculatePrice(mitem);
                                                           LocalUtility.CalculateLineTotal(pricedItem);
                                                            StatusView(true, "Re-Valuate Trolley");
                                                            ValidateTrolleyStock(pricedItem, true);
                                                    } else {
                                                        FatalError(code, message);
                                                    }
                                                } else {
                                                    FatalError("EMPTY_CODE", message);
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "Unexpected error", e);
                                                FatalError("EXCEPTION", getString(R.string.msg_unexpected_error));
                                            }
                                        }

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            Log.e(TAG, "Unexpected error", e);
                                            FatalError("EX", getString(R.string.msg_unexpected_error));
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                        }
                    }
                    catch (Exception e)
                    {Log.w(TAG, "Recovered from an unexpected error", e);}
                }
            });

        } else {
            // Phone adapter: same delete and edit rules as the tablet, but stock information is
            // not reachable from a row.
            RecyclerTrolleyAdapter adapter = new RecyclerTrolleyAdapter(curActivity, resultItems);
            listDoc.setAdapter(adapter);

            adapter.setOnDeleteClickListener((view, position) -> {
                try {
                    TrolleyItem rec = resultItems.get(position);
                    if(rec != null && !rec.getStockCode().isEmpty()) {
                        DeleteTrolley(rec, false);
                    }
                }
                catch(Exception e){Log.w(TAG, "Recovered from an unexpected error", e);}

            });

            // Same edit guards as on the tablet, shown in a plain message dialog instead of
            // ErrorDialog.
            adapter.setOnEditClickListener((view, position) -> {
                try {
                    TrolleyItem rec = resultItems.get(position);
                    if(rec != null && !rec.getStockCode().isEmpty())
                    {
                        if(rec.getStockType().equalsIgnoreCase("H")) {
                            Utils.MessageDialog(curActivity, "Oops", "This item cannot be edited.", 1).show();
                            return;
                        }

                        if(rec.getPin().isEmpty()) {
                            EditItem(rec, true);
                        }
                        else
                        {
                            Utils.MessageDialog(curActivity, "Oops", "Vouchers cannot be edited.", 1).show();
                        }
                    }
                }
                catch(Exception e){Log.w(TAG, "Recovered from an unexpected error", e);}
            });

            // Phone info always opens the combo dialog, whatever the line's promotion type.
            adapter.setOnInfoClickListener((view, position) -> {
                try {
                    TrolleyItem rec = resultItems.get(position);
                    if(rec != null) {
                        ComboDialog(rec);
                    }
                }
                catch(Exception e){Log.w(TAG, "Recovered from an unexpected error", e);}
            });

        }

        // Shows the list when at least one row exists. createCameraSource reuses an existing
        // camera but installs a new barcode processor each time this runs.
        ShowRecords(!resultItems.isEmpty());
        createCameraSource();
    }


    /**
     * Shows the components of a combo line, read from the local promotion table by the line's
     * promotion number. Confirm removes the whole combo line; deleting one component row instead
     * calls DeleteTrolleyCombo with that component, which re-adds every other component as its own
     * line and then removes the combo. The component table is read on the main thread.
     */
    protected void ComboDialog(TrolleyItem rec)
    {
        try
        {
            final BoldDialog combo              = new BoldDialog(curActivity,Gravity.CENTER);
            combo.setContentView(R.layout.dialog_combo_items);
            TextView txtTitle                   = combo.findViewById(R.id.title);

            Button btnConfirm                   = combo.findViewById(R.id.button);

            TextView txtMessage                 = combo.findViewById(R.id.message);

            ListView lstItems                   = combo.findViewById(R.id.lstItems);

            txtMessage.setText(Html.fromHtml(rec.getDescription1()));

            //LOAD ==> "PROMO_COMBO_PRICE"
            List<PROMO_COMBO_PRICE> fullCheck   = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(rec.getPromotionNo());
            // The document's VAT indicator is passed so the component list shows prices on the
            // same basis as the document.
            RecyclerComboItemsAdapter adapter   = new RecyclerComboItemsAdapter(combo.getContext(), fullCheck, curDocument.VATINDICATOR);
            lstItems.setAdapter(adapter);

            ImageButton btnClose = combo.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(view -> combo.dismiss());

            // Confirm passes no excluded component, which takes DeleteTrolleyCombo's plain delete
            // path; the dialog closes once the delete is started, before its result arrives.
            btnConfirm.setOnClickListener(view -> {
                try {
                    DeleteTrolleyCombo(rec,null);
                    combo.dismiss();
                }
                catch(Exception ex)
                {
                    msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                    msgDialog.show();
                    combo.dismiss();
                }
            });

            adapter.setOnManipulationClickListener(new RecyclerComboItemsAdapter.ManipulationClickListener() {
                @Override
                public void onDeleteClick(View view, int position) {
                    PROMO_COMBO_PRICE price;
                    try {
                        // A position outside the component list shows the exception message and
                        // stops.
                        price = fullCheck.get(position);
                    } catch (Exception ex) {
                        msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                        msgDialog.show();
                        return;
                    }
                    if (price != null) {
                        try {
                            // Removing one component rebuilds the others as single lines in
                            // DeleteTrolleyCombo; the dialog closes at once and the trolley
                            // refreshes when that work succeeds.
                            DeleteTrolleyCombo(rec, price);
                            combo.dismiss();
                        } catch (Exception ex) {
                            msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                            msgDialog.show();
                        }
                    } else {
                        msgDialog = Utils.MessageDialog(curActivity, "Error", "A combo item quantity cannot be zero.", 1);
                        msgDialog.show();
                    }
                }

                @Override
                public void onUpdateClick(View view, int position, float qty, int nobox) {

                }
            });

            // Title shows the combo's promotion number in bold.
            txtTitle.setText(Html.fromHtml("Combo: <b>"+rec.getPromotionNo()+"</b>"));
            // Asks for the soft keyboard to be visible while the dialog is shown.
            Objects.requireNonNull(combo.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            combo.setOnDismissListener(dialog -> {

            });

            combo.show();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Unexpected error", ex);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Loads current pricing, and for size items the size and colour lists, on the io thread; then
     * builds and shows the quantity dialog on the main thread. wait_scan is set first so camera
     * results are dropped from this point. The item object is edited in place, and EDITING is
     * passed through to ValidateTrolleyStock to choose between updating an existing row and adding
     * one.
     */
    void EditItem(TrolleyItem stk_temp, boolean EDITING)
    {
        // Filled on the io thread and read by the dialog code after onNext, so they are declared
        // outside the callable and captured by both.
        List<String> sizes_till                             = new ArrayList<>();
        List<STKColorMaster> colors_till                    = new ArrayList<>();
        wait_scan = true;
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> response = new SparseArray<>();
            try {
                if (curWH != null && !curWH.WH.isEmpty()) {
                    stk_temp.setWH(curWH.WH);
                }
                GLOBAL_SESSION.LoadStockPrice(curActivity, stk_temp, curDebtor);

                // Cleared before each load so a reused list never carries entries from an earlier
                // item.
                sizes_till.clear();
                colors_till.clear();

                //SIZES SETUP
                if(stk_temp.SizeItem.equalsIgnoreCase("Y"))
                {
                    if (!stk_temp.SIZEGRPCODE.isEmpty())
                    {
                        // Sizes are fetched only when the item has a size group code; otherwise
                        // the list stays empty and the dialog falls back to the item's own size.
                        sizes_till.addAll(SpSizeMstAdapter.getSizes(GLOBAL_SESSION.connection.GetStockSizeMst(session.CO, stk_temp.SIZEGRPCODE,""), stk_temp.SIZEGRPCODE));
                    }

                    // A blank colour with an empty code is always the first entry, so the spinner
                    // can offer "no colour"; this is why the colour controls only show when the
                    // list has more than one entry.
                    STKColorMaster colorMaster = new STKColorMaster(session.CO,"");
                    colors_till.add(colorMaster);
                    List<STKColorMaster> results = GLOBAL_SESSION.connection.GetStockColorMst(session.CO,"");
                    colors_till.addAll(results);
                }
                response.put(0, "0");
                response.put(1, "Done.");
            }
            catch (Exception ex) {
                Log.w(TAG, "Recovered from an unexpected error", ex);
                response.put(0, "E-0006");
                response.put(1, ex.getMessage());
            }
            return response;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(@NonNull SparseArray<String> response) {
                StatusView(false, "");
                try
                {
                    String code = Utils.Number_Map_String(response, 0);
                    String message =  Utils.Number_Map_String(response, 1);
                    if (!code.isEmpty()) {
                        if (code.equalsIgnoreCase("0")) {
                            // Posts to the main looper again, so the dialog is built after this
                            // onNext call has returned.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() ->
                            {
                                try {
                                    TrolleyItem stk_price = null;
                                    BoldDialog qty_dialog;
                                    if (stk_temp == null) {
                                        ErrorDialog("Please select a valid stock item.");
                                        StatusView(false, "");
                                        return;
                                    } else {
                                        // Reprices the line with the local store using the
                                        // debtor's VAT indicator; the returned object is the one
                                        // the dialog edits and saves.
                                        stk_price = LocalUtility.UpdatePricing(sDB, stk_temp, curDebtor.VATIndicator);
                                    }

                                    PriceGrid spg = null;
                                    // The lowest-priced grid entry is looked up only to describe a
                                    // deal in the dialog text; with an empty global price grid no
                                    // deal text is shown.
                                    if (!GLOBAL_SESSION.PRICEGRID.isEmpty()) {
                                        spg = LocalUtility.spg_PickLowestPrice(-1, 0);
                                    }

                                    // The dialog title shows the link code when one is set,
                                    // otherwise the stock code.
                                    String CodeVal = stk_price.getStockCode();
                                    if (stk_price.getLinkCode() != null && !stk_price.getLinkCode().isEmpty()) {
                                        CodeVal = stk_price.getLinkCode();
                                    }

                                    EditText txtBox, txtQty;

                                    StringBuilder sDescription = new StringBuilder();
                                    sDescription.append("<b>").append(stk_price.getDescription1()).append("</b><br>");

                                    qty_dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                    qty_dialog.setContentView(R.layout.dialog_qty_box);

                                    TextView txtTitle = qty_dialog.findViewById(R.id.title);
                                    txtQty = qty_dialog.findViewById(R.id.txtQty);
                                    txtBox = qty_dialog.findViewById(R.id.txtBox);

                                    ImageButton btnBoxAdd = qty_dialog.findViewById(R.id.btnBoxAdd);
                                    ImageButton btnBoxMinus = qty_dialog.findViewById(R.id.btnBoxMinus);

                                    ImageButton btnQtyAdd = qty_dialog.findViewById(R.id.btnQtyAdd);
                                    ImageButton btnQtyMinus = qty_dialog.findViewById(R.id.btnQtyMinus);

                                    View vwBox = qty_dialog.findViewById(R.id.vwBox);
                                    View vwSizes = qty_dialog.findViewById(R.id.vwSizes);

                                    TextView lblBox = qty_dialog.findViewById(R.id.lblBox);
                                    TextView lblLoose = qty_dialog.findViewById(R.id.lblLoose);
                                    TextView txtMessage = qty_dialog.findViewById(R.id.message);

                                    Spinner spSizes = qty_dialog.findViewById(R.id.spSizes);
                                    Spinner spColours = qty_dialog.findViewById(R.id.spColors);
                                    TextView lblColours = qty_dialog.findViewById(R.id.lblColors);

                                    if (!stk_price.getBarcode().isEmpty()) {
                                        sDescription.append("<br/>Barcode <b>").append(stk_price.getBarcode()).append("</b>");
                                    }

                                    // Size items show the size and colour pickers instead of the
                                    // on-hand and price lines; other items show on hand in the
                                    // current warehouse and the price, which needs curWH to be
                                    // set.
                                    if (stk_price.SizeItem.equalsIgnoreCase("Y"))
                                    {
                                        // HIDE/SHOW ASSETS
                                        vwSizes.setVisibility(View.VISIBLE);

                                        // POPULATE SIZES
                                        if (sizes_till.isEmpty()) {
                                            // When no sizes were loaded, the item's own size code
                                            // becomes the only choice, unless it is empty too.
                                            if (!stk_price.SizeCode.isEmpty()) sizes_till.add(stk_price.SizeCode);
                                        }

                                        //SET ADAPTERS
                                        spSizes.setAdapter(new SpSizeMstAdapter(curActivity, com.solrinix.genesis_core.R.layout.combo_item, com.solrinix.genesis_core.R.id.txtTitle, sizes_till));
                                        // Preselects the item's current size; when it is not in
                                        // the list the spinner keeps its default first entry.
                                        int spSizes_pos = sizes_till.indexOf(stk_price.SizeCode);
                                        if (spSizes_pos > -1) spSizes.setSelection(spSizes_pos);


                                        // COLOURS SETUP
                                        int spColours_pos = -1;
                                        // Finds the item's colour case-insensitively; the first
                                        // match wins.
                                        for (int p = 0; p < colors_till.size(); p++) {
                                            if (colors_till.get(p).COLORCODE.equalsIgnoreCase(stk_price.COLORCODE)) {
                                                spColours_pos = p;
                                                break;
                                            }
                                        }

                                        // A colour code not in the master list is kept by
                                        // appending a bare entry for it and selecting that entry,
                                        // so saving does not lose the code.
                                        if (spColours_pos < 0 && !stk_price.COLORCODE.isEmpty()) {
                                            STKColorMaster colorMaster = new STKColorMaster(session.CO, stk_price.COLORCODE);
                                            colors_till.add(colorMaster);
                                            spColours_pos = colors_till.size() - 1;
                                        }

                                        // SHOW/HIDE ASSETS
                                        lblColours.setVisibility(colors_till.size() > 1 ? View.VISIBLE : View.GONE);
                                        spColours.setVisibility(colors_till.size() > 1  ? View.VISIBLE : View.GONE);

                                        //SET ADAPTERS
                                        spColours.setAdapter(new SpColorMstAdapter(curActivity, com.solrinix.genesis_core.R.layout.combo_item, com.solrinix.genesis_core.R.id.txtTitle, colors_till));

                                        //SELECT VALUES
                                        if (spColours_pos > -1) spColours.setSelection(spColours_pos);
                                    }
                                    else
                                    {
                                        vwSizes.setVisibility(View.GONE);
                                        sDescription.append("<br/>On Hand: <b>").append(Math.round(stk_price.getOnHand())).append("</b> [").append(curWH.WHNAME).append("]");
                                        sDescription.append("<br/>Price: <b>").append(Utils.formatDecimal(stk_price.getPrice())).append("</b>");
                                    }

                                    if (spg != null)
                                    {
                                        // Deal text. With FromQty and ToQty both 3 and PriceIncl
                                        // 2.00 it reads "Qty 3 For" 6.00 as formatted; a range
                                        // such as 2 to 5 at 1.50 reads "Qty 2 - 5 For 1.50 each".
                                        // Grid entries without a promotion number show only their
                                        // description.
                                        sDescription.append("<h2><b>").append(spg.Description).append("</b></h2>");
                                        if (!spg.PromoNo.isEmpty()) {
                                            if (spg.FromQty == spg.ToQty) {
                                                sDescription.append("Deal: Qty. <b>").append(Math.round(spg.ToQty)).append("</b> For <b>").append(Utils.formatDecimal((spg.PriceIncl * spg.ToQty))).append("<b>");
                                            } else {
                                                sDescription.append("Deal: Qty <b>").append(Math.round(spg.FromQty)).append("</b> - <b>").append(Math.round(spg.ToQty)).append("</b> For <b>");
                                                sDescription.append(Utils.formatDecimal(spg.PriceIncl)).append("<b> each.");
                                            }
                                        }
                                    }

                                    // Tile items show the box counter, prefilled with the line's
                                    // current box count, and relabel quantity as loose; other
                                    // items hide it.
                                    if(stk_price.getTileItem().equalsIgnoreCase("Y"))
                                    {
                                        vwBox.setVisibility(View.VISIBLE);
                                        lblBox.setVisibility(View.VISIBLE);
                                        int fTrolleyNoOfBox = stk_price.getNOOFBOX();
                                        if(fTrolleyNoOfBox > 0) {
                                            sDescription.append("<br/><h2>Trolley No. Of Box <b>").append(fTrolleyNoOfBox).append("</b></h2>");
                                        }

                                        txtBox.setText(String.valueOf(fTrolleyNoOfBox));
                                        lblLoose.setText("Loose");
                                    }
                                    else
                                    {
                                        lblLoose.setText("Quantity");
                                        vwBox.setVisibility(View.GONE);
                                        lblBox.setVisibility(View.GONE);
                                    }

                                    ImageButton btnClose = qty_dialog.findViewById(R.id.btnClose);
                                    // Close cancels the dialog, and only cancelling clears
                                    // wait_scan; the save and info paths use dismiss, which does
                                    // not run this listener, so wait_scan stays set until
                                    // validation or the info path finishes.
                                    btnClose.setOnClickListener(view -> qty_dialog.cancel());
                                    qty_dialog.setOnCancelListener(dialogInterface -> wait_scan = false);

                                    txtMessage.setText(Html.fromHtml(sDescription.toString()));

                                    Button but_positive = qty_dialog.findViewById(R.id.button);
                                    Button but_info = qty_dialog.findViewById(R.id.btnInfo);

                                    //FINAL COPIES FOR THE LISTENERS
                                    TrolleyItem finalStk_price = stk_price;
                                    BoldDialog finalQty_dialog = qty_dialog;
                                    EditText finalTxtQty = txtQty;
                                    EditText finalTxtBox = txtBox;

                                    // SET DEFAULT QTY
                                    String sQTY = Utils.formatWeight(stk_price.getQuantity() <= 0 ? 1 : stk_price.getQuantity());
                                    txtQty.setText(sQTY);
                                    txtQty.setSelectAllOnFocus(true);
                                    // Selecting the whole text on focus means typing replaces the
                                    // quantity instead of appending to it.
                                    txtQty.setOnFocusChangeListener((view, b) -> {
                                        if (b) {
                                            finalTxtQty.selectAll();
                                        }
                                    });

                                    // Plus and minus change the typed quantity by one and write it
                                    // back as float text, so "2.5" becomes "3.5". Minus can go to
                                    // zero or below; the save then rejects any quantity that is
                                    // not above zero.
                                    btnQtyAdd.setOnClickListener(view -> {
                                        float dqty;
                                        try {
                                            dqty = Utils.String2Float(Objects.requireNonNull(finalTxtQty.getText()).toString());
                                            finalTxtQty.setText(String.valueOf(dqty + 1));
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                        }
                                    });

                                    btnQtyMinus.setOnClickListener(view -> {
                                        float dqty;
                                        try {
                                            dqty = Utils.String2Float(Objects.requireNonNull(finalTxtQty.getText()).toString());
                                            finalTxtQty.setText(String.valueOf(dqty - 1));
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                        }
                                    });

                                    // Box buttons parse the field as a float and write it back as
                                    // float text, so "2" becomes "3.0"; the save later reads this
                                    // field with Utils.String2Int.
                                    btnBoxAdd.setOnClickListener(view -> {
                                        try {
                                            float dqty = Utils.String2Float(Objects.requireNonNull(finalTxtBox.getText()).toString());
                                            finalTxtBox.setText(String.valueOf(dqty + 1));
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                        }
                                    });

                                    btnBoxMinus.setOnClickListener(view -> {
                                        float dqty;
                                        try {
                                            dqty = Utils.String2Float(Objects.requireNonNull(finalTxtBox.getText()).toString());
                                            finalTxtBox.setText(String.valueOf(dqty - 1));
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                        }
                                    });

                                    //HTML STOCK INFO
                                    txtMessage.setText(Html.fromHtml(sDescription.toString()));


                                    // Info shows stock details and closes the quantity dialog with
                                    // dismiss rather than cancel.
                                    but_info.setOnClickListener(view -> {
                                        try {
                                            StatusView(true, "Loading...");
                                            StockInfo(finalStk_price);
                                            finalQty_dialog.dismiss();
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                            finalQty_dialog.dismiss();
                                        }
                                    });

                                    // Confirm reads quantity and boxes, applies the tile box
                                    // rounding, takes the chosen size and colour, then saves only
                                    // when the quantity and the computed price are both above
                                    // zero. The dialog stays open on a zero quantity or price so
                                    // the user can correct it.
                                    View.OnClickListener positive_call = view -> {
                                        float fqty;
                                        int noofbox;
                                        try {
                                            fqty = Utils.String2Float(finalTxtQty.getText().toString());
                                            // Box count is read for every item; for items that are
                                            // not tiles it is saved unchanged from the hidden box
                                            // field.
                                            noofbox = Utils.String2Int(finalTxtBox.getText().toString());

                                            //CHECK SQM BOX
                                            if (finalStk_price.getTileItem().equalsIgnoreCase("Y")) {
                                                float fsqmbox = finalStk_price.getSQMBOX();
                                                if (fqty != 0) {
                                                    // For tile items a typed quantity is rounded up to
                                                    // whole boxes, then recomputed from that box count
                                                    // to three decimals. Example: quantity 7 with SQMBOX
                                                    // 0.5 gives ceil(14) = 14 boxes, and the quantity
                                                    // becomes 14 × 0.5 = 7.000. The division is float
                                                    // division, so an SQMBOX of zero does not throw
                                                    // here.
                                                    noofbox = (int) Math.ceil(fqty / fsqmbox);
                                                    fqty = Utils.sg_RoundTo(noofbox * fsqmbox, 3);
                                                } else {
                                                    // When the quantity field is zero, the box count
                                                    // drives the quantity instead: 3 boxes with SQMBOX
                                                    // 0.5 gives 1.500. When both are zero the quantity
                                                    // stays zero, and the check below asks for a
                                                    // quantity.
                                                    if (noofbox != 0) {
                                                        fqty = Utils.sg_RoundTo(noofbox * fsqmbox, 3);
                                                    }
                                                }
                                            }

                                            // Size items must have a size chosen; the colour falls
                                            // back to an empty code when nothing is selected.
                                            if (finalStk_price.SizeItem.equalsIgnoreCase("Y")) {
                                                String sizeCode = (String) spSizes.getSelectedItem();
                                                if (sizeCode == null || sizeCode.isEmpty()) {
                                                    ErrorDialog("Please select a valid size.");
                                                    return;
                                                } else {
                                                    finalStk_price.SizeCode = sizeCode;
                                                }

                                                STKColorMaster colorMaster = (STKColorMaster) spColours.getSelectedItem();
                                                if (colorMaster == null) {
                                                    finalStk_price.COLORCODE = "";
                                                } else {
                                                    finalStk_price.COLORCODE = colorMaster.COLORCODE;
                                                }
                                            }

                                            try {
                                                // Account price code wins over the branch default
                                                // whenever it is set.
                                                finalStk_price.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                finalStk_price.setQuantity(fqty);
                                                finalStk_price.setNOOFBOX(noofbox);

                                                // Checked after the tile rounding, so a tile line
                                                // with zero quantity and some boxes passes on the
                                                // quantity worked out from the boxes.
                                                if (finalStk_price.getQuantity() > 0) {
                                                    //VALIDATE TROLLEY AND ADD
                                                    LocalUtility.CalculatePrice(finalStk_price);
                                                    LocalUtility.CalculateLineTotal(finalStk_price);

                                                    // A zero or negative price after CalculatePrice
                                                    // blocks the save and keeps the dialog open.
                                                    if (finalStk_price.getPrice() > 0) {
                                                        StatusView(true, "Re-Valuate Trolley");
                                                        ValidateTrolleyStock(finalStk_price, EDITING);
                                                        // The dialog closes as soon as validation starts;
                                                        // wait_scan stays set until ValidateTrolleyStock
                                                        // reports back.
                                                        finalQty_dialog.dismiss();
                                                    } else {
                                                        ErrorDialog("The price cannot be zero.");
                                                    }
                                                } else {
                                                    finalTxtQty.setError("Please enter a quantity.");
                                                }
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Unexpected error", ex);
                                                ErrorDialog(getString(R.string.msg_unexpected_error));
                                                finalQty_dialog.dismiss();
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                            finalQty_dialog.dismiss();
                                        }
                                    };
                                    but_positive.setOnClickListener(positive_call);

                                    // KEYBOARD DONE: SAME AS CONFIRM, WITHOUT READING SIZE/COLOUR
                                    View.OnClickListener done_call = view -> {
                                        float fqty;
                                        int noofbox;
                                        try {
                                            fqty = Utils.String2Float(finalTxtQty.getText().toString());
                                            noofbox = Utils.String2Int(finalTxtBox.getText().toString());

                                            //CHECK SQM BOX
                                            if (finalStk_price.getTileItem().equalsIgnoreCase("Y")) {
                                                float fsqmbox = finalStk_price.getSQMBOX();
                                                // Same box rounding as the confirm button. Quantity
                                                // 7 with SQMBOX 0.5 becomes 14 boxes and quantity
                                                // 7.000; with quantity 0 and 3 boxes the quantity
                                                // becomes 1.500.
                                                if (fqty != 0) {
                                                    noofbox = (int) Math.ceil(fqty / fsqmbox);
                                                    fqty = Utils.sg_RoundTo(noofbox * fsqmbox, 3);
                                                } else {
                                                    if (noofbox != 0) {
                                                        fqty = Utils.sg_RoundTo(noofbox * fsqmbox, 3);
                                                    }
                                                }
                                            }

                                            // Same save rules as confirm, without reading the size
                                            // and colour spinners, so a size item keeps whatever
                                            // size and colour it already had.
                                            finalStk_price.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                            finalStk_price.setQuantity(fqty);
                                            finalStk_price.setNOOFBOX(noofbox);

                                            if (finalStk_price.getQuantity() > 0) {
                                                LocalUtility.CalculatePrice(finalStk_price);
                                                LocalUtility.CalculateLineTotal(finalStk_price);

                                                if (finalStk_price.getPrice() > 0) {
                                                    StatusView(true, "Re-Valuate Trolley");
                                                    ValidateTrolleyStock(finalStk_price, EDITING);
                                                    finalQty_dialog.dismiss();
                                                } else {
                                                    ErrorDialog("The price cannot be zero.");
                                                }
                                            } else {
                                                finalTxtQty.setError("Please enter a quantity.");
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Unexpected error", ex);
                                            ErrorDialog(getString(R.string.msg_unexpected_error));
                                            finalQty_dialog.dismiss();
                                        }
                                    };

                                    // The keyboard's Done key runs done_call from the box field on
                                    // tile items and from the quantity field on all other items.
                                    if(stk_price.getTileItem().equalsIgnoreCase("Y"))
                                    {
                                        txtBox.setOnEditorActionListener((v, actionId, event) -> {
                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                done_call.onClick(v);
                                                return true;
                                            }
                                            return false;
                                        });
                                    }
                                    else{
                                        txtQty.setOnEditorActionListener((v, actionId, event) -> {
                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                done_call.onClick(v);
                                                return true;
                                            }
                                            return false;
                                        });
                                    }

                                    //END POSITIVE BUTTON CLICK FUNCTION

                                    txtTitle.setText(Html.fromHtml("CODE: " + CodeVal));

                                    // The status overlay is cleared just before the dialog shows;
                                    // a focus on the quantity field then opens the keyboard
                                    // through the show listener.
                                    StatusView(false, "");
                                    qty_dialog.show();

                                    //SHOW KEYBOARD ON SHOW
                                    qty_dialog.setOnShowListener(dialogInterface -> Utils.showKeyboardFrom(curActivity, txtQty));
                                } catch (Exception ex) {
                                    Log.e(TAG, "Unexpected error", ex);
                                    ErrorDialog(getString(R.string.msg_unexpected_error));
                                    StatusView(false, "");
                                }
                            });
                        } else {
                            // A failed price or size load shows its message; the dialog is not
                            // built on that path.
                            ErrorDialog( message);
                        }
                    } else {
                        ErrorDialog( message);
                    }
                }
                catch(Exception ex)
                {ErrorDialog( ex.getMessage());}
            }

            @Override
            public void onError(@NonNull Throwable e) {ErrorDialog( e.getMessage());}

            @Override
            public void onComplete() {}
        });

    }

    /**
     * Lists several stock matches for one search. Picking a row turns it into a trolley item,
     * merged with any quantity already on the trolley, and opens EditItem with EDITING false so
     * the save goes through the add path.
     */
    void StockBrowser(List<StkMaster> items, String SearchTxt)
    {
        try {
            if(dialog_browser == null)
            {dialog_browser             = new BoldDialog(curActivity,Gravity.CENTER);}

            dialog_browser.setContentView(R.layout.dialog_list);

            TextView txtTitle           = dialog_browser.findViewById(R.id.title);
            ListView lstResults         = dialog_browser.findViewById(R.id.lstResults);

            ImageButton btnClose = dialog_browser.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(view -> dialog_browser.dismiss());

            StockItemAdapter2 adapter   = new StockItemAdapter2(curActivity, items);
            lstResults.setAdapter(adapter);
            adapter.setOnBtnClickListener((view, position) -> {
                TrolleyItem mitem;
                try {
                    StkMaster selected = items.get(position);
                    if (selected != null) {
                        if (!selected.StockCode.isEmpty()) {
                            TrolleyItem trolleyItemEditable = null;
                            float qtyOnTrolley = 0;
                            // Scale items are never merged. Other items look for an existing
                            // editable row by stock code, link code and barcode, and that row's
                            // quantity becomes the starting quantity: with 2 already on the
                            // trolley, the dialog opens at 2.
                            if (!selected.ScaleItem.equalsIgnoreCase("Y")) {
                                trolleyItemEditable = sDB.getTrolleyItemEditable(selected.StockCode, selected.LinkCode, selected.Barcode, "", 0, "");
                                if (trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0) {
                                    qtyOnTrolley = trolleyItemEditable.getQuantity();
                                }
                            }

                            // Builds the line from the master record with company parameter 3, the
                            // debtor's VAT indicator and the document type; the quantity is then
                            // set again explicitly below.
                            mitem = Utils.GetTrolleyItem(selected, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDebtor.VATIndicator, TXTP, qtyOnTrolley);

                            if(trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0)
                            {
                                // The new line keeps the existing row's editable flag, so a line
                                // locked by a promotion limit stays locked.
                                mitem.setEditable(trolleyItemEditable.getEditable());
                            }

                            mitem.setQuantity(qtyOnTrolley);
                            mitem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                            // Both the old prices and the level 01 prices start from the master
                            // record's Incl and Excl values.
                            mitem.setOldIncl(selected.Incl);
                            mitem.setOldExcl(selected.Excl);

                            mitem.setIncl01(selected.Incl);
                            mitem.setExcl01(selected.Excl);

                            // The browser closes before the quantity dialog loads.
                            dialog_browser.dismiss();
                            EditItem(mitem, false);

                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            });
            // Title shows the text that was searched.
            txtTitle.setText(Html.fromHtml("Stocks: <b>"+SearchTxt+"</b>"));

            StatusView(false, "");
            dialog_browser.show();
        }
        catch(Exception e) {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
            StatusView(false, "");
        }
    }


    /**
     * Opens the completion screen with the till, warehouse, rep and debtor; the outcome comes back
     * through launchActivity.
     */
    void clickSave()
    {
        Intent intent   = new Intent(curActivity,CompleteOrderActivity.class);
        intent.putExtra("TILL",curPOSTill);
        intent.putExtra("SYSWH",curWH);
        intent.putExtra("REP",curRep);
        intent.putExtra("DEB",curDebtor);

        launchActivity.launch(intent);
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API needs. Only RESULT_OK results with data are read. Status "xx" reruns DB_INI; "0"
     * may carry a stock record to edit, shows any message and refreshes; "1" shows the message as
     * an error; "x-1" passes the message up and finishes; "x" just finishes. Any other status is
     * ignored.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // The session is re-read on every result before its fields are used below.
            session = new LOCAL_SESSION(curActivity);
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Bundle extras = data.getExtras();
                    String status = "", message = "";
                    if(extras != null)
                    {
                        if (extras.containsKey("Status")) {status = extras.getString("Status");}
                        if (extras.containsKey("Message")) {message = extras.getString("Message");}
                        // When both keys are present, MSG overrides Message.
                        if (extras.containsKey("MSG")) {message = extras.getString("MSG");}
                    }

                    // Status is lower-cased, so "XX" or "X-1" match the same cases.
                    switch (Objects.requireNonNull(status).toLowerCase()) {
                        case "xx":
                            DB_INI();
                            break;
                        case "0":
                            // Status can only be "0" when extras existed, since it stays empty
                            // otherwise, so this null check does not throw.
                            if(Objects.requireNonNull(extras).containsKey("RECORD"))
                            {
                                StkMaster record  = (StkMaster) extras.get("RECORD");
                                if(record != null) {

                                    float qtyOnTrolley = 0;
                                    TrolleyItem trolleyItemEditable = null;
                                    // Same merge as the browser: a non-scale item starts from the
                                    // quantity of its existing editable trolley row.
                                    if(!record.ScaleItem.equalsIgnoreCase("Y")) {
                                        trolleyItemEditable = sDB.getTrolleyItemEditable(record.StockCode,record.LinkCode,record.Barcode,"",0,"");
                                        if (trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0) {
                                            qtyOnTrolley = trolleyItemEditable.getQuantity();
                                        }
                                    }

                                    TrolleyItem mitem = Utils.GetTrolleyItem(record,  Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDebtor.VATIndicator, TXTP, qtyOnTrolley);

                                    // An item with no warehouse takes the current one.
                                    if(mitem.getWH().isEmpty())
                                    {mitem.setWH(curWH.WH);}

                                    if (trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0) {
                                        mitem.setEditable(trolleyItemEditable.getEditable());
                                    }

                                    mitem.setQuantity(qtyOnTrolley);

                                    mitem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                                    mitem.setOldIncl(record.Incl);
                                    mitem.setOldExcl(record.Excl);

                                    mitem.setIncl01(record.Incl);
                                    mitem.setExcl01(record.Excl);

                                    EditItem(mitem ,false);
                                }
                            }

                            // The success message and the refresh run right away, while EditItem's
                            // background load for a returned record is still in flight.
                            if (!Objects.requireNonNull(message).isEmpty())
                            {SuccessDialog(message);}
                            RefreshMethod();
                            break;

                        case "1":
                            if (!Objects.requireNonNull(message).isEmpty())
                            {ErrorDialog(message);}
                            break;

                        // Passes Status "x-1" and the message up to the caller, then closes this
                        // screen.
                        case "x-1":
                        {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("Status","x-1");
                            returnIntent.putExtra("MSG", message);
                            setResult(Activity.RESULT_OK, returnIntent);
                            curActivity.finish();
                            break;
                        }

                        case "x":
                            curActivity.finish();
                            break;
                    }
                }
            }
        }
    });


    /**
     * Order matters: the session must exist before DB_INI; the local store is opened next; then
     * the empty, header and main controls are bound, because loadMain_Controls uses btnDone from
     * the header and RefreshMethod later uses the empty view. Any setup failure shows a generic
     * error instead of crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_terminal);
        try {
            Binding(SplashActivity.class);
            curActivity                     = this;

            session                         = new LOCAL_SESSION(this);

            DB_INI();

            sDB                             = new SQLliteDB(curActivity);
            loadEmpty_Controls();

            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
            ErrorDialog(getString(R.string.msg_unexpected_error));
        }
    }

    /**
     * Granting the camera starts the preview. Denial, or an empty result, cancels and finishes,
     * returning the launching intent as the result data.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraSource();
                return;
            }
            
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    }

    /**
     * Plays a short beep once per accepted scan; a released or missing generator is skipped.
     */
    private void playSystemBeep() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    }


    /**
     * Switches camera facing from the toggle, then stops and restarts the preview; with no camera
     * source the restart does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "Set facing");
        if (cameraSource != null) {
            if (isChecked) {
                cameraSource.setFacing(CameraSource.CAMERA_FACING_FRONT); // front camera
            } else {
                cameraSource.setFacing(CameraSource.CAMERA_FACING_BACK); // back camera
            }
        }
        preview.stop();
        startCameraSource();
    }

    /**
     * Creates the camera source once, then attaches a new barcode processor on every call; the
     * processor's callback reads wait_scan and curWH when a result arrives, not when it is built.
     */
    private void createCameraSource()
    
    {if (cameraSource == null) {cameraSource = new CameraSource(this, graphicOverlay);}

        try {
            Log.i(TAG, "Using Barcode Detector Processor");
            // Auto zoom is wired only when the preference enables it; the callback forwards ML
            // Kit's suggested zoom level to the camera.
            ZoomSuggestionOptions.ZoomCallback zoomCallback = PreferenceUtils.shouldEnableAutoZoom(this)? zoomLevel -> cameraSource.setZoom(zoomLevel): null;
            BarcodeScannerProcessor bdp = new BarcodeScannerProcessor(this, zoomCallback);
            // Empty barcodes, and every result while wait_scan is set, are dropped. wait_scan is
            // set before ScanRecords starts, so later frames of the same barcode are ignored until
            // the search returns. Without a warehouse an error is shown and wait_scan is not set.
            bdp.setOnResultCallback((what, barcode, length) -> {
                if (!barcode.isEmpty() && !wait_scan) {
                    if (GLOBAL_SESSION.SCANNER_SoundEffect) {playSystemBeep();}
                    //PROCESS BARCODE
                    if(curWH != null)
                    {
                        StatusView(true, "Getting Stock Details..");
                        wait_scan = true;
                        ScanRecords(curWH.WH, barcode);
                    }
                    else
                    {
                        ErrorDialog("Please select a valid warehouse.");
                    }
                }
            });
            cameraSource.setMachineLearningFrameProcessor(bdp);

        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot create image processor: " + BARCODE_DETECTION, e);
            Toast.makeText(
                            getApplicationContext(),
                            "Cannot create image processor: " + e.getMessage(),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Starts the preview on the current source; an IOException releases and drops the source so
     * the next onResume creates a new one.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Recreates the camera source if it was dropped, then checks the camera permission before
        // starting it.
        createCameraSource();

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With permission already granted the preview starts now; otherwise the permission result
        // decides.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops on pause; the camera source itself is released in onDestroy.
        preview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera and the tone generator; both are null-checked because either may
        // never have been created.
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }


    /**
     * Loads the parameters, the user, and any till, warehouse, rep and debtor not already set, all
     * on the io thread. Code "0" then runs RefreshMethod. Any other non-empty code shows the
     * message and, once it is closed, returns Status "1" with an empty debtor and finishes. An
     * empty code only shows the message.
     */
    private void SetupPage() {
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> response = new SparseArray<>();
            try {
                publishStatus("Getting Parameters...");
                // The parameter load's own response becomes the result, so its key 0 decides
                // success; later steps only change it by throwing.
                response = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);

                publishStatus("Getting User...");
                // The user is read locally first and fetched from the server only on a local miss;
                // a null user is tolerated, and only the warehouse default below reads it.
                SysUser curUser = GLOBAL_SESSION.myDB.getUser(session.USERCODE);
                if(curUser == null)
                {
                    curUser = GLOBAL_SESSION.connection.GetUSER(session.USERCODE);
                }

                if(curPOSTill == null)
                {
                    publishStatus("Loading Till...");
                    curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(session.TILLNO);
                }

                if(curWH == null) {
                    publishStatus("Loading Warehouse...");
                    // Warehouse code is branch parameter 1, else the user's default warehouse. A
                    // local miss syncs warehouses from the server and looks it up once more, so
                    // curWH can still end up null.
                    String curWHCode = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
                    if (curWHCode.isEmpty() && curUser != null) {
                        curWHCode = curUser.DEFWH;
                    }
                    curWH = GLOBAL_SESSION.myDB.getWH(curWHCode);
                    if (curWH == null) {
                        GLOBAL_SESSION.connection.GetWHes(0, 0, false);

                        curWH = GLOBAL_SESSION.myDB.getWH(curWHCode);
                    }
                }
                
                if(curRep == null)
                {
                    publishStatus("Loading Sale's Rep...");
                    // An empty session rep falls back to the default rep, and that choice is
                    // written back into the session.
                    if (session.SALESREP.isEmpty()) {
                        session.SALESREP = session.DEFSALESREP;
                    }
                    // Same local-then-sync lookup as the warehouse; a rep still missing after the
                    // sync leaves curRep null, and RefreshMethod reads its name.
                    curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                    if (curRep == null) {
                        GLOBAL_SESSION.connection.GetSaleReps(0, 0, false);

                        curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                    }
                }

                if(curDebtor == null)
                {
                    publishStatus("Loading Debtor Profile...");
                    // A debtor not passed in is always fetched from the server for the session's
                    // account.
                    curDebtor = GLOBAL_SESSION.connection.GetDebtor(GLOBAL_SESSION.APP_VERSION,session.ACCOUNT);
                }

            }
            catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
                response.put(0, "E-0006");
                response.put(1, e.getMessage());
            }
            return response;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(@NonNull SparseArray<String> response) {
                StatusView(false, "");
                try
                {
                    String code = Utils.Number_Map_String(response, 0);
                    String message =  Utils.Number_Map_String(response, 1);
                    if (!code.isEmpty()) {
                        if (code.equalsIgnoreCase("0")) {
                            RefreshMethod();
                        } else {
                            ErrorDialog(message, new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("Status", "1");
                                    returnIntent.putExtra("DEBMASTER", new DEBMaster());
                                    curActivity.setResult(Activity.RESULT_OK, returnIntent);
                                    curActivity.finish();
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            });
                        }
                    } else {
                        ErrorDialog( message);
                    }
                }
                catch(Exception ex)
                {ErrorDialog( ex.getMessage());}
            }

            @Override
            public void onError(@NonNull Throwable e) {ErrorDialog( e.getMessage());}

            @Override
            public void onComplete() {}
        });
    }



    /**
     * Searches stock for a scanned barcode on the io thread with fixed options. A search exception
     * is logged and yields an empty list, which ends in the "could not find" message. One match
     * opens EditItem, several open StockBrowser.
     */
    private void ScanRecords(String sWH, String Barcode) {
        StatusView(true, "Please Wait...");
        final long start_time = System.currentTimeMillis();
        Observable.fromCallable(() -> {
            List<StkMaster> items = new ArrayList<>();
            String debacc = session.ACCOUNT;
            // The account price code wins over the branch default whenever it is set.
            String accpricecode = session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE;
            //DEFAULT SEARCH PARAMS
            boolean bBySupplier = false;
            boolean bAllowInt = true;
            boolean diallingdate = false;
            boolean price = true;
            boolean bAllwAssembly = false;
            int iStart= 0, iLimit = 0 ;
            boolean bLinkCode = false;

            try {
                // Progress text is published from the io thread while the search runs.
                publishStatus("Searching '"+Barcode+"'...");
                items = GLOBAL_SESSION.connection.SearchStock(debacc, accpricecode,  sWH,  Barcode, true, diallingdate, price, bBySupplier,bAllwAssembly, bAllowInt,/*START*/iStart,/*LIMIT*/iLimit,bLinkCode);
            } catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
            }
            return items;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<List<StkMaster>>(){
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(@NonNull List<StkMaster> list) {
                StatusView(false, "");
                // Scanning is re-enabled as soon as results arrive; EditItem sets wait_scan again
                // if a single match leads to the quantity dialog.
                wait_scan = false;
                try
                {
                    TrolleyItem mitem;
                    if(list == null) {
                        ShowRecords(false);
                        StatusView(false, "");
                        ErrorDialog("No matching record was found.<br>Retrieving Issue.");
                        return;
                    }
                    else
                    {
                        // A single match must pass three checks: status "H" (on hold), status "X"
                        // (archived), and the reserved airtime code. Each failing check shows its
                        // own dialog, so one item can raise more than one, and any failure stops
                        // the edit.
                        if(list.size() == 1)
                        {
                            StkMaster mstk  = list.get(0);
                            boolean proceed  = true;
                            if(mstk.Status.equalsIgnoreCase("H"))
                            {
                                proceed      = false;
                                ErrorDialog("The item [" + mstk.Description1 + "] is on hold and cannot be sold.");
                            }

                            if(mstk.Status.equalsIgnoreCase("X"))
                            {
                                proceed      = false;
                                ErrorDialog("The item [" + mstk.Description1 + "] is archived and cannot be sold.");
                            }

                            // The airtime check applies only when branch parameter 101 is "Y";
                            // parameter 107 is then compared with the stock code, ignoring case.
                            boolean bUseAirtimeCode = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 101).equalsIgnoreCase("Y");
                            if(bUseAirtimeCode)
                            {
                                String airtimecode  = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 107);
                                if(airtimecode.equalsIgnoreCase(mstk.StockCode) )
                                {
                                    proceed          = false;
                                    ErrorDialog("This item code is reserved for airtime sales only.");
                                }
                            }


                            if(proceed)
                            {
                                TrolleyItem trolleyItemEditable = null;
                                float qtyOnTrolley = 0;
                                // Same merge as the browser and activity-result paths: a non-scale
                                // item starts from the quantity of its existing editable row.
                                if(!mstk.ScaleItem.equalsIgnoreCase("Y")) {
                                    trolleyItemEditable = sDB.getTrolleyItemEditable(mstk.StockCode,mstk.LinkCode,mstk.Barcode,"",0,"");
                                    if (trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0) {
                                        qtyOnTrolley = trolleyItemEditable.getQuantity();
                                    }
                                }

                                mitem = Utils.GetTrolleyItem(mstk,  Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDebtor.VATIndicator, TXTP, qtyOnTrolley);

                                if(trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0)
                                {
                                    mitem.setEditable(trolleyItemEditable.getEditable());
                                }

                                mitem.setQuantity(qtyOnTrolley);
                                mitem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                                mitem.setOldIncl(mstk.Incl);
                                mitem.setOldExcl(mstk.Excl);
                                mitem.setIncl01(mstk.Incl);
                                mitem.setExcl01(mstk.Excl);

                                EditItem(mitem, false);

                            }
                        }
                        else
                        {
                            // More than one match opens the browser titled with the barcode; zero
                            // matches show the not-found message.
                            if(list.size() > 1)
                            {
                                StockBrowser(list, Barcode);
                            }
                            else
                            {
                                ErrorDialog("Sorry, we could not find the product ["+Barcode+"].");
                            }
                        }
                    }

                    // Any error text left on the shared connection is shown after every search
                    // result, successful or not, as a further dialog.
                    if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                    {ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());}
                }
                catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }

            @Override
            public void onComplete() {}
        });
    }


    /**
     * Checks and saves one line on the io thread: a kit structure check, contract revaluation, the
     * negative-stock rule, pricing, rep and promotion limit, then the save, variant promotions and
     * combo lines. Success clears wait_scan and refreshes. A coded failure shows the message and,
     * once it is closed, reopens EditItem with the original temp_ and the same EDITING flag.
     */
    private void ValidateTrolleyStock(TrolleyItem temp_, boolean EDITING) 
    {
        StatusView(true, "Validating '" + temp_.getDescription1() + "'...");
        Observable.fromCallable(() -> {
            SparseArray<String> response = new SparseArray<>();
            TrolleyItem mDocItem = null;
            try {

                //CHECK MASTER KIT QUANTITIES
                if (temp_.getStockType().equalsIgnoreCase("K")) {
                    if (Utils.isNetworkConnected(curActivity)) {
                        String Query = "SELECT COUNT(*) AS [KitChildren] FROM [STKKitMaster]  WHERE [CO] = '" + GLOBAL_SESSION.ACCOUNT_COMPANY.replace("'", "''") + "' AND [Branch] = '" + GLOBAL_SESSION.ACCOUNT_BRANCH.replace("'", "''") + "' AND [StockCode] = '" + temp_.getStockCode().replace("'", "''") + "' ";
                        JSONObject jsonObject_S = GLOBAL_SESSION.connection.GetSQLResult(Query);
                        // No server reply gives XNULL. A reply whose CODE is not "0" passes that
                        // code on, or "X" when it is empty, with a default message when none came
                        // back.
                        if (jsonObject_S == null) {
                            response.put(0, "XNULL");
                            response.put(1, " <b>Sorry, The server did not respond. Please check your connection and try again.</b>");
                            return response;
                        } else {
                            //CHECK RESULT
                            String kitCode, kitMessage;
                            kitCode = Utils.JSON_String(jsonObject_S, "CODE");
                            kitMessage = Utils.JSON_String(jsonObject_S, "MESSAGE");

                            if (!kitCode.equalsIgnoreCase("0")) {
                                response.put(0, kitCode.isEmpty() ? "X" : kitCode);
                                response.put(1, kitMessage.isEmpty() ? "The server did not respond. Please check your connection and try again." : kitMessage);
                                return response;
                            } else {
                                int iKitChildren = 0;
                                // Sums KitChildren over every RESULT row; a missing or non-array
                                // RESULT leaves the count at zero, which fails the check with
                                // E-0004.
                                if (jsonObject_S.get("RESULT") instanceof JSONArray) {
                                    JSONArray transactions = jsonObject_S.getJSONArray("RESULT");
                                    for (int k = 0; k < transactions.length(); k++) {
                                        JSONObject jsonObjectTemp = transactions.getJSONObject(k);
                                        if (jsonObjectTemp != null) {
                                            iKitChildren += Utils.JSON_Int(jsonObjectTemp, "KitChildren");
                                        }
                                    }
                                }

                                //CHECK IF CHILDREN ARE FOUND
                                if (iKitChildren == 0) {
                                    response.put(0, "E-0004");
                                    response.put(1, "This KIT item has no KIT structure defined.");
                                    return response;
                                }
                            }
                        }
                    }
                }

                //REVALUE CONTRACT LINES AND PRICING
                mDocItem = LocalUtility.Revalue_MultiContractLines(sDB, temp_, "I");
                LocalUtility.UpdatePricing(sDB, mDocItem, curDocument.VATINDICATOR);

                // On documents other than POSCSR, POSART, DEBQOT and DEBSOR, the line is refused
                // when user parameter 13 is "N" in either the user or the supervisor set, the item
                // has NegativeQty "N", and on hand minus quantity times units falls below zero.
                // Example: on hand 5, quantity 2, units 3 gives 5 - 6 = -1, so the item is
                // rejected with E-0006 and nothing is saved.
                if ((!curDocument.TXTP.equalsIgnoreCase("POSCSR") && !curDocument.TXTP.equalsIgnoreCase("POSART") && !curDocument.TXTP.equalsIgnoreCase("DEBQOT") && !curDocument.TXTP.equalsIgnoreCase("DEBSOR"))
                   && (Utils.Number_Map_String(GLOBAL_SESSION.USER_Param, 13).equalsIgnoreCase("N") || Utils.Number_Map_String(GLOBAL_SESSION.USER_Param_Super, 13).equalsIgnoreCase("N"))
                   && mDocItem.getNegativeQty().equalsIgnoreCase("N") && ((mDocItem.getOnHand() - (mDocItem.getQuantity() * mDocItem.getUnits())) < 0)) {
                    response.put(0, "E-0006");
                    response.put(1, "The total quantity cannot be negative.");
                    return response;
                }

                // Prices the line and works out its line total before the rep is stamped on it.
                LocalUtility.CalculatePrice(mDocItem);
                LocalUtility.CalculateLineTotal_LITE(mDocItem);
                response.put(0, "0");
                response.put(1, "Done.");
                mDocItem.setSalesRep(curRep.RepCode);

                // A promotion limit between 1 and 999998 locks the line once the quantity reaches
                // it: with a limit of 5, a quantity of 5 or more sets Editable to "N". A limit of
                // 0 or 999999 and above never locks.
                if(mDocItem.getPromoMaxQuantity() > 0 && mDocItem.getPromoMaxQuantity() < 999999)
                {
                    if(mDocItem.getQuantity() >= mDocItem.getPromoMaxQuantity())
                    {
                        mDocItem.setEditable("N");
                    }
                }
            }
            catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
                response.put(0, "E-0006");
                response.put(1, e.getMessage());
                return response;
            }


            // Saving is separate from the checks: a failure here reports E-0006, and rows already
            // written by the save stay in the store.
            try
            {
                // Editing updates the existing row; a new line goes through updateTrolleyItem,
                // which also serves the merged quantity of a repeat scan.
                if(EDITING) {
                    sDB.updateTrolleyItem_Editable(mDocItem);
                }
                else
                {
                    sDB.updateTrolleyItem(mDocItem,true, true);
                }

                //CHECK FOR VARIANT PROMO
                if (!mDocItem.getVariant().isEmpty() )
                {
                    if (!mDocItem.getPromotionCode().equalsIgnoreCase("DDEAL") && !mDocItem.getPriceChange().equalsIgnoreCase("Y")) {
                        LocalUtility.svp_Process_VariantPromo("PLUS", mDocItem,sDB, curDocument.VATINDICATOR);
                    }
                }

                //PROCESS-COMBO-ITEMS
                LocalUtility.Process_ComboLines(sDB,curDocument.VATINDICATOR);
            }
            catch(Exception ex)
            {
                Log.w(TAG, "Recovered from an unexpected error", ex);
                response.put(0, "E-0006");
                response.put(1, ex.getMessage());
            }
            return response;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(@NonNull SparseArray<String> response) {
                StatusView(false, "");
                try
                {
                    if (response != null) {
                        String code = Utils.Number_Map_String(response, 0);
                        String message =  Utils.Number_Map_String(response, 1);
                        // Only code "0" clears wait_scan here; the error paths leave it set while
                        // the reopened quantity dialog is in use.
                        if (code.equalsIgnoreCase("0")) {
                            StatusView(false, "");
                            wait_scan = false;
                            RefreshMethod();
                        } else {
                            ErrorDialog( message, new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    EditItem(temp_,EDITING);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            });
                            StatusView(false, "");
                        }
                    } else {
                        // A null response clears wait_scan when its dialog closes.
                        ErrorDialog("No result was returned. Please try again.",new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                wait_scan = false;
                            }

                            @Override
                            public void onError(Throwable e) {
                                wait_scan = false;
                            }
                        });
                        StatusView(false, "");
                    }
                }
                catch(Exception e)
                {ErrorDialog( e.getMessage(),new DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        wait_scan = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        wait_scan = false;
                    }
                });}
            }

            @Override
            public void onError(@NonNull Throwable e) {ErrorDialog( e.getMessage(),new DialogListenerCallback() {
                @Override
                public void onClose() {
                    wait_scan = false;
                }

                @Override
                public void onError(Throwable e) {
                    wait_scan = false;
                }
            });}

            @Override
            public void onComplete() {}
        });
    }


    /**
     * Reloads the line's price, lowers its quantity by one and reprices it, deletes its row by
     * RecID, then revalues contract lines and runs the "MINUS" variant pass and the combo pass on
     * the remaining trolley. Success refreshes the list; any failure shows the message.
     */
    private void DeleteTrolley(final TrolleyItem item, boolean showReval) {
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> response = new SparseArray<>();
            try
            {
                GLOBAL_SESSION.LoadStockPrice(curActivity,item,curDebtor);

                // The editable flag is reset and the quantity reduced by one, so 3 becomes 2;
                // these reduced values are what the revaluation and the variant pass below
                // receive.
                item.setEditable("Y");  item.setQuantity(item.getQuantity() - 1);
                LocalUtility.UpdatePricing(sDB, item, curDocument.VATINDICATOR);
                LocalUtility.CalculatePrice(item);
                LocalUtility.CalculateLineTotal_LITE(item);
                // The row is deleted before the revaluation, so the contract lines are revalued
                // against a trolley without it.
                sDB.deleteTrolley(item.getRecID());

                TrolleyItem revalued    = LocalUtility.Revalue_MultiContractLines(sDB, item, curDocument.VATINDICATOR);

                //CHECK FOR VARIANT PROMO
                if (!revalued.getVariant().isEmpty() ) {
                    if (!revalued.getPromotionCode().equalsIgnoreCase("DDEAL") && !revalued.getPriceChange().equalsIgnoreCase("Y")) {
                        LocalUtility.svp_Process_VariantPromo("MINUS", revalued, sDB, curDocument.VATINDICATOR);
                    }
                }

                //PROCESS-COMBO-ITEMS
                LocalUtility.Process_ComboLines(sDB,curDocument.VATINDICATOR);
                // Success sets only key 0, so the message on this path is empty.
                response.put(0,"0");
            }
            catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
                response.put(0, "E-0006");
                response.put(1, e.getMessage());
            }
            return response;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(@NonNull SparseArray<String> response) {
                StatusView(false, "");
                try
                {
                    if (response == null) {
                        ErrorDialog( "No result was returned. Please try again.");
                        StatusView(false, "");
                    } else {
                        if (Utils.Number_Map_String(response, 0).equalsIgnoreCase("0")) {
                            StatusView(false, "");
                            RefreshMethod();
                        } else {
                            ErrorDialog( Utils.Number_Map_String(response, 1));
                            StatusView(false, "");
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }

            @Override
            public void onComplete() {}
        });
    }

    /**
     * With no excluded component, only the combo row is deleted. Otherwise every other component
     * is rebuilt as its own priced line, each is saved, the combo's price rows are reset and the
     * combo row is deleted. Errors are collected as HTML text; any collected error skips the reset
     * and the delete, though lines already saved stay on the trolley.
     */
    private void DeleteTrolleyCombo(final TrolleyItem item,PROMO_COMBO_PRICE exceptItem) {

        StatusView(true, "Deleting Combo: <b>"+item.getPromotionNo()+"</b>...");
        Observable.fromCallable(() -> {
            SparseArray<String> response = new SparseArray<>();
            try
            {
                if(exceptItem != null)
                {
                    List<PROMO_COMBO_PRICE> fullCheck = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(item.getPromotionNo());
                    List<TrolleyItem> trolleyItems    = new ArrayList<>();

                    //LOAD => TROLLEY ITEMS
                    StringBuilder errStrBuilder                 =  new StringBuilder();
                    for (PROMO_COMBO_PRICE rec : fullCheck)
                    {
                        // A component is the excluded one only when its link code, stock code and
                        // variant code all match, ignoring case.
                        if(!(rec.LINKCODE.equalsIgnoreCase(exceptItem.LINKCODE) && rec.STOCKCODE.equalsIgnoreCase(exceptItem.STOCKCODE) && rec.VARIANTCODE.equalsIgnoreCase(exceptItem.VARIANTCODE)))
                        {
                            String sBUYSTOCKCODE    = rec.STOCKCODE;
                            String sBUYLINKCODE     = rec.LINKCODE;

                            //FIX FOR VARIANT ITEMS
                            if(sBUYSTOCKCODE.isEmpty() && sBUYLINKCODE.isEmpty() )
                            {
                                TrolleyItemSubs bTrolleyItem    = sDB.getTrolleyItemSub(item.getRecID(),rec.VARIANTCODE);
                                if (bTrolleyItem != null)
                                {
                                    sBUYSTOCKCODE               = bTrolleyItem.STOCKCODE;
                                    sBUYLINKCODE                = bTrolleyItem.LINKCODE;
                                }
                                else
                                {
                                    errStrBuilder.append("Failed To Find Variant Item: <b>").append(rec.VARIANTCODE).append(" On ").append(rec.COMBONO).append(" </b><br>");
                                }
                            }

                            StkMaster mSTKItem          = GLOBAL_SESSION.connection.SearchStkMaster(sBUYSTOCKCODE,sBUYLINKCODE, false);
                            if(mSTKItem != null)
                            {
                                TrolleyItem trolleyItemEditable = null;
                                float qtyOnTrolley = 0;
                                // The component starts from the quantity of its existing editable
                                // row, matched by stock code, link code, barcode and the combo
                                // line's size code.
                                if(!mSTKItem.ScaleItem.equalsIgnoreCase("Y")) {
                                    trolleyItemEditable = sDB.getTrolleyItemEditable(mSTKItem.StockCode,mSTKItem.LinkCode,mSTKItem.Barcode,item.SizeCode,0,"");
                                    if (trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0) {
                                        qtyOnTrolley = trolleyItemEditable.getQuantity();
                                    }
                                }
                                // an existing trolley line keeps its own quantity
                                if(!mSTKItem.ScaleItem.equalsIgnoreCase("Y")) {
                                    trolleyItemEditable = sDB.getTrolleyItemEditable(mSTKItem.StockCode,mSTKItem.LinkCode,mSTKItem.Barcode,item.SizeCode,0,"");
                                    if (trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0) {
                                        qtyOnTrolley = trolleyItemEditable.getQuantity();
                                    }
                                }
                                // The component's combo quantity is added on top: 1 already on the
                                // trolley plus a combo quantity of 2 gives 3.
                                qtyOnTrolley += rec.QUANTITY;

                                // These rebuilt lines use the document's VAT indicator, not the
                                // debtor's.
                                TrolleyItem mitem = Utils.GetTrolleyItem(mSTKItem,  Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3),curDocument.VATINDICATOR, TXTP,qtyOnTrolley);
                                if(trolleyItemEditable != null && trolleyItemEditable.getRecID() > 0)
                                {
                                    mitem.setEditable(trolleyItemEditable.getEditable());
                                }
                                mitem.setQuantity(qtyOnTrolley);
                                mitem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                mitem.setOldIncl(mSTKItem.Incl);
                                mitem.setOldExcl(mSTKItem.Excl);
                                mitem.setIncl01(mSTKItem.Incl);
                                mitem.setExcl01(mSTKItem.Excl);
                                GLOBAL_SESSION.LoadStockPrice(curActivity,mitem, curDebtor);

                                //CALCULATE TOTAL QUANTITY
                                float totaltroillyqty   = sDB.svp_Sum_Item_Quantity(mitem);
                                totaltroillyqty         += mitem.getQuantity();
                                PriceGrid mPriceGrid    = LocalUtility.spg_PickLowestPrice(mitem.getQuantity(), totaltroillyqty);

                                if(mPriceGrid != null)
                                {
                                    mitem.setIncl(mPriceGrid.PriceIncl);
                                    mitem.setExcl(mPriceGrid.PriceExcl);

                                    // VAT indicator "E" prices the line exclusive; any other value
                                    // prices it inclusive.
                                    if(curDocument.VATINDICATOR.equalsIgnoreCase("E"))
                                    {mitem.setPrice(mitem.getExcl());}
                                    else
                                    {mitem.setPrice(mitem.getIncl());}

                                    mitem.setDEBDeal(mPriceGrid.DebDeal);
                                    mitem.setPromotionNo(mPriceGrid.PromoNo);
                                    mitem.setPromotionCode(mPriceGrid.Code);
                                    mitem.setFreeStockCode(mPriceGrid.FreeStCode);
                                    mitem.setFreeLinkCode(mPriceGrid.FreeLCode);
                                    mitem.setFreeDescription01(mPriceGrid.FreeDescr);
                                    mitem.setFreePerQty(mPriceGrid.FreePer);
                                    mitem.setFreeQuantity(mPriceGrid.FreeQty);
                                    mitem.setPromotion("N");
                                    if(mitem.getPromotionCode().equalsIgnoreCase("DDEAL"))
                                    {
                                        mitem.setPromotionType("D"); mitem.setPromotion("Y");
                                        // Only the first direct deal's user is kept; later deals
                                        // do not replace it.
                                        if(gDSupervisor2.isEmpty())
                                        {gDSupervisor2   = mPriceGrid.DealUser;}
                                    }

                                    // These prefix checks compare the first four characters, or
                                    // three for DEP and ITM; a code shorter than its prefix fails it.
                                    // The checks are independent, so a later match overwrites an
                                    // earlier type. A code matching none keeps Promotion "N".
                                    if (mitem.getPromotionCode().regionMatches(true, 0, "CONT", 0, 4))
                                    {mitem.setPromotionType("C"); mitem.setPromotion("Y");}

                                    if (mitem.getPromotionCode().equalsIgnoreCase("PROMO"))
                                    {mitem.setPromotionType("P"); mitem.setPromotion("Y");}

                                    if (mitem.getPromotionCode().regionMatches(true, 0, "SELL", 0, 4))
                                    {mitem.setPromotionType("S"); mitem.setPromotion("Y");}

                                    if (mitem.getPromotionCode().regionMatches(true, 0, "CSTP", 0, 4))
                                    {mitem.setPromotionType("T"); mitem.setPromotion("Y");}

                                    if (mitem.getPromotionCode().regionMatches(true, 0, "DEP", 0, 3))
                                    {mitem.setPromotionType("E"); mitem.setPromotion("Y");}

                                    if (mitem.getPromotionCode().regionMatches(true, 0, "ITM", 0, 3))
                                    {mitem.setPromotionType("I"); mitem.setPromotion("Y");}

                                }
                                else
                                {
                                    // With no grid entry the line is zero-priced; it is still
                                    // saved below.
                                    mitem.setIncl(0);
                                    mitem.setExcl(0);
                                    mitem.setPrice(0);
                                }

                                //CALCULATE PRICE
                                LocalUtility.CalculatePrice(mitem);
                                LocalUtility.CalculateLineTotal(mitem);

                                //LOAD TROLLEY ITEM
                                trolleyItems.add(mitem);
                            }
                            else
                            {errStrBuilder.append("Failed To Find Stock Item: <b>").append(rec.DESCRIPTION).append(" </b><br>");}
                        }
                    }

                    //SAVE COMBO TROLLEY ITEMS
                    for (TrolleyItem rec : trolleyItems)
                    {
                        //UPDATE TROLLEY
                        SparseArray<String> res = sDB.updateTrolleyItem(rec, true, true);
                        // Each save's result is checked by its key 0; a failure adds an "ERR|"
                        // line to the collected errors and the loop carries on.
                        if(!Utils.Number_Map_String(res, 0).equalsIgnoreCase("0"))
                        {
                            errStrBuilder.append("ERR| ").append(Utils.Number_Map_String(res, 1)).append("<br>");
                        }
                    }

                    //VERIFY RESULTING ERRORS
                    if(errStrBuilder.toString().isEmpty())
                    {
                        //RESET COMBO QTYS
                        for (PROMO_COMBO_PRICE rec : fullCheck)
                        {
                            // Clears the grid quantity and status on every price row of the combo,
                            // including the excluded component's.
                            rec.GRIDQTY = 0; rec.STATUS = "";
                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(rec);
                        }


                        // deleteTrolley returns the number of rows removed; zero means the combo
                        // row was not found, and the user is asked to try again.
                        int result  = sDB.deleteTrolley(item.getRecID());
                        if (result > 0)
                        {
                            response.put(0, "0");
                            response.put(1, "Done.");
                        }
                        else
                        {
                            response.put(0, "E-0003");
                            response.put(1, "The combo could not be removed. Please try again.");
                        }
                    }
                    else
                    {
                        response.put(0,"E-0003");
                        response.put(1,errStrBuilder.toString());
                    }
                }
                else
                {
                    int result  = sDB.deleteTrolley(item.getRecID());
                    if (result > 0)
                    {
                        response.put(0, "0");
                        response.put(1, "Done.");
                    }
                    else
                    {
                        response.put(0, "E-0003");
                        response.put(1, "The combo could not be removed. Please try again.");
                    }
                }
            }
            catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
                response.put(0, "E-0006");
                response.put(1, e.getMessage());
            }
            return response;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(@NonNull SparseArray<String> response) {
                StatusView(false, "");
                try
                {
                    String code  = Utils.Number_Map_String(response, 0);
                    String message= Utils.Number_Map_String(response, 1);
                    if (code.isEmpty()) {
                        ErrorDialog( message);
                    } else {
                        // On success the variant and combo passes run again, here on the main
                        // thread, before the refresh.
                        if (code.equalsIgnoreCase("0")) {
                            // CHECK FOR VARIANT promotions
                            if (!item.getVariant().isEmpty() ) {
                                if (!item.getPromotionCode().equalsIgnoreCase("DDEAL") && !item.getPriceChange().equalsIgnoreCase("Y")) {
                                    LocalUtility.svp_Process_VariantPromo("MINUS", item, sDB, curDocument.VATINDICATOR);
                                }
                            }

                            //PROCESS-COMBO-ITEMS
                            LocalUtility.Process_ComboLines(sDB,curDocument.VATINDICATOR);

                            RefreshMethod();
                        } else if (code.equalsIgnoreCase("707") || code.equalsIgnoreCase("808")) {
                            BlockDialog( message, false);
                        } else if (code.equalsIgnoreCase("707.1")) {
                            BlockDialog( message, true);
                        } else {
                            ErrorDialog( message);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Unexpected error", e);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Log.e(TAG, "Unexpected error", e);
                ErrorDialog(getString(R.string.msg_unexpected_error));
            }

            @Override
            public void onComplete() {}
        });
    }


    /**
     * Fetches stock details for the line's warehouse and price code, parses the alternate
     * barcodes, the warehouse balances and the sizes from JSON text in the response, then shows
     * them in the info dialog. The lists are filled on the io thread and read on the main thread
     * after onNext.
     */
    private void StockInfo(final TrolleyItem STK_ITEM) {
        final List<STKAltBarcodes> mBarcodes                = new ArrayList<>();
        // A raw list, filled with whatever JSON2STOCKBALANCE returns and passed straight to the
        // balance adapter.
        final List mBalance                                 = new ArrayList<>();
        final List<STKMstSizes> mSizes                      = new ArrayList<>();
        StatusView(true, "Loading...");
        Observable.fromCallable(() -> {
            SparseArray<String> response = new SparseArray<>();
            try {
                String accpricecode = session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE;
                // The response's keys are read below: 0 is the code, 1 the message, 2 barcodes, 3
                // balances, 7 the cost flag and 11 sizes.
                response = GLOBAL_SESSION.connection.GetStockDetails(STK_ITEM.getWH(),accpricecode,false,STK_ITEM);

                if(Utils.Number_Map_String(response, 0).equalsIgnoreCase("0")) {

                    JSONObject jsonObjectTemp;

                    //LOAD FROM JSON ARRAY
                    if (!Utils.Number_Map_String(response, 2).isEmpty())
                    {
                        JSONArray sbarcodes = new JSONArray(Utils.Number_Map_String(response, 2));
                        for (int i = 0; i < sbarcodes.length(); i++) {
                            jsonObjectTemp = sbarcodes.getJSONObject(i);
                            if (jsonObjectTemp != null) {
                                STKAltBarcodes mbarcode = JSONObjectConvert.JSON2STOCKBARCODE(jsonObjectTemp);
                                mBarcodes.add(mbarcode);
                            }
                        }
                    }


                    //LOAD FROM JSON ARRAY
                    if (!Utils.Number_Map_String(response, 3).isEmpty())
                    {
                        JSONArray balance_array = new JSONArray(Utils.Number_Map_String(response, 3));
                        for (int i = 0; i < balance_array.length(); i++) {
                            jsonObjectTemp = balance_array.getJSONObject(i);
                            if (jsonObjectTemp != null) {
                                mBalance.add(JSONObjectConvert.JSON2STOCKBALANCE(jsonObjectTemp));
                            }
                        }
                    }

                    //LOAD FROM JSON ARRAY
                    if (!Utils.Number_Map_String(response, 11).isEmpty())
                    {
                        JSONArray stksizes = new JSONArray(Utils.Number_Map_String(response, 11));
                        for (int i = 0; i < stksizes.length(); i++) {
                            jsonObjectTemp = stksizes.getJSONObject(i);
                            if (jsonObjectTemp != null) {
                                STKMstSizes mstksize = JSONObjectConvert.JSON2STKSIZE(jsonObjectTemp);
                                mSizes.add(mstksize);
                            }
                        }
                    }
                }


            } catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
                response.put(0, "E-0006");
                response.put(1, e.getMessage());
            }
            return response;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>(){
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(@NonNull SparseArray<String> response) {
                StatusView(false, "");
                try
                {
                    if (response == null) {
                        ErrorDialog( "No result was returned. Please try again.");
                    } else {
                        // Cost prices are shown only when key 7 is "Y".
                        boolean bCanSeeCost     = Utils.Number_Map_String(response, 7).equalsIgnoreCase( "Y");
                        if (Utils.Number_Map_String(response, 0).equalsIgnoreCase("0")) {

                            if(dialog_view == null)
                            {
                                dialog_view             = new BoldDialog(curActivity,Gravity.CENTER);
                            }

                            dialog_view.setContentView(com.solrinix.genesis_core.R.layout.dialog_info_stock);
                            TextView txtTitle           = dialog_view.findViewById(com.solrinix.genesis_core.R.id.title);
                            TextView txtMessage         = dialog_view.findViewById(com.solrinix.genesis_core.R.id.message);
                            View vwBalance         = dialog_view.findViewById(com.solrinix.genesis_core.R.id.vwBalance);
                            ListView lstBalance         = dialog_view.findViewById(com.solrinix.genesis_core.R.id.lstBalance);


                            ImageButton btnClose        = dialog_view.findViewById(com.solrinix.genesis_core.R.id.btnClose);
                            ImageView picMain        = dialog_view.findViewById(com.solrinix.genesis_core.R.id.picMain);
                            btnClose.setOnClickListener(view -> dialog_view.dismiss());
                            // Tapping the main picture loads the item's image gallery.
                            picMain.setOnClickListener(view -> {
                                ViewStockImages(STK_ITEM.getStockCode(),STK_ITEM.getLinkCode());
                            });


                            // The picture address is the server URL with the app id, stock code
                            // and link code in the path, a height of 300, and the client, company
                            // and branch as query values, with company and branch upper-cased.
                            String Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL+"V1/LOCAL-IMAGE/"+GLOBAL_SESSION.CURRENT_APPID.toUpperCase()+"/STK/"+STK_ITEM.getStockCode()+"/"+STK_ITEM.getLinkCode()+"?h=300";
                            String Full_IMAGE_MAIN  = Full_IMAGE_URL+"&client="+ GLOBAL_SESSION.CurrentProfile.ServerCode+"&co="+GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase()+"&branch="+GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();
                            Utils.DisplayImage(curActivity,Full_IMAGE_MAIN, picMain);

                            StringBuilder sDescription = new StringBuilder();
                            sDescription.append("Stock Code: <b>").append(STK_ITEM.getStockCode()).append("</b><br>");
                            // Link code, barcode and supplier code lines appear only when
                            // non-empty.
                            if (!STK_ITEM.getLinkCode().isEmpty()) {
                               sDescription.append("Link Code: <b>").append(STK_ITEM.getLinkCode()).append("</b><br>");

                            }

                            if (!STK_ITEM.getBarcode().isEmpty()) {sDescription.append("Barcode: <b>").append(STK_ITEM.getBarcode()).append("</b><br>");}
                            if (!STK_ITEM.SuppCode.isEmpty()) {sDescription.append("Supplier Code: <b>").append(STK_ITEM.SuppCode).append("</b><br>");}
                            sDescription.append("Description: <b>").append(STK_ITEM.getDescription1()).append("</b><br/>");

                            sDescription.append("Units: <b>").append(STK_ITEM.getUnits()).append("</b><br/>");
                            if (bCanSeeCost) {
                                sDescription.append("Cost Excl.: <b>").append( Utils.formatDecimal(STK_ITEM.getCostExcl())).append("</b><br/>");
                                sDescription.append("Cost Incl.: <b>").append( Utils.formatDecimal(STK_ITEM.getCostIncl())).append("</b><br/>");
                            }

                            if (!mBarcodes.isEmpty()) {
                                sDescription.append("<h3>Barcodes:</h3>");
                                for (STKAltBarcodes mbar : mBarcodes) {
                                    sDescription.append("Barcode*: <b>").append(mbar.BARCODE).append("</b><br/><hr/>");
                                }
                            }

                            if (!mSizes.isEmpty()) {
                                sDescription.append("<h3>Sizes/Colours:</h3>");
                                for (STKMstSizes msize : mSizes) {
                                    sDescription.append("<b>").append(msize.SizeCode).append("</b> : ").append(msize.Quantity).append("<br/><hr/>");
                                }
                            }


                            // The balance list is shown only when at least one balance came back.
                            if(!mBalance.isEmpty())
                            {
                                vwBalance.setVisibility(View.VISIBLE);
                                StockBalanceAdapter adapter                 =  new StockBalanceAdapter(curActivity,mBalance,STK_ITEM);
                                lstBalance.setAdapter(adapter);
                            }
                            else
                            {vwBalance.setVisibility(View.GONE);}

                            txtMessage.setText(Html.fromHtml(sDescription.toString()));

                            String sTitle = curActivity.getResources().getString(com.solrinix.genesis_core.R.string.app_name);
                            txtTitle.setText(Html.fromHtml(sTitle));
                            dialog_view.show();
                        } else {
                            // Any code other than "0" goes to FatalError with the code, the
                            // message and true.
                            FatalError(Utils.Number_Map_String(response, 0),Utils.Number_Map_String(response, 1), true);
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Unexpected error", e);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ErrorDialog( e.getMessage());
            }

            @Override
            public void onComplete() {}
        });
    }


    /**
     * Requests image addresses for the item at a width of 800. A failed request logs and yields an
     * empty list, so both failure and no images end in the "No images" message; otherwise a pager
     * dialog shows every image.
     */
    private void ViewStockImages(final String Stockcode, final String LinkCode) {
        int iWidth = 800;
        StatusView(true, "Loading <b>Images</b>...");
        Observable.fromCallable(() -> {
            List<String> pathList = new ArrayList<>();
            try {
                pathList = GLOBAL_SESSION.connection.GetStockImages_URL(Stockcode,LinkCode,iWidth);
            } catch (Exception e) {
                Log.w(TAG, "Recovered from an unexpected error", e);
            }

            return pathList;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<List<String>>(){
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(@NonNull final List<String> pathList) {
                StatusView(false, "");
                try
                {
                    if (!pathList.isEmpty()) {

                        BoldDialog imageSlider = new BoldDialog(curActivity, Gravity.CENTER);
                        imageSlider.setContentView(R.layout.dialog_imageslider);

                        TextView txtTitle = imageSlider.findViewById(R.id.title);
                        ViewPager viewPage = imageSlider.findViewById(R.id.viewPage);

                        ImageButton btnClose = imageSlider.findViewById(R.id.btnClose);
                        btnClose.setOnClickListener(view -> imageSlider.dismiss());

                        ImageAdapter adapter = new ImageAdapter(curActivity, pathList);
                        viewPage.setAdapter(adapter);

                        // The gallery title prefers the link code and falls back to the stock
                        // code.
                        if(!LinkCode.isEmpty())
                        {
                            txtTitle.setText(Html.fromHtml("CODE: " + LinkCode));
                        }
                        else
                        {
                            txtTitle.setText(Html.fromHtml("CODE: " + Stockcode));
                        }

                        imageSlider.show();

                    } else {
                        ErrorDialog( "No images available for this item.");
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Unexpected error", ex);
                    ErrorDialog(getString(R.string.msg_unexpected_error));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {ErrorDialog( e.getMessage());}

            @Override
            public void onComplete() {}
        });
    }


}
