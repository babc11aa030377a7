package com.solrinix.genesis_core.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.solrinix.genesis_core.model.MyAppActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import cpcl.PrinterHelper;
import hk716.HK716Printer;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Sends slips to the configured printer. Every call returns {"CODE", "MSG"}: CODE "0" when the
 * slip was handed to the printer, "-1" otherwise with the reason in MSG (callers show "Oops" + MSG).
 * Slips are text holding ESC/POS commands; they are sent as Windows-1252 bytes.
 */
public class MyPrinter
{
    private static final String TAG = "MyPrinter";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int TASK_TIMEOUT_MS = 30000;
    private static final int CPCL_DOTS_PER_MM = 8;
    private static final int CPCL_DEFAULT_WIDTH_MM = 80;
    private static final int CPCL_DEFAULT_HEIGHT_MM = 300;
    public static final Charset SLIP_CHARSET = Charset.forName("windows-1252");

    private final MyAppActivity activity;
    private IWoyouService woyouService;
    private final ICallback callback;

    public MyPrinter(MyAppActivity activity, IWoyouService woyouService, ICallback callback)
    {
        this.activity = activity;
        this.woyouService = woyouService;
        this.callback = callback;
    }

    /**
     * Starts the page on the open CPCL port. paperSize is "W" or "WxH" in mm (80, 58x40...), no
     * height meaning continuous paper; paperType "LABEL" feeds to the next label after printing.
     */
    public HashMap<String, String> SetCPCL_PaperSize(String paperType, String paperSize)
    {
        int widthMm = CPCL_DEFAULT_WIDTH_MM;
        int heightMm = CPCL_DEFAULT_HEIGHT_MM;
        try
        {
            String[] parts = paperSize.toLowerCase().split("x");
            if (!parts[0].trim().isEmpty())
            {
                widthMm = Integer.parseInt(parts[0].trim());
            }
            if (parts.length > 1)
            {
                heightMm = Integer.parseInt(parts[1].trim());
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "SetCPCL_PaperSize: paper size [" + paperSize + "] not understood, using " + widthMm + "x" + heightMm, ex);
        }
        if (PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(heightMm * CPCL_DOTS_PER_MM), "1") < 0)
        {
            return Result("-1", ", the CPCL printer port is not open");
        }
        PrinterHelper.PageWidth(String.valueOf(widthMm * CPCL_DOTS_PER_MM));
        if ("LABEL".equalsIgnoreCase(paperType))
        {
            PrinterHelper.Form();
        }
        return Result("0", "Ready");
    }

    /** Sends data to the Bluetooth printer at GLOBAL_SESSION.PRINTER_BT_ADDRESS (serial port profile). */
    public HashMap<String, String> BTPrintData(byte[] data)
    {
        return RunOffMain("BT", () ->
        {
            String address = GLOBAL_SESSION.PRINTER_BT_ADDRESS;
            if (address == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase()))
            {
                return Result("-1", ", no valid Bluetooth printer address [" + address + "]");
            }
            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled())
            {
                return Result("-1", ", Bluetooth is not available");
            }
            BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase());
            try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID))
            {
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
            }
            return Result("0", "Printed");
        });
    }

    /**
     * Sends the slip over a raw TCP connection to the network printer at
     * GLOBAL_SESSION.PRINTER_NET_ADDRESS, port GLOBAL_SESSION.PRINTER_NET_PORT. extra, when not
     * null, is sent after the slip.
     */
    public HashMap<String, String> Print_Raw_Slip(String ID, StringBuilder slip, byte[] extra)
    {
        return RunOffMain(ID, () ->
        {
            String host = GLOBAL_SESSION.PRINTER_NET_ADDRESS == null ? "" : GLOBAL_SESSION.PRINTER_NET_ADDRESS.trim();
            int port = GLOBAL_SESSION.PRINTER_NET_PORT;
            if (host.isEmpty())
            {
                return Result("-1", ", no network printer address is set");
            }
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                out.write(slip.toString().getBytes(SLIP_CHARSET));
                if (extra != null)
                {
                    out.write(extra);
                }
                out.flush();
            }
            return Result("0", "Printed");
        });
    }

    /** Sends the slip to the HK716 terminal's built-in printer. extra, when not null, follows the slip. */
    public HashMap<String, String> Print_HK716_Slip(String ID, StringBuilder slip, byte[] extra)
    {
        try
        {
            byte[] body = slip.toString().getBytes(SLIP_CHARSET);
            byte[] data = body;
            if (extra != null)
            {
                data = new byte[body.length + extra.length];
                System.arraycopy(body, 0, data, 0, body.length);
                System.arraycopy(extra, 0, data, body.length, extra.length);
            }
            HK716Printer.write(data);
            return Result("0", "Printed");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Print_HK716_Slip[" + ID + "]: " + ex.getMessage(), ex);
            return Result("-1", ", " + ex.getMessage());
        }
    }

    /** Sends the slip through the Sunmi printer service. extra, when not null, follows the slip. */
    public HashMap<String, String> Print_Woyou_Slip(String ID, StringBuilder slip, byte[] extra)
    {
        // The service may have been bound after this printer was made.
        if (woyouService == null)
        {
            woyouService = activity.woyouService;
        }
        if (woyouService == null)
        {
            return Result("-1", ", the Sunmi printer service is not connected");
        }
        try
        {
            woyouService.sendRAWData(slip.toString().getBytes(SLIP_CHARSET), callback);
            if (extra != null)
            {
                woyouService.sendRAWData(extra, callback);
            }
            return Result("0", "Printed");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Print_Woyou_Slip[" + ID + "]: " + ex.getMessage(), ex);
            return Result("-1", ", " + ex.getMessage());
        }
    }

    /** Sockets may not be used on the main thread: the task runs on a worker and is waited for. */
    private HashMap<String, String> RunOffMain(String ID, Callable<HashMap<String, String>> task)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            return executor.submit(task).get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException ex)
        {
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            Log.e(TAG, "Print[" + ID + "]: " + cause.getMessage(), cause);
            return Result("-1", ", " + cause.getMessage());
        }
        catch (TimeoutException ex)
        {
            Log.e(TAG, "Print[" + ID + "]: no answer in " + TASK_TIMEOUT_MS + " ms", ex);
            return Result("-1", ", the printer did not answer in time");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Print[" + ID + "]: " + ex.getMessage(), ex);
            return Result("-1", ", " + ex.getMessage());
        }
        finally
        {
            executor.shutdownNow();
        }
    }

    private static HashMap<String, String> Result(String code, String msg)
    {
        HashMap<String, String> result = new HashMap<>();
        result.put("CODE", code);
        result.put("MSG", msg);
        return result;
    }
}
