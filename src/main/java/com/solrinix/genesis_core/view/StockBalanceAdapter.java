/*
 * Both public constructors reduce either a stock master record or a trolley line to one flag, true
 * when its scale flag is "Y" in any letter case; a null item gives false. getView reuses a
 * recycled row when given one and fills in a bold name with the warehouse and a coloured on-hand
 * figure. If a row cannot be filled, it logs the error instead of throwing.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.StockBalance;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.util.List;

/**
 * The balances of one stock item per branch warehouse, for the stock info dialog's list. A scale
 * item's balance is shown as a weight, any other item's in whole units.
 */
public class StockBalanceAdapter extends BaseAdapter
{
    private static final String TAG = "StockBalanceAdapter";
    private final Context context;
    private final List<StockBalance> balances;
    private final boolean scaleItem;

    public StockBalanceAdapter(Context context, List<StockBalance> balances, StkMaster item)
    {
        this(context, balances, item != null && item.ScaleItem.equalsIgnoreCase("Y"));
    }

    public StockBalanceAdapter(Context context, List<StockBalance> balances, TrolleyItem item)
    {
        this(context, balances, item != null && item.getScaleItem().equalsIgnoreCase("Y"));
    }

    private StockBalanceAdapter(Context context, List<StockBalance> balances, boolean scaleItem)
    {
        this.context = context;
        this.balances = balances;
        this.scaleItem = scaleItem;
    }

    @Override
    public int getCount()
    {
        return balances == null ? 0 : balances.size();
    }

    @Override
    public StockBalance getItem(int position)
    {
        return balances.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.gc_stock_balance_item, parent, false);
        try
        {
            StockBalance balance = balances.get(position);
            TextView txtName = row.findViewById(R.id.gcBalanceName);
            TextView txtQty = row.findViewById(R.id.gcBalanceQty);

            // Falls back to the branch code when the branch name is empty; BRName itself must not
            // be null.
            String name = balance.BRName.isEmpty() ? balance.Branch : balance.BRName;
            txtName.setText(Utils.fromHtml("<b>" + name + "</b><br/>WH: " + balance.WH));

            // Non-scale balances are rounded before formatting: 12.6 shows as 13 and 12.4 as 12,
            // both still passed through the weight formatter.
            String onHand = scaleItem ? Utils.formatWeight(balance.OnHand) : Utils.formatWeight(Math.round(balance.OnHand));
            // Green for positive, red for negative and blue for exactly zero; for example, -0.5 is
            // red here because no rounding happens first.
            String color = balance.OnHand > 0 ? "#2E7D32" : (balance.OnHand < 0 ? "#C62828" : "#0000FF");
            txtQty.setText(Utils.fromHtml("<font color='" + color + "'>" + onHand + "</font>"));
        }
        catch (Exception e)
        {
            // The row is still returned, so a reused row may keep the previous item's text.
            Log.e(TAG, "Could not show the balance", e);
        }
        return row;
    }
}
