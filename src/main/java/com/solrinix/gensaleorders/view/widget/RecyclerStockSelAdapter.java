/*
 * Lists stock items for selection; each row shows a code and description as its title and pack
 * size, units, a price and a coloured on-hand count in its body. The price column follows the VAT
 * indicator given to the constructor. Callers register a ClickListener for taps on the whole row
 * and a ViewListener for the row's Info button; both get the tapped view and the bound position.
 * The listeners sit in fields that are read only when a tap happens, so they can be set after the
 * adapter is built. Errors while binding or inside a listener are caught and logged as warnings.
 */
package com.solrinix.gensaleorders.view.widget;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerStockSelAdapter extends RecyclerView.Adapter<RecyclerStockSelAdapter.CustomViewHolder> {
    private static final String TAG = "RecyclerStockSelAdapter";

    /**
     * Set through setOnClickListener and called when a row itself is tapped.
     */
    private ClickListener clickListener;
    /**
     * Set through setOnViewListener and called when a row's Info button is tapped.
     */
    private ViewListener viewListener;
    private final List<StkMaster> feedItemList;
    /**
     * Compared case-insensitively with "E" on every bind; fixed for the adapter's lifetime.
     */
    private final String VAT_Indicator;

    public RecyclerStockSelAdapter(List<StkMaster> feedItemList, String VATIndicator) {
        this.feedItemList = feedItemList;
        this.VAT_Indicator = VATIndicator;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, final int  i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_button, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int i) {
        try {
            final StkMaster feedItem = feedItemList.get(i);
            int intStock;
            // The link code replaces the stock code in the title only when it is non-empty:
            // StockCode "A1" with LinkCode "L1" shows "L1 - description".
            String strStockCode = feedItem.StockCode;
            if (!feedItem.LinkCode.isEmpty()) {
                strStockCode = feedItem.LinkCode;
            }
            StringBuilder bodyText = new StringBuilder("Size. <b>");
            bodyText.append(feedItem.PackSize).append("</b><br>Units. <b>").append(feedItem.Units).append("</b><br/>");
            // "E" shows prices excluding VAT, anything else shows prices including VAT
            if (VAT_Indicator.equalsIgnoreCase("E")) {
                // SellDecimal is passed so each item's price is formatted with its own decimal
                // places.
                bodyText.append("Price. <b>").append(Utils.formatDecimal(feedItem.Excl, feedItem.SellDecimal)).append("</b>");
            } else {
                bodyText.append("Price. <b>").append(Utils.formatDecimal(feedItem.Incl, feedItem.SellDecimal)).append("</b>");
            }
            // Math.ceil rounds up before the cast, so 0.2 on hand becomes 1 and shows green, -0.5
            // becomes 0 and shows blue, and -1.5 becomes -1 and shows red.
            intStock = (int) Math.ceil(feedItem.OnHand);
            // Green for stock on hand, red for negative stock, blue for none
            String stkColor = "#0000ff";
            if (intStock > 0) {
                stkColor = "#00ff00";
            } else if (intStock < 0) {
                stkColor = "#ff0000";
            }
            bodyText.append("<br><strong><font color=").append(stkColor).append(" size=2>** [").append(Utils.formatWeight(intStock)).append("] **</font> </strong>");
            customViewHolder.edtBody.setText(Html.fromHtml(bodyText.toString()));
            customViewHolder.edtTitle.setText(Html.fromHtml(strStockCode + " - <b>" + feedItem.Description1 + "<b>"));
            // The icon sits above the button label and both are set on every bind, so each row's
            // button looks the same.
            customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info_48px, 0, 0);
            customViewHolder.btnSelect.setText("Info");
            // The lambda captures the position i as bound; any exception from the listener is
            // logged as a warning rather than leaving the click handler.
            customViewHolder.itemView.setOnClickListener(v -> {
                try {
                    clickListener.onItemClick(v, i);
                } catch (final Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }
            });

            customViewHolder.btnSelect.setOnClickListener(v -> {
                try {
                    viewListener.onItemView(v, i);
                } catch (final Exception e) {
                    Log.w(TAG, "Recovered from an unexpected error", e);
                }
            });
        } catch (final Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        protected final TextView edtTitle;
        protected final TextView edtBody;
        protected final Button btnSelect;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.btnSelect = view.findViewById(R.id.btnSelect);
        }
    }

    /**
     * Replaces any earlier row-tap listener; the new one takes effect on the next tap.
     */
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces any earlier Info-button listener; the new one takes effect on the next tap.
     */
    public void setOnViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }

    public interface ViewListener {
        void onItemView(View v, int position);
    }
}
