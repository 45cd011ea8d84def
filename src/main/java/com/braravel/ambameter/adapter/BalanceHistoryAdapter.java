/*
 * Lists balance history rows from three parallel lists: each row shows an amount line coloured by
 * its type, plus a date, with a divider under every row except the last. amounts sets the row
 * count, so dates and types need at least as many entries at matching positions.
 */
package com.braravel.ambameter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravel.ambameter.R;
import com.braravel.ambameter.dialog.BalanceHistoryActivity;

import java.util.List;

public class BalanceHistoryAdapter extends BaseAdapter {

    View divider;
    BalanceHistoryActivity activity;
    Context context;
    List amounts, dates, types;
    LinearLayout container;

    public BalanceHistoryAdapter(BalanceHistoryActivity activity, List amounts, List dates, List types) {
        this.activity = activity;
        // The application context is taken once here and used to get the layout inflater for new
        // rows.
        this.context = this.activity.getApplicationContext();
        this.amounts = amounts;
        this.dates = dates;
        this.types = types;
    }

    @Override
    public int getCount() {
        return amounts.size();
    }

    @Override
    public Object getItem(int arg0) {
        return amounts.get(arg0);
    }

    /**
     * Every row reports id 0; rows are told apart only by position.
     */
    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BalanceViewHolder holder;
        // A new row is inflated and its two text views are cached in a BalanceViewHolder tag; a
        // reused row reads the holder back instead.
        if (view == null) {
            holder = new BalanceViewHolder(this);
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.balance_history_adapter,
                    parent, false);

            holder.amountText = ((TextView) view.findViewById(R.id.text1));
            holder.dateText = ((TextView) view.findViewById(R.id.text2));
            // divider and container are adapter fields holding views of the row being bound; a
            // reused row sets them again below.
            divider = view.findViewById(R.id.line);
            container = (LinearLayout) view.findViewById(R.id.linear);

            view.setTag(holder);

        } else {
            holder = (BalanceViewHolder) view.getTag();
            divider = view.findViewById(R.id.line);
            container = (LinearLayout) view.findViewById(R.id.linear);
        }
        if (amounts.size() > 0) {
            // Type S shows the amount in red as deducted; any other type shows it in green as
            // recharged, e.g. "250" with type "R" reads Recharged Amount : Rs. 250.
            if (((String) types.get(position)).equals("S")) {
                holder.amountText.setText(Html
                        .fromHtml("<font color='#E93F3F'>Deducted Amount : Rs. "
                                + (String) amounts.get(position) + "</font>"));
                holder.dateText.setText((CharSequence) dates.get(position));
            } else {
                holder.amountText
                        .setText(Html
                                .fromHtml("<font color='#407D31'>Recharged Amount : Rs. "
                                        + (String) amounts.get(position)
                                        + "</font>"));
                holder.dateText.setText((CharSequence) dates.get(position));
            }
        } else {
            // With no amounts, the row container turns white and the divider is hidden.
            container.setBackgroundColor(Color.WHITE);
            divider.setVisibility(View.GONE);
        }
        // Only the last position hides the divider; a reused row shows it again.
        if (amounts.size() == position + 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
