/*
 * Shows the current order trolley held in the local SQLite store, lets the user change, reduce or
 * remove its lines and combos, and then sends the whole trolley to the server as one document.
 * onCreate reads intent extras and session values in DB_INI, wires the views, and SetupPage loads
 * any missing till, warehouse, rep and debtor on a background thread before RefreshMethod first
 * fills the list. Background work runs in RxJava Observables that return a SparseArray with a
 * result code at key 0 ("0" means success) and a message at key 1. Once a line change succeeds,
 * the list is reloaded through RefreshMethod. After the server accepts the order, SaveRecord
 * clears the stored order details and the trolley and offers to print a slip or open the PDF, and
 * every one of those paths ends in FinishSaved, which returns a result to the caller and closes
 * the screen.
 */
package com.solrinix.gensaleorders.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKColorMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.ImageAdapter;
import com.solrinix.genesis_core.view.StockBalanceAdapter;
import com.solrinix.gensaleorders.R;
import com.solrinix.gensaleorders.SplashActivity;
import com.solrinix.gensaleorders.control.LitePrinter;
import com.solrinix.gensaleorders.control.LocalUtility;
import com.solrinix.gensaleorders.control.SQLliteDB;
import com.solrinix.gensaleorders.view.widget.RecyclerComboItemsAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerTrolleyAdapter;
import com.solrinix.gensaleorders.view.widget.RecyclerTrolleyTabletAdapter;
import com.solrinix.gensaleorders.view.widget.SpColorMstAdapter;
import com.solrinix.gensaleorders.view.widget.SpSizeMstAdapter;

import cpcl.PrinterHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteOrderActivity extends MyAppActivity {

    private static final String TAG = "CompleteOrderActivity";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * PRICECODE is the fallback price code put on lines whenever session.ACCOUNT_PRICECODE is
     * empty. DB_INI replaces it with branch parameter 6 and puts "01" back when that parameter is
     * empty. STOCK_BRANCH stays empty until SetupPage copies session.BRANCH into it, and
     * SaveRecord then passes it to SaveOrder.
     */
    private String PRICECODE = "01", STOCK_BRANCH = "";
    /**
     * The till, warehouse, rep and debtor come from intent extras in DB_INI, and SetupPage loads
     * any that are still null. PrintOrderSlip later replaces curRep and curPOSTill with the ones
     * stored on the saved document's header.
     */
    private POSTillMaster curPOSTill;
    /**
     * curBranch and curCompany are set only in PrintOrderSlip, from the saved document's header,
     * and are used only to lay out the slip.
     */
    private SysBranch curBranch;
    private SysCompany curCompany;
    private SYSWH curWH;
    private SysSalesRep curRep;
    /**
     * Pricing, validation, combo handling and saving all read curDEB.VATIndicator, and a value of
     * "E" makes a line take its exclusive price instead of its inclusive one. These methods expect
     * SetupPage to have loaded the debtor before any line is changed.
     */
    private DEBMaster curDEB;
    /**
     * Set to this in onCreate. Lambdas and anonymous observers use it as the Context and as the
     * activity to finish.
     */
    private MyAppActivity curActivity = null;
    private View EmptyView;
    private TextView MessageEmpty, txtTotal;
    private Button btnDone;
    private RecyclerView listDoc;
    /**
     * Snapshot of the stored session values. It is built again after every write to the app
     * preferences (the DOC_REF prompt and the clear after a save) and on every activity result, so
     * that its fields show the new values.
     */
    private LOCAL_SESSION session;
    private SQLliteDB sDB;
    /**
     * Deal user copied from the first price-grid row with promotion code DDEAL that
     * DeleteTrolleyCombo meets. Because of the isEmpty check, a later row does not overwrite it.
     */
    private String gDSupervisor2 = "";
    /**
     * Reused by every StockInfo call. Its content view is set again each time, so only one
     * stock-info dialog instance exists.
     */
    private BoldDialog dialog_view;
    /**
     * Document type. DB_INI replaces the default with session.CURRENT_TXTP. It decides which stock
     * checks ValidateTrolleyStock runs, and SaveRecord sends "Y" as the convert flag only when it
     * is DEBSOR.
     */
    private String TXTP = "DEBQOT";
    /**
     * Collects the subscriptions of the background tasks so that onDestroy can drop them and no
     * result reaches a closed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * print_line is the index of the next slip in mySlips for PrintLoop to print. ContinuePrinting
     * moves it up by one. AbortPrinting sets it to mySlips.size(), which makes the loop condition
     * false.
     */
    private int print_line = 0;
    private final List<StringBuilder> mySlips = new ArrayList<>();

    /**
     * Closes the screen without calling setResult, unlike FinishSaved. Both the header back button
     * and the system back press come here.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Copies the TILL, SYSWH, REP and DEB extras into the matching fields. Any key that is missing
     * leaves its field null, and SetupPage loads it later. It runs from onCreate after session is
     * built, and again when a launched screen returns status "xx".
     */
    void DB_INI() {

        Bundle bndl = getIntent().getExtras();
        if (bndl != null) {
            if (bndl.containsKey("TILL")) {
                curPOSTill = (POSTillMaster) bndl.get("TILL");
            }
            if (bndl.containsKey("SYSWH")) {
                curWH = (SYSWH) bndl.get("SYSWH");
            }

            if (bndl.containsKey("REP")) {
                curRep = (SysSalesRep) bndl.get("REP");
            }
            if (bndl.containsKey("DEB")) {
                curDEB = (DEBMaster) bndl.get("DEB");
            }
        }
        // If the shared profile is missing or has no primary database name, the global session is
        // rebuilt for this app and user. This happens before branch parameter 6 is read below,
        // because that read depends on the rebuilt session.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
        //Param
        TXTP = session.CURRENT_TXTP;
        // Example: if branch parameter 6 is empty, PRICECODE is put back to "01". Any other value
        // replaces it as it stands.
        PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
        if (PRICECODE.isEmpty()) {
            PRICECODE = "01";
        }
    }

    /**
     * Must run before loadMain_Controls, because that method sets the text of btnDone, which is
     * only assigned here. Back leaves through Out, and Done starts the save through clickSave.
     */
    void loadHeader_Controls() {
        TextView txtHead = findViewById(R.id.txtHeader);
        txtHead.setText(Html.fromHtml("REF: " + session.DOC_REF));
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            Out();
        });
        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            clickSave();
        });
    }

    /**
     * Looks up the empty-state views that ShowRecords switches, so this must run before the first
     * RefreshMethod.
     */
    void loadEmpty_Controls() {

        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView img_empty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, img_empty);
    }

    /**
     * The empty placeholder and the list are shown in turn, so exactly one of them is visible at a
     * time. RefreshMethod passes true when the reloaded trolley has at least one line.
     */
    private void ShowRecords(boolean ready) {
        MessageEmpty.setText(Html.fromHtml("No records found."));
        if (ready) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    // ===[Start]Trolley Section========================================================================================

    private List<TrolleyItem> resultItems = new ArrayList<>();

    /**
     * Reloads resultItems from the local store and shows the sum of getLineTotal over all lines.
     * Example: lines of 10.50 and 4.25 show 14.75. It then builds a new adapter on that list.
     * Adapter positions passed to the listeners below index into this same list, so the method
     * must run again after any change to the store. SaveRecord also sends whatever resultItems
     * holds at that moment.
     */
    void RefreshMethod() {

        // The total is added up as a float, so it carries float rounding before formatDecimal
        // formats it for display.
        float _totValue = 0.0f;
        resultItems = sDB.getTrolleyItems("DESC", true);
        for (TrolleyItem cItem : resultItems) {
            _totValue = _totValue + cItem.getLineTotal();
        }

        txtTotal.setText(Utils.formatDecimal(_totValue));

        // Tablets get an adapter with delete, edit, info and an inline quantity update. Phones get
        // delete, edit and info only.
        if (Utils.isTablet(curActivity)) {
            RecyclerTrolleyTabletAdapter mAdapter = new RecyclerTrolleyTabletAdapter(curActivity, resultItems);
            listDoc.setAdapter(mAdapter);
            // Lines with an empty stock code are ignored. An exception, such as one thrown by a
            // position outside resultItems, is caught and dropped, and nothing changes.
            mAdapter.setOnDeleteClickListener((view, position) -> {
                try {
                    TrolleyItem selItem = resultItems.get(position);
                    if (selItem != null && !selItem.getStockCode().isEmpty()) {
                        DeleteTrolley(selItem, true);
                    }
                } catch (Exception ignored) {
                }
            });
            mAdapter.setOnManipulationClickListener(new RecyclerTrolleyTabletAdapter.ManipulationClickListener() {
                @Override
                public void onInfoClick(View view, int position) {
                    try {
                        TrolleyItem cItem = resultItems.get(position);
                        if (cItem == null) {
                            return;
                        }
                        // A COMBO line shows its parts in ComboDialog. Any other line loads stock
                        // details through StockInfo.
                        if (!cItem.getPromotionType().equalsIgnoreCase("COMBO")) {
                            //Stock
                            StatusView(true, "Loading...");
                            StockInfo(cItem);
                        } else {
                            //Combo
                            {
                                ComboDialog(cItem);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onEditClick(View view, int position) {
                    try {
                        TrolleyItem selItem = resultItems.get(position);
                        if (selItem != null && !selItem.getStockCode().isEmpty()) {
                            // Lines with stock type "H" cannot be edited. Lines that carry a PIN
                            // are vouchers and are refused too. Only lines that pass both checks
                            // reach EditItem.
                            if (selItem.getStockType().equalsIgnoreCase("H")) {
                                ErrorDialog("This item cannot be edited.");
                                return;
                            }
                            if (selItem.getPin().isEmpty()) {
                                EditItem(selItem, true);
                            } else {
                                ErrorDialog("Vouchers cannot be edited.");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onUpdateClick(View view, int position, float qty, int nobox) {
                    try {
                        TrolleyItem selitem = resultItems.get(position);
                        if (selitem != null) {
                            StatusView(true, "Please Wait...");
                            Observable.fromCallable(() -> {
                                        SparseArray<String> emitter = new SparseArray<>();
                                        try {
                                            if (!Utils.isNetworkConnected(curActivity)) {
                                                emitter.put(0, "E-0005");
                                                emitter.put(1, "No network connection. Please check your connection and try again.");
                                                return emitter;

                                            }
                                            // The screen's warehouse, when set, replaces the
                                            // line's own warehouse before the price lookup, so
                                            // price and on-hand figures come from that warehouse.
                                            if (curWH != null && !curWH.WH.isEmpty()) {
                                                selitem.setWH(curWH.WH);
                                            }
                                            GLOBAL_SESSION.LoadStockPrice(curActivity, selitem, curDEB);
                                            emitter.put(0, "0");
                                            emitter.put(1, "Done.");
                                            return emitter;
                                        } catch (Exception ex) {
                                            emitter.put(0, "E-0006");
                                            emitter.put(1, ex.getMessage());
                                            return emitter;
                                        }
                                    }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<SparseArray<String>>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            disposables.add(d);
                                        }

                                        @Override
                                        public void onNext(SparseArray<String> result) {
                                            StatusView(false, "");
                                            try {
                                                String mCode = Utils.Number_Map_String(result, 0);
                                                String mMessage = Utils.Number_Map_String(result, 1);
                                                if (!mCode.isEmpty()) {
                                                    if (mCode.equalsIgnoreCase("0")) {
                                                        // The debtor account's price code wins when it is
                                                        // set. Otherwise PRICECODE from DB_INI is used. The
                                                        // same choice is made in each edit path below.
                                                        if (session.ACCOUNT_PRICECODE.isEmpty()) {
                                                            selitem.setPriceCode(PRICECODE);

                                                        } else {
                                                            selitem.setPriceCode(session.ACCOUNT_PRICECODE);
                                                        }
                                                        selitem.setQuantity(qty);
                                                        selitem.setNOOFBOX(nobox);
                                                        TrolleyItem tItem = LocalUtility.CalculatePrice(selitem);
                                                        LocalUtility.CalculateLineTotal(tItem);
                                                        StatusView(true, "Re-Valuate Trolley");
                                                        ValidateTrolleyStock(tItem, true);
                                                    } else {

                                                        // Any code other than "0", including the no-network
                                                        // code, ends in FatalError. An empty code only shows
                                                        // the message in an error dialog.
                                                        FatalError(mMessage);

                                                    }
                                                } else {
                                                    ErrorDialog(mMessage);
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
                                            // Do nothing
                                        }
                                    });
                        }
                    } catch (Exception ignored) {
                    }

                }
            });
        } else {
            // On phones the info action always opens ComboDialog, whatever the line's promotion
            // type, and there is no inline quantity update.
            RecyclerTrolleyAdapter mAdapter = new RecyclerTrolleyAdapter(curActivity, resultItems);
            listDoc.setAdapter(mAdapter);
            mAdapter.setOnDeleteClickListener((view, position) -> {
                try {
                    TrolleyItem selItem = resultItems.get(position);
                    if (selItem != null && !selItem.getStockCode().isEmpty()) {
                        DeleteTrolley(selItem, false);
                    }
                } catch (Exception ignored) {
                }
            });
            mAdapter.setOnEditClickListener((view, position) -> {
                try {
                    TrolleyItem selItem = resultItems.get(position);
                    if (selItem != null && !selItem.getStockCode().isEmpty()) {
                        if (selItem.getStockType().equalsIgnoreCase("H")) {
                            ErrorDialog("This item cannot be edited.");
                            return;
                        }
                        if (selItem.getPin().isEmpty()) {
                            EditItem(selItem, true);
                        } else {
                            ErrorDialog("Vouchers cannot be edited.");
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            mAdapter.setOnInfoClickListener((view, position) -> {
                try {
                    TrolleyItem selItem = resultItems.get(position);
                    if (selItem != null) ComboDialog(selItem);
                } catch (Exception ignored) {
                }
            });
        }

        // Called last, so the list or the empty placeholder is shown to match the list that was
        // just loaded.
        ShowRecords(!resultItems.isEmpty());
    }

    /**
     * Works in two phases. A background task reloads the stock price and, for sized items, the
     * size and color lists. The main thread then opens the quantity dialog. A valid save passes
     * the changed line and isLineEditable to ValidateTrolleyStock, and a failure there calls this
     * method again with the original item, so the user can correct the entry.
     */
    void EditItem(TrolleyItem stk_temp, boolean isLineEditable) {
        // Both lists are filled inside the background callable and read in onNext. onNext runs
        // only after observeOn has passed the result to the main thread.
        List<String> sizes_till = new ArrayList<>();
        List<STKColorMaster> colors_till = new ArrayList<>();
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    try {
                        if (!Utils.isNetworkConnected(curActivity)) {
                            emitter.put(0, "E-0005");
                            emitter.put(1, "No network connection. Please check your connection and try again.");
                            return emitter;
                        }
                        if (curWH != null && !curWH.WH.isEmpty()) {
                            stk_temp.setWH(curWH.WH);
                        }
                        GLOBAL_SESSION.LoadStockPrice(curActivity, stk_temp, curDEB);
                        sizes_till.clear();
                        colors_till.clear();

                        // Size lists are loaded only for items whose SizeItem is "Y" and which
                        // have a size group code. The color list always starts with an entry for
                        // an empty color code, so leaving the color empty can be chosen.
                        if (stk_temp.SizeItem.equalsIgnoreCase("Y")) {
                            if (!stk_temp.SIZEGRPCODE.isEmpty()) {
                                List<String> sizes_result = SpSizeMstAdapter.getSizes(GLOBAL_SESSION.connection.GetStockSizeMst(session.CO, stk_temp.SIZEGRPCODE, ""), stk_temp.SIZEGRPCODE);
                                sizes_till.addAll(sizes_result);
                            }
                            colors_till.add(new STKColorMaster(session.CO, ""));//Empty Color
                            List<STKColorMaster> colorsx = GLOBAL_SESSION.connection.GetStockColorMst(session.CO, "");
                            colors_till.addAll(colorsx);
                        }

                        emitter.put(0, "0");
                        emitter.put(1, "Done.");
                        return emitter;
                    } catch (Exception ex) {
                        emitter.put(0, "E-0006");
                        emitter.put(1, ex.getMessage());
                        return emitter;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {
                            String mCode = Utils.Number_Map_String(result, 0);
                            String mMessage = Utils.Number_Map_String(result, 1);
                            if (!mCode.isEmpty()) {
                                if (mCode.equalsIgnoreCase("0")) {
                                    if (stk_temp != null) {
                                        // UpdatePricing uses the debtor's VAT indicator and
                                        // returns the line that the dialog shows and edits from
                                        // here on.
                                        TrolleyItem _item = LocalUtility.UpdatePricing(sDB, stk_temp, curDEB.VATIndicator);
                                        PriceGrid gridItem = null;
                                        String mKey = "";
                                        // The lowest-price grid row is picked only when the global
                                        // price grid has rows. It is used below only to show a
                                        // deal banner.
                                        if (!GLOBAL_SESSION.PRICEGRID.isEmpty()) {
                                            gridItem = LocalUtility.spg_PickLowestPrice(-1.0f, 0.0f);
                                        }
                                        {
                                            // The dialog title shows the link code when the line
                                            // has one, and the stock code otherwise.
                                            mKey = _item.getStockCode();
                                            if (_item.getLinkCode() != null && !_item.getLinkCode().isEmpty()) {
                                                mKey = _item.getLinkCode();
                                            }
                                        }

                                        StringBuilder msg_qty = new StringBuilder();
                                        msg_qty.append("<b>").append(_item.getDescription1()).append("</b>").append("<br>");
                                        final BoldDialog xdialog = new BoldDialog(curActivity, Gravity.CENTER);
                                        xdialog.setContentView(R.layout.dialog_qty_box);
                                        TextView title = xdialog.findViewById(R.id.title);
                                        EditText txtQty = xdialog.findViewById(R.id.txtQty);
                                        EditText txtBox = xdialog.findViewById(R.id.txtBox);
                                        ImageButton btnBoxAdd = xdialog.findViewById(R.id.btnBoxAdd);
                                        ImageButton btnBoxMinus = xdialog.findViewById(R.id.btnBoxMinus);
                                        ImageButton btnQtyAdd = xdialog.findViewById(R.id.btnQtyAdd);
                                        ImageButton btnQtyMinus = xdialog.findViewById(R.id.btnQtyMinus);
                                        View vwQty = xdialog.findViewById(R.id.vwQty);
                                        View vwBox = xdialog.findViewById(R.id.vwBox);
                                        View vwSizes = xdialog.findViewById(R.id.vwSizes);
                                        TextView lblBox = xdialog.findViewById(R.id.lblBox);
                                        TextView lblLoose = xdialog.findViewById(R.id.lblLoose);
                                        TextView message = xdialog.findViewById(R.id.message);
                                        Spinner spSizes = xdialog.findViewById(R.id.spSizes);
                                        Spinner spColors = xdialog.findViewById(R.id.spColors);
                                        TextView lblColors = xdialog.findViewById(R.id.lblColors);
                                        if (!_item.getBarcode().isEmpty()) {
                                            msg_qty.append("<br/>").append("Barcode").append(" <b>").append(_item.getBarcode()).append("</b>");
                                        }
                                        // Sized items show the size and color pickers. Other items
                                        // show on-hand stock rounded to a whole number, for
                                        // example 12.6 shows as 13, with the warehouse name and
                                        // the formatted price.
                                        if (_item.SizeItem.equalsIgnoreCase("Y")) {
                                            vwSizes.setVisibility(View.VISIBLE);
                                            {
                                                // If the size group gave no sizes, the line's
                                                // current size becomes the only choice, so the
                                                // spinner still shows it.
                                                if (sizes_till.isEmpty()) {
                                                    if (!_item.SizeCode.isEmpty()) {
                                                        sizes_till.add(_item.SizeCode);
                                                    }
                                                }
                                                {
                                                    SpSizeMstAdapter stk_adapter = new SpSizeMstAdapter(
                                                            curActivity, com.solrinix.genesis_core.R.layout.combo_item,
                                                            com.solrinix.genesis_core.R.id.txtTitle,
                                                            sizes_till);
                                                    spSizes.setAdapter(stk_adapter);
                                                    int sel_index = sizes_till.indexOf(_item.SizeCode);
                                                    if (sel_index > -1) {
                                                        spSizes.setSelection(sel_index);
                                                    }
                                                }
                                            }
                                            {
                                                // Looks up the line's color in the list, ignoring
                                                // case. A color that is not in the list is added at
                                                // the end and selected, so the current value is
                                                // kept.
                                                int sel_index = -1;
                                                for (int i = 0; i < colors_till.size(); i++) {
                                                    if (colors_till.get(i).COLORCODE.equalsIgnoreCase(_item.COLORCODE)) {
                                                        sel_index = i;
                                                        break;
                                                    }
                                                }

                                                if (sel_index < 0) {
                                                    if (!_item.COLORCODE.isEmpty()) {
                                                        colors_till.add(new STKColorMaster(session.CO, _item.COLORCODE));
                                                        sel_index = colors_till.size() - 1;
                                                    }
                                                }

                                                // The color label and spinner are hidden when the
                                                // list holds only the empty-color entry, which means
                                                // there are no real colors to pick.
                                                lblColors.setVisibility(colors_till.size() > 1 ? View.VISIBLE : View.GONE);
                                                spColors.setVisibility(colors_till.size() > 1 ? View.VISIBLE : View.GONE);
                                                {
                                                    SpColorMstAdapter stk_adapter = new SpColorMstAdapter(
                                                            curActivity, com.solrinix.genesis_core.R.layout.combo_item,
                                                            com.solrinix.genesis_core.R.id.txtTitle,
                                                            colors_till);
                                                    spColors.setAdapter(stk_adapter);
                                                    if (sel_index > -1) {
                                                        spColors.setSelection(sel_index);
                                                    }
                                                }
                                            }
                                        } else {
                                            vwSizes.setVisibility(View.GONE);
                                            msg_qty.append("<br/>").append("On Hand").append(": <b>").append(Math.round(_item.getOnHand())).append("</b>");
                                            msg_qty.append(" [").append(curWH.WHNAME).append("]");
                                            msg_qty.append("<br/>").append("Price").append(": <b>").append(Utils.formatDecimal(_item.getPrice())).append("</b>");
                                        }
                                        if (gridItem != null) {
                                            msg_qty.append("<h2>").append("<b>").append(gridItem.Description).append("</b>").append("</h2>");
                                            if (!gridItem.PromoNo.isEmpty()) {
                                                // When FromQty equals ToQty, the deal is a fixed
                                                // bundle with total price PriceIncl × ToQty.
                                                // Example: ToQty 3 at 2.50 reads "Deal: Qty. 3 For
                                                // 7.50". When they differ, the range is shown with
                                                // the price for each unit.
                                                if (gridItem.FromQty == gridItem.ToQty) {
                                                    msg_qty.append("Deal:").append(" ").append("Qty.").append(" ").append("<b>").append(Math.round(gridItem.ToQty)).append("</b>").append(" ");
                                                    msg_qty.append("For").append(" ").append("<b>").append(Utils.formatDecimal(gridItem.PriceIncl * gridItem.ToQty)).append("<b>");
                                                } else {
                                                    msg_qty.append("Deal:").append(" ").append("Qty").append(" ").append("<b>").append(Math.round(gridItem.FromQty)).append("</b>").append(" - ").append("<b>").append(Math.round(gridItem.ToQty)).append("</b>").append(" ");
                                                    msg_qty.append("For").append(" ").append("<b>").append(Utils.formatDecimal(gridItem.PriceIncl)).append("<b>").append(" ").append("each.");
                                                }
                                            }

                                        }

                                        // Tile items whose box size is neither 0 nor 1 are entered
                                        // as whole boxes plus a loose quantity. Example: quantity
                                        // 10.5 with box size 1.44 gives floor(7.29) = 7 boxes and
                                        // 10.5 − 10.08 = 0.42 loose, within float rounding. A line
                                        // with no quantity starts at 1 box and 0 loose.
                                        if (_item.getTileItem().equalsIgnoreCase("Y") && _item.getSQMBOX() != 1 && _item.getSQMBOX() != 0) {
                                            vwBox.setVisibility(View.VISIBLE);
                                            lblBox.setVisibility(View.VISIBLE);
                                            vwQty.setVisibility(View.GONE);
                                            if (_item.getQuantity() > 0) {
                                                int m_boxQty_1 = (int) Math.floor(_item.getQuantity() / _item.getSQMBOX());
                                                double m_looseQty = _item.getQuantity() - (m_boxQty_1 * _item.getSQMBOX());
                                                txtBox.setText(String.valueOf(m_boxQty_1));
                                                txtQty.setText(String.valueOf(m_looseQty));
                                            } else {
                                                txtBox.setText(String.valueOf(1));
                                                txtQty.setText(String.valueOf(0));
                                            }
                                            lblLoose.setText("Quantity");
                                        } else {
                                            // Every other item is edited as one quantity field,
                                            // which starts at 1 when the line has no quantity yet.
                                            lblLoose.setText("Quantity");
                                            txtQty.setText(Utils.formatWeight(_item.getQuantity() > 0 ? _item.getQuantity() : 1));
                                            vwBox.setVisibility(View.GONE);
                                            lblBox.setVisibility(View.GONE);
                                        }
                                        ImageButton btnClose = xdialog.findViewById(R.id.btnClose);
                                        btnClose.setOnClickListener(v -> {
                                            xdialog.dismiss();
                                        });
                                        Button btnSave = xdialog.findViewById(R.id.button);
                                        Button btnInfo = xdialog.findViewById(R.id.btnInfo);
                                        txtQty.setSelectAllOnFocus(true);
                                        txtQty.setOnFocusChangeListener((v, hasFocus) -> {
                                            if (hasFocus) {
                                                txtQty.selectAll();
                                            }
                                        });
                                        btnBoxMinus.setOnClickListener(view -> {
                                            float atnQty = Utils.String2Float(txtBox.getText().toString()) - 1;
                                            if (atnQty > 0) {
                                                // The new box count carries the whole quantity,
                                                // e.g. 3 boxes × 1.44 = 4.32, so the loose field is
                                                // cleared. Going to zero boxes is ignored.
                                                float loose_qty = 0;
                                                txtQty.setText(String.valueOf(loose_qty));
                                                txtBox.setText(String.valueOf(atnQty));
                                            }
                                        });
                                        // Adds one box and sets the loose field to zero. Example:
                                        // 7 boxes become 8. This button reads the box text as an
                                        // int, while the minus button reads it as a float.
                                        btnBoxAdd.setOnClickListener(view -> {
                                            int atnQty = Utils.String2Int(txtBox.getText().toString()) + 1;
                                            if (atnQty > 0) {
                                                float loose_qty = 0;
                                                txtQty.setText(String.valueOf(loose_qty));
                                                txtBox.setText(String.valueOf(atnQty));
                                            }
                                        });
                                        btnQtyMinus.setOnClickListener(view -> {
                                            // Steps the quantity down by one. For tile items the
                                            // box count is worked out again, but only when the new
                                            // quantity is larger than one box. Example: 4 with box
                                            // size 1.44 gives ceil(2.78) = 3 boxes. Otherwise the
                                            // box field is set to 0.
                                            float atnQty = Utils.String2Float(txtQty.getText().toString()) - 1;
                                            int box_Qty = 0;
                                            if (_item.getTileItem().equalsIgnoreCase("Y")) {
                                                float tileSize = _item.getSQMBOX();
                                                if (atnQty != 0 && tileSize != 0 && atnQty > tileSize) {
                                                    box_Qty = (int) Math.ceil(atnQty / tileSize);
                                                }
                                            }
                                            txtQty.setText(String.valueOf(atnQty));
                                            txtBox.setText(String.valueOf(box_Qty));
                                        });
                                        btnQtyAdd.setOnClickListener(view -> {
                                            // Same as the minus button but steps up. Example: 1.0
                                            // becomes 2.0, which is larger than a 1.44 box, so the
                                            // box field shows ceil(1.39) = 2.
                                            float atnQty = Utils.String2Float(txtQty.getText().toString()) + 1;
                                            int box_Qty = 0;
                                            if (_item.getTileItem().equalsIgnoreCase("Y")) {
                                                float tileSize = _item.getSQMBOX();
                                                if (atnQty != 0 && tileSize != 0 && atnQty > tileSize) {
                                                    box_Qty = (int) Math.ceil(atnQty / tileSize);
                                                }
                                            }
                                            txtQty.setText(String.valueOf(atnQty));
                                            txtBox.setText(String.valueOf(box_Qty));
                                        });
                                        message.setText(Html.fromHtml(msg_qty.toString()));
                                        // Closes the quantity dialog and opens the stock-info
                                        // dialog for the same line.
                                        btnInfo.setOnClickListener(view -> {
                                            try {
                                                StatusView(true, "Loading...");
                                                StockInfo(_item);
                                                xdialog.dismiss();
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Unexpected error", ex);
                                                ErrorDialog(getString(R.string.msg_unexpected_error));
                                                xdialog.dismiss();
                                            }
                                        });
                                        View.OnClickListener btnUnits_Listner = view -> {
                                            try {
                                                float m_qty = Utils.String2Float(txtQty.getText().toString());
                                                int no_box = (int) Utils.String2Float(txtBox.getText().toString());
                                                float tileSize = _item.getSQMBOX();
                                                // Shown boxes add their area to the loose quantity,
                                                // as the keyboard's Done action does.
                                                if (vwBox.getVisibility() == View.VISIBLE) m_qty += no_box * tileSize;
                                                // A tile line with a quantity but no box count gets
                                                // its boxes by rounding up. Example: 4.0 over 1.44
                                                // gives 3. When a box count was entered, the boxes
                                                // the quantity needs must not be fewer than that
                                                // count. Example: quantity 2.0 and 3 boxes at 1.44
                                                // needs ceil(1.39) = 2, which is below 3, so the
                                                // save is refused and the dialog stays open.
                                                if (_item.getTileItem().equalsIgnoreCase("Y") && m_qty != 0 && no_box == 0) {
                                                    if (tileSize != 0 && m_qty > tileSize) {
                                                        no_box = (int) Math.ceil(m_qty / tileSize);
                                                    }
                                                } else if (_item.getTileItem().equalsIgnoreCase("Y") && tileSize != 0 && m_qty > tileSize) {
                                                    int boxz = (int) Math.ceil(m_qty / tileSize);
                                                    if (boxz < no_box) {
                                                        ErrorDialog("Box <b>" + Utils.formatDecimal(boxz) + "</b> Not Equal To What You Have Entered  <b>" + Utils.formatDecimal(no_box) + "</b>. ");
                                                        return;
                                                    }
                                                }
                                                // A sized item cannot be saved without a size. The
                                                // chosen color, or an empty code when nothing is
                                                // selected, is written onto the line.
                                                if (_item.SizeItem.equalsIgnoreCase("Y")) {
                                                    String sizeSelected = (String) spSizes.getSelectedItem();
                                                    if (sizeSelected == null || sizeSelected.isEmpty()) {
                                                        ErrorDialog("Please select a valid size.");
                                                        return;
                                                    }
                                                    _item.SizeCode = sizeSelected;

                                                    STKColorMaster colorObject = (STKColorMaster) spColors.getSelectedItem();
                                                    _item.COLORCODE = (colorObject != null) ? colorObject.COLORCODE : "";
                                                }
                                                if (session.ACCOUNT_PRICECODE.isEmpty()) {
                                                    _item.setPriceCode(PRICECODE);
                                                } else {
                                                    _item.setPriceCode(session.ACCOUNT_PRICECODE);
                                                }
                                                _item.setQuantity(m_qty);
                                                _item.setNOOFBOX(no_box);
                                                // The quantity is checked after it is written to the
                                                // line. A value of zero or less marks the field with
                                                // an error and stops before any price work.
                                                if (_item.getQuantity() <= 0) {
                                                    txtQty.setError("Please enter a quantity.");
                                                    return;
                                                }
                                                LocalUtility.CalculatePrice(_item);
                                                LocalUtility.CalculateLineTotal(_item);
                                                // A line whose worked-out price is not above zero is
                                                // refused. A valid line goes to
                                                // ValidateTrolleyStock, and the dialog closes at
                                                // once, before the background check reports its
                                                // result.
                                                if (_item.getPrice() > 0) {
                                                    StatusView(true, "Re-Valuate Trolley");
                                                    ValidateTrolleyStock(_item, isLineEditable);
                                                    xdialog.dismiss();
                                                } else {
                                                    ErrorDialog("The price cannot be zero.");
                                                }
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Unexpected error", ex);
                                                ErrorDialog(getString(R.string.msg_unexpected_error));
                                                xdialog.dismiss();
                                            }
                                        };
                                        btnSave.setOnClickListener(btnUnits_Listner);
                                        // As with the Save button, the keyboard Done action adds
                                        // the boxes' area to the typed quantity. Example: 0.42
                                        // loose + 7 × 1.44 = 10.5.
                                        txtBox.setOnEditorActionListener((textview, actionId, event) -> {
                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                try {
                                                    // The typed quantity is rounded to 3 decimals before
                                                    // the box area is added. This Done path does not
                                                    // make the box-count check or the size selection
                                                    // that the Save button makes.
                                                    float m_qty = Utils.sg_RoundTo(Utils.String2Float(txtQty.getText().toString()), 3);
                                                    int no_box = (int) Utils.String2Float(txtBox.getText().toString());
                                                    if (_item.getTileItem().equalsIgnoreCase("Y")) {
                                                        m_qty = m_qty + (no_box * _item.getSQMBOX());
                                                    }
                                                    if (session.ACCOUNT_PRICECODE.isEmpty()) {
                                                        _item.setPriceCode(PRICECODE);

                                                    } else {
                                                        _item.setPriceCode(session.ACCOUNT_PRICECODE);
                                                    }
                                                    _item.setQuantity(m_qty);
                                                    _item.setNOOFBOX(no_box);

                                                    if (_item.getQuantity() <= 0) {
                                                        txtQty.setError("Please enter a quantity.");
                                                        return true;
                                                    }

                                                    LocalUtility.CalculatePrice(_item);
                                                    LocalUtility.CalculateLineTotal(_item);
                                                    if (_item.getPrice() > 0) {
                                                        StatusView(true, "Re-Valuate Trolley");
                                                        ValidateTrolleyStock(_item, isLineEditable);
                                                        xdialog.dismiss();
                                                    } else {
                                                        ErrorDialog("The price cannot be zero.");
                                                    }

                                                } catch (Exception e) {
                                                    Log.e(TAG, "Unexpected error", e);
                                                    ErrorDialog(getString(R.string.msg_unexpected_error));
                                                    xdialog.dismiss();
                                                }

                                                return true;
                                            }
                                            return false;
                                        });
                                        // Handles the Done action from the quantity field in the
                                        // same way as the box field's Done action.
                                        txtQty.setOnEditorActionListener((textview, actionId, event) -> {
                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                try {
                                                    float m_qty = Utils.sg_RoundTo(Utils.String2Float(txtQty.getText().toString()), 3);
                                                    int no_box = (int) Utils.String2Float(txtBox.getText().toString());

                                                    if (_item.getTileItem().equalsIgnoreCase("Y")) {
                                                        m_qty = m_qty + (no_box * _item.getSQMBOX());
                                                    }
                                                    if (session.ACCOUNT_PRICECODE.isEmpty()) {
                                                        _item.setPriceCode(PRICECODE);

                                                    } else {
                                                        _item.setPriceCode(session.ACCOUNT_PRICECODE);
                                                    }
                                                    _item.setQuantity(m_qty);
                                                    _item.setNOOFBOX(no_box);

                                                    if (_item.getQuantity() <= 0) {
                                                        txtQty.setError("Please enter a quantity.");
                                                        return true;
                                                    }

                                                    LocalUtility.CalculatePrice(_item);
                                                    LocalUtility.CalculateLineTotal(_item);
                                                    if (_item.getPrice() > 0) {
                                                        StatusView(true, "Re-Valuate Trolley");
                                                        ValidateTrolleyStock(_item, isLineEditable);
                                                        xdialog.dismiss();
                                                    } else {
                                                        ErrorDialog("The price cannot be zero.");
                                                    }

                                                } catch (Exception e) {
                                                    Log.e(TAG, "Unexpected error", e);
                                                    ErrorDialog(getString(R.string.msg_unexpected_error));
                                                    xdialog.dismiss();
                                                }
                                                return true;
                                            }
                                            return false;
                                        });
                                        // The header shows the stock or link code chosen above,
                                        // and the loading view is cleared before the dialog
                                        // appears.
                                        title.setText(Html.fromHtml("CODE: " + mKey));
                                        StatusView(false, "");
                                        xdialog.show();
                                        if (_item.getTileItem().equalsIgnoreCase("Y")) {
                                            xdialog.setOnShowListener(
                                                    dialog -> Utils.showKeyboardFrom(curActivity, txtBox));
                                        } else {
                                            xdialog.setOnShowListener(
                                                    dialog -> Utils.showKeyboardFrom(curActivity, txtQty));
                                        }
                                    } else {
                                        // Reached only if the item passed in is null after the
                                        // background step.
                                        ErrorDialog("Please select a valid stock item.");
                                        StatusView(false, "");
                                    }
                                } else {
                                    ErrorDialog(mMessage);
                                }
                            } else {
                                ErrorDialog(mMessage);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Unexpected error", ex);
                            ErrorDialog(getString(R.string.msg_unexpected_error));
                            StatusView(false, "");
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Do nothing
                    }
                });
    }

    /**
     * Lists a combo line's parts from the local promotion table for that promotion number. From
     * here the user can remove the whole combo or pick one part to remove, and DeleteTrolleyCombo
     * does the work in both cases. Errors show in a message dialog instead of being thrown.
     */
    void ComboDialog(TrolleyItem comboItem) {
        try {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_combo_items);
            TextView title = dialog.findViewById(R.id.title);
            Button btnDelete = dialog.findViewById(R.id.button);
            ListView lstItems = dialog.findViewById(R.id.lstItems);
            TextView message = dialog.findViewById(R.id.message);
            message.setText(Html.fromHtml(comboItem.getDescription1()));
            List<PROMO_COMBO_PRICE> fullCheck = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(comboItem.getPromotionNo());
            // The part rows are priced for display with the debtor's VAT indicator, so curDEB must
            // already be loaded.
            RecyclerComboItemsAdapter adapter = new RecyclerComboItemsAdapter(dialog.getContext(), fullCheck, curDEB.VATIndicator);
            lstItems.setAdapter(adapter);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> {
                dialog.dismiss();
            });
            // Passing null removes only the combo line itself, without turning any part into a
            // separate line.
            btnDelete.setOnClickListener(v -> {
                try {
                    DeleteTrolleyCombo(comboItem, null);
                    dialog.dismiss();
                } catch (Exception ex) {
                    msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                    msgDialog.show();
                    dialog.dismiss();
                }
            });
            adapter.setOnManipulationClickListener(new RecyclerComboItemsAdapter.ManipulationClickListener() {
                @Override
                public void onDeleteClick(View view, int position) {
                    try {
                        PROMO_COMBO_PRICE cItem = fullCheck.get(position);
                        if (cItem != null) {
                            DeleteTrolleyCombo(comboItem, cItem);
                            dialog.dismiss();
                        } else {
                            msgDialog = Utils.MessageDialog(curActivity, "Error", "A combo item quantity cannot be zero.", 1);
                            msgDialog.show();
                        }
                    } catch (Exception ex) {
                        msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
                        msgDialog.show();
                    }
                }

                @Override
                public void onUpdateClick(View view, int position, float mQty, int nBox) {
                    // Nothing
                }
            });
            title.setText(Html.fromHtml("Combo: <b>" + comboItem.getPromotionNo() + "</b>"));
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setOnDismissListener(it -> {
                // Nothing
            });
            //Show-Modal
            dialog.show();
        } catch (Exception ex) {
            msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
            msgDialog.show();
        }
    }

    // ===[End]Trolley Section==========================================================================================
    void loadMain_Controls() {

        // Sets up the list and the refresh gesture, then calls SetupPage, which starts the first
        // data load.
        listDoc = findViewById(R.id.lstEvents);
        txtTotal = findViewById(R.id.txtTotal);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        btnDone.setText(Html.fromHtml("Complete"));

        //recycler
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setHasFixedSize(true);
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // The refresh indicator is hidden at once, because the reload only reads the local store
        // and runs on the main thread.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            //Refresh
            RefreshMethod();
        });

        SetupPage();
    }

    /**
     * Disables the list while saving. SaveRecord's result handler enables it again, whether the
     * save succeeds or fails.
     */
    void clickSave() {
        try {
            listDoc.setEnabled(false);
            StatusView(true, "Saving Document...");
            SaveRecord();

        } catch (Exception ex) {
            msgDialog = Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1);
            msgDialog.show();

        }
    }

    /**
     * Order matters here. session must exist before DB_INI reads it, sDB must exist before
     * SetupPage's result calls RefreshMethod, and the header controls must be loaded before the
     * main controls. Any failure during setup shows a toast instead of closing the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_order);
        //Load UI
        try {

            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;

            session = new LOCAL_SESSION(this);

            DB_INI();

            sDB = new SQLliteDB(curActivity);

            // Attach Tools
            loadEmpty_Controls();

            // Attach Tools
            loadHeader_Controls();

            // Attach Tools
            loadMain_Controls();

        } catch (Exception ex) {
            Log.e(TAG, "Failed to build the window", ex);
            Toast.makeText(this, getString(R.string.msg_screen_open_failed), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * The preferences file named after the app. SaveRecord writes DOC_REF into it and clears the
     * order fields in it, then builds session again.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
    }

    /**
     * Handles results from screens started through this launcher, namely the scan terminal and the
     * PDF viewer opened by Utils.OpenPDF. By Status: "x" closes the screen, "xx" runs DB_INI
     * again, "1" shows the message as an error, and "0" shows it as a success and reloads the
     * trolley. Any other status, or a cancelled result, only rebuilds session.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Built again first, so that preference changes made while the other screen was
                // open are seen by DB_INI and by RefreshMethod.
                session = new LOCAL_SESSION(curActivity);
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        String mResult = "";
                        String mMessage = "";
                        if (bundle != null) {
                            if (bundle.containsKey("Status")) {
                                mResult = bundle.getString("Status");
                            }
                            if (bundle.containsKey("Message")) {
                                mMessage = bundle.getString("Message");
                            }
                            // When both keys are present, MSG overrides Message.
                            if (bundle.containsKey("MSG")) {
                                mMessage = bundle.getString("MSG");
                            }
                        }

                        switch (Objects.requireNonNull(mResult).toLowerCase()) {
                            case "x":
                                curActivity.finish();
                                break;
                            case "xx":
                                DB_INI();
                                break;
                            case "1":
                                if (!Objects.requireNonNull(mMessage).isEmpty()) {
                                    ErrorDialog(mMessage);
                                }
                                break;
                            case "0":
                                if (!Objects.requireNonNull(mMessage).isEmpty()) {
                                    SuccessDialog(mMessage);
                                }
                                //Refresh
                                RefreshMethod();
                                break;
                        }
                    }
                }
            });

    /**
     * Either volume key opens the scan terminal with the current till, rep and warehouse, but only
     * when the key is released. Both the press and the release are consumed, so the system volume
     * does not change. The scan result comes back through launchActivity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_UP) {
                        {
                            Intent xIntent = new Intent(curActivity, ScanTerminalActivity.class);
                            xIntent.putExtra("POSTILL", curPOSTill);
                            xIntent.putExtra("REP", curRep);
                            xIntent.putExtra("WH", curWH);
                            //StartActivityForResult
                            launchActivity.launch(xIntent);
                        }

                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_UP) {
                        {
                            Intent xIntent = new Intent(curActivity, ScanTerminalActivity.class);
                            xIntent.putExtra("POSTILL", curPOSTill);
                            xIntent.putExtra("REP", curRep);
                            xIntent.putExtra("WH", curWH);
                            //StartActivityForResult
                            launchActivity.launch(xIntent);
                        }
                    }
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unexpected error", ex);
            Toast.makeText(curActivity, getString(R.string.msg_unexpected_error), Toast.LENGTH_LONG)
                    .show();

            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear(); // do not send event after activity has been destroyed
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Loads any context object that is still null on an IO thread, showing progress text for each
     * one. A till is required: if it is missing or has an empty TILLNO, the task returns E-0013
     * and FatalError ends the screen. On success the trolley is loaded for the first time.
     */
    private void SetupPage() {
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    try {
                        if (!Utils.isNetworkConnected(curActivity)) {
                            emitter.put(0, "E-0005");
                            emitter.put(1, "No network connection. Please check your connection and try again.");
                            return emitter;
                        }
                        // The app version is passed to the debtor lookup below.
                        String version = Utils.getMyVersion(curActivity);
                        STOCK_BRANCH = session.BRANCH;
                        if (curPOSTill == null) {
                            publishStatus("Loading POS TILL...");
                            curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(session.TILLNO);
                        }
                        if (curWH == null) {
                            publishStatus("Loading Warehouse...");
                            // When no warehouse came in the extras, the warehouse code is taken
                            // from branch parameter 1 and looked up in the local database.
                            curWH = GLOBAL_SESSION.myDB.getWH(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1));
                        }
                        if (curRep == null) {
                            publishStatus("Loading Sale's Rep...");
                            curRep = GLOBAL_SESSION.myDB.getSalesReps(session.SALESREP);
                        }
                        if (curDEB == null) {
                            publishStatus("Loading Debtor Profile...");
                            curDEB = GLOBAL_SESSION.connection.GetDebtor(version, session.ACCOUNT);
                        }

                        if (curPOSTill == null || curPOSTill.TILLNO.isEmpty()) {
                            emitter.put(0, "E-0013");
                            emitter.put(1, "The till[" + session.TILLNO + "] record could not be found.");
                            return emitter;
                        }

                        emitter.put(0, "0");
                        emitter.put(1, "Done");
                        return emitter;
                    } catch (Exception ex) {
                        {
                            emitter.put(0, "E-0006");
                            emitter.put(1, ex.getMessage());
                            return emitter;
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {
                            String mCode = Utils.Number_Map_String(result, 0);
                            String mMessage = Utils.Number_Map_String(result, 1);
                            // Failures go to FatalError with their code. A missing code is
                            // reported as EMPTY_CODE and an exception as EXCEPTION, so the cause
                            // can be told apart.
                            if (!mCode.isEmpty()) {
                                if (mCode.equalsIgnoreCase("0")) {
                                    RefreshMethod();
                                } else {
                                    FatalError(mCode, mMessage);
                                }
                            } else {
                                FatalError("EMPTY_CODE", mMessage);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Unexpected error", ex);
                            FatalError("EXCEPTION", getString(R.string.msg_unexpected_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Unexpected error", e);
                        FatalError("EX", getString(R.string.msg_unexpected_error));
                    }

                    @Override
                    public void onComplete() {
                        // Do nothing
                    }
                });

    }

    // Escapes single quotes for use inside a SQL string literal.
    private static String sqlQuote(String value) {
        // Example: a value containing one apostrophe gets two in its place. null is returned
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Checks a changed line and stores it, all on an IO thread. In order: contract lines are
     * valued again, pricing is updated, sales orders must have price and stock, kit items must
     * have a kit structure, the negative-stock check runs for other document types, price and
     * total are worked out, the editable flag is set for the promotion limit, and then the line,
     * variant promotions and combos are written. The first check that fails returns before
     * anything is stored. Its error dialog then calls EditItem again with the original item.
     */
    private void ValidateTrolleyStock(TrolleyItem temp_, boolean isLineEditable) {
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    TrolleyItem tItem;
                    try {
                        if (!Utils.isNetworkConnected(curActivity)) {
                            emitter.put(0, "E-0005");
                            emitter.put(1, "No network connection. Please check your connection and try again.");
                            return emitter;
                        }
                        tItem = LocalUtility.Revalue_MultiContractLines(sDB, temp_, curDEB.VATIndicator);
                        LocalUtility.UpdatePricing(sDB, tItem, curDEB.VATIndicator);
                        // Sales orders need both a selling price and stock on hand
                        if (!((tItem.getIncl() > 0) && (tItem.getOnHand() > 0))
                                && TXTP.equalsIgnoreCase("DEBSOR")) {
                            // Three cases. If a price exists, the stock must be missing, and the
                            // code is "1" with a stock message. If only stock exists, the code is
                            // "1" with a price-code message. If neither exists, the code is "E-1".
                            // Each case zeroes the line's quantity and returns before the store is
                            // written. Example: Incl 5.00 with on hand 0 takes the first case.
                            if (tItem.getIncl() > 0) {
                                tItem.setQuantity(0);
                                LocalUtility.CalculatePrice(tItem);
                                LocalUtility.CalculateLineTotal_LITE(tItem);
                                emitter.put(0, "1");
                                emitter.put(1, "Stock Does Not Have OnHand Stock From Warehouse Code[<b>" + tItem.getWH() + "</b>], Please Contact Store Manager/Supervisor.");
                                return emitter;
                            } else if (tItem.getOnHand() > 0) {
                                tItem.setQuantity(0);
                                LocalUtility.CalculatePrice(tItem);
                                LocalUtility.CalculateLineTotal_LITE(tItem);
                                emitter.put(0, "1");
                                emitter.put(1, "Stock Does Not Have Selling Price, Price Code[<b>" + tItem.getPriceCode() + "</b>], Please Contact Store Manager/Supervisor.");
                                return emitter;
                            } else {
                                tItem.setQuantity(0);
                                LocalUtility.CalculatePrice(tItem);
                                LocalUtility.CalculateLineTotal_LITE(tItem);
                                emitter.put(0, "E-1");
                                emitter.put(1, "This item has no selling price or stock on hand. Please contact your store manager or supervisor.");
                                return emitter;
                            }
                        }

                        // Kit items are checked with a count of the kit's child rows in the server
                        // table, filtered by company, branch and stock code, each quoted through
                        // sqlQuote. A null response gives XNULL. A server code other than "0" is
                        // passed on, with "X" and a standard message when code or message is
                        // blank.
                        if (temp_.getStockType().equalsIgnoreCase("K")) {
                            JSONObject result = GLOBAL_SESSION.connection.GetSQLResult("SELECT COUNT(*) AS [KitChildren] FROM [STKKitMaster]  WHERE [CO] = '" + sqlQuote(GLOBAL_SESSION.ACCOUNT_COMPANY) + "' AND [Branch] = '" + sqlQuote(GLOBAL_SESSION.ACCOUNT_BRANCH) + "' AND [StockCode] = '" + sqlQuote(temp_.getStockCode()) + "' ");
                            if (result == null) {
                                emitter.put(0, "XNULL");
                                emitter.put(1, " <b>Sorry, The server did not respond. Please check your connection and try again.</b>");
                                return emitter;
                            }
                            String s_Code = Utils.JSON_String(result, "CODE");
                            String s_Message = Utils.JSON_String(result, "MESSAGE");
                            if (s_Code.equalsIgnoreCase("0")) {
                                int item_count = 0;
                                // The counts are added up across all rows returned. If RESULT is
                                // not a JSON array, the total stays 0 and the kit is refused.
                                if (result.get("RESULT") instanceof JSONArray) {
                                    JSONArray items = result.getJSONArray("RESULT");
                                    JSONObject c;
                                    for (int i = 0; i < items.length(); i++) {
                                        c = items.getJSONObject(i);
                                        if (c != null) {
                                            item_count = item_count + Utils.JSON_Int(c, "KitChildren");
                                        }
                                    }
                                }
                                if (item_count == 0) {
                                    emitter.put(0, "E-0004");
                                    emitter.put(1, "This KIT item has no KIT structure defined.");
                                    return emitter;
                                }
                            } else {
                                emitter.put(0, s_Code.isEmpty() ? "X" : s_Code);
                                emitter.put(1, s_Message.isEmpty() ? "The server did not respond. Please check your connection and try again." : s_Message);
                                return emitter;
                            }
                        }

                        // The stock check below applies only to documents other than POSCSR,
                        // POSART, DEBQOT and DEBSOR, when user parameter 13 or supervisor
                        // parameter 13 is "N" and the item does not allow negative quantities.
                        // Example: on hand 10, quantity 3, units 4 gives 10 - 12 = -2, so the line
                        // is rejected.
                        if ((!TXTP.equalsIgnoreCase("POSCSR")
                                && !TXTP.equalsIgnoreCase("POSART")
                                && !TXTP.equalsIgnoreCase("DEBQOT")
                                && !TXTP.equalsIgnoreCase("DEBSOR"))) {
                            if ((Utils.Number_Map_String(GLOBAL_SESSION.USER_Param, 13).equalsIgnoreCase("N")
                                    || Utils.Number_Map_String(GLOBAL_SESSION.USER_Param_Super, 13).equalsIgnoreCase("N"))
                                    && tItem.getNegativeQty().equalsIgnoreCase("N")) {
                                if ((tItem.getOnHand()) - (tItem.getQuantity() * tItem.getUnits()) < 0) {
                                    emitter.put(0, "E-0006");
                                    emitter.put(1, "The total quantity cannot be negative.");
                                    return emitter;
                                }
                            }
                        }


                        LocalUtility.CalculatePrice(tItem);
                        LocalUtility.CalculateLineTotal_LITE(tItem);

                        // A promotion maximum above 0 and below 999999 locks the line once the
                        // quantity reaches it. Example: maximum 5 and quantity 5 set Editable to
                        // "N". A maximum of 0 or 999999 and above sets no lock.
                        if (tItem.getPromoMaxQuantity() > 0 && tItem.getPromoMaxQuantity() < 999999 && tItem.getQuantity() >= tItem.getPromoMaxQuantity()) {
                            tItem.setEditable("N");
                        }
                    } catch (Exception ex) {
                        emitter.put(0, "E-0006");
                        emitter.put(1, ex.getMessage());
                        return emitter;
                    }

                    try {
                        // The isLineEditable value from the caller picks the store call. The
                        // tablet's inline update and EditItem's dialog pass the value they were
                        // given.
                        if (isLineEditable) {
                            sDB.updateTrolleyItem_Editable(tItem);
                        } else {
                            sDB.updateTrolleyItem(tItem, true, true);
                        }
                        // Variant promotions are applied with "PLUS" only for variant lines that
                        // are neither a DDEAL promotion nor marked as price-changed.
                        if (!tItem.getVariant().isEmpty()
                                && !tItem.getPromotionCode().equalsIgnoreCase("DDEAL")
                                && !tItem.getPriceChange().equalsIgnoreCase("Y")) {
                            LocalUtility.svp_Process_VariantPromo("PLUS", tItem, sDB, curDEB.VATIndicator);
                        }
                        //Combo
                        LocalUtility.Process_ComboLines(sDB, curDEB.VATIndicator);
                        emitter.put(0, "0");
                        emitter.put(1, "Done.");
                        return emitter;
                    } catch (Exception ex) {
                        emitter.put(0, "E-0006");
                        emitter.put(1, ex.getMessage());
                        return emitter;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> values) {
                        try {
                            StatusView(false, "");
                            if (values == null) {
                                ErrorDialog("No result was returned. Please try again.");
                                StatusView(false, "");
                                return;
                            }
                            String mCode = Utils.Number_Map_String(values, 0);
                            if (mCode.equalsIgnoreCase("0")) {
                                StatusView(false, "");
                                RefreshMethod();
                            } else {

                                // Closing the error dialog reopens the edit dialog with the item
                                // passed in, so the user can change the entry.
                                ErrorDialog(Utils.Number_Map_String(values, 1), new MyAppActivity.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        EditItem(temp_, isLineEditable);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                    }
                                });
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
                        // Do nothing
                    }
                });
    }

    /**
     * Reloads the line's price, marks it editable, lowers its quantity by one and works out price
     * and total again. It then deletes the stored row by RecID. The changed item is then passed to
     * Revalue_MultiContractLines, and variant promotions are applied with "MINUS", so that related
     * lines are valued again for the removal.
     */
    private void DeleteTrolley(TrolleyItem _item, boolean isManual) {
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    try {
                        GLOBAL_SESSION.LoadStockPrice(curActivity, _item, curDEB);
                        _item.setEditable("Y");
                        _item.setQuantity(_item.getQuantity() - 1);
                        LocalUtility.UpdatePricing(sDB, _item, curDEB.VATIndicator);
                        LocalUtility.CalculatePrice(_item);
                        LocalUtility.CalculateLineTotal_LITE(_item);
                        sDB.deleteTrolley(_item.getRecID());
                        TrolleyItem g_item = LocalUtility.Revalue_MultiContractLines(sDB, _item, curDEB.VATIndicator);
                        if (!g_item.getVariant().isEmpty() && !g_item.getPromotionCode().equalsIgnoreCase("DDEAL") && !g_item.getPriceChange().equalsIgnoreCase("Y")) {
                            LocalUtility.svp_Process_VariantPromo("MINUS", g_item, sDB, curDEB.VATIndicator);
                        }
                        //Combo
                        LocalUtility.Process_ComboLines(sDB, curDEB.VATIndicator);
                        // On success only key 0 is set, and the handler reads only that key on the
                        // success path.
                        emitter.put(0, "0");
                    } catch (Exception ex) {
                        emitter.put(0, "E-0006");
                        emitter.put(1, ex.getMessage());
                        return emitter;
                    }

                    return emitter;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {
                            if (result == null) {
                                ErrorDialog("No result was returned. Please try again.");
                                StatusView(false, "");
                                return;
                            }
                            String mCode = Utils.Number_Map_String(result, 0);
                            if (mCode.equalsIgnoreCase("0")) {
                                StatusView(false, "");
                                //Refresh
                                RefreshMethod();
                            } else {
                                ErrorDialog(Utils.Number_Map_String(result, 1));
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
                        // Do nothing
                    }
                });
    }

    /**
     * With no part selected, only the combo line is deleted. With a part selected, every other
     * part is written as an ordinary line (added to any editable line for the same item), and then
     * the combo's grid quantity and status are reset and the combo line is deleted. Any lookup or
     * write error is collected into one message and stops the reset and the delete.
     */
    private void DeleteTrolleyCombo(TrolleyItem _combo, PROMO_COMBO_PRICE sel_item) {
        StatusView(true, "Deleting Combo: <b>" + _combo.getPromotionNo() + "</b>...");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    try {
                        if (sel_item != null) {
                            List<PROMO_COMBO_PRICE> comboItems = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(_combo.getPromotionNo());
                            List<TrolleyItem> sItems = new ArrayList<>();
                            StringBuilder result = new StringBuilder();
                            for (PROMO_COMBO_PRICE combo_Item : comboItems) {
                                // A part is skipped only when its link, stock and variant codes
                                // all match the selected part. A difference in any one of them
                                // keeps it.
                                if (!combo_Item.LINKCODE.equalsIgnoreCase(sel_item.LINKCODE)
                                        || !combo_Item.STOCKCODE.equalsIgnoreCase(sel_item.STOCKCODE)
                                        || !combo_Item.VARIANTCODE.equalsIgnoreCase(sel_item.VARIANTCODE)) {

                                    String mCode = combo_Item.STOCKCODE;
                                    String mLink = combo_Item.LINKCODE;
                                    // A part with neither a stock nor a link code is a variant.
                                    // The item actually chosen is read from the combo line's
                                    // sub-row for that variant code.
                                    if (mCode.isEmpty() && mLink.isEmpty()) {
                                        TrolleyItemSubs tItemSub = sDB.getTrolleyItemSub(_combo.getRecID(), combo_Item.VARIANTCODE);
                                        if (tItemSub != null) {
                                            mCode = tItemSub.STOCKCODE;
                                            mLink = tItemSub.LINKCODE;
                                        } else {
                                            result.append("Failed To Find Variant Item: <b>").append(combo_Item.VARIANTCODE).append(" On ").append(combo_Item.COMBONO).append(" </b><br>");
                                        }
                                    }
                                    StkMaster stkMaster = GLOBAL_SESSION.connection.SearchStkMaster(mCode, mLink, false);
                                    if (stkMaster != null) {
                                        TrolleyItem live_temp = null;
                                        float mLiveQty = 0.0f;
                                        // Scale items are not merged, so live_temp stays null and
                                        // the new line carries only the combo quantity.
                                        if (!stkMaster.ScaleItem.equalsIgnoreCase("Y")) {
                                            live_temp = sDB.getTrolleyItemEditable(stkMaster.StockCode, stkMaster.LinkCode, stkMaster.Barcode, _combo.SizeCode, 0, "");
                                            if (live_temp != null && live_temp.getRecID() > 0) {
                                                mLiveQty = live_temp.getQuantity();
                                            }
                                        }
                                        // Quantity is any existing editable line's quantity plus
                                        // the combo quantity.
                                        float mQty = mLiveQty + combo_Item.QUANTITY;
                                        if (!stkMaster.ScaleItem.equalsIgnoreCase("Y")) {
                                            live_temp = sDB.getTrolleyItemEditable(stkMaster.StockCode, stkMaster.LinkCode, stkMaster.Barcode, _combo.SizeCode, 0, "");
                                            if (live_temp != null && live_temp.getRecID() > 0) {
                                                mQty = live_temp.getQuantity() + combo_Item.QUANTITY;
                                            }
                                        }
                                        // Builds a new line from the master record, using company
                                        // parameter 3, the debtor's VAT indicator, the document
                                        // type and the merged quantity. The editable flag of any
                                        // existing line is copied over.
                                        TrolleyItem tItem = Utils.GetTrolleyItem(stkMaster, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, mQty);
                                        if (live_temp != null && live_temp.getRecID() > 0) {
                                            tItem.setEditable(live_temp.getEditable());
                                        }
                                        tItem.setQuantity(mQty);
                                        tItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                        tItem.setOldIncl(stkMaster.Incl);
                                        tItem.setOldExcl(stkMaster.Excl);
                                        tItem.setIncl01(stkMaster.Incl);
                                        tItem.setExcl01(stkMaster.Excl);
                                        GLOBAL_SESSION.LoadStockPrice(curActivity, tItem, curDEB);
                                        // The grid tier is chosen from the quantity the trolley
                                        // already holds for this item plus the new quantity.
                                        // Example: 2 already held plus 3 from the combo looks up
                                        // tier 5.
                                        float g_qty = sDB.svp_Sum_Item_Quantity(tItem) + tItem.getQuantity();
                                        PriceGrid gridItem = LocalUtility.spg_PickLowestPrice(tItem.getQuantity(), g_qty);
                                        if (gridItem != null) {
                                            tItem.setIncl(gridItem.PriceIncl);
                                            tItem.setExcl(gridItem.PriceExcl);
                                            // Debtors with VAT indicator "E" are priced exclusive
                                            // of VAT. Every other debtor, and a missing indicator,
                                            // is priced inclusive.
                                            if (curDEB != null && curDEB.VATIndicator != null && curDEB.VATIndicator.equalsIgnoreCase("E")) {
                                                tItem.setPrice(tItem.getExcl());
                                            } else {
                                                tItem.setPrice(tItem.getIncl());
                                            }
                                            tItem.setDEBDeal(gridItem.DebDeal);
                                            tItem.setPromotionNo(gridItem.PromoNo);
                                            tItem.setPromotionCode(gridItem.Code);
                                            tItem.setFreeStockCode(gridItem.FreeStCode);
                                            tItem.setFreeLinkCode(gridItem.FreeLCode);
                                            tItem.setFreeDescription01(gridItem.FreeDescr);
                                            tItem.setFreePerQty(gridItem.FreePer);
                                            tItem.setFreeQuantity(gridItem.FreeQty);
                                            // Promotion type comes from the grid code, ignoring
                                            // case: DDEAL gives D, a CONT prefix gives C, PROMO
                                            // gives P, a SELL prefix gives S, a CSTP prefix gives
                                            // T, a DEP prefix gives E, and an ITM prefix gives I.
                                            // Example: "CONTRACT01" gives C. Any code that matches
                                            // none of these leaves Promotion set to "N".
                                            tItem.setPromotion("N");
                                            if (tItem.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                                                tItem.setPromotionType("D");
                                                tItem.setPromotion("Y");
                                                if (gDSupervisor2.isEmpty()) {
                                                    gDSupervisor2 = gridItem.DealUser;
                                                }
                                            }
                                            if (tItem.getPromotionCode().regionMatches(true, 0, "CONT", 0, 4)) {
                                                tItem.setPromotionType("C");
                                                tItem.setPromotion("Y");
                                            }
                                            if (tItem.getPromotionCode().equalsIgnoreCase("PROMO")) {
                                                tItem.setPromotionType("P");
                                                tItem.setPromotion("Y");
                                            }
                                            if (tItem.getPromotionCode().regionMatches(true, 0, "SELL", 0, 4)) {
                                                tItem.setPromotionType("S");
                                                tItem.setPromotion("Y");
                                            }
                                            if (tItem.getPromotionCode().regionMatches(true, 0, "CSTP", 0, 4)) {
                                                tItem.setPromotionType("T");
                                                tItem.setPromotion("Y");
                                            }
                                            if (tItem.getPromotionCode().regionMatches(true, 0, "DEP", 0, 3)) {
                                                tItem.setPromotionType("E");
                                                tItem.setPromotion("Y");
                                            }
                                            if (tItem.getPromotionCode().regionMatches(true, 0, "ITM", 0, 3)) {
                                                tItem.setPromotionType("I");
                                                tItem.setPromotion("Y");
                                            }
                                        } else {
                                            // With no grid row, the line gets zero prices.
                                            // CalculatePrice below still runs on it.
                                            tItem.setIncl(0);
                                            tItem.setExcl(0);
                                            tItem.setPrice(0);
                                        }
                                        LocalUtility.CalculatePrice(tItem);
                                        LocalUtility.CalculateLineTotal(tItem);
                                        sItems.add(tItem);
                                    } else {
                                        result.append("Failed To Find Stock Item: <b>").append(combo_Item.DESCRIPTION).append(" </b><br>");
                                    }
                                }
                            }
                            // Each new line is written with the same update call that
                            // ValidateTrolleyStock uses for lines that cannot be edited. A write
                            // result other than "0" is added to the error text with an ERR prefix.
                            for (TrolleyItem citem : sItems) {
                                SparseArray<String> v_result = sDB.updateTrolleyItem(citem, true, true);
                                if (!Utils.Number_Map_String(v_result, 0).equalsIgnoreCase("0")) {
                                    result.append("ERR").append("| ").append(Utils.Number_Map_String(v_result, 1)).append("<br>");
                                }
                            }
                            // The combo rows are reset, and the combo line deleted, only when no
                            // lookup or write error was collected.
                            if (result.toString().isEmpty()) {
                                for (PROMO_COMBO_PRICE combo_Item : comboItems) {
                                    combo_Item.GRIDQTY = 0;
                                    combo_Item.STATUS = "";
                                    GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(combo_Item);
                                }
                                if (sDB.deleteTrolley(_combo.getRecID()) > 0) {
                                    emitter.put(0, "0");
                                    emitter.put(1, "Done.");
                                } else {
                                    emitter.put(0, "E-0003");
                                    emitter.put(1, "The combo could not be removed. Please try again.");
                                    return emitter;
                                }
                            } else {
                                emitter.put(0, "E-0003");
                                emitter.put(1, result.toString());
                                return emitter;
                            }
                        } else {
                            if (sDB.deleteTrolley(_combo.getRecID()) > 0) {
                                emitter.put(0, "0");
                                emitter.put(1, "Done.");
                            } else {
                                emitter.put(0, "E-0003");
                                emitter.put(1, "The combo could not be removed. Please try again.");
                                return emitter;
                            }
                        }

                    } catch (Exception ex) {
                        emitter.put(0, "E-0006");
                        emitter.put(1, ex.getMessage());
                        return emitter;
                    }

                    return emitter;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {
                            String mCode = Utils.Number_Map_String(result, 0);
                            String mMessage = Utils.Number_Map_String(result, 1);
                            if (!mCode.isEmpty()) {
                                if (mCode.equalsIgnoreCase("0")) {
                                    // After the background delete succeeds, the variant promotion
                                    // is applied with "MINUS" and the combo lines are worked out
                                    // again, here on the main thread, before the list reloads.
                                    if (!_combo.getVariant().isEmpty()
                                            && !_combo.getPromotionCode().equalsIgnoreCase("DDEAL")
                                            && !_combo.getPriceChange().equalsIgnoreCase("Y")) {
                                        LocalUtility.svp_Process_VariantPromo("MINUS", _combo, sDB, curDEB.VATIndicator);
                                    }
                                    //Combo
                                    LocalUtility.Process_ComboLines(sDB, curDEB.VATIndicator);
                                    //Refresh
                                    RefreshMethod();
                                } else {
                                    ErrorDialog(mMessage);
                                }
                            } else {
                                ErrorDialog(mMessage);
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
                        // Do nothing
                    }
                });
    }

    /**
     * The save needs a document reference. If none is stored, the user is prompted, and a
     * confirmed value (result code "0") is written to the preferences. session is then built again
     * and this method calls itself, which now takes the save branch. A cancelled prompt saves
     * nothing and leaves the list disabled by clickSave.
     */
    private void SaveRecord() {
        if (session.DOC_REF.isEmpty()) {
            StatusView(false, "Loading...");
            Utils.InputBox(curActivity, "Reference", "Please Enter Reference", session.DOC_REF, new Utils.BoxListenerCallback() {
                        @Override
                        public void onActionComplete(SparseArray<String> result) {
                            if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                                SharedPreferences.Editor editor = getAppPrefs().edit();
                                editor.putString("DOC_REF", Utils.Number_Map_String(result, 1));
                                editor.apply();
                                //UPDATE
                                session = new LOCAL_SESSION(curActivity);
                                {
                                    SaveRecord();
                                }
                            }

                        }

                        @Override
                        public void onActionError(Throwable e) {
                            ErrorDialog(e.getMessage());
                        }
                    }

            );
        } else {
            // The background task expands the trolley into the lines sent to the server. Each line
            // with a stock code is sent as it is, and each of its sub-rows is added as a line of
            // its own. Any sub-row that cannot be resolved stops the save with a list of failures.
            StatusView(true, "Loading...");
            Observable.fromCallable(() -> {
                SparseArray<String> emitter = new SparseArray<>();
                try {

                    if (!Utils.isNetworkConnected(curActivity)) {
                        emitter.put(0, "E-0005");
                        emitter.put(1, "No network connection. Please check your connection and try again.");
                        return emitter;
                    }
                    List<TrolleyItem> sItems = new ArrayList<>();
                    StringBuilder result = new StringBuilder();
                    for (TrolleyItem cItem : resultItems) {
                        // A line with an empty stock code is not sent itself, but its sub-rows are
                        // still expanded below.
                        if (!cItem.getStockCode().isEmpty()) {
                            sItems.add(cItem);
                        }

                        List<TrolleyItemSubs> tItemSubs = sDB.getTrolleyItemSubs(cItem.getRecID());
                        int splitLine = 0;
                        for (TrolleyItemSubs tItemSub : tItemSubs) {
                            // splitLine counts the sub-rows of one line from 1. Example: the third
                            // sub-row gets split units 3 when it belongs to a combo.
                            splitLine += 1;
                            String mCode = tItemSub.STOCKCODE;
                            String mLink = tItemSub.LINKCODE;
                            if (mCode.isEmpty() && mLink.isEmpty()) {
                                TrolleyItemSubs tItemSub2 = sDB.getTrolleyItemSub(cItem.getRecID(), tItemSub.VARIANTCODE);
                                if (tItemSub2 != null) {
                                    mCode = tItemSub2.STOCKCODE;
                                    mLink = tItemSub2.LINKCODE;
                                } else {
                                    result.append("Failed To Find Variant Item: <b>").append(tItemSub.VARIANTCODE).append(" On ").append(tItemSub.COMBONO).append(" </b><br>");
                                }
                            }
                            StkMaster stkMaster = GLOBAL_SESSION.connection.SearchStkMaster(mCode, mLink, false);
                            if (stkMaster != null) {
                                TrolleyItem tItem = Utils.GetTrolleyItem(stkMaster, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), curDEB.VATIndicator, TXTP, tItemSub.QUANTITY);
                                // The new line takes its identity, quantities, prices, costs, VAT
                                // and tile details from the sub-row. Only the promotion fields
                                // come from the parent line.
                                tItem.setStockType(tItemSub.STOCKTYPE);
                                tItem.setStockCode(tItemSub.STOCKCODE);
                                tItem.setLinkCode(tItemSub.LINKCODE);
                                tItem.setSplitCode(Utils.String2Int(tItemSub.SPLITCODE));
                                tItem.setVariant(tItemSub.VARIANTCODE);
                                tItem.setDescription1(tItemSub.DESCRIPTION1);
                                tItem.setDescription2(tItemSub.DESCRIPTION2);
                                tItem.setBarcode(tItemSub.BARCODE);
                                tItem.setPriceCode(tItemSub.PRICECODE);
                                tItem.setCASES(tItemSub.CASES);
                                tItem.setPALETTES(tItemSub.PALETTES);
                                tItem.setWEIGHT(tItemSub.WEIGHT);
                                tItem.setUnits(tItemSub.UNITS);
                                tItem.setQuantity(tItemSub.QUANTITY);
                                tItem.setIncl(tItemSub.INCL);
                                tItem.setExcl(tItemSub.EXCL);
                                tItem.setCostIncl(tItemSub.COSTINCL);
                                tItem.setCostExcl(tItemSub.COSTEXCL);
                                tItem.setVATRate(tItemSub.VATRATE);
                                tItem.setSQMBOX(tItemSub.SQMBOX);
                                tItem.setVATCode(tItemSub.VATCODE);
                                tItem.setTILESIZE(tItemSub.TILESIZE);
                                tItem.setTILEGRADE(tItemSub.TILEGRADE);
                                tItem.setNOOFBOX(tItemSub.NOOFBOX);
                                tItem.setPromotionCode(cItem.getPromotionCode());
                                tItem.setPromotionNo(cItem.getPromotionNo());
                                tItem.setPromotion(cItem.getPromotion());
                                // Combo parts are sent with promotion type "G". Their prices and
                                // costs come from the combo's promotion table, looked up first by
                                // stock and link code and then by variant code. If neither lookup
                                // finds a row, the sub-row's own prices are kept.
                                if (cItem.getPromotionType().equalsIgnoreCase("COMBO")) {
                                    tItem.setPromotionType("G");
                                    tItem.setSplitUnits(splitLine);
                                    PROMO_COMBO_PRICE cCombo = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(cItem.getPromotionNo(), tItemSub.STOCKCODE, tItemSub.LINKCODE);
                                    if (cCombo == null) {
                                        cCombo = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(cItem.getPromotionNo(), tItemSub.VARIANTCODE);
                                    }
                                    if (cCombo != null) {
                                        tItem.setSplitPriceExcl(cCombo.SELLEXCL);
                                        tItem.setSplitPriceIncl(cCombo.SELLINCL);
                                        tItem.setIncl(cCombo.SELLINCL);
                                        tItem.setExcl(cCombo.SELLEXCL);
                                        tItem.setCostIncl(cCombo.COSTINCL);
                                        tItem.setCostExcl(cCombo.COSTEXCL);
                                    }
                                } else {
                                    tItem.setPromotionType(cItem.getPromotionType());
                                }
                                if (curDEB != null && curDEB.VATIndicator != null && curDEB.VATIndicator.equalsIgnoreCase("E")) {
                                    tItem.setPrice(tItem.getExcl());
                                } else {
                                    tItem.setPrice(tItem.getIncl());
                                }

                                //Post_Changes
                                LocalUtility.CalculatePrice(tItem);
                                LocalUtility.CalculateLineTotal(tItem);
                                sItems.add(tItem);
                            } else {
                                result.append("Failed To Find Stock Item: <b>").append(tItemSub.DESCRIPTION1).append(" </b><br>");
                            }
                        }
                    }

                    if (!sItems.isEmpty()) {
                        if (result.toString().isEmpty()) {
                            // Only sales orders (DEBSOR) ask the server to convert the document to
                            // an invoice.
                            String converToInvoice = (TXTP.equalsIgnoreCase("DEBSOR")) ? "Y" : "N";
                            // The server's SparseArray is returned as it stands. onNext reads code
                            // and message at keys 0 and 1, and the document type and number at
                            // keys 2 and 3.
                            return GLOBAL_SESSION.connection.SaveOrder(session.NAME, session.CURRENT_ADDRESS1, session.CURRENT_ADDRESS2, session.CURRENT_ADDRESS3, session.CURRENT_ADDRESS4, session.CURRENT_TEL, session.CURRENT_EMAIL, session.CURRENT_TXTP, session.ACCOUNT, session.DEBGROUPCODE, curPOSTill.TILLNO, curWH.WH, curRep.RepCode, STOCK_BRANCH, curDEB.VATIndicator, sItems, 0.0f, session.DOC_REF, "", converToInvoice, "");
                        } else {
                            emitter.put(0, "E-0006");
                            emitter.put(1, result.toString());

                            return emitter;
                        }
                    } else {
                        emitter.put(0, "E-0006");
                        emitter.put(1, "No Valid items to save...try again");

                        return emitter;
                    }
                } catch (Exception ex) {
                    emitter.put(0, "E-0006");
                    emitter.put(1, ex.getMessage());

                    return emitter;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(SparseArray<String> result) {
                            try {
                                StatusView(false, "");
                                if (result != null) {
                                    if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {

                                        // On success, the save result holds the document type at
                                        // index 2 and the document number at index 3.
                                        String docNo = Utils.Number_Map_String(result, 3);
                                        String docType = Utils.Number_Map_String(result, 2);
                                        //PDF document URL
                                        String PDF_URL = GLOBAL_SESSION.connection.ServerURL + "V1/Local-Order-File/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/" + docType + "/" + docNo + "?output=D&usercode=" + GLOBAL_SESSION.CURRENT_USERCODE;
                                        String FullPDF_URL = PDF_URL;
                                        FullPDF_URL += "&client=" + GLOBAL_SESSION.CurrentProfile.ServerCode;
                                        FullPDF_URL += "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase();
                                        FullPDF_URL += "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();
                                        {
                                            // Clears the stored customer, reference and document
                                            // fields, so the next order starts empty. The trolley
                                            // tables are cleared next, and only after the server
                                            // has accepted the document.
                                            SharedPreferences.Editor editor = getAppPrefs().edit();
                                            editor.putString("NAME", "");
                                            editor.putString("DOC_REF", "");
                                            editor.putString("VATINDICATOR", "");
                                            editor.putString("ACCOUNTTYPE", "");
                                            editor.putString("DEBGROUPCODE", "");
                                            editor.putString("ACCOUNT", "");
                                            editor.putString("CURRENT_DOCNO", "");
                                            editor.putString("CURRENT_TXTP", "");
                                            editor.putString("CURRENT_ADDRESS1", "");
                                            editor.putString("CURRENT_ADDRESS2", "");
                                            editor.putString("CURRENT_ADDRESS3", "");
                                            editor.putString("CURRENT_ADDRESS4", "");
                                            editor.putString("CURRENT_TEL", "");
                                            editor.putString("CURRENT_EMAIL", "");
                                            editor.putBoolean("CURRENT_LAST_STOCK", false);
                                            editor.apply();
                                        }
                                        //UPDATE
                                        session = new LOCAL_SESSION(curActivity);
                                        // CLEAR
                                        sDB.clearTrolley();
                                        sDB.clearTrolleySub();
                                        // With a document number, the user picks between printing
                                        // and the PDF. Without one, the screen closes at once with
                                        // status "x-1" and the server's message.
                                        if (!docNo.isEmpty()) {
                                            ShowCompletionOptions(FullPDF_URL, docType, docNo);
                                        } else {

                                            Intent placeData = new Intent();
                                            placeData.putExtra("Status", "x-1");
                                            placeData.putExtra("MSG", Utils.Number_Map_String(result, 1));
                                            setResult(RESULT_OK, placeData);
                                            curActivity.finish();
                                        }

                                    } else {

                                        ErrorDialog(Utils.Number_Map_String(result, 1));
                                    }
                                } else {

                                    ErrorDialog("<h1>Syntax Error, Please Try Again!!</h1>");
                                    StatusView(false, "");
                                }

                            } catch (Exception ex) {
                                StatusView(false, "");
                                Log.e(TAG, "Unexpected error", ex);
                                ErrorDialog(getString(R.string.msg_unexpected_error));
                            }
                            // Runs after every result, success or failure, and enables the list
                            // again after clickSave disabled it.
                            listDoc.setEnabled(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Unexpected error", e);
                            ErrorDialog(getString(R.string.msg_unexpected_error));
                        }

                        @Override
                        public void onComplete() {
                            // Do nothing
                        }
                    });
        }
    }

    /**
     * Loads stock details for one line from the server. Key 2 holds alternate barcodes as JSON and
     * key 3 holds stock balances as JSON. Both are parsed into the lists on the IO thread. A "Y"
     * at key 7 also shows cost figures. The dialog lists code, descriptions, units and barcodes,
     * with the balances in their own list.
     */
    private void StockInfo(TrolleyItem STK_ITEM) {

        List<STKAltBarcodes> barcodes = new ArrayList<>();
        List balance = new ArrayList<>();
        StatusView(true, "Loading...");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    try {
                        // The server result replaces the local array. If the call throws, the
                        // catch writes the error code into the empty array that was made first.
                        emitter = GLOBAL_SESSION.connection.GetStockDetails(STK_ITEM.getWH(), session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE, false, STK_ITEM);

                        if (Utils.Number_Map_String(emitter, 0).equalsIgnoreCase("0")) {
                            if (!Utils.Number_Map_String(emitter, 2).isEmpty()) {
                                JSONArray scanItems = new JSONArray(Utils.Number_Map_String(emitter, 2));
                                JSONObject c;
                                for (int i = 0; i < scanItems.length(); i++) {
                                    c = scanItems.getJSONObject(i);
                                    if (c != null) {
                                        barcodes.add(JSONObjectConvert.JSON2STOCKBARCODE(c));
                                    }
                                }
                            }
                            if (!Utils.Number_Map_String(emitter, 3).isEmpty()) {
                                JSONArray scanItems = new JSONArray(Utils.Number_Map_String(emitter, 3));
                                JSONObject c;
                                for (int i = 0; i < scanItems.length(); i++) {
                                    c = scanItems.getJSONObject(i);
                                    if (c != null) {
                                        balance.add(JSONObjectConvert.JSON2STOCKBALANCE(c));
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        emitter.put(0, "E-0006");
                        emitter.put(1, ex.getMessage());

                        return emitter;
                    }

                    return emitter;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {

                            if (result != null) {
                                boolean mo_PP_Cost = (Utils.Number_Map_String(result, 7).equalsIgnoreCase("Y"));
                                if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                                    if (dialog_view == null) {
                                        dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                    }
                                    dialog_view.setContentView(com.solrinix.genesis_core.R.layout.dialog_info_stock);
                                    TextView title = dialog_view.findViewById(com.solrinix.genesis_core.R.id.title);
                                    TextView message = dialog_view.findViewById(com.solrinix.genesis_core.R.id.message);
                                    View vwBalance = dialog_view.findViewById(com.solrinix.genesis_core.R.id.vwBalance);
                                    ListView lstBalance = dialog_view.findViewById(com.solrinix.genesis_core.R.id.lstBalance);
                                    ImageButton btnClose = dialog_view.findViewById(com.solrinix.genesis_core.R.id.btnClose);
                                    ImageView picMain = dialog_view.findViewById(com.solrinix.genesis_core.R.id.picMain);
                                    //Btn-Exit
                                    btnClose.setOnClickListener(v -> {
                                        dialog_view.dismiss();
                                    });
                                    picMain.setOnClickListener(view -> ViewStockImages(STK_ITEM.getStockCode(), STK_ITEM.getLinkCode()));
                                    // The preview image is requested 300 high, with the same
                                    // client, company and branch parameters as the PDF address.
                                    // Tapping it opens the full image gallery.
                                    String imageURL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/STK/" + STK_ITEM.getStockCode() + "/" + STK_ITEM.getLinkCode() + "?h=300";
                                    String FullImage_URL = imageURL;
                                    FullImage_URL += "&client=" + GLOBAL_SESSION.CurrentProfile.ServerCode;
                                    FullImage_URL += "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY.toUpperCase();
                                    FullImage_URL += "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH.toUpperCase();
                                    Utils.DisplayImage(curActivity, FullImage_URL, picMain);
                                    StringBuilder m_msg = new StringBuilder();
                                    {
                                        m_msg.append("Stock Code: <b>").append(STK_ITEM.getStockCode()).append("</b><br>");
                                        m_msg.append(!STK_ITEM.getLinkCode().isEmpty() ? "Link Code: <b>" + STK_ITEM.getLinkCode() + "</b><br>" : "");
                                        m_msg.append(!STK_ITEM.getBarcode().isEmpty() ? "Barcode: <b>" + STK_ITEM.getBarcode() + "</b><br>" : "");
                                        m_msg.append(!STK_ITEM.SuppCode.isEmpty() ? "Supplier Code: <b>" + STK_ITEM.SuppCode + "</b><br>" : "");
                                        m_msg.append("Description: <b>").append(STK_ITEM.getDescription1()).append("</b><br/>");
                                        m_msg.append("Units: <b>").append(STK_ITEM.getUnits()).append("</b><br/>");
                                        if (mo_PP_Cost) {
                                            m_msg.append("Cost Excl.: <b>").append(Utils.formatDecimal(STK_ITEM.getCostExcl())).append("</b><br/>");
                                            m_msg.append("Cost Incl.: <b>").append(Utils.formatDecimal(STK_ITEM.getCostIncl())).append("</b><br/>");
                                        }

                                        if (!barcodes.isEmpty()) {
                                            m_msg.append("<h3>").append("Barcodes").append(":").append("</h3>");
                                            for (STKAltBarcodes d : barcodes) {
                                                m_msg.append("Barcode").append("*: <b>").append(d.BARCODE).append("</b><br/>");
                                                m_msg.append("<hr/>");
                                            }
                                        }

                                        // The balance section is hidden when the server returned
                                        // no balance rows.
                                        if (!balance.isEmpty()) {
                                            vwBalance.setVisibility(View.VISIBLE);
                                            StockBalanceAdapter lAdapter = new StockBalanceAdapter(curActivity, balance, STK_ITEM);
                                            lstBalance.setAdapter(lAdapter);
                                        } else {
                                            vwBalance.setVisibility(View.GONE);
                                        }

                                    }
                                    message.setText(Html.fromHtml(m_msg.toString()));
                                    title.setText(Html.fromHtml(curActivity.getResources().getString(com.solrinix.genesis_core.R.string.app_name)));
                                    //Show The DialogView Box.
                                    dialog_view.show();

                                } else {
                                    FatalError(Utils.Number_Map_String(result, 0), Utils.Number_Map_String(result, 1), true);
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
                        // Do nothing
                    }
                });
    }

    /**
     * Loads gallery image URLs at size 800 on an IO thread. A failed lookup gives an empty list,
     * so the user sees the no-images message instead of an error.
     */
    private void ViewStockImages(String STK_CODE, String LINK_CODE) {
        StatusView(true, "Loading <b>Images</b>...");
        Observable.fromCallable(() -> {
                    List<String> imgUrls = new ArrayList<>();
                    try {
                        imgUrls = GLOBAL_SESSION.connection.GetStockImages_URL(STK_CODE, LINK_CODE, 800);
                    } catch (Exception ex) {
                        // Do nothing
                    }
                    return imgUrls;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<String> imgList) {
                        StatusView(false, "");
                        try {
                            if (!imgList.isEmpty()) {
                                //Load-Images
                                final BoldDialog x_dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                x_dialog.setContentView(R.layout.dialog_imageslider);
                                TextView title = x_dialog.findViewById(R.id.title);
                                ViewPager viewPage = x_dialog.findViewById(R.id.viewPage);
                                ImageButton btnClose = x_dialog.findViewById(R.id.btnClose);
                                //Btn-Exit
                                btnClose.setOnClickListener(v -> {
                                    x_dialog.dismiss();
                                });
                                ImageAdapter adapterView = new ImageAdapter(curActivity, imgList);
                                viewPage.setAdapter(adapterView);
                                // The title shows the link code when there is one, and the stock
                                // code otherwise.
                                if (!LINK_CODE.isEmpty()) {
                                    title.setText(Html.fromHtml("CODE: " + LINK_CODE));
                                } else {
                                    title.setText(Html.fromHtml("CODE: " + STK_CODE));
                                }

                                //Show The DialogView Box.
                                x_dialog.show();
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
                        // Do nothing
                    }
                });
    }

    /**
     * Downloads the document PDF into a fixed subfolder of the public Downloads directory, named
     * type_number.pdf, and replaces any file with that name. The file is opened on success. Every
     * outcome, success, error or exception, ends in FinishSaved, because the document is already
     * saved on the server.
     */
    private void DownloadFile(String URL, String docType, String docno) {
        StatusView(true, "Downloading <b>" + docType + "-" + docno + "</b>..");
        Observable.fromCallable(() -> {
                    SparseArray<String> emitter = new SparseArray<>();
                    try {
                        if (!Utils.isNetworkConnected(curActivity)) {
                            emitter.put(0, "E-0005");
                            emitter.put(1, "No network connection. Please check your connection and try again.");
                            return emitter;
                        }
                        File oFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GENESIS/PDF");
                        // mkdirs creates every missing parent folder of the target path.
                        if (!oFile.exists()) {
                            oFile.mkdirs();
                        }
                        File myFile = new File(oFile, docType + "_" + docno + ".pdf");
                        InputStream input = new URL(URL).openStream();
                        FileOutputStream output = new FileOutputStream(myFile.getAbsolutePath());
                        // Copies in 1 KB blocks until read returns -1 at the end of the stream. A
                        // read of 0 bytes writes nothing and the loop goes on.
                        byte[] data = new byte[1024];

                        int count;
                        while ((count = input.read(data)) > -1) {
                            output.write(data, 0, count);
                        }
                        output.close();
                        input.close();

                        emitter.put(0, "0");
                        emitter.put(1, "Done");
                        emitter.put(2, myFile.getAbsolutePath());
                        return emitter;
                    } catch (Exception ex) {
                        {
                            emitter.put(0, "Ex");
                            emitter.put(1, ex.getMessage());
                        }
                        return emitter;

                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> stringSparseArray) {
                        StatusView(false, "");
                        try {
                            if (Utils.Number_Map_String(stringSparseArray, 0).equalsIgnoreCase("0")) {
                                Utils.OpenPDF(curActivity, Utils.Number_Map_String(stringSparseArray, 2));
                                FinishSaved(docno);

                            } else {
                                ErrorDialog(Utils.Number_Map_String(stringSparseArray, 1), new MyAppActivity.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        FinishSaved(docno);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // Nothing
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            ShowRecords(false);
                            StatusView(false, "");
                            ErrorDialog(ex.getMessage(), new MyAppActivity.DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    FinishSaved(docno);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Nothing
                                }
                            });

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage(), new MyAppActivity.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                FinishSaved(docno);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                FinishSaved(docno);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // Do nothing
                    }
                });
    }

    /**
     * Returns RESULT_OK with status "x-1" and a message holding the document number, then closes
     * the screen. The caller receives this result from the screen that launched this one.
     */
    private void FinishSaved(String docno) {
        Intent placeData = new Intent();
        placeData.putExtra("Status", "x-1");
        placeData.putExtra("MSG", "Saved With Document Number <b>" + docno + "</b>");
        setResult(RESULT_OK, placeData);
        curActivity.finish();
    }

    /**
     * Offered once the order is saved. Print Slip starts PrintOrderSlip, Open PDF opens the server
     * address through launchActivity, and close just finishes. A malformed address falls back to
     * DownloadFile. Each of these choices ends in FinishSaved.
     */
    private void ShowCompletionOptions(String fullPDF_URL, String docType, String docNo) {
        {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_query);
            TextView title = dialog.findViewById(R.id.title);
            TextView message = dialog.findViewById(R.id.message);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button btnYes = dialog.findViewById(R.id.btnYes);
            Button btnNo = dialog.findViewById(R.id.btnNo);
            {
                title.setText(Html.fromHtml("Document Saved"));
                message.setText(Html.fromHtml("Document <b>" + docNo + "</b> was saved successfully." + "<br/><b>What would you like to do?</b>"));
                btnYes.setText("[Print Slip]");
                btnNo.setText("[Open PDF]");
                btnClose.setOnClickListener(view -> {
                    dialog.dismiss();
                    FinishSaved(docNo);
                });
                btnNo.setOnClickListener(view -> {
                    dialog.dismiss();

                    try {
                        URL myUrl = new URL(fullPDF_URL);
                        Utils.OpenPDF(curActivity, myUrl, launchActivity);
                        FinishSaved(docNo);
                    } catch (MalformedURLException e) {
                        DownloadFile(fullPDF_URL, docType, docNo);//Download File
                    }
                });
                btnYes.setOnClickListener(view -> {
                    dialog.dismiss();
                    PrintOrderSlip(docType, docNo);
                });
                //Show-Model.
                dialog.show();
            }
        }
    }

    /**
     * Shows a loader that cannot be dismissed, then fetches the saved document's header, branch,
     * company, rep, till and detail lines on an IO thread. It builds one slip with branch
     * parameter 109 and the configured printer device. On success PrintLoop starts from the first
     * slip. Any failure goes through an error dialog to FinishSaved.
     */
    private void PrintOrderSlip(String _doctype, String DOCNO) {
        final BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        //disable back press
        xDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        TextView txtMessage = xDialog.findViewById(R.id.StatusMessage);
        ImageButton btnClose = xDialog.findViewById(R.id.btnClose);
        btnClose.setVisibility(View.GONE);//Hide-Button
        txtMessage.setText(Html.fromHtml("Printing The Slip..."));
        //Show-Modal
        xDialog.show();
        // The slip list is cleared before the task adds to it, so only this document's slip is
        // printed.
        mySlips.clear();
        Observable.fromCallable(() -> {
                    SparseArray<String> results = new SparseArray<>();
                    try {
                        if (!Utils.isNetworkConnected(curActivity)) {
                            results.put(0, "E-0005");
                            results.put(1, "No network connection. Please check your connection and try again.");
                            return results;
                        }
                        final DOCHeader cHeader = GLOBAL_SESSION.connection.GetOrder(_doctype, DOCNO);
                        if (cHeader != null) {
                            curBranch = GLOBAL_SESSION.connection.GetBranch(cHeader.BRANCH);
                            curCompany = GLOBAL_SESSION.connection.GetCompany(cHeader.CO);
                            curRep = GLOBAL_SESSION.connection.GetSaleRep(cHeader.SALESREP);
                            curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(cHeader.TILLNO);
                            List<DOCDetails> lDetails = GLOBAL_SESSION.connection.GetDocumentDetails(cHeader.CO, cHeader.BRANCH, cHeader.TXTP, cHeader.DOCNO);
                            String SlipIndicator = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 109);
                            StringBuilder mSlip = LitePrinter.Sale_Slip(1, cHeader.TOTALVAT, "Y", cHeader, lDetails, curPOSTill, curBranch, curCompany, curRep, SlipIndicator, GLOBAL_SESSION.PRINTER_DEVICE);
                            mySlips.add(mSlip);
                            results.put(0, "0");
                            results.put(1, "Ready");
                            return results;
                        }
                        results.put(0, "E-0006");
                        results.put(1, "The document could not be found.");
                        return results;
                    } catch (Exception ex) {
                        results.put(0, "E-PRINT");
                        results.put(1, "Exception: " + ex.getMessage());
                        return results;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        try {
                            if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                                // Printing starts again from the first slip.
                                print_line = 0;
                                PrintLoop(DOCNO);

                            } else if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("X")) {
                                {
                                    ResetSunmiService();
                                }
                                FinishSaved(DOCNO);
                            } else {
                                ErrorDialog(Utils.Number_Map_String(result, 1), new MyAppActivity.DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        FinishSaved(DOCNO);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        FinishSaved(DOCNO);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            FinishSaved(DOCNO);
                        }
                        // The loader is dismissed on every path through onNext, after its result
                        // has been handled.
                        xDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        xDialog.dismiss();
                        ErrorDialog(e.getMessage(), new MyAppActivity.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                FinishSaved(DOCNO);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                FinishSaved(DOCNO);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Moves to the next slip and calls PrintLoop again. This chain of calls is the loop over
     * mySlips.
     */
    private void ContinuePrinting(String docNo) {
        print_line += 1;
        PrintLoop(docNo);
    }

    /**
     * When the session asks for it, printing waits for the user to cut the printed slip.
     * Dismissing the prompt in any way, OK, close or back, moves on to the next slip. The
     * myPrinter cases call this. The PrinterHelper cases go straight to ContinuePrinting.
     */
    private void AskToCutThenContinue(String docNo) {
        if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_button1);
            TextView message = dialog.findViewById(R.id.message);
            TextView title = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            Button btnYes = dialog.findViewById(R.id.btnYes);
            {
                btnYes.setText("[OK]");
                btnClose.setOnClickListener(view -> dialog.dismiss());
                btnYes.setOnClickListener(view -> dialog.dismiss());
                title.setText(Html.fromHtml("Receipt!!"));
                message.setText(Html.fromHtml("Please Cut The Receipt!!"));
                dialog.setOnDismissListener(dialogInterface -> {
                    ContinuePrinting(docNo);
                });
                //Show-Modal
                dialog.show();
            }
        } else {
            ContinuePrinting(docNo);
        }
    }

    /**
     * Setting print_line to the slip count ends the loop. Closing the error dialog, or an error in
     * it, finishes the screen with the saved document number.
     */
    private void AbortPrinting(String message, String docNo) {
        ErrorDialog(message, new MyAppActivity.DialogListenerCallback() {
            @Override
            public void onClose() {
                print_line = mySlips.size();
                FinishSaved(docNo);
            }

            @Override
            public void onError(Throwable throwable) {
                print_line = mySlips.size();
                FinishSaved(docNo);
            }
        });
    }

    /**
     * Prints mySlips[print_line] on the device named in the session, compared in upper case, and
     * creates the shared printer object the first time it is needed. Success moves on through
     * AskToCutThenContinue or ContinuePrinting. Failure goes through AbortPrinting. Once every
     * slip is printed, a success dialog leads to FinishSaved.
     */
    private void PrintLoop(String docNo) {
        try {
            if (mySlips.size() > print_line) {
                StringBuilder m_slip = mySlips.get(print_line);
                if (myPrinter == null) {
                    curActivity.myPrinter = new MyPrinter(curActivity, woyouService, callback);
                }
                //Get Printer Type
                String printer = GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase();
                switch (printer) {
                    case "BT":
                        // The slip text is turned into bytes with the platform's default charset
                        // before it is sent.
                        byte[] bytes = m_slip.toString().getBytes();
                        HashMap<String, String> d_response = curActivity.myPrinter.BTPrintData(bytes);
                        if (Utils.Map_String(d_response, "CODE").equalsIgnoreCase("0")) {
                            AskToCutThenContinue(docNo);

                        } else {
                            AbortPrinting("Oops" + Utils.Map_String(d_response, "MSG"), docNo);
                        }
                        break;
                    case "CPCL_WIFI":
                        // Each PrinterHelper case opens its port (0 means opened), sets the
                        // configured paper type and size, renders the slip with LitePrinter, feeds
                        // one unit, and treats a Print result above 0 as success. The port is
                        // closed after ContinuePrinting or AbortPrinting has returned, so it
                        // closes after the next PrintLoop call has already run.
                        if (PrinterHelper.portOpenWIFI(curActivity, GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS) == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> pResult = LitePrinter.Print_CPCL(m_slip.toString());
                            if (Utils.Number_Map_String(pResult, 0).equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                int success = PrinterHelper.Print();
                                if (success > 0) {
                                    ContinuePrinting(docNo);

                                } else {
                                    AbortPrinting("Failed To Print", docNo);
                                }
                            } else {
                                AbortPrinting("Oops" + Utils.Number_Map_String(pResult, 1), docNo);

                            }
                            PrinterHelper.portClose();
                        } else {
                            AbortPrinting("Failed To Connect To The Printer", docNo);

                        }
                        break;
                    case "CPCL_USB":
                        // The USB device is looked up by the configured product and vendor ids
                        // before the port is opened.
                        UsbDevice usbDevice = Utils.getUSB_Device(curActivity, GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID, GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID);
                        if (PrinterHelper.portOpenUSB(curActivity, usbDevice) == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> pResult = LitePrinter.Print_CPCL(m_slip.toString());
                            if (Utils.Number_Map_String(pResult, 0).equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                int success = PrinterHelper.Print();
                                if (success > 0) {
                                    ContinuePrinting(docNo);

                                } else {
                                    AbortPrinting("Failed To Print", docNo);
                                }
                            } else {
                                AbortPrinting("Oops" + Utils.Number_Map_String(pResult, 1), docNo);

                            }
                            PrinterHelper.portClose();
                        } else {
                            AbortPrinting("Failed To Connect To The Printer", docNo);

                        }
                        break;
                    case "CPCL_BT":
                        if (PrinterHelper.portOpenBT(curActivity, GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS) == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            SparseArray<String> pResult = LitePrinter.Print_CPCL(m_slip.toString());
                            if (Utils.Number_Map_String(pResult, 0).equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                int success = PrinterHelper.Print();
                                if (success > 0) {
                                    ContinuePrinting(docNo);

                                } else {
                                    AbortPrinting("Failed To Print", docNo);
                                }
                            } else {
                                AbortPrinting("Oops" + Utils.Number_Map_String(pResult, 1), docNo);

                            }
                            PrinterHelper.portClose();
                        } else {
                            AbortPrinting("Failed To Connect To The Printer", docNo);

                        }
                        break;
                    case "NET":
                        HashMap<String, String> response = curActivity.myPrinter.Print_Raw_Slip(docNo, m_slip, null);
                        if (Utils.Map_String(response, "CODE").equalsIgnoreCase("0")) {
                            AskToCutThenContinue(docNo);
                        } else {
                            AbortPrinting("Oops" + Utils.Map_String(response, "MSG"), docNo);
                        }
                        break;
                    case "HK716":
                        HashMap<String, String> d_response1 = curActivity.myPrinter.Print_HK716_Slip(docNo, m_slip, null);
                        if (Utils.Map_String(d_response1, "CODE").equalsIgnoreCase("0")) {
                            AskToCutThenContinue(docNo);
                        } else {
                            AbortPrinting("Oops" + Utils.Map_String(d_response1, "MSG"), docNo);
                        }
                        break;
                    case "USB":
                        // This device value is refused. The loop is ended directly, in the same
                        // way as AbortPrinting.
                        ErrorDialog("USB Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!", new MyAppActivity.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                print_line = mySlips.size();
                                FinishSaved(docNo);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                print_line = mySlips.size();
                                FinishSaved(docNo);
                            }
                        });
                        break;
                    case "SUNMI":
                        HashMap<String, String> x_response = curActivity.myPrinter.Print_Woyou_Slip(docNo, m_slip, null);
                        if (Utils.Map_String(x_response, "CODE").equalsIgnoreCase("0")) {
                            AskToCutThenContinue(docNo);
                        } else {
                            AbortPrinting("Oops" + Utils.Map_String(x_response, "MSG"), docNo);
                        }
                        break;
                    default:
                        // An empty device setting asks the user to set up a printer. Any other
                        // value is reported as not supported.
                        if (!GLOBAL_SESSION.PRINTER_DEVICE.isEmpty()) {
                            AbortPrinting("Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!", docNo);

                        } else {
                            AbortPrinting("Please Setup Printer!!", docNo);
                        }
                        break;
                }
            } else {
                //Display-Success.
                SuccessDialog("Done Printing", new MyAppActivity.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        FinishSaved(docNo);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        FinishSaved(docNo);
                    }
                });
            }
        } catch (Exception ex) {
            // Any exception while printing ends the loop through an error dialog and FinishSaved,
            // because the document is already saved.
            ErrorDialog(ex.getMessage(), new MyAppActivity.DialogListenerCallback() {
                @Override
                public void onClose() {
                    FinishSaved(docNo);
                }

                @Override
                public void onError(Throwable throwable) {
                    FinishSaved(docNo);
                }
            });
        }

    }
}
