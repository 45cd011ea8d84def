package com.braravel.ambameter.support;

/**
 * Holds one trip packet string, stored unchanged by insertTaxiData.
 */
public class TaxiDataItem {

	String values;
	
	public TaxiDataItem(String values) {
		this.values=values;
	}

	public String getValues() {
		return values;
	}
}
