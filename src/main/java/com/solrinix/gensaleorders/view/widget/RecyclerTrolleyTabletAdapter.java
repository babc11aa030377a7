/*
 * Binds each trolley line to a tablet row that shows an HTML summary of the item, its line total
 * and editable quantity fields. Tile items are shown as whole boxes plus a loose remainder. A tile
 * item is one with TileItem "Y" and a square-metres-per-box value other than 0 or 1. All other
 * items are shown as a single quantity. Each edit made in a row is passed, with the row's current
 * adapter position, to one of the two listeners installed by the setters; the adapter only reads
 * the list and items and leaves every change to those listeners, so both setters need to run
 * before the user acts on a row.
 */
package com.solrinix.gensaleorders.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gensaleorders.R;

import java.util.List;
import java.util.Objects;

public class RecyclerTrolleyTabletAdapter extends RecyclerView.Adapter<RecyclerTrolleyTabletAdapter.CustomViewHolder> {

    private static final String TAG = "RecyclerTrolleyTabletAdapter";
    /**
     * Read by position in onBindViewHolder and getItemCount; the adapter keeps the caller's list
     * and never adds, removes or replaces entries.
     */
    private final List<TrolleyItem> feedItemList;
    private final Context mContext;
    /**
     * Resolved once in the constructor so binding a row does not look up resources again; the icon
     * is placed above the cost of promotion lines.
     */
    private final Drawable promoIcon;
    private final int textColour;
    private final int promoColour;
    /**
     * Both listener fields start null and are filled by the setters; the row callbacks call them
     * directly.
     */
    private DeleteClickListener deleteClickListener;
    private ManipulationClickListener manipulationClickListener;

    /**
     * Loads the promotion icon and both text colours up front from the given context, which is
     * also kept for the toasts and error dialogs raised later.
     */
    public RecyclerTrolleyTabletAdapter(Context context, List<TrolleyItem> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        promoIcon = context.getResources().getDrawable(R.drawable.icons8_gift_card_48px);
        textColour = mContext.getResources().getColor(R.color.colorBlack);
        promoColour = mContext.getResources().getColor(R.color.colorGreenLight);
    }

    /**
     * Each row inflates the tablet trolley layout without attaching it to the parent; the holder
     * caches its child views once so rebinding needs no further lookups.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        //Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_item_till_table, viewGroup, false);
        return new CustomViewHolder(view);
    }

    /**
     * Fills a recycled holder from the item at position i: quantity fields, HTML description,
     * total, visibility of the box and quantity controls, and fresh listeners that capture this
     * item. Every visibility and enabled state is set on each bind because a holder may still
     * carry the state of another line.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {

        // Any exception while binding is caught below, so one bad item leaves its row partly
        // filled instead of stopping the list.
        try {
            TrolleyItem feedItem = feedItemList.get(i);

            float price = feedItem.getPrice();
            float itemTotal = feedItem.getLineTotal();

            // A line counts as a tile only when flagged Y and its square metres per box is neither
            // 0 nor 1, which also keeps the box split below from dividing by zero.
            boolean isTile = feedItem.getTileItem().equalsIgnoreCase("Y") && feedItem.getSQMBOX() != 1 && feedItem.getSQMBOX() != 0;
            String itemCode = feedItem.getStockCode();
            // A non-empty link code replaces the stock code in the bold heading.
            if (!feedItem.getLinkCode().isEmpty())
                itemCode = feedItem.getLinkCode();

            if (isTile) {

                // Splits the quantity into whole boxes and a loose remainder, e.g. quantity 5.5
                // with 1.44 per box gives floor(3.82) = 3 boxes and 5.5 - 4.32 = 1.18 loose,
                // rounded to the item's quantity decimals.
                int boxes = (int) Math.floor(feedItem.getQuantity() / feedItem.getSQMBOX());
                double loose = feedItem.getQuantity() - (boxes * feedItem.getSQMBOX());

                customViewHolder.edtBox.setText(String.valueOf(boxes));
                customViewHolder.edtQty.setText(Utils.formatWeight(Utils.sg_RoundTo(loose, feedItem.getQtyDecimal())));
            } else {
                // Non-tile lines show the full quantity and the stored box count as they are.
                customViewHolder.edtQty.setText(Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(), feedItem.getQtyDecimal())));
                customViewHolder.edtBox.setText(String.valueOf(feedItem.getNOOFBOX()));
            }

            final StringBuilder sb = new StringBuilder();

            // With a code the heading is the code in bold followed by the trimmed description;
            // without one the description itself is bold.
            if (!itemCode.isEmpty())
                sb.append("<b>").append(itemCode).append("</b> - ").append(feedItem.getDescription1().trim());
            else
                sb.append("<b>").append(feedItem.getDescription1().trim()).append("</b>");

            if (!feedItem.getBarcode().isEmpty())
                sb.append("<br>BARCODE: <b>").append(feedItem.getBarcode()).append("</b>");

            if (!feedItem.SizeCode.isEmpty())
                sb.append("<br>Size Code: <b>").append(feedItem.SizeCode).append("</b>");

            // The colour code may be null, so it is checked before the empty test.
            if (feedItem.COLORCODE != null && !feedItem.COLORCODE.isEmpty())
                sb.append("<br>Colour Code: <b>").append(feedItem.COLORCODE).append("</b>");

            // Holders are recycled between rows, so these start as for a plain line and only the
            // tile branch shows the box controls and hides the quantity ones again.
            customViewHolder.lblBox.setVisibility(View.GONE);
            customViewHolder.vwBox.setVisibility(View.GONE);
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.lblQty.setText("Quantity");
            customViewHolder.lblQty.setVisibility(View.VISIBLE);
            customViewHolder.vwQty.setVisibility(View.VISIBLE);

            // Tile lines show the box block, hide the plain quantity block and add the tile size
            // and square metres per box to the description.
            if (isTile) {
                customViewHolder.lblQty.setText("Loose");

                customViewHolder.lblBox.setVisibility(View.VISIBLE);
                customViewHolder.vwBox.setVisibility(View.VISIBLE);

                customViewHolder.lblQty.setVisibility(View.GONE);
                customViewHolder.vwQty.setVisibility(View.GONE);

                if (!feedItem.getTILESIZE().isEmpty())
                    sb.append("<br>TILE SIZE: <b>").append(feedItem.getTILESIZE()).append("</b>");

                sb.append("<br>Square Meters per Box: <b>").append(feedItem.getSQMBOX()).append("</b>");
            }

            // Free goods are earned once per full multiple of FreePerQty, e.g. quantity 10 with a
            // multiple of 3 gives floor(10/3) = 3, times FreeQuantity 1 = 3 free; the note appears
            // only with a free description and a positive count.
            int tmpFreeQty = (int) Math.floor(feedItem.getQuantity() / feedItem.getFreePerQty());
            float freeQty = feedItem.getFreeQuantity() * tmpFreeQty;
            if (!feedItem.getFreeDescription01().isEmpty() && freeQty > 0)
                sb.append("<br><small><small><font color=#00fc00 size=2>** [").append(Utils.formatWeight(freeQty)).append("] FREE **</font> ").append(feedItem.getFreeDescription01()).append("</small></small>");

            if (!feedItem.getPriceCode().isEmpty())
                sb.append("<br>Price Code: <b>").append(feedItem.getPriceCode()).append("</b>");

            // For tiles the loose quantity line in the description shows the full quantity plus
            // the free quantity, not the remainder shown in the loose field.
            if (isTile) {
                sb.append("<br>Price: <b>").append(Utils.formatDecimal(price)).append("</b><br>Loose Qty: <b>");
                sb.append(Utils.formatWeight(feedItem.getQuantity() + (feedItem.getFreeQuantity()))).append("</b>");
            } else
                sb.append("<br>Price: <b>").append(Utils.formatDecimal(price)).append("</b>");

            if (feedItem.getUnits() > 0)
                sb.append("<br>Unit: <b>").append(feedItem.getUnits()).append("</b>");
            // Promotion type D is labelled a deal, C a contract, and any other type, COMBO
            // included, a general promotion, each with its promotion number.
            if (feedItem.getPromotion().equalsIgnoreCase("Y")) {
                String promoType = feedItem.getPromotionType();
                switch (promoType) {
                    case "D":
                        sb.append("<br>Promotion: <b>Deal [").append(feedItem.getPromotionNo()).append("]</b>");
                        break;
                    case "C":
                        sb.append("<br>Promotion: <b>Contract [").append(feedItem.getPromotionNo()).append("]</b>");
                        break;
                    default:
                        sb.append("<br>Promotion: <b>Promotion [").append(feedItem.getPromotionNo()).append("]</b>");
                        break;
                }
            }

            // Html.fromHtml turns the bold, line-break, small and font tags into styled text for
            // the description.
            customViewHolder.edtDesc.setText(Html.fromHtml(sb.toString()));
            customViewHolder.edtCost.setText(Html.fromHtml(Utils.formatDecimal(itemTotal)));

            // The gift icon is set for promotion lines and cleared otherwise, since a recycled
            // holder may still show it from another line.
            if (feedItem.getPromotion().equalsIgnoreCase("Y"))
                customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, promoIcon, null, null);
            else
                customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            // COMBO lines show the info button instead of delete and lock both quantity fields;
            // other lines can be deleted, and their fields are enabled and focusable only when
            // Editable is Y.
            boolean isCombo = feedItem.getPromotionType().equalsIgnoreCase("COMBO");
            boolean isEditable = feedItem.getEditable().equalsIgnoreCase("Y");

            if (!isCombo) {
                customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                customViewHolder.btnInfo.setVisibility(View.GONE);

                // Editable
                customViewHolder.edtBox.setEnabled(isEditable);
                customViewHolder.edtBox.setFocusable(isEditable);
                customViewHolder.edtBox.setFocusableInTouchMode(isEditable);

                customViewHolder.edtQty.setEnabled(isEditable);
                customViewHolder.edtQty.setFocusable(isEditable);
                customViewHolder.edtQty.setFocusableInTouchMode(isEditable);
            } else {
                customViewHolder.btnInfo.setVisibility(View.VISIBLE);
                customViewHolder.btnDelete.setVisibility(View.GONE);

                customViewHolder.edtBox.setEnabled(false);
                customViewHolder.edtBox.setFocusable(false);
                customViewHolder.edtBox.setFocusableInTouchMode(false);

                customViewHolder.edtQty.setEnabled(false);
                customViewHolder.edtQty.setFocusable(false);
                customViewHolder.edtQty.setFocusableInTouchMode(false);
            }

            // Listeners are replaced on every bind so they refer to this row's item; the position
            // is read at click time because rows can move after binding, and NO_POSITION means the
            // holder no longer maps to an item, so the click is dropped.
            customViewHolder.btnDelete.setOnClickListener(view -> {
                int position = customViewHolder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    deleteClickListener.onItemClick(view, position);
            });

            customViewHolder.btnInfo.setOnClickListener(view -> {
                int position = customViewHolder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    manipulationClickListener.onInfoClick(view, position);
            });

            // A hardware Enter on key down only, so one press submits once, and the soft
            // keyboard's Done action both submit the typed box count; returning true consumes the
            // event so the field does not handle it further.
            customViewHolder.edtBox.setOnKeyListener((view, keyCode, keyEvent) -> {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitUpdateBox(customViewHolder, feedItem);
                    return true; // consume.
                }
                return false;
            });

            customViewHolder.edtBox.setOnEditorActionListener((v, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitUpdateBox(customViewHolder, feedItem);
                    return true;
                } else
                    return false;
            });

            // The same pair of triggers for the quantity field, which submits the typed quantity
            // instead.
            customViewHolder.edtQty.setOnKeyListener((view, keyCode, keyEvent) -> {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitUpdateQty(customViewHolder, feedItem);
                    return true; // consume.
                }
                return false;
            });

            customViewHolder.edtQty.setOnEditorActionListener((v, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitUpdateQty(customViewHolder, feedItem);
                    return true;
                } else
                    return false;
            });

            // Plus and minus step the shown value by one box or one unit and send the result
            // straight to the listener.
            customViewHolder.btnBoxAdd.setOnClickListener(view -> adjustBox(customViewHolder, feedItem, 1));
            customViewHolder.btnBoxMinus.setOnClickListener(view -> adjustBox(customViewHolder, feedItem, -1));

            customViewHolder.btnQtyAdd.setOnClickListener(view -> adjustQty(customViewHolder, feedItem, 1));
            customViewHolder.btnQtyMinus.setOnClickListener(view -> adjustQty(customViewHolder, feedItem, -1));

            customViewHolder.edtDesc.setTextColor(textColour);
            // A positive line total is drawn in the promotion colour and a zero or negative total
            // in the normal text colour, whatever the promotion flag.
            customViewHolder.edtCost.setTextColor(itemTotal > 0 ? promoColour : textColour);

            // Tapping either the description or the cost asks the listener to edit the line at its
            // current position.
            customViewHolder.edtDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = customViewHolder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        manipulationClickListener.onEditClick(view, position);
                }
            });

            customViewHolder.edtCost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = customViewHolder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        manipulationClickListener.onEditClick(view, position);
                }
            });

        } catch (Exception e) {
            // The error is logged with its stack trace while the user sees only a generic message.
            Log.e(TAG, "Could not display a list row", e);
            Toast.makeText(mContext, mContext.getString(R.string.msg_list_display_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the typed box count as an update; nothing is sent for a count of zero or less, so this
     * field cannot clear a line.
     */
    private void submitUpdateBox(CustomViewHolder customViewHolder, TrolleyItem feedItem) {
        try {
            int position = customViewHolder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The text is parsed as a float and the int cast drops any fraction of the parsed
                // value.
                int boxes = (int) Utils.String2Float(Objects.requireNonNull(customViewHolder.edtBox.getText()).toString());
                if (boxes > 0) {
                    // For tile-flagged items the quantity is recomputed from boxes, e.g. 3 boxes
                    // of 1.44 gives 4.32 rounded to three decimals; other items send quantity 0
                    // with the box count.
                    float tmpQty = feedItem.getTileItem().equalsIgnoreCase("Y") ? Utils.sg_RoundTo((boxes * feedItem.getSQMBOX()), 3) : 0;
                    manipulationClickListener.onUpdateClick(customViewHolder.itemView, position, tmpQty, boxes);
                }
            }
        } catch (Exception e) {
            showError(feedItem, e);
        }
    }

    /**
     * Sends the typed quantity, rounded to three decimals, with a box count derived for
     * tile-flagged items; unlike the box path, a zero quantity is sent too.
     */
    private void submitUpdateQty(CustomViewHolder customViewHolder, TrolleyItem feedItem) {
        try {
            int position = customViewHolder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            float Qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.edtQty.getText()).toString());
            Qty = Utils.sg_RoundTo(Qty, 3);
            int boxes = 0;
            // Boxes are the quantity rounded up to whole boxes, but only when it exceeds one box,
            // e.g. 3.0 with 1.44 per box gives ceil(2.08) = 3, while 1.0 leaves boxes at 0; the
            // zero checks keep the division from running on a zero box size.
            if (feedItem.getTileItem().equalsIgnoreCase("Y")) {
                float sqmbox = feedItem.getSQMBOX();
                if (Qty != 0 && sqmbox != 0 && Qty > sqmbox)
                    boxes = (int) Math.ceil(Qty / sqmbox);
            }
            manipulationClickListener.onUpdateClick(customViewHolder.itemView, position, Qty, boxes);
        } catch (Exception e) {
            showError(feedItem, e);
        }
    }

    /**
     * Steps the shown box count by direction and sends it as submitUpdateBox does; a result below
     * zero is clamped to 0, and since only positive counts are sent, minus from one box or fewer
     * sends nothing.
     */
    private void adjustBox(CustomViewHolder customViewHolder, TrolleyItem feedItem, int direction) {
        try {
            int position = customViewHolder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                int boxes = (int) Utils.String2Float(Objects.requireNonNull(customViewHolder.edtBox.getText()).toString()) + direction;
                if (boxes < 0)
                    boxes = 0;

                if (boxes > 0) {
                    float tmpQty = feedItem.getTileItem().equalsIgnoreCase("Y") ? Utils.sg_RoundTo((boxes * feedItem.getSQMBOX()), 3) : 0;
                    manipulationClickListener.onUpdateClick(customViewHolder.itemView, position, tmpQty, boxes);
                }

            }
        } catch (Exception e) {
            showError(feedItem, e);
        }
    }

    /**
     * Steps the shown quantity by one whole unit after rounding to three decimals, clamps at 0 and
     * sends the result in every case, e.g. 0.5 minus gives -0.5, clamped to 0 and sent with 0
     * boxes.
     */
    private void adjustQty(CustomViewHolder customViewHolder, TrolleyItem feedItem, int direction) {
        try {
            int position = customViewHolder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;

            float Qty = Utils.String2Float(Objects.requireNonNull(customViewHolder.edtQty.getText()).toString());
            Qty = Utils.sg_RoundTo(Qty, 3) + direction;
            if (Qty < 0)
                Qty = 0;
            int boxes = 0;
            if (feedItem.getTileItem().equalsIgnoreCase("Y")) {
                float sqmbox = feedItem.getSQMBOX();
                if (Qty != 0 && sqmbox != 0 && Qty > sqmbox)
                    boxes = (int) Math.ceil(Qty / sqmbox);
            }
            manipulationClickListener.onUpdateClick(customViewHolder.itemView, position, Qty, boxes);
        } catch (Exception e) {
            showError(feedItem, e);
        }
    }

    /**
     * Shows a failure from the edit paths in a dialog titled with the item's description and
     * holding the exception message.
     */
    private void showError(TrolleyItem feedItem, Exception e) {
        Utils.MessageDialog(mContext, "Error: " + feedItem.getDescription1(), e.getMessage(), 1).show();
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size, so the adapter has to be notified after
        // the list changes.
        return feedItemList.size();
    }

    /**
     * Replaces any earlier delete listener; rows already bound use the new one because their click
     * lambdas read the field at click time.
     */
    public void setOnDeleteClickListener(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    /**
     * Receives quantity updates, info taps and edit taps from every row.
     */
    public void setOnManipulationClickListener(ManipulationClickListener manipulationClickListener) {
        this.manipulationClickListener = manipulationClickListener;
    }

    public interface EditClickListener {
        void onItemClick(View v, int position);
    }

    public interface DeleteClickListener {
        void onItemClick(View v, int position);
    }

    public interface ManipulationClickListener {
        /**
         * tmpQty carries the quantity in the item's units, square metres for tiles, and tmpCtns
         * the box count, which is 0 when none was derived.
         */
        void onUpdateClick(View v, int position, float tmpQty, int tmpCtns);

        void onInfoClick(View v, int position);

        void onEditClick(View v, int position);
    }

    /**
     * Holds the row's child views, looked up once at creation; edtCost and edtDesc are plain
     * TextViews while edtQty and edtBox accept input.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        final TextView lblBox;
        final TextView lblQty;
        final TextView edtCost;
        final TextView edtDesc;

        final TextInputEditText edtQty;
        final TextInputEditText edtBox;

        final View vwQty;
        final View vwBox;

        final ImageButton btnDelete;

        final ImageButton btnInfo;

        final Button btnBoxAdd;
        final Button btnBoxMinus;
        final Button btnQtyAdd;
        final Button btnQtyMinus;

        CustomViewHolder(View view) {
            super(view);

            this.lblBox = view.findViewById(R.id.lblBox);
            this.lblQty = view.findViewById(R.id.lblQty);
            this.edtCost = view.findViewById(R.id.txtCost);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtQty = view.findViewById(R.id.txtQty);
            this.edtBox = view.findViewById(R.id.txtNoBox);

            vwQty = view.findViewById(R.id.vwQty);
            vwBox = view.findViewById(R.id.vwBox);

            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnInfo = view.findViewById(R.id.btnInfo);
            this.btnBoxAdd = view.findViewById(R.id.btnBoxAdd);
            this.btnBoxMinus = view.findViewById(R.id.btnBoxMinus);
            this.btnQtyAdd = view.findViewById(R.id.btnQtyAdd);
            this.btnQtyMinus = view.findViewById(R.id.btnQtyMinus);
        }
    }
}
