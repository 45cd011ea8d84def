package com.braravel.ambameter.support;

/**
 * Holds one status packet string, stored unchanged by insertVehicleStatus.
 */
public class VehicleStatusItem {

	String values;
	
	public VehicleStatusItem(String values) {
		this.values=values;
	}

	public String getValues() {
		return values;
	}
}
