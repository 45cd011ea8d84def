package com.braravel.selfbooking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;

import com.braravel.ambameter.R;

/**
 * Full-screen dialog that hosts a WebView page for searching an address. One of the setCaller
 * overloads runs before it is shown; once shown, the dialog serves the screen it is attached to.
 */
public class AddressSearchDialog extends android.support.v4.app.DialogFragment{
	private View rootView;
	WebView webView;
	SelfBooking selfBooking;
	ManualBooking manualBooking;
	   String type;
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.googleautocomplete,
				container, false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background leaves only the inflated layout visible, stretched to the whole
		// window.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT); 

		 return rootView;
	}
	
	 public void setCaller(ManualBooking manualBooking, String type) {
		 this.manualBooking = manualBooking;
		    this.type = type;
		}
	
	 public void setCaller(SelfBooking selfBooking, String type) {
		 this.selfBooking = selfBooking;
		    this.type = type;
		}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);// Enable javascript
		// A dialog the system recreated has no caller set, so it serves the screen it is attached to.
		if (getActivity() instanceof ManualBooking) {
			manualBooking = (ManualBooking) getActivity();
		} else {
			selfBooking = (SelfBooking) getActivity();
		}
		// Use the context of whichever screen opened the dialog
		Context appContext = selfBooking != null ? selfBooking.getApplicationContext() : manualBooking.getApplicationContext();
		// Page scripts reach this bridge object under the name "Android".
		webView.addJavascriptInterface(new AddressJsBridge(this, appContext), "Android");// connecting java script and java function using interface
        webView.loadUrl("file:///android_asset/geocode.html");
	}
}
