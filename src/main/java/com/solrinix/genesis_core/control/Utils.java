/*
 * Static helpers shared across the module, used by screens and slip builders alike. The number
 * helpers format with US symbols and round HALF_UP, so amounts read the same on any device locale,
 * and the three padding helpers all build their filler through fill. InputBox answers
 * asynchronously through BoxListenerCallback and never by return value. The OpenPDF overloads
 * funnel into the File overload: a String becomes a URL or a File, and a remote URL is downloaded
 * on a background thread into the cache folder, checked to start with %PDF and opened back on the
 * UI thread, with failures reported through activity.ErrorDialog.
 */
package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TrolleyItem;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * genesis_core's shared helpers: dialogs, text and number formatting for screens and slips, map
 * and JSON look-ups, device checks, PDF opening and the registration / sign-in checks.
 */
public final class Utils
{
    private static final String TAG = "Utils";

    /** A day as the ERP server takes it (e.g. the promotions' "today"). */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** An accounting period: year and month, e.g. 202405. */
    public static final SimpleDateFormat APFormat = new SimpleDateFormat("yyyyMM", Locale.US);

    /**
     * Subfolder of the cache directory that downloads go to; pdfName picks the file name inside
     * it, so a later download of the same path overwrites the earlier one.
     */
    private static final String PDF_DIR = "pdf";

    /** The answer of InputBox: key 0 is "0" for OK (key 1 holds the text) and "1" for Cancel. */
    public interface BoxListenerCallback
    {
        /**
         * Called from a button click on the UI thread for both OK and Cancel; key 0 tells them
         * apart.
         */
        void onActionComplete(SparseArray<String> result);

        /**
         * Called from InputBox's catch when building or showing the dialog threw, so no OK or
         * Cancel answer follows.
         */
        void onActionError(Throwable e);
    }

    private Utils()
    {
    }

    //region Dialogs
    /** An OK dialog with an HTML message; type 1 is an error, anything else information. Not shown yet. */
    public static AlertDialog MessageDialog(Context context, String title, String message, int type)
    {
        // Both texts pass through fromHtml, so null shows as empty and markup such as <b> is
        // rendered; OK only dismisses, with no listener told.
        return new AlertDialog.Builder(context)
                .setTitle(fromHtml(title))
                .setMessage(fromHtml(message))
                .setIcon(type == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
    }

    /** Asks for one line of text, pre-filled with value. */
    public static void InputBox(MyAppActivity activity, String title, String prompt, String value, BoxListenerCallback listener)
    {
        try
        {
            // Declared final so the button lambdas can read what was typed.
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);
            input.setHint(prompt);
            input.setText(value == null ? "" : value);
            // Focusing selects the pre-filled value, so the first key typed replaces it.
            input.setSelectAllOnFocus(true);
            LinearLayout frame = new LinearLayout(activity);
            // 20 dp turned into pixels, e.g. density 2.0 gives 40 px at the sides and 20 px on
            // top.
            int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
            frame.setPadding(pad, pad / 2, pad, 0);
            frame.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Not cancelable, so back or an outside tap cannot close it; only OK or Cancel ends
            // it, and both reach the listener.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(fromHtml(title))
                    .setMessage(fromHtml(prompt))
                    .setView(frame)
                    .setCancelable(false)
                    .setPositiveButton("OK", (d, which) -> {
                        SparseArray<String> result = new SparseArray<>();
                        result.put(0, "0");
                        // The typed text is trimmed, so "  12 " comes back as "12" and an
                        // all-space entry comes back empty with code "0".
                        result.put(1, input.getText().toString().trim());
                        listener.onActionComplete(result);
                    })
                    .setNegativeButton("Cancel", (d, which) -> {
                        SparseArray<String> result = new SparseArray<>();
                        result.put(0, "1");
                        // Cancel still fills key 1, so Number_Map_String readers get "" and never
                        // null.
                        result.put(1, "");
                        listener.onActionComplete(result);
                    })
                    .create();
            // The keyboard is requested from the show listener, so the field is on screen when it
            // takes focus.
            dialog.setOnShowListener(d -> showKeyboardFrom(activity, input));
            dialog.show();
        }
        catch (Exception e)
        {
            Log.e(TAG, "InputBox failed", e);
            // Errors reach the listener instead of being thrown, so callers must handle
            // onActionError to learn that no answer will come.
            listener.onActionError(e);
        }
    }
    //endregion

    //region Text
    public static Spanned fromHtml(String html)
    {
        // LEGACY mode separates block elements such as <p> with blank lines; null is read as empty
        // text.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** The value at key, or "" when the map is null or has no value there. */
    public static String Number_Map_String(SparseArray<String> map, int key)
    {
        if (map == null)
            return "";
        String value = map.get(key);
        return value == null ? "" : value;
    }

    /**
     * Same null-to-empty rule as Number_Map_String, for string-keyed maps such as the printer's
     * CODE/MSG result.
     */
    public static String Map_String(Map<String, String> map, String key)
    {
        if (map == null)
            return "";
        String value = map.get(key);
        return value == null ? "" : value;
    }

    public static String JSON_String(JSONObject object, String key)
    {
        // isNull is checked first because optString would give the text "null" for a JSON null;
        // e.g. {"A":null} gives "" here.
        if (object == null || !object.has(key) || object.isNull(key))
            return "";
        return object.optString(key, "");
    }

    public static int JSON_Int(JSONObject object, String key)
    {
        // optInt also converts numeric strings, so "12" gives 12 and "12.7" gives 12; other text
        // falls back to 0.
        if (object == null || !object.has(key) || object.isNull(key))
            return 0;
        return object.optInt(key, 0);
    }

    /** The code of a "CODE - Description" spinner entry. */
    public static String StripCode(String text)
    {
        if (text == null)
            return "";
        // Cut at the first " - ", so "A-1 - Apples - red" gives "A-1"; text without the separator
        // is only trimmed.
        int cut = text.indexOf(" - ");
        return (cut >= 0 ? text.substring(0, cut) : text).trim();
    }

    /**
     * Repeats text count times, e.g. ("-", 3) gives "---"; a zero or negative count gives "".
     */
    public static String CharReplicate(String text, int count)
    {
        StringBuilder sb = new StringBuilder();
        if (text == null || text.isEmpty())
            return "";
        for (int i = 0; i < count; i++)
            sb.append(text);
        return sb.toString();
    }

    /** value right-aligned in width columns (filled on the left with pad), cut when longer. */
    public static String FullSizeString(String value, String pad, int width)
    {
        // E.g. ("42", " ", 5) gives "   42", while ("123456", " ", 4) keeps the leading "1234", so
        // an over-long amount loses its right-hand digits.
        if (width <= 0)
            return "";
        String text = value == null ? "" : value;
        if (text.length() >= width)
            return text.substring(0, width);
        return fill(pad, width - text.length()) + text;
    }

    /** value left-aligned in width columns (filled on the right with pad), cut when longer. */
    public static String FullSizeString_END(String value, String pad, int width)
    {
        if (width <= 0)
            return "";
        String text = value == null ? "" : value;
        if (text.length() >= width)
            return text.substring(0, width);
        // E.g. ("Milk", ".", 7) gives "Milk..."; text as long as width comes back unchanged.
        return text + fill(pad, width - text.length());
    }

    /** value centred in width columns, cut when longer. */
    public static String FullSizeString_CENTER(String value, String pad, int width)
    {
        if (width <= 0)
            return "";
        String text = value == null ? "" : value;
        if (text.length() >= width)
            return text.substring(0, width);
        // Odd spare goes to the right: ("ab", "*", 5) has 3 spare, 1 on the left and 2 on the
        // right, giving "*ab**".
        int left = (width - text.length()) / 2;
        return fill(pad, left) + text + fill(pad, width - text.length() - left);
    }

    private static String fill(String pad, int count)
    {
        // A null or empty pad falls back to a space, which keeps the loop from never ending; a
        // multi-character pad is repeated and the last copy cut, e.g. ("ab", 3) gives "aba".
        String unit = (pad == null || pad.isEmpty()) ? " " : pad;
        StringBuilder sb = new StringBuilder();
        while (sb.length() < count)
            sb.append(unit);
        return sb.substring(0, count);
    }

    /** Printer bytes as a string, one char per byte (the slips are cp1252). */
    public static String Cp1252String(byte[] data)
    {
        if (data == null)
            return "";
        // Decodes with the charset MyPrinter encodes with, so 7-bit ESC/POS command bytes placed
        // in a slip String come back as the same bytes when sent.
        return new String(data, Charset.forName("windows-1252"));
    }
    //endregion

    //region Numbers
    /** Rounds half away from zero; digits is the number of decimals (a negative count means the same, as in -2). */
    public static float sg_RoundTo(float value, int digits)
    {
        if (Float.isNaN(value) || Float.isInfinite(value))
            return value;
        // Float.toString gives the shortest decimal that reads back as this float, so the decimal
        // the user sees is rounded rather than its slightly different binary value; the result is
        // then the nearest float to that decimal.
        return new BigDecimal(Float.toString(value)).setScale(Math.abs(digits), RoundingMode.HALF_UP).floatValue();
    }

    public static float sg_RoundTo(double value, int digits)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return (float) value;
        // Same rule for doubles, narrowed to float only after rounding, e.g. (1.005, 2) rounds the
        // text "1.005" to 1.01.
        return new BigDecimal(Double.toString(value)).setScale(Math.abs(digits), RoundingMode.HALF_UP).floatValue();
    }

    /** An amount with two decimals, e.g. 30.00. */
    public static String formatDecimal(float value)
    {
        return decimals(2).format(value);
    }

    public static String formatDecimal(int value)
    {
        return decimals(2).format(value);
    }

    /**
     * A count of 0 or less gives a whole number, e.g. (3.6f, 0) gives "4".
     */
    public static String formatDecimal(float value, int decimals)
    {
        return decimals(decimals).format(value);
    }

    /** A quantity or weight with up to three decimals and no trailing zeros, e.g. 2.5; String2Float reads it back. */
    public static String formatWeight(float value)
    {
        // US symbols keep '.' as the separator, e.g. 2.5f gives "2.5", 3f gives "3" and 0.1234f
        // gives "0.123".
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatWeight(int value)
    {
        return String.valueOf(value);
    }

    private static DecimalFormat decimals(int count)
    {
        // The pattern is built from count, e.g. 2 gives "0.00" and 0 gives "0", so amounts under
        // one still show a leading digit, as in 0.50.
        StringBuilder pattern = new StringBuilder("0");
        if (count > 0)
        {
            pattern.append('.');
            for (int i = 0; i < count; i++)
                pattern.append('0');
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 2.5 prints as 3 at no decimals,
        // matching sg_RoundTo.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    public static float String2Float(String text)
    {
        // Null, blank or non-numeric text all give 0, the same as "0" itself.
        if (text == null)
            return 0;
        try
        {
            return Float.parseFloat(text.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static int String2Int(String text)
    {
        if (text == null)
            return 0;
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            try
            {
                // A decimal such as "12.9" fails Integer.parseInt and is read again as a double,
                // then truncated toward zero to 12 ("-12.9" gives -12); values outside int range
                // clamp to Integer.MAX_VALUE or MIN_VALUE through the cast.
                return (int) Double.parseDouble(text.trim());
            }
            catch (NumberFormatException ex)
            {
                return 0;
            }
        }
    }
    //endregion

    //region Device
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is reported as offline.
        if (cm == null)
            return false;
        // Only the active default network is checked; connected means a network link exists, not
        // that any server answers.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context)
    {
        // Masks the size bits out of screenLayout; LARGE and XLARGE count as tablets, NORMAL and
        // SMALL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void showKeyboardFrom(Context context, View view)
    {
        if (view == null)
            return;
        // Focus comes first because showSoftInput acts on the view that has input focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String getMyVersion(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the package declares none; "" is returned then, as on
            // any lookup failure.
            return info.versionName == null ? "" : info.versionName;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read the app version", e);
            return "";
        }
    }

    /** A colour resource as "#RRGGBB" for HTML text. */
    public static String getColorHex(Context context, int colorRes)
    {
        // The mask drops the alpha byte, e.g. 0xFF1E88E5 becomes "#1E88E5", and %06X keeps leading
        // zeros as in "#0000FF".
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
    }

    public static UsbDevice getUSB_Device(Context context, int productId, int vendorId)
    {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null)
            return null;
        // The first attached device matching both ids wins, else null; note the parameter order is
        // product id, then vendor id.
        for (UsbDevice device : manager.getDeviceList().values())
        {
            if (device.getProductId() == productId && device.getVendorId() == vendorId)
                return device;
        }
        return null;
    }

    /** The Sunmi printer's barcode symbology for a code: EAN-13, EAN-8, UPC-A for such digit strings, else CODE128. */
    public static int getSumniBarcodeSymbology(String code)
    {
        // Only all-digit codes of length 13, 8 or 12 get their own symbology; "5901234123457"
        // gives 2, while "ABC-1" or a 10-digit code falls back to 8, the CODE128 number in
        // PrinterCommands' list.
        if (code != null && code.matches("\\d+"))
        {
            switch (code.length())
            {
                case 13: return 2;
                case 8: return 3;
                case 12: return 0;
                default: break;
            }
        }
        return 8;
    }

    public static void addShortcut(Activity activity, Class<?> target, String name, int iconRes)
    {
        try
        {
            Intent launch = new Intent(activity, target);
            launch.setAction(Intent.ACTION_MAIN);
            // From API 26 the shortcut is pinned through ShortcutManager; older launchers are sent
            // the INSTALL_SHORTCUT broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
                // Returns quietly when the launcher cannot pin shortcuts; the user sees nothing.
                if (manager == null || !manager.isRequestPinShortcutSupported())
                    return;
                // name is also the shortcut id, so two shortcuts with the same name share one id.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, name)
                        .setShortLabel(name)
                        .setIcon(Icon.createWithResource(activity, iconRes))
                        .setIntent(launch)
                        .build();
                manager.requestPinShortcut(shortcut, null);
            }
            else
            {
                Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
                install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, iconRes));
                activity.sendBroadcast(install);
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged; the caller gets no result either way.
            Log.e(TAG, "Could not add the shortcut", e);
        }
    }

    /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult with request code 1. */
    public static void workPermissions(Activity activity, String[] permissions)
    {
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }
    //endregion

    //region Session and registration
    /** A user is signed in for this module (an empty module accepts any). */
    public static boolean isSigned(LOCAL_SESSION session, String module)
    {
        // A null session or an empty USERCODE means nobody is signed in, and USERCODE must not be
        // null; the module match ignores case, so "pos" matches APP_MODULE "POS".
        if (session == null || session.USERCODE.isEmpty())
            return false;
        return module == null || module.isEmpty() || module.equalsIgnoreCase(session.APP_MODULE);
    }

    /** True only when the registration the licence server issued is stored for this app. */
    public static boolean is_registerd(String appId)
    {
        // Only the file's existence and a non-zero length are checked; its contents are not read
        // here.
        File registration = new File(GLOBAL_SESSION.SYSTEM_DIR, appId + ".reg");
        return registration.isFile() && registration.length() > 0;
    }
    //endregion

    //region Database
    public static String getCursorString(Cursor cursor, String column)
    {
        // A column missing from the query (index -1) gives "" instead of an exception, and so does
        // SQL NULL.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index))
            return "";
        return cursor.getString(index);
    }

    public static int getCursorINT(Cursor cursor, String column)
    {
        // Same rule as getCursorString, with 0 for a missing column or NULL.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index))
            return 0;
        return cursor.getInt(index);
    }
    //endregion

    //region Trolley
    /**
     * A new trolley line for a stock item. vatRate is the company's VAT rate in percent (company
     * parameter 3); priceText "E" prices the line exclusive of VAT, anything else inclusive.
     */
    public static TrolleyItem GetTrolleyItem(StkMaster stock, String vatRate, String priceText, String txtp, float quantity)
    {
        // Identity, stock and cost fields are copied from the stock row, with cost decimals fixed
        // at 2 and quantity decimals at 3.
        TrolleyItem item = new TrolleyItem();
        item.setCO(GLOBAL_SESSION.ACCOUNT_COMPANY);
        item.setBranch(GLOBAL_SESSION.ACCOUNT_BRANCH);
        item.setStockCode(stock.StockCode);
        item.setLinkCode(stock.LinkCode);
        item.setBarcode(stock.Barcode);
        item.setDescription1(stock.Description1);
        item.setPackSize(stock.PackSize);
        item.setUnits(stock.Units);
        item.SuppCode = stock.SupplierCode;
        item.setScaleItem(stock.ScaleItem);
        item.setStatus(stock.Status);
        item.setStockType(stock.StockType);
        item.setVariant(stock.Variant);
        item.setSellDecimal(stock.SellDecimal);
        item.setCostDecimal(2);
        item.setQtyDecimal(3);
        item.setOnHand(stock.OnHand);
        item.SIZEGRPCODE = stock.SIZEGRPCODE;
        // SIZEGRPCODE must not be null; an empty group code marks the item as not sized.
        item.SizeItem = stock.SIZEGRPCODE.isEmpty() ? "N" : "Y";
        item.COLORCODE = stock.COLORCODE;
        item.setWH(stock.WH);
        item.setCostExcl(stock.CostExcl);
        item.setCostIncl(stock.CostIncl);
        // Average cost starts equal to the current cost.
        item.setAvgCostExcl(stock.CostExcl);
        item.setAvgCostIncl(stock.CostIncl);
        item.setEditable("Y");
        item.setChangeSelling("N");
        item.setTrueMiscItem("N");
        item.setPromotion("N");
        // A transaction type containing CRN in any case, e.g. "crn" or "POS_CRN", books the line
        // as credit "C"; anything else, null included, is debit "D".
        item.setDRCR(txtp != null && txtp.toUpperCase().contains("CRN") ? "C" : "D");

        float rate = String2Float(vatRate);
        // When the rate text is missing, zero or non-numeric, the rate is derived from the stock
        // prices: Incl 115 and Excl 100 give (1.15 - 1) × 100 = 15.00; zero or equal prices leave
        // 0.
        if (rate <= 0 && stock.Excl > 0 && stock.Incl > stock.Excl)
            rate = sg_RoundTo((stock.Incl / stock.Excl - 1) * 100, 2);
        item.setVATRate(rate);

        // Incl, Excl and their 01 and Old copies all start equal to the stock prices.
        item.setIncl(stock.Incl);
        item.setExcl(stock.Excl);
        item.setIncl01(stock.Incl);
        item.setExcl01(stock.Excl);
        item.setOldIncl(stock.Incl);
        item.setOldExcl(stock.Excl);
        // Only "E" in either case selects exclusive; null or "I" gives the inclusive price, e.g.
        // Incl 115 and Excl 100 give 100 for "e" and 115 otherwise.
        boolean exclusive = priceText != null && priceText.equalsIgnoreCase("E");
        item.setPrice(exclusive ? stock.Excl : stock.Incl);
        item.setPrice01(exclusive ? stock.Excl : stock.Incl);
        item.setOldPrice(exclusive ? stock.Excl : stock.Incl);
        item.setQuantity(quantity);
        return item;
    }
    //endregion

    //region Images and files
    public static void DisplayImage(Context context, String url, ImageView view)
    {
        try
        {
            // Glide loads asynchronously, so only errors thrown while starting the request are
            // caught; fetch failures are not seen here.
            Glide.with(context).load(url).into(view);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not display the image", e);
        }
    }

    /** Downloads the PDF at url into the cache folder (a file: URL is opened as it is), then opens it. */
    public static void OpenPDF(MyAppActivity activity, URL url, ActivityResultLauncher<Intent> launcher)
    {
        // A file: URL skips the download and its path is opened directly.
        if ("file".equalsIgnoreCase(url.getProtocol()))
        {
            OpenPDF(activity, new File(url.getPath()), launcher);
            return;
        }
        // The name comes from the URL path alone, so two addresses with the same last segment
        // share one cache file.
        final File target = new File(new File(activity.getCacheDir(), PDF_DIR), pdfName(url));
        // The status view goes up before the thread starts and is cleared on the UI thread in both
        // outcomes.
        activity.StatusView(true, "Downloading <b>" + target.getName() + "</b>...");
        // HttpURLConnection may not run on the main thread, so the download gets its own thread
        // and all UI calls go back through runOnUiThread.
        new Thread(() -> {
            try
            {
                download(url, target);
                // After a successful download the File overload opens it and repeats its own file
                // check.
                activity.runOnUiThread(() -> {
                    activity.StatusView(false, "");
                    OpenPDF(activity, target, launcher);
                });
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not download the PDF", e);
                activity.runOnUiThread(() -> {
                    activity.StatusView(false, "");
                    // The error passes through UserMessage, so a server MESSAGE from serverMessage
                    // is shown as it is and a timeout gets the timeout sentence.
                    activity.ErrorDialog(UserMessage.friendly(e));
                });
            }
        }, "OpenPDF").start();
    }

    /** path is a saved file (or an http(s) address, which is downloaded first). */
    public static void OpenPDF(MyAppActivity activity, String path, ActivityResultLauncher<Intent> launcher)
    {
        String location = path == null ? "" : path.trim();
        if (location.startsWith("http://") || location.startsWith("https://"))
        {
            try
            {
                OpenPDF(activity, new URL(location), launcher);
                return;
            }
            catch (IOException e)
            {
                // A malformed address (MalformedURLException is an IOException) is logged and
                // falls through to the file branch, which reports the document as not found.
                Log.e(TAG, "Bad PDF address", e);
            }
        }
        OpenPDF(activity, new File(location), launcher);
    }

    public static void OpenPDF(MyAppActivity activity, String path)
    {
        // With no launcher the viewer is started with startActivity.
        OpenPDF(activity, path, null);
    }

    /** Shows the PDF file with a viewer app, through launcher when given, else startActivity. */
    public static void OpenPDF(MyAppActivity activity, File file, ActivityResultLauncher<Intent> launcher)
    {
        try
        {
            // A zero-byte file counts as missing.
            if (!file.isFile() || file.length() == 0)
            {
                activity.ErrorDialog("The document <b>" + file.getName() + "</b> could not be found.");
                return;
            }
            Uri uri;
            try
            {
                // The authority must match a provider declared for this package with the suffix
                // ".genesis_core.fileprovider" and a path covering the file; otherwise
                // getUriForFile throws IllegalArgumentException.
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".genesis_core.fileprovider", file);
            }
            catch (IllegalArgumentException e)
            {
                // No FileProvider for this place: fall back to a plain file Uri.
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Lets the viewer app read a content: Uri it would otherwise have no access to.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (launcher != null)
                launcher.launch(intent);
            else
                activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "No PDF viewer", e);
            activity.ErrorDialog("No app that can open PDF documents is installed.");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not open the PDF", e);
            activity.ErrorDialog(UserMessage.friendly(e));
        }
    }

    private static String pdfName(URL url)
    {
        String path = url.getPath();
        // Last path segment with other characters turned to "_", e.g. "/docs/Inv(12).PDF" gives
        // "Inv_12_.PDF"; a path ending in "/" yields "" and becomes "document".
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty())
            name = "document";
        // The extension check ignores case, so "Inv_12_.PDF" keeps its name while "report" becomes
        // "report.pdf".
        return name.toLowerCase(Locale.US).endsWith(".pdf") ? name : name + ".pdf";
    }

    private static void download(URL url, File target) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 15 s to connect and 60 s per read, so a stalled server ends in SocketTimeoutException
        // instead of holding the thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        try
        {
            int code = connection.getResponseCode();
            // For 4xx and 5xx answers the error stream holds the server's body; it can be null,
            // which is read as an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            // Judged by content and not by Content-Type: the body must begin with "%PDF", so a 200
            // answer holding JSON or HTML is rejected.
            boolean isPdf = body.length >= 4 && body[0] == '%' && body[1] == 'P' && body[2] == 'D' && body[3] == 'F';
            if (code >= 400 || !isPdf)
                throw new IOException(serverMessage(code, body));
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                throw new IOException("The folder " + dir + " could not be created.");
            // The whole body is held in memory and written at once; FileOutputStream replaces any
            // earlier file of that name.
            try (OutputStream out = new FileOutputStream(target))
            {
                out.write(body);
            }
        }
        finally
        {
            // Runs on every path, including the thrown IOException ones.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        // try-with-resources closes the stream passed in, so callers must not use it afterwards.
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; with an 8192-byte buffer it never returns 0, so
            // the loop ends only there.
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The server's own MESSAGE when it answered with JSON instead of a PDF. */
    private static String serverMessage(int code, byte[] body)
    {
        // The body is read as UTF-8 JSON; a non-empty MESSAGE field wins, e.g. {"MESSAGE":"Invoice
        // not found"} shows that text, while HTML or a blank MESSAGE leads to the generic
        // sentence.
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try
        {
            String message = JSON_String(new JSONObject(text), "MESSAGE");
            if (!message.isEmpty())
                return message;
        }
        catch (Exception ignored)
        {
        }
        // Also reached on HTTP 200 when the body was not a PDF, so the text can read "(HTTP 200)".
        return "The server did not return a PDF document (HTTP " + code + ").";
    }
    //endregion
}
