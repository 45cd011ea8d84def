package com.braravel.ambameter.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.ambameter.R;
import com.braravel.ambameter.adapter.BalanceHistoryAdapter;
import com.braravel.ambameter.tasks.BalanceHistoryTask;
import com.braravel.ambameter.util.RouteUrlBuilder;

import java.util.List;

/**
 * The driver's wallet: the balance and each recharge or deduction, opened from the home screen with
 * no extras. The driver's ids come from LoginPref; BalanceHistoryTask loads the data and calls
 * showBalanceHistory, showBalance or showNoRecords.
 */
public class BalanceHistoryActivity extends Activity
{
	ListView balanceList;
	TextView balanceView, noRecordsView;
	View balanceRow;
	SharedPreferences loginPrefs;
	String driverId, userId, tokenId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.balance_history);

		balanceList = (ListView)findViewById(R.id.lv_balance_history);
		balanceView = (TextView)findViewById(R.id.tv_balance);
		balanceRow = findViewById(R.id.ll_balance);
		noRecordsView = (TextView)findViewById(R.id.tv_no_records);

		loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
		driverId = loginPrefs.getString("DriverOID", "");
		userId = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");

		new BalanceHistoryTask(this).execute(RouteUrlBuilder.balanceHistoryUrl(driverId, userId, tokenId));
	}

	/**
	 * Lists the wallet movements and shows the balance; payAmount is null when the server sent no
	 * balance, which shows as 0.
	 */
	public void showBalanceHistory(List amounts, List dates, List walletTypes, String payAmount)
	{
		showBalance(payAmount);
		if (!amounts.isEmpty()) {
			balanceList.setAdapter(new BalanceHistoryAdapter(this, amounts, dates, walletTypes));
			balanceList.setVisibility(View.VISIBLE);
			noRecordsView.setVisibility(View.GONE);
		}
	}

	/** The balance alone, with no movements listed. */
	public void showBalance(String payAmount)
	{
		balanceRow.setVisibility(View.VISIBLE);
		balanceView.setText(payAmount == null ? "0" : payAmount);
		balanceList.setVisibility(View.GONE);
		noRecordsView.setVisibility(View.VISIBLE);
	}

	public void showNoRecords()
	{
		balanceRow.setVisibility(View.GONE);
		balanceList.setVisibility(View.GONE);
		noRecordsView.setVisibility(View.VISIBLE);
	}
}
