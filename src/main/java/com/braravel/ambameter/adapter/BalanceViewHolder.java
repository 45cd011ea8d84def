/*
 * Caches a balance row's amount and date text views, so reused rows skip the lookups.
 */
package com.braravel.ambameter.adapter;

import android.widget.TextView;

class BalanceViewHolder {
    final BalanceHistoryAdapter adapter;
    TextView amountText;
    TextView dateText;

    BalanceViewHolder(BalanceHistoryAdapter adapter) {
        this.adapter = adapter;
    }
}
