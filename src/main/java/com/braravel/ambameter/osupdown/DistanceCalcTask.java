/*
 * One tick of the service's five-second loop, run in this order: advance duration, recompute
 * distance and fare, then repost the refresh task.
 */
package com.braravel.ambameter.osupdown;

class DistanceCalcTask implements Runnable {
    final OSDistanceCalcService service;

    DistanceCalcTask(OSDistanceCalcService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateDuration();
        service.updateTrip();
        service.handler.postDelayed(service.refreshTask, 5000);
    }
}
