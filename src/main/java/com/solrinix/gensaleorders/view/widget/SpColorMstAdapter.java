/*
 * Feeds a spinner with colour master records, turning each record into an HTML label through
 * getDisplay and rendering it with Utils.fromHtml in the shared combo_item row layout. The closed
 * spinner shows the row with a database icon, while drop-down rows hide the icon. Every call
 * inflates a new row, and any exception raised while filling it is swallowed, so the row comes
 * back partly filled.
 */
package com.solrinix.gensaleorders.view.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.STKColorMaster;

import java.util.List;

public class SpColorMstAdapter extends ArrayAdapter<STKColorMaster> {

    /**
     * Taken from the activity once at construction and used by both view methods to inflate every
     * row.
     */
    final LayoutInflater flater;

    public SpColorMstAdapter(Activity context, int resource, int textViewResourceId, List<STKColorMaster> objects) {
        super(context, resource, textViewResourceId, objects);

        flater = context.getLayoutInflater();

    }

    /**
     * Chooses the label case by case: a null record gives bold UNTITLED, and an empty COLORCODE
     * gives italic No Colour whatever the description. Otherwise the bold code is followed by " -
     * DESCRIPTION" when the description is non-empty, so code RD with description Red gives
     * "<b>RD</b> - Red". A null COLORCODE or DESCRIPTION throws NullPointerException.
     */
    private static String getDisplay(STKColorMaster clr) {
        StringBuilder label = new StringBuilder();
        if (clr == null) {
            label.append("<b>UNTITLED</b>");
        } else {
            if (clr.COLORCODE.isEmpty()) {
                label.append("<i>No Colour</i>");
            } else {
                label.append("<b>").append(clr.COLORCODE).append("</b>");
                if (!clr.DESCRIPTION.isEmpty()) {
                    label.append(" - ").append(clr.DESCRIPTION);
                }
            }
        }

        return label.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = flater.inflate(R.layout.combo_item, null, true);

        try {
            STKColorMaster rowItem = getItem(position);

            StringBuilder label = new StringBuilder();
            label.append(getDisplay(rowItem));

            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(label.toString()));

            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.database_32px));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = flater.inflate(R.layout.combo_item, null, true);

        try {
            STKColorMaster rowItem = getItem(position);

            StringBuilder label = new StringBuilder();
            label.append(getDisplay(rowItem));

            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(label.toString()));

            ImageView imageView = view.findViewById(R.id.imageView);
            // Drop-down rows show only the label, so the icon is removed from the layout.
            imageView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return view;
    }
}
