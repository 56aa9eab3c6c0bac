/*
 * Stages sparse overrides for the "activity" group: each setter stores its value under a flat key
 * through put, and build later merges those values over the base ActivityState.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.ActivityState;

/**
 * Schema-driven group editor for {@code activity}.
 */
public final class ActivityEditor extends AbstractGroupEditor<ActivityState> {

    public ActivityEditor(ActivityState base) {
        this(base, true);
    }

    /**
     * With trackExplicit false, puts still stage values but record no explicit keys, so
     * userConfigured stays false.
     */
    public ActivityEditor(ActivityState base, boolean trackExplicit) {
        super("activity", base, trackExplicit);
    }

    // ---- Common setters (canonical flat keys) ----
    public ActivityEditor setActivityRecognitionInterval(double ms) { return (ActivityEditor) put("activityRecognitionInterval", ms); }
    public ActivityEditor setDisableMotionActivityUpdates(boolean val) { return (ActivityEditor) put("disableMotionActivityUpdates", val); }
    public ActivityEditor setDisableStopDetection(boolean val) { return (ActivityEditor) put("disableStopDetection", val); }
    public ActivityEditor setMinimumActivityRecognitionConfidence(int pct) { return (ActivityEditor) put("minimumActivityRecognitionConfidence", pct); }
    public ActivityEditor setMotionTriggerDelay(int ms) { return (ActivityEditor) put("motionTriggerDelay", ms); }
    public ActivityEditor setStopOnStationary(boolean val) { return (ActivityEditor) put("stopOnStationary", val); }
    /**
     * Stores the string exactly as given; splitting or checking is left to the coercion done in
     * build.
     */
    public ActivityEditor setTriggerActivities(String csv) { return (ActivityEditor) put("triggerActivities", csv); }
}
