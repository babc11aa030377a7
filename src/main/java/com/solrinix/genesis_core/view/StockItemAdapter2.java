/*
 * Each row shows the link code, or the stock code when the link code is empty, with the
 * description, then barcode, size, units, both prices at the item's selling decimals, and on-hand
 * stock. The listener is kept in a field and read only at click time, so setting it after the list
 * is shown still works. With no listener set, clicks do nothing.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;

import java.util.List;

/**
 * The stock browser's list (several matches for a search or scan). Tapping a row or its Select
 * button passes the row's position to the OnBtnClickListener.
 */
public class StockItemAdapter2 extends BaseAdapter
{
    private static final String TAG = "StockItemAdapter2";

    public interface OnBtnClickListener
    {
        void onBtnClick(View view, int position);
    }

    private final Context context;
    private final List<StkMaster> items;
    private OnBtnClickListener listener;

    public StockItemAdapter2(Context context, List<StkMaster> items)
    {
        this.context = context;
        this.items = items;
    }

    public void setOnBtnClickListener(OnBtnClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public StkMaster getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.gc_stock_item2, parent, false);
        try
        {
            StkMaster item = items.get(position);
            TextView txtTitle = row.findViewById(R.id.gcStockTitle);
            TextView txtBody = row.findViewById(R.id.gcStockBody);
            Button btnSelect = row.findViewById(R.id.gcStockSelect);

            String code = item.LinkCode.isEmpty() ? item.StockCode : item.LinkCode;
            txtTitle.setText(Utils.fromHtml(code + " - <b>" + item.Description1 + "</b>"));

            // On-hand is rounded up before display and colouring: 2.1 shows as 3, and -0.5 becomes
            // 0 and is coloured blue, not red.
            int onHand = (int) Math.ceil(item.OnHand);
            String color = onHand > 0 ? "#2E7D32" : (onHand < 0 ? "#C62828" : "#0000FF");
            // The body text is rebuilt from nothing on every bind, so a recycled row keeps none of
            // its earlier lines.
            StringBuilder body = new StringBuilder();
            // The barcode line is left out when empty, so such rows start at the size line.
            if (!item.Barcode.isEmpty())
                body.append("Barcode: <b>").append(item.Barcode).append("</b><br/>");
            body.append("Size: <b>").append(item.PackSize).append("</b> Units: <b>").append(item.Units).append("</b><br/>");
            body.append("Incl.: <b>").append(Utils.formatDecimal(item.Incl, item.SellDecimal)).append("</b> Excl.: <b>").append(Utils.formatDecimal(item.Excl, item.SellDecimal)).append("</b><br/>");
            body.append("<font color='").append(color).append("'>On hand: <b>").append(onHand).append("</b></font>");
            txtBody.setText(Utils.fromHtml(body.toString()));

            // The lambda captures this bind's position. Both handlers are set again on every bind,
            // so a reused row reports its new position.
            View.OnClickListener click = v -> {
                if (listener != null)
                    listener.onBtnClick(v, position);
            };
            btnSelect.setOnClickListener(click);
            row.setOnClickListener(click);
        }
        catch (Exception e)
        {
            // The row is returned even after a failure and may still show the previous item.
            Log.e(TAG, "Could not show the stock item", e);
        }
        return row;
    }
}
