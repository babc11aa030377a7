/*
 * Lists VIP members as selectable cards, with the member number and name as the title and the
 * contact details followed by the address as the body. A tap on a card reports the bound index to
 * the ClickListener set through setOnClickListener.
 */
package com.solrinix.gensaleorders.view.widget;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerVIPSelAdapter extends RecyclerView.Adapter<RecyclerVIPSelAdapter.CustomViewHolder> {

    private static final String TAG = "RecyclerVIPSelAdapter";
    private final List<VIPMembers> feedItemList;
    private ClickListener clickListener;

    public RecyclerVIPSelAdapter(List<VIPMembers> feedItemList) {
        this.feedItemList = feedItemList;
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
            VIPMembers feedItem = feedItemList.get(i);

            final StringBuilder bodyDet = new StringBuilder();
            final StringBuilder header = new StringBuilder();

            // Each non-empty address line is followed by a line break; the postcode, when present,
            // ends the block without one.
            String addressDet = "";

            if (!feedItem.Address1.isEmpty())
                addressDet += feedItem.Address1 + "<br>";

            if (!feedItem.Address2.isEmpty())
                addressDet += feedItem.Address2 + "<br>";

            if (!feedItem.Address3.isEmpty())
                addressDet += feedItem.Address3 + "<br>";

            if (!feedItem.Address4.isEmpty())
                addressDet += feedItem.Address4 + "<br>";

            if (!feedItem.PostCode.isEmpty())
                addressDet += feedItem.PostCode;

            // Each contact line appears only when non-empty and ends in a break, and a blank line
            // then separates the contact lines from the address.
            if (!feedItem.Area.isEmpty())
                bodyDet.append("Area: <b>").append(feedItem.Area).append("</b><br>");

            if (!feedItem.EMail.isEmpty())
                bodyDet.append("Email: <b>").append(feedItem.EMail).append("</b><br>");

            if (!feedItem.CellNo.isEmpty())
                bodyDet.append("Cell: <b>").append(feedItem.CellNo).append("</b><br>");

            if (!feedItem.Telephone.isEmpty())
                bodyDet.append("Tel: <b>").append(feedItem.Telephone).append("</b><br>");

            bodyDet.append("<br>").append(addressDet);

            customViewHolder.edtBody.setText(Html.fromHtml(bodyDet.toString()));

            header.append(feedItem.VIPNo).append(" - <b>").append(feedItem.Name).append("<b>");
            customViewHolder.edtTitle.setText(Html.fromHtml(header.toString()));


            // The index captured here is the position at bind time, not read again at click time,
            // and the listener is called directly, so setOnClickListener needs to run before a
            // tap.
            customViewHolder.itemView.setOnClickListener((view) -> clickListener.onItemClick(view, i));

        } catch (Exception e) {
            // Failures are only logged as warnings, leaving the row partly filled with no message
            // to the user.
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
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

    public interface ClickListener {
        void onItemClick(View v, int position);
    }
}
