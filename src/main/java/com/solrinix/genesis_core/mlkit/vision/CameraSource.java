package com.solrinix.genesis_core.mlkit.vision;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.solrinix.genesis_core.mlkit.barcodescanner.BarcodeScannerProcessor;

import java.io.IOException;

import camera.CameraStandIn;

/**
 * Opens the camera and hands what its frames show to the frame processor. The camera here is the
 * camera stand-in, which hands over the barcodes it is fed.
 */
public class CameraSource
{
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private final CameraStandIn.Receiver receiver = this::onBarcode;
    private int facing = CAMERA_FACING_BACK;
    private float zoomRatio = 1f;
    private boolean started = false;
    private BarcodeScannerProcessor frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay overlay)
    {
        this.activity = activity;
        this.graphicOverlay = overlay;
    }

    /** Opens the camera; it fails without the camera permission. */
    public synchronized void start() throws IOException
    {
        if (started)
        {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            throw new IOException("Camera permission not granted");
        }
        CameraStandIn.open(receiver);
        started = true;
    }

    public synchronized void stop()
    {
        CameraStandIn.close(receiver);
        started = false;
    }

    public void release()
    {
        synchronized (this)
        {
            stop();
            if (frameProcessor != null)
            {
                frameProcessor.stop();
                frameProcessor = null;
            }
        }
    }

    /** Takes effect when the camera is next started. */
    public synchronized void setFacing(int facing)
    {
        if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT)
        {
            throw new IllegalArgumentException("Invalid camera: " + facing);
        }
        this.facing = facing;
    }

    /** Used by the scanner's zoom suggestions; ratios below 1 are taken as 1. */
    public boolean setZoom(float zoomRatio)
    {
        this.zoomRatio = Math.max(1f, zoomRatio);
        return true;
    }

    public void setMachineLearningFrameProcessor(BarcodeScannerProcessor processor)
    {
        synchronized (this)
        {
            if (graphicOverlay != null)
            {
                graphicOverlay.clear();
            }
            if (frameProcessor != null)
            {
                frameProcessor.stop();
            }
            frameProcessor = processor;
        }
    }

    private void onBarcode(String barcode)
    {
        BarcodeScannerProcessor processor;
        synchronized (this)
        {
            processor = frameProcessor;
        }
        if (processor != null)
        {
            processor.process(barcode);
        }
    }
}
