package com.braravel.selfbooking;

import android.content.Context;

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
}
