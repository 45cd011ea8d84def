/*
 * Holds one panic-alert string for DatabaseHelper.insertPanicAlert to store.
 */
package com.braravel.ambameter.support;

public class PanicAlertItem {

	String values;
	
	public PanicAlertItem(String values) {
		this.values=values;
	}

	public String getValues() {
		return values;
	}
}
