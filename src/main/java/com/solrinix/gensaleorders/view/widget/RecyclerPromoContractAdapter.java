/*
 * Shows contract price detail lines as cards in a RecyclerView, one per entry in the list given to
 * the constructor. Each card's body lists an optional description, the quantity range and the
 * excluding and including prices, built as HTML and rendered with Html.fromHtml. The title pairs
 * the contract number with a code. A failure while binding a row is caught, logged, and shown to
 * the user as a toast using the stored context.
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
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerPromoContractAdapter extends RecyclerView.Adapter<RecyclerPromoContractAdapter.CustomViewHolder>{
    private static final String TAG = "RecyclerPromoContractAdapter";

    private final List<STKCprDet> feedItemList;
    private final Context mContext;

    public RecyclerPromoContractAdapter(Context context, List<STKCprDet> feedItemList) {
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
            final STKCprDet feedItem = feedItemList.get(i);
            String bodyText = "";
            // The description block is skipped when DESCRIPTION1 is empty, so the body then starts
            // at the quantity line.
            if (!feedItem.DESCRIPTION1.isEmpty()) {
                bodyText += "<b>" + feedItem.DESCRIPTION1 + "</b><br><br>";
            }
            // Both bounds are rounded to the nearest whole number for display: a FROMQTY of 9.5
            // shows as 10 and a TOQTY of 24.4 as 24, giving "QTY. : 10 - 24".
            bodyText += "QTY. : <b>" + Math.round(feedItem.FROMQTY) + "</b> - <b>" + Math.round(feedItem.TOQTY) + "</b><br>";
            bodyText += "Excl. : <b>" + Utils.formatDecimal(feedItem.PRICEEXCL) + "</b><br>";
            bodyText += "Incl. : <b>" + Utils.formatDecimal(feedItem.PRICEINCL) + "</b><br>";
            customViewHolder.edtBody.setText(Html.fromHtml(bodyText));
            // Only a non-empty link code can replace the stock code in the title; with STOCKCODE
            // "A1" and LINKCODE "L1" the title reads "<CPRNO> - L1".
            String strStockCode = feedItem.STOCKCODE;
            if (!feedItem.LINKCODE.isEmpty()) {
                strStockCode = feedItem.LINKCODE;
            }
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.CPRNO + " - <b>" + strStockCode + "<b>"));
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
