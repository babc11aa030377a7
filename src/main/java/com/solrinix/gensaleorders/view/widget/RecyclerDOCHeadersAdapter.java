/*
 * Shows sales document headers in a RecyclerView, one card per document. The title is the document
 * number with the customer name, or the account when the name is empty. The body holds the line
 * count, a total picked by the VAT indicator and a readable status, and the bottom line holds the
 * date and time. Each card has three tap targets: the card itself, a PDF button and a slip button.
 * Each target calls a different method of one shared ClickListener with the row position.
 */
package com.solrinix.gensaleorders.view.widget;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerDOCHeadersAdapter extends RecyclerView.Adapter<RecyclerDOCHeadersAdapter.CustomViewHolder> {
    //Log Tag
    private static final String TAG = "RecyclerDOCHeadersAdapter";
    //Data elements
    private final List<DOCHeader> feedItemList;

    /**
     * Matched ignoring case but without trimming: only "E" selects TOTALEXCL, and every other
     * value shows TOTALINCL.
     */
    private final String VAT_Indicator;

    //Listeners
    private ClickListener clickListener;

    //Constructor
    public RecyclerDOCHeadersAdapter(List<DOCHeader> feedItemList, String my_vat_indicator) {
        this.feedItemList = feedItemList;
        this.VAT_Indicator = my_vat_indicator;
    }

    //Faster retrieval of component views through ViewHolder pattern
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final TextView edtTitle;
        protected final TextView edtBody;
        protected final TextView edtBottomLine;
        protected final Button btnPDF;
        protected final Button btnSlip;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);
            this.btnPDF = view.findViewById(R.id.btnPDF);
            this.btnSlip = view.findViewById(R.id.btnSlip);

        }
    }

    //Provides the row contents (View holder) for the row position repeatedly.
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Inflate the layout
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_docheader, viewGroup, false);
        return new CustomViewHolder(view);
    }

    //Display and format the data at the specified position
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        try {
            //Get the source model
            DOCHeader currentSales =feedItemList.get(position);
            StringBuilder sbString = new StringBuilder();

            sbString.append("Line(s): <b>").append(currentSales.DETAILLINES).append("</b><br>");

            // The inclusive branch appends an extra "<br/>", which leaves a blank line before the
            // status; the exclusive branch does not.
            if(VAT_Indicator.equalsIgnoreCase("E"))
                sbString.append("Total: <b>").append(Utils.formatDecimal(currentSales.TOTALEXCL)).append("</b><br>");
            else
                sbString.append("Total: <b>").append(Utils.formatDecimal(currentSales.TOTALINCL)).append("</b><br><br/>");

            // Maps the numeric status codes to labels and shows any other code as it stands, so
            // "3" displays "Status: 3". A null STATUS makes the string switch throw, and the catch
            // below logs it.
            switch (currentSales.STATUS){
                case "0":
                    sbString.append("Status: <b>OPEN</b>");
                    break;
                case "1":
                    sbString.append("Status: <b>PICKING</b>");
                    break;
                case "2":
                    sbString.append("Status: <b>INVOICING</b>");
                    break;
                case "5":
                    sbString.append("Status: <b>PARTIAL INVOICE</b>");
                    break;
                case "9":
                    sbString.append("Status: <b>CLOSED</b>");
                    break;
                default:
                    sbString.append("Status: <b>").append(currentSales.STATUS).append("</b>");
                    break;
            }

            holder.edtBottomLine.setText(Html.fromHtml("<b>" + currentSales.TRANDATE + "</b> " +currentSales. TRANTIME));
            holder.edtBody.setText(Html.fromHtml(sbString.toString()));
            // An empty NAME falls back to ACCOUNT, so a document for an unnamed customer is still
            // identified in its title.
            holder.edtTitle.setText(Html.fromHtml(currentSales.DOCNO+" - <b>" + (currentSales.NAME.isEmpty()?currentSales.ACCOUNT:currentSales.NAME) + "<b>"));

            //Respond to user clicks
            holder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, position));

            // Both buttons are rebound on every bind, so a recycled card's buttons report the
            // position it now shows.
            holder.btnPDF.setOnClickListener(v -> clickListener.onPDF(v, position));

            holder.btnSlip.setOnClickListener(v -> clickListener.onSlip(v, position));
            // Set visible on every bind, so a recycled card shows the slip button whatever state
            // its view was left in.
            holder.btnSlip.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    @Override
    public int getItemCount() {
        //Return total number of items
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Implementers must provide all three callbacks, since every card wires the row, the PDF
     * button and the slip button to this listener.
     */
    public interface ClickListener {
        void onItemClick(View v, int position);
        void onPDF(View v, int position);
        void onSlip(View v, int position);
    }

    public void setOnClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
