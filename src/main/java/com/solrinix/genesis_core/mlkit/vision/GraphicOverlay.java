package com.solrinix.genesis_core.mlkit.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The layer drawn over the camera preview. The camera stand-in gives no frames, so nothing is
 * drawn on it; a new frame processor clears it.
 */
public class GraphicOverlay extends View
{
    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void clear()
    {
        postInvalidate();
    }
}
