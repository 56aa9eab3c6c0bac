package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/** Receives a location, or the error code of a location request. */
public interface TSLocationCallback {
    void onLocation(LocationEvent event);
    /**
     * The code is a boxed Integer, so an implementation may receive null.
     */
    void onError(Integer code);
}
