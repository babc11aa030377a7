package com.solrinix.genesis_core.mlkit.barcodescanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;

/**
 * Turns what the camera reads into results for the screen: each barcode is posted to the main
 * thread and given to the result callback as (MSG_BARCODE, barcode, barcode length).
 */
public class BarcodeScannerProcessor
{
    public static final int MSG_BARCODE = 1;

    public interface OnResultCallback
    {
        void onResult(int what, String barcode, int length);
    }

    private final Activity activity;
    // Asked to zoom in when a barcode is too small to read; the camera stand-in hands over whole
    // codes and never suggests a zoom.
    private final ZoomSuggestionOptions.ZoomCallback zoomCallback;
    private OnResultCallback resultCallback;
    private volatile boolean stopped = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            OnResultCallback callback = resultCallback;
            if (msg.what == MSG_BARCODE && !stopped && callback != null && !activity.isFinishing())
            {
                callback.onResult(msg.what, (String) msg.obj, msg.arg1);
            }
        }
    };

    public BarcodeScannerProcessor(Activity activity, ZoomSuggestionOptions.ZoomCallback zoomCallback)
    {
        this.activity = activity;
        this.zoomCallback = zoomCallback;
    }

    public void setOnResultCallback(OnResultCallback callback)
    {
        this.resultCallback = callback;
    }

    /** Called by the camera source, from any thread, for each barcode read. */
    public void process(String barcode)
    {
        if (stopped || barcode == null)
        {
            return;
        }
        mainHandler.obtainMessage(MSG_BARCODE, barcode.length(), 0, barcode).sendToTarget();
    }

    public void stop()
    {
        stopped = true;
        mainHandler.removeMessages(MSG_BARCODE);
    }
}
