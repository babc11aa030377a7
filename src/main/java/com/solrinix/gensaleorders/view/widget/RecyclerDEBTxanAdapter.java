/*
 * Binds debtor transaction records to a RecyclerView, one three-line card per record. The body
 * lists the date, plus the document number and reference when they are present. The bottom line
 * shows the amount with a sign and colour chosen by DrCr. onCreateViewHolder inflates the card and
 * onBindViewHolder fills it. Row taps go to a ClickListener set through setOnClickListener, which
 * the lambda reads at click time.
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

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBTxan;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerDEBTxanAdapter extends RecyclerView.Adapter<RecyclerDEBTxanAdapter.CustomViewHolder> {
    //Log Tag
    private static final String TAG = "RecyclerDEBTxanAdapter";
    //Data elements
    private final List<DEBTxan> feedItemList;
    private final Context mContext;
    private final int creditColour;
    private final int debitColour;


    //Listeners
    private ClickListener clickListener;

    //Constructor
    public RecyclerDEBTxanAdapter(Context context, List<DEBTxan> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        // Both colours are resolved once here, so binding only picks between the two stored ints.
        this.creditColour = context.getResources().getColor(R.color.colorGreen);
        this.debitColour = context.getResources().getColor(R.color.colorRed);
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
        try {
            //Get the source model
            DEBTxan currentSales = feedItemList.get(position);
            //Set the current value of the row
            StringBuilder sbString = new StringBuilder();

            // The date line is always present. The document and reference lines are added only
            // when their strings are non-empty, so a record with neither shows a one-line body.
            sbString.append("Date: <b>").append(currentSales.TranDate).append("</b><br>");
            if (!currentSales.DocNo.isEmpty())
                sbString.append("Document#: <b>").append(currentSales.DocNo).append("</b><br>");
            if (!currentSales.Reference.isEmpty())
                sbString.append("Ref#: <b>").append(currentSales.Reference).append("</b><br>");


            // The match is exact and case-sensitive: only "D" gets a "+" prefix in creditColour.
            // Every other value, including "d" or "C", gets "-" in debitColour. For example,
            // Amount 150 with DrCr "C" shows as "-" followed by Utils.formatDecimal(150).
            if (currentSales.DrCr.equals("D")) {
                holder.edtBottomLine.setText(Html.fromHtml("<b>+" + Utils.formatDecimal(currentSales.Amount) + "</b>"));
                holder.edtBottomLine.setTextColor(creditColour);
            } else {
                holder.edtBottomLine.setText(Html.fromHtml("<b>-" + Utils.formatDecimal(currentSales.Amount) + "</b>"));
                holder.edtBottomLine.setTextColor(debitColour);
            }

            holder.edtBody.setText(Html.fromHtml(sbString.toString()));
            holder.edtTitle.setText(Html.fromHtml("<b>" + currentSales.Details + "<b>"));

            //Respond to user clicks
            holder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, position));
        } catch (Exception e) {
            // Any failure, such as a null field, is logged and the row keeps whatever its views
            // held before.
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    /**
     * A null list counts as zero rows rather than failing.
     */
    @Override
    public int getItemCount() {
        //Return total number of items
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
