/*
 * Writes the battery level and the network-based and GPS positions into LocSaveService's
 * preferences, then schedules the service's location runnable again.
 */
package com.braravel.ambameter;

class LocSaveUpdater implements Runnable {
    final LocSaveService service;

    LocSaveUpdater(LocSaveService service) {
        this.service = service;
    }

    // Stores the battery level and the latest locations, then runs again after 5 seconds
    @Override
    public void run() {
        // The battery level is saved as BatteryStatus.
        service.batteryLevel = service.batteryReader.getLevel();
        service.prefsEditor.putInt("BatteryStatus", service.batteryLevel);

        // Without a fix, the NetLat and NetLng values saved earlier stay unchanged.
        if (service.locationService.isLocationFound()) {
            service.lastLatitude = service.locationService.getLatitude();
            service.lastLongitude = service.locationService.getLongitude();

            // Preferences hold no doubles, so coordinates are stored as raw bits;
            // Double.longBitsToDouble restores them, and bits 0 read back as 0.0.
            service.prefsEditor.putLong("NetLat", Double.doubleToLongBits(service.lastLatitude));
            service.prefsEditor.putLong("NetLng", Double.doubleToLongBits(service.lastLongitude));
        }

        if (service.locationTracker.isLocationAvailable()) {
            service.latitude = service.locationTracker.getLatitude();
            service.longitude = service.locationTracker.getLongitude();

            service.prefsEditor.putLong("GPSLat", Double.doubleToLongBits(service.latitude));
            service.prefsEditor.putLong("GPSLng", Double.doubleToLongBits(service.longitude));
        }

        service.prefsEditor.commit();
        // The next run is whatever service.locationRunnable holds, after 5000 ms.
        service.handler.postDelayed(service.locationRunnable, 5000);
    }
}
