/*
 * Defines a current-position request whose only difference from its base is the action code that
 * its builder presets.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

public class TSGeofenceTriggerRequest extends TSCurrentPositionRequest {

    public TSGeofenceTriggerRequest(Builder builder) {
        super(builder);
    }

    // Provider request Builder
    public static class Builder extends TSCurrentPositionRequest.BuilderBase<Builder> {
        public Builder(Context context) {
            super(context);
            // Presets action to 6 before build, so each request from this builder carries that
            // code unless it is reassigned first.
            action = 6;
        }

        @Override
        public TSGeofenceTriggerRequest build() {
            return new TSGeofenceTriggerRequest(this);
        }
    }
}
