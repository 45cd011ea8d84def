/*
 * Drives the service loop: each run calls updateTripFare, then re-posts updateTask 5 seconds later
 * until onDestroy removes it.
 */
package com.braravel.ambameter.packages;

class PeriodicUpdateTask implements Runnable {
    final PackageDistanceCalcService service;

    PeriodicUpdateTask(PackageDistanceCalcService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateTripFare();
        service.handler.postDelayed(service.updateTask, 5000L);
    }
}
