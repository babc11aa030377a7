/*
 * Shows promotional variant prices as cards in a RecyclerView, one per entry in the list given to
 * the constructor. Each card's body shows the quantity range and the excluding and including
 * prices as HTML rendered with Html.fromHtml, and the title pairs the variant promotion with the
 * variant code. RecyclerView inflates a select_card layout in onCreateViewHolder and fills it in
 * onBindViewHolder. Any exception while binding a row is caught, logged, and reported with a
 * toast.
 */
package com.solrinix.gensaleorders.view.widget;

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
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerPromoVariantAdapter extends RecyclerView.Adapter<RecyclerPromoVariantAdapter.CustomViewHolder>{
    private static final String TAG = "RecyclerPromoVariantAdapter";

    private final List<PROMO_VARIANT_PRICE> feedItemList;
    private final Context mContext;

    public RecyclerPromoVariantAdapter(Context context, List<PROMO_VARIANT_PRICE> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, final int  i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int i) {
        try {
            final PROMO_VARIANT_PRICE feedItem = feedItemList.get(i);
            String bodyText = "";
            // Both quantity bounds are rounded to the nearest whole number: a range of 0.5 to 11.6
            // shows as "QTY. : 1 - 12".
            bodyText += "QTY. : <b>" + Math.round(feedItem.FROMQTY) + "</b> - <b>" + Math.round(feedItem.TOQTY) + "</b><br>";
            // Utils.formatDecimal is called here without a decimal count, unlike item prices
            // elsewhere that pass their own precision.
            bodyText += "Excl. : <b>" + Utils.formatDecimal(feedItem.PRICEEXCL) + "</b><br>";
            bodyText += "Incl. : <b>" + Utils.formatDecimal(feedItem.PRICEINCL) + "</b><br>";
            customViewHolder.edtBody.setText(Html.fromHtml(bodyText));

            // The title always uses VARIANTCODE; there is no fallback to another code in this
            // adapter.
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.VARIANTPROMO + " - <b>" + feedItem.VARIANTCODE + "<b>"));
        } catch (final Exception e) {
            Log.e(TAG, "Could not display a list row", e);
            Toast.makeText(mContext, mContext.getString(R.string.msg_list_display_failed), Toast.LENGTH_LONG).show();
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
}
