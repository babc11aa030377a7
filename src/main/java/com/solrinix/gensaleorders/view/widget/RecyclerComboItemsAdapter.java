/*
 * Fills a ListView with combo promotion price rows, reusing row views through a ViewHolder kept in
 * each view's tag. Each row shows the rounded quantity, an item code with its description, and a
 * selling price picked by the VAT indicator given at construction. The delete button passes the
 * row position to a ManipulationClickListener registered through setOnManipulationClickListener.
 * The click lambda reads that field when tapped, not when bound, so the listener can be registered
 * after rows are drawn but must be set before the first tap.
 */
package com.solrinix.gensaleorders.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerComboItemsAdapter extends BaseAdapter {
    //Log Tag
    private static final String TAG = "RecyclerComboItemsAdapter";
    //Data elements
    private final List<PROMO_COMBO_PRICE> feedItemList;
    /**
     * Compared after trim() and ignoring case: "I" shows SELLINCL and "E" shows SELLEXCL. Any
     * other value keeps the SELLINCL default set before the checks.
     */
    private final String VATIndicator;
    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Resolved once in the constructor, so every row reuses the same colour int instead of looking
     * it up on each getView call.
     */
    private final int textColour;

    //Listeners
    private ManipulationClickListener manipulationClickListener;

    //Constructor
    public RecyclerComboItemsAdapter(Context context, List<PROMO_COMBO_PRICE> feedItemList, String VATIndicator) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.VATIndicator = VATIndicator;
        this.inflater = LayoutInflater.from(context);
        textColour = context.getResources().getColor(R.color.colorBlack);
    }

    @Override
    public int getCount() {
        // size() is called directly, so feedItemList must not be null, unlike the null-safe counts
        // in the RecyclerView adapters.
        return feedItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return feedItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change when rows are inserted or removed above a
        // given row.
        return i;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View returnView = convertView;
        try {
            ViewHolder holder;
            // Inflated against the parent for layout params but not attached, because the ListView
            // attaches the returned view itself; a recycled view instead gives back the holder
            // stored by setTag.
            if (returnView == null) {
                returnView = inflater.inflate(R.layout.combo_trolley_item, parent, false);
                holder = new ViewHolder(returnView);
                returnView.setTag(holder);
            } else {
                holder = (ViewHolder) returnView.getTag();
            }
            //Get a reference to View components
            TextView edtCost = holder.edtCost;
            TextView edtDesc = holder.edtDesc;
            TextView edtQty = holder.edtQty;
            Button btnDelete = holder.btnDelete;

            PROMO_COMBO_PRICE currentSales;
            float SELL_VAL;
            try {
                //Set the current value of the row
                currentSales = feedItemList.get(position);
                SELL_VAL = currentSales.SELLINCL;

                if (VATIndicator.trim().equalsIgnoreCase("I")) {
                    SELL_VAL = currentSales.SELLINCL;
                } else if (VATIndicator.trim().equalsIgnoreCase("E")) {
                    SELL_VAL = currentSales.SELLEXCL;
                }

                // The quantity is rounded to three decimals with Utils.sg_RoundTo before
                // Utils.formatWeight formats it.
                String sQty = "Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(currentSales.QUANTITY, 3)) + "<b></big></font>";
                String line1 = currentSales.LINKCODE;
                // Falls back from LINKCODE to STOCKCODE to VARIANTCODE, and only an empty string
                // falls through: LINKCODE "" with STOCKCODE "AB1" shows "AB1".
                if (line1.isEmpty()) {
                    line1 = currentSales.STOCKCODE;
                }

                if (line1.isEmpty()) {
                    line1 = currentSales.VARIANTCODE;
                }

                edtQty.setText(Html.fromHtml(sQty));
                edtDesc.setText(Html.fromHtml(
                        "<b>" + line1 + "</b> - "
                                + currentSales.DESCRIPTION.trim()

                ));

                edtCost.setText(Html.fromHtml(Utils.formatDecimal(SELL_VAL)));

                // Set again on every getView, so a recycled view's button reports the position it
                // now shows.
                btnDelete.setOnClickListener(v -> manipulationClickListener.onDeleteClick(v, position));

                edtDesc.setTextColor(textColour);
                edtCost.setTextColor(textColour);
                edtQty.setTextColor(textColour);

            } catch (Exception x) {
                // One bad row is logged and announced with a toast, but the view is still returned
                // so the list keeps its row count.
                Log.e(TAG, "Could not display a list row", x);
                Toast.makeText(mContext, mContext.getString(R.string.msg_list_display_failed), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
        return returnView;
    }

    //Faster retrieval of component views through ViewHolder pattern
    private static class ViewHolder {
        final TextView edtCost;
        final TextView edtDesc;
        final TextView edtQty;
        final Button btnDelete;

        ViewHolder(View returnView) {
            edtCost = returnView.findViewById(R.id.txtCost);
            edtDesc = returnView.findViewById(R.id.txtDesc);
            edtQty = returnView.findViewById(R.id.txtQty);
            btnDelete = returnView.findViewById(R.id.btnDelete);
        }
    }

    public interface ManipulationClickListener {
        void onUpdateClick(View v, int position, float qty, int stepType);

        /**
         * The position is an index into feedItemList as passed to getView.
         */
        void onDeleteClick(View v, int position);
    }

    public void setOnManipulationClickListener(ManipulationClickListener clickListener) {
        manipulationClickListener = clickListener;
    }
}
