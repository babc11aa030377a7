/*
 * Binds the settings form in onCreate, fills the printer spinner and then calls LoadValues, which
 * copies each stored value, or GLOBAL_SESSION's default for an unset one, into its view. Save
 * writes every view back under the same keys and Reset clears the whole preferences file; both
 * then go through Done, which reloads GLOBAL_SESSION from the file before finishing. The view
 * fields are set only in onCreate, so LoadValues and Save depend on onCreate having bound them
 * first. Back just finishes, so the caller gets Android's default RESULT_CANCELED with no data.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;

/**
 * Edits the settings GLOBAL_SESSION reads (the "genesis_settings" preferences): server address and
 * code, printer device with its addresses and paper, slip line, ask-to-cut and scanner sound.
 * Extras: USERCODE (shown in the header), SHOW_RESET (true or "Y" shows the reset button).
 * Saving or resetting reloads the settings and returns RESULT_OK with Status "0" and MSG.
 */
public class SettingsActivity extends AppCompatActivity
{
    private static final String TAG = "SettingsActivity";

    /** Printer devices; "" means no printer. */
    private static final String[] PRINTER_DEVICES = {"", "BT", "CPCL_WIFI", "CPCL_USB", "CPCL_BT", "NET", "HK716", "USB", "SUNMI"};

    /**
     * Bound by findViewById in onCreate and used by LoadValues and Save; if onCreate fails before
     * binding them they stay null.
     */
    private EditText edtServerURL, edtServerCode, edtPrinterBTAddress, edtPrinterNetAddress, edtPrinterNetPort,
            edtCPCLWifiAddress, edtCPCLBTAddress, edtCPCLUSBProductId, edtCPCLUSBVendorId, edtCPCLPaperType,
            edtCPCLPaperSize, edtSlipLineChar, edtSlipLineCharTotals;
    private Spinner spPrinterDevice;
    private CheckBox chkAskToCutSlip, chkScannerSound;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try
        {
            String usercode = "";
            boolean showReset = false;
            // getExtras returns null when the intent carries no extras, which leaves the header
            // plain and the reset button hidden.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                if (extras.containsKey("USERCODE"))
                    usercode = extras.getString("USERCODE", "");
                // SHOW_RESET may arrive as a Boolean or as text: Boolean.TRUE or any case of "Y"
                // shows the button, but the text "true" does not, because text is only compared
                // with "Y". When the key is absent, get returns null and String.valueOf gives
                // "null", so the button stays hidden.
                Object reset = extras.get("SHOW_RESET");
                showReset = Boolean.TRUE.equals(reset) || "Y".equalsIgnoreCase(String.valueOf(reset));
            }

            TextView txtHeader = findViewById(R.id.txtHeader);
            // Without a user code the header keeps the title from the layout.
            if (usercode != null && !usercode.isEmpty())
                txtHeader.setText(getString(R.string.settings_title) + " - " + usercode);

            edtServerURL = findViewById(R.id.edtServerURL);
            edtServerCode = findViewById(R.id.edtServerCode);
            spPrinterDevice = findViewById(R.id.spPrinterDevice);
            edtPrinterBTAddress = findViewById(R.id.edtPrinterBTAddress);
            edtPrinterNetAddress = findViewById(R.id.edtPrinterNetAddress);
            edtPrinterNetPort = findViewById(R.id.edtPrinterNetPort);
            edtCPCLWifiAddress = findViewById(R.id.edtCPCLWifiAddress);
            edtCPCLBTAddress = findViewById(R.id.edtCPCLBTAddress);
            edtCPCLUSBProductId = findViewById(R.id.edtCPCLUSBProductId);
            edtCPCLUSBVendorId = findViewById(R.id.edtCPCLUSBVendorId);
            edtCPCLPaperType = findViewById(R.id.edtCPCLPaperType);
            edtCPCLPaperSize = findViewById(R.id.edtCPCLPaperSize);
            edtSlipLineChar = findViewById(R.id.edtSlipLineChar);
            edtSlipLineCharTotals = findViewById(R.id.edtSlipLineCharTotals);
            chkAskToCutSlip = findViewById(R.id.chkAskToCutSlip);
            chkScannerSound = findViewById(R.id.chkScannerSound);

            // The clone leaves PRINTER_DEVICES untouched, so index 0 still stores "" while the
            // list shows a readable label; spinner positions equal PRINTER_DEVICES indices, which
            // LoadValues and Save rely on.
            String[] labels = PRINTER_DEVICES.clone();
            labels[0] = getString(R.string.settings_no_printer);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spPrinterDevice.setAdapter(adapter);

            Button btnBack = findViewById(R.id.btnBack);
            // Back sets no result, so the caller receives RESULT_CANCELED and nothing is stored or
            // reloaded.
            btnBack.setOnClickListener(v -> finish());
            Button btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(v -> Save());
            Button btnReset = findViewById(R.id.btnReset);
            // GONE also frees the button's space in the layout.
            btnReset.setVisibility(showReset ? Button.VISIBLE : Button.GONE);
            btnReset.setOnClickListener(v -> Reset());

            // Runs last because it writes into the views bound above.
            LoadValues();
        }
        catch (Exception e)
        {
            // A failure here leaves the screen open with whatever was bound; the toast reuses the
            // save-failed text.
            Log.e(TAG, "Could not open the settings", e);
            Toast.makeText(this, getString(R.string.settings_save_failed), Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getSettings()
    {
        // The file named by GLOBAL_SESSION.SETTINGS_PREFS, which Done makes GLOBAL_SESSION reload;
        // MODE_PRIVATE limits it to this app.
        return getSharedPreferences(GLOBAL_SESSION.SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    /** Shows the stored settings, or the defaults GLOBAL_SESSION uses for unset ones. */
    private void LoadValues()
    {
        SharedPreferences prefs = getSettings();
        edtServerURL.setText(prefs.getString("SERVER_URL", ""));
        edtServerCode.setText(prefs.getString("SERVER_CODE", ""));
        // The stored device code is matched to a spinner position case-insensitively: a stored
        // "bt" selects index 1, and an unknown or empty code leaves position 0, no printer.
        String device = prefs.getString("PRINTER_DEVICE", "");
        int position = 0;
        for (int i = 0; i < PRINTER_DEVICES.length; i++)
        {
            if (PRINTER_DEVICES[i].equalsIgnoreCase(device))
                position = i;
        }
        spPrinterDevice.setSelection(position);
        edtPrinterBTAddress.setText(prefs.getString("PRINTER_BT_ADDRESS", ""));
        edtPrinterNetAddress.setText(prefs.getString("PRINTER_NET_ADDRESS", ""));
        // The port is kept as text, so an unset port shows DEFAULT_NET_PORT turned into a string.
        edtPrinterNetPort.setText(prefs.getString("PRINTER_NET_PORT", String.valueOf(GLOBAL_SESSION.DEFAULT_NET_PORT)));
        edtCPCLWifiAddress.setText(prefs.getString("PRINTER_CPCL_WIFI_ADDRESS", ""));
        edtCPCLBTAddress.setText(prefs.getString("PRINTER_CPCL_BT_ADDRESS", ""));
        edtCPCLUSBProductId.setText(prefs.getString("PRINTER_CPCL_USB_PRODUCTID", ""));
        edtCPCLUSBVendorId.setText(prefs.getString("PRINTER_CPCL_USB_VENDORID", ""));
        edtCPCLPaperType.setText(prefs.getString("PRINTER_CPCL_PAPER_TYPE", ""));
        edtCPCLPaperSize.setText(prefs.getString("PRINTER_CPCL_PAPER_SIZE", ""));
        edtSlipLineChar.setText(prefs.getString("SLIP_LINE_CHAR", GLOBAL_SESSION.DEFAULT_SLIP_LINE_CHAR));
        edtSlipLineCharTotals.setText(prefs.getString("SLIP_LINE_CHAR_TOTALS", String.valueOf(GLOBAL_SESSION.DEFAULT_SLIP_LINE_CHAR_TOTALS)));
        // Unset, ask-to-cut starts off and the scanner sound starts on.
        chkAskToCutSlip.setChecked(prefs.getBoolean("ASK_TO_CUT_SLIP", false));
        chkScannerSound.setChecked(prefs.getBoolean("SCANNER_SoundEffect", true));
    }

    private void Save()
    {
        try
        {
            SharedPreferences.Editor editor = getSettings().edit();
            editor.putString("SERVER_URL", text(edtServerURL));
            editor.putString("SERVER_CODE", text(edtServerCode));
            // getSelectedItemPosition gives -1 when nothing is selected; Math.max turns that into
            // index 0, which stores "" for no printer.
            editor.putString("PRINTER_DEVICE", PRINTER_DEVICES[Math.max(0, spPrinterDevice.getSelectedItemPosition())]);
            editor.putString("PRINTER_BT_ADDRESS", text(edtPrinterBTAddress));
            editor.putString("PRINTER_NET_ADDRESS", text(edtPrinterNetAddress));
            // The port is saved as trimmed text with no number check.
            editor.putString("PRINTER_NET_PORT", text(edtPrinterNetPort));
            editor.putString("PRINTER_CPCL_WIFI_ADDRESS", text(edtCPCLWifiAddress));
            editor.putString("PRINTER_CPCL_BT_ADDRESS", text(edtCPCLBTAddress));
            editor.putString("PRINTER_CPCL_USB_PRODUCTID", text(edtCPCLUSBProductId));
            editor.putString("PRINTER_CPCL_USB_VENDORID", text(edtCPCLUSBVendorId));
            editor.putString("PRINTER_CPCL_PAPER_TYPE", text(edtCPCLPaperType));
            editor.putString("PRINTER_CPCL_PAPER_SIZE", text(edtCPCLPaperSize));
            // The line character is not trimmed: a space is a valid choice.
            editor.putString("SLIP_LINE_CHAR", edtSlipLineChar.getText() == null ? "" : edtSlipLineChar.getText().toString());
            editor.putString("SLIP_LINE_CHAR_TOTALS", text(edtSlipLineCharTotals));
            editor.putBoolean("ASK_TO_CUT_SLIP", chkAskToCutSlip.isChecked());
            editor.putBoolean("SCANNER_SoundEffect", chkScannerSound.isChecked());
            // commit writes before it returns, so the reload in Done reads the values just saved.
            editor.commit();
            Done(getString(R.string.settings_saved));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not save the settings", e);
            Toast.makeText(this, getString(R.string.settings_save_failed), Toast.LENGTH_LONG).show();
        }
    }

    private void Reset()
    {
        try
        {
            // clear removes every key in this file, so later reads fall back to the defaults
            // LoadValues and GLOBAL_SESSION use.
            getSettings().edit().clear().commit();
            Done(getString(R.string.settings_reset_done));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not reset the settings", e);
            Toast.makeText(this, getString(R.string.settings_save_failed), Toast.LENGTH_LONG).show();
        }
    }

    /** Applies the stored settings to the session and returns to the caller. */
    private void Done(String message)
    {
        // The session takes the stored values here, before the result reaches the caller.
        GLOBAL_SESSION.ReloadSettings(this, new LOCAL_SESSION(this));
        Intent result = new Intent();
        // Status is "0" for both save and reset; only MSG tells them apart.
        result.putExtra("Status", "0");
        result.putExtra("MSG", message);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private static String text(EditText edt)
    {
        // Every field but the line character goes through here, so leading and trailing spaces are
        // dropped.
        return edt.getText() == null ? "" : edt.getText().toString().trim();
    }
}
