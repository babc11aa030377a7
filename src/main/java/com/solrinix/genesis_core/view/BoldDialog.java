package com.solrinix.genesis_core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A title-less dialog that its caller fills with setContentView / findViewById. The window spans
 * the screen's width, has a transparent background (the layout draws its own card) and sits at
 * the given gravity.
 */
public class BoldDialog extends AppCompatDialog
{
    public BoldDialog(Context context, int gravity)
    {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(gravity);
        }
    }
}
