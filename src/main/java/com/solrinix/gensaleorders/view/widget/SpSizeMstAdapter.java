/*
 * Feeds a spinner with plain size strings and builds that list from size master records in
 * getSizes. getSizes picks one record, the one whose code matches or else the first, and collects
 * its non-blank size slots in order without duplicates. Each row shows the size in bold, with a
 * database icon in the closed spinner and no icon in drop-down rows. Errors while filling a row
 * are swallowed and the inflated row is still returned.
 */
package com.solrinix.gensaleorders.view.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.STKSizeMaster;

import java.util.ArrayList;
import java.util.List;

public class SpSizeMstAdapter extends ArrayAdapter<String> {


    final LayoutInflater flater;

    public SpSizeMstAdapter(Activity context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);

        flater = context.getLayoutInflater();

    }

    public static List<String> getSizes(List<STKSizeMaster> sizes, String szMstCode) {
        List<String> rtnOut = new ArrayList<>();
        // Defaults to the first record, so when no SIZECODE matches, the first record's sizes are
        // used.
        STKSizeMaster sizeMst = sizes == null || sizes.isEmpty() ? null : sizes.get(0);
        if (sizes != null && !sizes.isEmpty()) {
            for (STKSizeMaster sz : sizes) {
                if (sz != null) {
                    // Codes are compared trimmed and ignoring case, so " ab " matches "AB". A null
                    // szMstCode counts as empty and matches only a blank SIZECODE.
                    if (sz.SIZECODE.trim().equalsIgnoreCase(szMstCode == null ? "" : szMstCode.trim())) {
                        sizeMst = sz;
                        break;
                    }
                }
            }

            // Reached only when the first element is null and no record matched; an empty list is
            // returned.
            if (sizeMst == null) return rtnOut;

            // Walks size slots 1 to 50 inclusive, trimming each and skipping blanks and repeats.
            // For example, slots "S", "M ", "", "M" give [S, M].
            for (int i = 1; i <= 50; i++) {
                String sz = sizeMst.getSize(i).trim();
                if (!sz.isEmpty()) {
                    if (!rtnOut.contains(sz)) {
                        rtnOut.add(sz);
                    }
                }
            }
        }

        return rtnOut;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = flater.inflate(R.layout.combo_item, null, true);

        try {

            String rowItem = getItem(position);

            StringBuilder label = new StringBuilder();
            // A null entry in the list is shown as bold UNTITLED instead of the text "null".
            if (rowItem != null) {
                label.append("<b>").append(rowItem).append("</b>");
            } else {
                label.append("<b>UNTITLED</b>");
            }

            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(label.toString()));

            ImageView imageView = view.findViewById(R.id.imageView);
            Drawable newdrwable = getContext().getResources().getDrawable(R.drawable.database_32px);
            imageView.setImageDrawable(newdrwable);
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = flater.inflate(R.layout.combo_item, null, true);

        try {

            String rowItem = getItem(position);

            StringBuilder label = new StringBuilder();
            if (rowItem != null) {
                label.append("<b>").append(rowItem).append("</b>");
            } else {
                label.append("<b>UNTITLED</b>");
            }

            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(Utils.fromHtml(label.toString()));

            ImageView imageView = view.findViewById(R.id.imageView);
            // Drop-down rows hide the icon, leaving only the size text.
            imageView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return view;
    }
}
