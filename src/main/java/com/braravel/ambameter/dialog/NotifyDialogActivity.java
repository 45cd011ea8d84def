package com.braravel.ambameter.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.braravel.ambameter.R;

/**
 * Activity shown as a dialog with the text passed in the "NotifyMsg" extra and a single OK button
 * that closes it.
 */
public class NotifyDialogActivity extends Activity 
{
	TextView messageView,okView;
	String message;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView below, or Android throws at
		// runtime.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		setVisible(true);
		setContentView(R.layout.notify_dialog);
		
		/** Getting the notify messege from intent extras **/
		message = getIntent().getExtras().getString("NotifyMsg");
		
		/** Find views **/
		okView = (TextView)findViewById(R.id.tv_ok);
		messageView = (TextView)findViewById(R.id.tv_msg);
		
		/** Setting the notify messege into the textview **/
		messageView.setText(message);
		
		/** Ok dialog button click listener for dismissing the dialog **/
		okView.setOnClickListener(new DismissClickListener(this));
		
	}
	
}
