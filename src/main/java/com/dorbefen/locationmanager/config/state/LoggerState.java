/*
 * Holds the immutable logger settings: a debug flag, a numeric log level and a maximum number of
 * days. Each has an annotated default and limits, and all three are set through a constructor that
 * follows the CtorOrder list.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

/** Immutable logger config state. */
@ConfigGroup("logger")
@CtorOrder({ "debug", "logLevel", "logMaxDays" })
public final class LoggerState {
    public static final boolean DEFAULT_DEBUG = false;
    public static final int DEFAULT_LOG_LEVEL = 0;
    public static final int DEFAULT_LOG_MAX_DAYS = 3;

    @ConfigProp(flat = "debug", group = "logger")
    @ConfigSpec(defaultBoolean = DEFAULT_DEBUG, hasDefaultBoolean = true)
    public final boolean debug;

    // The field is an int, but its allowed values are listed as the strings "0" through "5".
    @ConfigProp(flat = "logLevel", group = "logger")
    @ConfigSpec(defaultInt = DEFAULT_LOG_LEVEL, hasDefaultInt = true, oneOf = { "0", "1", "2", "3", "4", "5" })
    public final int logLevel;

    // Bounded to 0 through 3650, with a default of 3.
    @ConfigProp(flat = "logMaxDays", group = "logger")
    @ConfigSpec(defaultInt = DEFAULT_LOG_MAX_DAYS, hasDefaultInt = true, minLong = 0, maxLong = 3650)
    public final int logMaxDays;

    public LoggerState(boolean debug, int logLevel, int logMaxDays) {
        this.debug = debug;
        this.logLevel = logLevel;
        this.logMaxDays = logMaxDays;
    }
}
