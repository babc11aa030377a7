/*
 * Shows promotional contract suppliers as cards in a RecyclerView, one per entry in the list
 * passed to the constructor. Each card's title pairs the contract number with the account,
 * rendered with Html.fromHtml. The body is given an empty HTML string. Any exception while binding
 * a row is caught, logged, and reported with a toast built from the stored context.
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

import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerPromoSupplierAdapter extends RecyclerView.Adapter<RecyclerPromoSupplierAdapter.CustomViewHolder>{
    private static final String TAG = "RecyclerPromoSupplierAdapter";

    private final List<PROMO_CONTRACT_SUPPLIER> feedItemList;
    /**
     * Used only to load the failure message and show the toast in onBindViewHolder.
     */
    private final Context mContext;

    public RecyclerPromoSupplierAdapter(Context context, List<PROMO_CONTRACT_SUPPLIER> feedItemList) {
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
            final PROMO_CONTRACT_SUPPLIER feedItem = feedItemList.get(i);
            String bodyText = "";

            // The body is set on every bind, so a recycled card does not keep body text from the
            // row it showed before.
            customViewHolder.edtBody.setText(Html.fromHtml(bodyText));

            // The account is the bold part of the title, after the contract number and a dash.
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.CPRNO + " - <b>" + feedItem.ACCOUNT + "<b>"));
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
