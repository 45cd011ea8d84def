package com.braravel.selfbooking;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Object exposed to the page scripts. It holds the owning dialog and the caller's application
 * context.
 */
public class AddressJsBridge
{
    Context context;
	final AddressSearchDialog owner;
    AddressJsBridge(AddressSearchDialog owner, Context context)
    {
     this.owner = owner;
     this.context = context;
    }

    /**
     * Called by the page with the address the user chose. The page's scripts run off the UI
     * thread, so the address is handed to the opening screen on the UI thread, and the dialog
     * closes.
     */
    @JavascriptInterface
    public void setAddress(String address)
    {
     owner.getActivity().runOnUiThread(new DropAddressUpdater(owner, address));
    }
}
