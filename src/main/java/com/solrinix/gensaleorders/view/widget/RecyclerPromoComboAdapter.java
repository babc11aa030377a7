/*
 * Shows promotional combo prices as cards in a RecyclerView, one card per entry in the list passed
 * to the constructor. RecyclerView calls onCreateViewHolder to inflate a select_card layout, then
 * onBindViewHolder to fill that card's title and body from the entry at the given position. The
 * body is built as a small HTML string and rendered with Html.fromHtml, so the bold text and line
 * breaks come from the tags. Any exception while binding a row is caught, logged, and reported to
 * the user with a toast.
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
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerPromoComboAdapter extends RecyclerView.Adapter<RecyclerPromoComboAdapter.CustomViewHolder>{
    private static final String TAG = "RecyclerPromoComboAdapter";

    /**
     * Held by reference as passed in, so the adapter shows whatever the caller's list holds when
     * rows are bound.
     */
    private final List<PROMO_COMBO_PRICE> feedItemList;
    /**
     * Used only to load the error message and show the toast when a row fails to bind.
     */
    private final Context mContext;

    public RecyclerPromoComboAdapter(Context context, List<PROMO_COMBO_PRICE> feedItemList) {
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
            final PROMO_COMBO_PRICE feedItem = feedItemList.get(i);
            String bodyText = "";
            // The bold description and the blank line after it are added only when DESCRIPTION is
            // non-empty, so cards without one begin at the Excl. line.
            if (!feedItem.DESCRIPTION.isEmpty()) {
                bodyText += "<b>" + feedItem.DESCRIPTION + "</b><br><br>";
            }
            bodyText += "Excl. : <b>" + Utils.formatDecimal(feedItem.SELLEXCL) + "</b><br>";
            bodyText += "Incl. : <b>" + Utils.formatDecimal(feedItem.SELLINCL) + "</b><br>";
            customViewHolder.edtBody.setText(Html.fromHtml(bodyText));
            // Variant code takes precedence over link code, which takes precedence over stock code
            String strStockCode = feedItem.STOCKCODE;
            if (!feedItem.LINKCODE.isEmpty()) {
                strStockCode = feedItem.LINKCODE;
            }
            // VARIANTCODE is checked last so it overrides both others: with STOCKCODE "A1",
            // LINKCODE "L1" and VARIANTCODE empty the title shows L1, and a non-empty VARIANTCODE
            // would show instead.
            if (!feedItem.VARIANTCODE.isEmpty()) {
                strStockCode = feedItem.VARIANTCODE;
            }
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.COMBONO + " - <b>" + strStockCode + "<b>"));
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
