/*
 * Records logger group values through chained setters, each putting one key and returning this
 * editor; adjustValue is not overridden, so values are stored as given.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.LoggerState;

/** Editor for the {@code logger.*} group. */
public final class LoggerEditor extends AbstractGroupEditor<LoggerState> {

    /**
     * Delegates with trackExplicit set to true.
     */
    public LoggerEditor(LoggerState loggerState) {
        this(loggerState, true);
    }

    public LoggerEditor(LoggerState loggerState, boolean trackExplicit) {
        super("logger", loggerState, trackExplicit);
    }

    public LoggerEditor setDebug(boolean debug) {
        put("debug", debug);
        return this;
    }

    public LoggerEditor setLogLevel(int logLevel) {
        put("logLevel", logLevel);
        return this;
    }

    public LoggerEditor setLogMaxDays(int logMaxDays) {
        put("logMaxDays", logMaxDays);
        return this;
    }
}
