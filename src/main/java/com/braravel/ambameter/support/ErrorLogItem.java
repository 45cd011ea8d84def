/*
 * Holds one error-log text for DatabaseHelper.insertErrorLog to store.
 */
package com.braravel.ambameter.support;

public class ErrorLogItem {

	private String details;

	public ErrorLogItem(String details) {

		this.details=details;
	}

	public String getDetails(){
		return details;
	}
}
