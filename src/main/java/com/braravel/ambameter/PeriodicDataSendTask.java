/*
 * Syncs the service's data, then reposts itself on the service's handler after pollDelay, so each
 * run schedules the next.
 */
package com.braravel.ambameter;

class PeriodicDataSendTask implements Runnable {
	final DataSendService service;

	PeriodicDataSendTask(DataSendService service) {
		this.service = service;
	}

	public void run() {
		service.syncData();
		service.handler.postDelayed(this, service.pollDelay);
	}
}
