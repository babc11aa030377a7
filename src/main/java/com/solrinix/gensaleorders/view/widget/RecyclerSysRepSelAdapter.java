/*
 * Lists sales reps for selection in a RecyclerView, one row per entry in the list given to the
 * constructor. Each row's title pairs the rep code with the rep name, and the body shows the sales
 * category when there is one, both rendered from HTML with Html.fromHtml. Tapping a row passes the
 * view and its bound position to the ClickListener set through setOnClickListener. Exceptions
 * while binding a row are caught and logged as warnings.
 */
package com.solrinix.gensaleorders.view.widget;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerSysRepSelAdapter extends RecyclerView.Adapter<RecyclerSysRepSelAdapter.CustomViewHolder> {
    private static final String TAG = "RecyclerSysRepSelAdapter";

    /**
     * Read when a row is tapped, so setOnClickListener must be called before the user taps any
     * row.
     */
    private ClickListener clickListener;
    private final List<SysSalesRep> feedItemList;

    public RecyclerSysRepSelAdapter(List<SysSalesRep> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, final int  i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int i) {
        try {
            final SysSalesRep feedItem = feedItemList.get(i);
            String bodyText = "";
            // Both the null and the empty case leave the body as an empty string, so a recycled
            // row does not keep the category of the rep it showed before.
            if ((feedItem.SalesCategory != null) && (!feedItem.SalesCategory.isEmpty())) {
                bodyText = "Sales Category: <b>" + feedItem.SalesCategory + "</b><br>";
            }
            customViewHolder.edtBody.setText(Html.fromHtml(bodyText));
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.RepCode + " - <b>" + feedItem.RepName + "<b>"));
            // The position i is captured as bound; the listener call here is not wrapped in its
            // own try/catch, so an exception from it is not caught by this adapter.
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, i));
        } catch (final Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        protected final TextView edtTitle;
        protected final TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }
}
