/*
 * Refreshes the service's duration and fare, then asks the service's handler to run its tick
 * runnable again in 5 seconds.
 */
package com.braravel.ambameter.meter;

class DistanceCalcTask implements Runnable {

    DistanceCalcTask(MeterDistanceCalcService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateDuration();
        service.updateFare();
        service.handler.postDelayed(service.tickRunnable, 5000);
    }

    private final MeterDistanceCalcService service;

}
