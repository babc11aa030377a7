/*
 * Shows a list of trolley items as RecyclerView rows, each with an HTML-formatted quantity and
 * price line, a multi-line description and the line total. onCreateViewHolder inflates the
 * trolley_item_till row, CustomViewHolder looks up its three text views and three buttons once,
 * and onBindViewHolder fills them from the item at that position. Taps on the edit, delete and
 * info buttons go to listeners the host supplies through the three setters, along with the row
 * position. The list is held by reference, so the host changes it and then notifies the adapter.
 */
package com.solrinix.gensaleorders.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.R;

import java.util.List;

public class RecyclerTrolleyAdapter extends RecyclerView.Adapter<RecyclerTrolleyAdapter.CustomViewHolder> {

    private static final String TAG = "RecyclerTrolleyAdapter";

    /**
     * Kept as passed in, not copied; getItemCount treats a null list as empty.
     */
    private final List<TrolleyItem> feedItemList;
    private EditClickListener editClickListener;
    private DeleteClickListener deleteClickListener;
    private InfoClickListener infoClickListener;

    /**
     * Looked up once in the constructor, with the text colour below, so every bind reuses the same
     * drawable and colour instead of fetching resources per row.
     */
    private final Drawable promoIcon;
    private final int textColour;
    private final Context mContext;

    public RecyclerTrolleyAdapter(Context context, List<TrolleyItem> feedItemList) {
        this.feedItemList = feedItemList;
        mContext = context;
        promoIcon = mContext.getResources().getDrawable(R.drawable.icons8_gift_card_48px);
        textColour = mContext.getResources().getColor(R.color.colorBlack);
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trolley_item_till, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, final int i) {
        try {
            // Both buttons start hidden on every bind because a recycled holder keeps the
            // visibility it had for an earlier row; the COMBO check further down then shows the
            // right ones.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);

            TrolleyItem arrTrolleyItems = feedItemList.get(i);
            float price = arrTrolleyItems.getPrice();
            float linePrice = arrTrolleyItems.getLineTotal();
            String qtyPriceDetails = "";

            // Rows with a positive unit count get a "Unit n - " prefix before the quantity. Both
            // branches pass the quantity through sg_RoundTo with the item's qty-decimal value
            // before formatting it.
            if (arrTrolleyItems.getUnits() > 0) {
                qtyPriceDetails = "Unit " + Utils.formatWeight(arrTrolleyItems.getUnits()) + " - Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(arrTrolleyItems.getQuantity(), arrTrolleyItems.getQtyDecimal())) + " @ " + Utils.formatDecimal(price) + "<b></big></font>";
            } else {
                qtyPriceDetails = "Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(arrTrolleyItems.getQuantity(), arrTrolleyItems.getQtyDecimal())) + " @ " + Utils.formatDecimal(price) + "<b></big></font>";
            }

            //Scale Item (Weight)
            if(arrTrolleyItems.getScaleItem().equalsIgnoreCase("Y")) {
                // Scale items replace whichever line was built above. They drop the unit and
                // "Qty." labels and show only the weight and the price.
                qtyPriceDetails = " <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(arrTrolleyItems.getQuantity(), arrTrolleyItems.getQtyDecimal())) + " @ " + Utils.formatDecimal(price) + "<b></big></font>";
            }
            //Tiles
            else if(arrTrolleyItems.getTileItem().equalsIgnoreCase("Y")) {
                // Only reached for non-scale items. Tile rows rebuild the same line with the box
                // count in brackets after the quantity, again with the unit prefix only when units
                // is positive.
                if(arrTrolleyItems.getUnits() > 0) {
                    qtyPriceDetails = "Unit " + Utils.formatWeight(arrTrolleyItems.getUnits()) + " - Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(arrTrolleyItems.getQuantity(), arrTrolleyItems.getQtyDecimal())) + "(BOX: " + arrTrolleyItems.getNOOFBOX() + ")" + " @ " + Utils.formatDecimal(price) + "<b></big></font>";
                } else {
                    qtyPriceDetails = "Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(arrTrolleyItems.getQuantity(), arrTrolleyItems.getQtyDecimal())) + "(BOX: " + arrTrolleyItems.getNOOFBOX() + ")" + " @ " + Utils.formatDecimal(price) + "<b></big></font>";
                }
            }

            StringBuilder promotionItemText = new StringBuilder();

            //populate the row values
            String itemCode = arrTrolleyItems.getStockCode();
            // A non-empty link code replaces the stock code as the code shown on the row.
            if (!arrTrolleyItems.getLinkCode().isEmpty()) {
                itemCode = arrTrolleyItems.getLinkCode();
            }

            customViewHolder.edtQty.setText(Html.fromHtml(qtyPriceDetails)); //QUANTITY
            StringBuilder sbDesc = new StringBuilder();

            // With a code, only the code is bold and is followed by the trimmed description.
            // Without one, the description itself is bold.
            if (!itemCode.isEmpty()) {
                sbDesc.append("<b>")
                        .append(itemCode)
                        .append("</b>")
                        .append(" - ")
                        .append(arrTrolleyItems.getDescription1().trim());
            } else {
                sbDesc.append("<b>")
                        .append(arrTrolleyItems.getDescription1().trim())
                        .append("</b>");
            }

            if (!arrTrolleyItems.getBarcode().isEmpty()) {
                sbDesc.append("<br>BARCODE: <b>")
                        .append(arrTrolleyItems.getBarcode())
                        .append("</b>");
            }

            // Tile rows add the tile size only when it is non-empty, but they always add square
            // metres per box.
            if (arrTrolleyItems.getTileItem().equalsIgnoreCase("Y")){
                if (!arrTrolleyItems.getTILESIZE().isEmpty()) {
                    sbDesc.append("<br>Size: <b>").append(arrTrolleyItems.getTILESIZE()).append("</b>");
                }
                sbDesc.append("<br>Square Meters per Box: <b>").append(arrTrolleyItems.getSQMBOX()).append("</b>");
            }

            if (!promotionItemText.toString().isEmpty()) {
                sbDesc.append("<br>")
                        .append(promotionItemText);
            }

            if(!arrTrolleyItems.SizeCode.isEmpty()){
                sbDesc.append("<br>Size Code: <b>").append(arrTrolleyItems.SizeCode).append("</b>");
            }

            // The colour code is shown only when it is both non-null and non-empty.
            if(!(arrTrolleyItems.COLORCODE == null || arrTrolleyItems.COLORCODE.isEmpty())){
                sbDesc.append("<br>Colour Code: <b>").append(arrTrolleyItems.COLORCODE).append("</b>");
            }

            //Create a Free Stock label
            int freeQty = (int) Math.floor(arrTrolleyItems.getQuantity() / arrTrolleyItems.getFreePerQty());
            // The free quantity is granted once per full multiple of the free-per quantity. For
            // example, quantity 7 with free-per 3 gives floor(7/3) = 2, and a free quantity of 1
            // then gives a total of 2.
            float freeStockTotal = (arrTrolleyItems.getFreeQuantity() * freeQty);
            // The green FREE label needs both a free description and a positive free total, so
            // items below the first multiple show nothing.
            if (!arrTrolleyItems.getFreeDescription01().isEmpty()) {
                if (freeStockTotal > 0) {
                    sbDesc.append("<br><br><small><small><font color=#00fc00 size=2>** [")
                            .append(Utils.formatWeight(freeStockTotal))
                            .append("] FREE **</font> ")
                            .append(arrTrolleyItems.getFreeDescription01())
                            .append("</small></small>");
                }
            }

            //show price code and promotion no.
            if (!arrTrolleyItems.getPriceCode().isEmpty()){
                sbDesc.append("<br>Price Code: <b>")
                        .append(arrTrolleyItems.getPriceCode())
                        .append("</b>");
            }

            // Promotion type "D" reads Deal and "C" reads Contract. Any other type, matched
            // case-sensitively, falls to the generic Promotion label. Each label is followed by
            // the promotion number in brackets.
            if(arrTrolleyItems.getPromotion().equalsIgnoreCase("Y")){
                switch(arrTrolleyItems.getPromotionType()){
                    case "D":
                        sbDesc.append("<br>Promotion: <b>Deal [")
                                .append(arrTrolleyItems.getPromotionNo())
                                .append("]</b>");
                        break;
                    case "C":
                        sbDesc.append("<br>Promotion: <b>Contract [")
                                .append(arrTrolleyItems.getPromotionNo())
                                .append("]</b>");
                        break;
                    default:
                        sbDesc.append("<br>Promotion: <b>Promotion [")
                                .append(arrTrolleyItems.getPromotionNo())
                                .append("]</b>");
                        break;
                }
            }

            // Ends the description with a line break, whatever sections were added before it.
            sbDesc.append("<br>");

            customViewHolder.edtDesc.setText(Html.fromHtml(sbDesc.toString())); //ITEM DESCRIPTION
            customViewHolder.edtCost.setText(Html.fromHtml(Utils.formatDecimal(linePrice))); //COST

            // Promoted rows draw the gift icon above the cost. The else branch clears it, because
            // a recycled view could still carry the icon from an earlier promoted row.
            if (arrTrolleyItems.getPromotion().equalsIgnoreCase("Y")) {
                customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, promoIcon,
                        null, null);
            } else {
                customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
            }

            //Set Delete Button
            customViewHolder.btnDelete.setOnClickListener(v -> deleteClickListener.onItemClick(v, i));

            //If not a combo, allow edit or deletion of items
            if (!arrTrolleyItems.getPromotionType().equalsIgnoreCase("COMBO")) {
                // Rows whose promotion type is not COMBO, ignoring case, get the delete button,
                // and get the edit button only when Editable is "Y". COMBO rows show just the info
                // button.
                customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                customViewHolder.btnInfo.setVisibility(View.GONE);
                if (arrTrolleyItems.getEditable().equalsIgnoreCase("Y")) {
                    customViewHolder.btnEdit.setVisibility(View.VISIBLE);
                } else {
                    customViewHolder.btnEdit.setVisibility(View.GONE);
                }
            } else {
                customViewHolder.btnInfo.setVisibility(View.VISIBLE);
                customViewHolder.btnDelete.setVisibility(View.GONE);
                customViewHolder.btnEdit.setVisibility(View.GONE);
            }

            // The click lambdas read the listener fields at tap time, so a setter called after
            // binding still takes effect. The position they pass is the one captured at this bind,
            // so the host must notify the adapter after changing the list for positions to stay
            // current.
            customViewHolder.btnEdit.setOnClickListener(v -> editClickListener.onItemClick(v, i));
            customViewHolder.btnInfo.setOnClickListener(v -> infoClickListener.onItemClick(v, i));

            // All three text views are recoloured on every bind so recycled rows get the same
            // colour.
            customViewHolder.edtDesc.setTextColor(textColour);
            customViewHolder.edtCost.setTextColor(textColour);
            customViewHolder.edtQty.setTextColor(textColour);
        } catch (Exception e) {
            // Any failure while binding is caught per row. It is logged and shown as a long toast,
            // and the row keeps whatever was set before the failure.
            Log.e(TAG, "Could not display a list row", e);
            Toast toastMessage = Toast.makeText(mContext, mContext.getString(R.string.msg_list_display_failed), Toast.LENGTH_LONG);
            toastMessage.show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Returns true only for stock type "M" or "X", ignoring case. Every other stock type returns
     * false, and so does an exception from reading the item, which is only logged.
     */
    boolean IsItemEditable(TrolleyItem item) {
        try {
            if (item.getStockType().equalsIgnoreCase("M") || item.getStockType().equalsIgnoreCase("X")) { return true; }
            if (!item.getChangeSelling().isEmpty()) {
                item.getChangeSelling();
            }
        } catch (Exception ex) {
            Log.w(TAG, "Recovered from an unexpected error", ex);
        }

        return false;
    }

    /**
     * Caches the row's views so binding does not repeat findViewById for each item.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        final TextView edtCost;
        final TextView edtDesc;
        final TextView edtQty;
        final ImageButton btnDelete;
        final ImageButton btnEdit;
        final ImageButton btnInfo;

        CustomViewHolder(View view) {
            super(view);
            // These ids must exist in the trolley_item_till layout. A missing one leaves its field
            // null, and a later bind that uses it throws into the catch in onBindViewHolder.
            this.edtCost = view.findViewById(R.id.txtCost);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtQty = view.findViewById(R.id.txtQty);
            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnEdit = view.findViewById(R.id.btnEdit);
            this.btnInfo = view.findViewById(R.id.btnInfo);
        }
    }

    /**
     * Each setter replaces any listener set earlier. Because the lambdas read the field when a
     * button is tapped, a listener must be set before its button can be tapped.
     */
    public void setOnEditClickListener(EditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    public void setOnDeleteClickListener(DeleteClickListener deleteClickListener) { this.deleteClickListener = deleteClickListener; }

    public void setOnInfoClickListener(InfoClickListener infoClickListener) {
        this.infoClickListener = infoClickListener;
    }

    /**
     * Each callback receives the tapped button and the adapter position captured when the row was
     * last bound.
     */
    public interface EditClickListener {
        void onItemClick(View v, int pos);
    }

    public interface DeleteClickListener {
        void onItemClick(View v, int pos);
    }

    public interface InfoClickListener {
        void onItemClick(View v, int pos);
    }
}
