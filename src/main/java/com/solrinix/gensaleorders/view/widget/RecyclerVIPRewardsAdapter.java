/*
 * Displays each VIP reward detail as a card. The title holds the reward code and item code, and
 * the body lists the item description, the quantity range and the points. Binding only reads the
 * list, and no clicks are handled.
 */
package com.solrinix.gensaleorders.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerVIPRewardsAdapter extends RecyclerView.Adapter<RecyclerVIPRewardsAdapter.CustomViewHolder> {

    private static final String TAG = "RecyclerVIPRewardsAdapter";
    private final List<POSVIPRewardDet> feedItemList;
    private final Context mContext;

    /**
     * The context is kept only for the toast shown when a row fails to bind.
     */
    public RecyclerVIPRewardsAdapter(Context mContext, List<POSVIPRewardDet> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = mContext;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        //Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {

        try {
            POSVIPRewardDet feedItem = feedItemList.get(i);

            final StringBuilder bodyDet = new StringBuilder();
            final StringBuilder header = new StringBuilder();

            // A non-empty link code is shown instead of the stock code.
            String itemCode = feedItem.STOCKCODE;
            if (!feedItem.LINKCODE.isEmpty())
                itemCode = feedItem.LINKCODE;

            // The description gets its own bold line and a blank line below it only when present.
            if (!feedItem.DESCRIPTION1.isEmpty())
                bodyDet.append("<b>").append(feedItem.DESCRIPTION1).append("</b><br><br>");

            // The quantity bounds are rounded to whole numbers, e.g. FROMQTY 2.6 shows as 3, and
            // the points are rounded to 0 decimals.
            bodyDet.append("QTY. : <b>").append(Math.round(feedItem.FROMQTY)).append("</b> - <b>").append(Math.round(feedItem.TOQTY)).append("</b><br>");

            bodyDet.append("Points : <b>").append(Utils.sg_RoundTo(feedItem.Points, 0)).append("</b><br>");

            customViewHolder.edtBody.setText(Html.fromHtml(bodyDet.toString()));

            header.append(feedItem.RewardCode).append(" - <b>").append(itemCode).append("<b>");
            customViewHolder.edtTitle.setText(Html.fromHtml(header.toString()));
        } catch (Exception e) {
            // A failed row is logged and reported with a generic toast, leaving its card partly
            // filled.
            Log.e(TAG, "Could not display a list row", e);
            Toast.makeText(mContext, mContext.getString(R.string.msg_list_display_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no rows are shown.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Caches the title and body views of the shared select card layout.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        protected final TextView edtTitle;
        protected final TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);

            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }

    }
}
