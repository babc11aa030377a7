/*
 * Lists debtor accounts as selectable cards in a RecyclerView. onBindViewHolder turns each record
 * into an HTML body: trade name, a status coloured by code, price category, branch, contact
 * details and a multi-line address, and it skips each optional field that is empty. The title is
 * the account followed by the name. A tap passes the row position to the ClickListener set through
 * setOnClickListener, which is read when the card is tapped.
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
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerDebtorSelAdapter extends RecyclerView.Adapter<RecyclerDebtorSelAdapter.CustomViewHolder> {
    //Log Tag
    private static final String TAG = "RecyclerDebtorSelAdapter";
    //Data elements
    private final List<DEBMaster> feedItemList;

    //Listeners
    private ClickListener clickListener;

    //Constructor
    public RecyclerDebtorSelAdapter(List<DEBMaster> feedItemList) {
        this.feedItemList = feedItemList;
    }

    //Faster retrieval of component views through ViewHolder pattern
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected final TextView edtTitle;
        protected final TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }

    //Provides the row contents (View holder) for the row position repeatedly.
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        //Inflate the layout
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card, viewGroup, false);
        return new CustomViewHolder(view);
    }

    //Display and format the data at the specified position
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {
        try {
            //Get the source model
            DEBMaster currentSales =feedItemList.get(position);
            // Each non-empty address line gets a trailing break, and the postcode gets none, so
            // the block never ends in a stray break. Address1 "1 Main", Address2 "" and postcode
            // "2000" give "1 Main<br>2000".
            String addressText = "";
            if (!currentSales.BusAddress1.isEmpty()) {
                addressText += currentSales.BusAddress1 + "<br>";
            }

            if (!currentSales.BusAddress2.isEmpty()) {
                addressText += currentSales.BusAddress2 + "<br>";
            }

            if (!currentSales.BusAddress3.isEmpty()) {
                addressText += currentSales.BusAddress3 + "<br>";
            }

            if (!currentSales.BusAddress4.isEmpty()) {
                addressText += currentSales.BusAddress4 + "<br>";
            }

            if (!currentSales.BusPostCode.isEmpty()) {
                addressText += currentSales.BusPostCode;
            }

            //Set the current value of the row
            StringBuilder sbString = new StringBuilder();

            if(!currentSales.TradeName.isEmpty())
                sbString.append("Trade Name: <b>").append(currentSales.TradeName).append("</b><br>");

            // The hex colour comes from Utils.getColorHex with the card's own context. "O" shows
            // green OPEN, "H" and "X" show red ON-HOLD and REMOVED, and any other code is shown as
            // it stands in black.
            if (!currentSales.Status.isEmpty()) {
                Context context = holder.itemView.getContext();
                switch (currentSales.Status) {
                    case "O":
                        sbString.append("<font color='").append(Utils.getColorHex(context,R.color.colorGreen)).append("'>Status: <b>OPEN</b></font><br>");
                        break;
                    case "H":
                        sbString.append("<font color='").append(Utils.getColorHex(context,R.color.colorRed)).append("'>Status: <b>ON-HOLD</b></font><br>");
                        break;
                    case "X":
                        sbString.append("<font color='").append(Utils.getColorHex(context,R.color.colorRed)).append("'>Status: <b>REMOVED</b></font><br>");
                        break;
                    default:
                        sbString.append("<font color='").append(Utils.getColorHex(context,R.color.colorBlack)).append("'>Status: <b>").append(currentSales.Status).append("</b></font><br>");
                        break;
                }
            }

            if(!currentSales.PriceCat.isEmpty())
                sbString.append("Price Code: <b>").append(currentSales.PriceCat).append("</b><br>");

            // Exactly one branch line is always written: DefBranch under "Def. Branch" when set,
            // otherwise Branch under "Branch" even if Branch is empty.
            if (!currentSales.DefBranch.isEmpty())
                sbString.append("Def. Branch: <b>").append(currentSales.DefBranch).append("</b><br>");
            else
                sbString.append("Branch: <b>").append(currentSales.Branch).append("</b><br>");

            if (!currentSales.Contact.isEmpty())
                sbString.append("Person: <b>").append(currentSales.Contact).append("</b><br>");

            if (!currentSales.Email.isEmpty())
                sbString.append("Email: <b>").append(currentSales.Email).append("</b><br>");

            if (!currentSales.CellPhone.isEmpty())
                sbString.append("Cell: <b>").append(currentSales.CellPhone).append("</b><br>");

            if (!currentSales.Telephone.isEmpty())
                sbString.append("Tel: <b>").append(currentSales.Telephone).append("</b><br>");

            // Tel2 is the only field with no trailing break. The break added next therefore starts
            // the address on a new line either way; when Tel2 is missing, the break follows an
            // earlier one and leaves a blank line.
            if (!currentSales.Telephone2.isEmpty())
                sbString.append("Tel2: <b>").append(currentSales.Telephone2).append("</b>");

            // Because addressText may be empty, a debtor with no address still ends its body with
            // this single break.
            sbString.append("<br>").append(addressText);

            holder.edtBody.setText(Html.fromHtml(sbString.toString()));
            // The title is built with no empty-name fallback, so an empty Name leaves just the
            // account and the dash.
            holder.edtTitle.setText(Html.fromHtml(currentSales.Account+" - <b>" + currentSales.Name + "<b>"));

            //Respond to user clicks
            holder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, position));
        } catch (Exception e) {
            // A failure such as a null field is logged, and the card keeps whatever its views last
            // held.
            Log.w(TAG, "Recovered from an unexpected error", e);
        }
    }

    /**
     * A null list gives zero rows, so the list simply shows nothing instead of throwing.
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
     * Replaces any earlier listener; cards already bound use the new one because their lambdas
     * read this field at tap time.
     */
    public void setOnClickListener(ClickListener listener) {
        clickListener = listener;
    }
}
