// Stand-in for ML Kit's com.google.mlkit.vision.barcode.ZoomSuggestionOptions (ML Kit is not
// available here). Only the callback interface the scanner screen uses is kept.
package com.google.mlkit.vision.barcode;

public class ZoomSuggestionOptions
{
    /** Asked to apply a zoom ratio the scanner suggests; returns whether the camera took it. */
    public interface ZoomCallback
    {
        boolean setZoom(float zoomRatio);
    }
}
