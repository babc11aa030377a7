package com.solrinix.gensaleorders.view.widget;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.gensaleorders.R;

import java.util.List;

/**
 * Adapter for document detail lines. It shows the item code with the description, the
 * quantity and the line total.
 */
public class RecyclerDOCDetailsAdapter extends RecyclerView.Adapter<RecyclerDOCDetailsAdapter.CustomViewHolder> {
    //Log Tag
    private static final String TAG = "RecyclerDOCDetailsAdapter";
    //Data elements
    private final List<DOCDetails> feedItemList;
    //Listeners
    private ClickListener clickListener;

    //Constructor
    public RecyclerDOCDetailsAdapter(List<DOCDetails> feedItemList) {
        this.feedItemList = feedItemList;
    }

    //Faster retrieval of component views through ViewHolder pattern
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final TextView edtTitle;
        protected final TextView edtBody;
        protected final TextView edtBottomLine;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);
        }
    }

    //Provides the row contents (View holder) for the row position repeatedly.
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Inflate the layout
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_3_lines, viewGroup, false);
        return new CustomViewHolder(view);
    }

    //Display and format the data at the specified position
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        // Exceptions are only logged. A recycled holder may then keep what it showed before.
        try {
            //Get the source model
            DOCDetails currentSales =feedItemList.get(position);
            // A non-empty LINKCODE wins. Otherwise STOCKCODE is shown, even when it is empty.
            String itemCode = currentSales.STOCKCODE;
            if(!currentSales.LINKCODE.isEmpty()){
                itemCode = currentSales.LINKCODE;
            }

            StringBuilder sbString = new StringBuilder();

            holder.edtBottomLine.setText(Html.fromHtml("Total: <b>" + Utils.formatDecimal(currentSales.LINETOTAL) + "</b>"));
            // The quantity keeps up to three decimals, so 2.5 shows as 2.5, as the total uses.
            sbString.append("Quantity: <b>").append(Utils.formatWeight(currentSales.QUANTITY)).append("</b><br>");
            holder.edtBody.setText(Html.fromHtml(sbString.toString()));
            holder.edtTitle.setText(Html.fromHtml(itemCode + " - <b>" + currentSales.DESCRIPTION1 + "<b>"));

            //Respond to user clicks
            holder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, position));
        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    /**
     * A null list counts as empty, so no rows are bound.
     */
    @Override
    public int getItemCount() {
        //Return total number of items
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Set this before rows can be tapped, because the row click handler calls the listener
     * directly.
     */
    public void setOnClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
