/*
 * Ties a camera source's lifetime to the preview view: start remembers the given source, clears
 * the overlay and opens the camera, and stop closes whichever source was last remembered.
 */
package com.solrinix.genesis_core.mlkit.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The view that shows the camera preview and starts and stops the camera source with the screen.
 */
public class CameraSourcePreview extends FrameLayout
{
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
    {
        // A null source first stops the one held before it is forgotten, so a later stop then does
        // nothing.
        if (cameraSource == null)
        {
            stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null)
        {
            if (overlay != null)
            {
                overlay.clear();
            }
            cameraSource.start();
        }
    }

    public void stop()
    {
        if (cameraSource != null)
        {
            cameraSource.stop();
        }
    }
}
