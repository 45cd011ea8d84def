package com.braravel.ambameter.support;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.braravel.ambameter.R;

public class LoadingDialog extends ProgressDialog{
	
	String message;
	AsyncTask task;
	int progressStep=1;

	public LoadingDialog(Context activity,AsyncTask task,String message) {
		super(activity);
		this.message=message;
		this.task=task;
	}

	@Override
	public void show() {
		super.show();
		// ProgressDialog builds its own layout when first shown, so the custom layout must be set
		// after super.show() or it is replaced.
		setContentView(R.layout.progress_main);
		
		// Back key and outside taps cannot close it; callers must call dismiss().
		setCancelable(false);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	/**
	 * changes the cancel property of the ProgressDialog
	 * @param flag boolean flag to allow or deny cancelling of ProgressDialog
	 */
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}
}
