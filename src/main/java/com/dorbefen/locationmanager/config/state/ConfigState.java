/*
 * Gathers the seven group states into one object. Each null constructor argument is replaced by a
 * reflective default built through StateFactory.defaultsOf under that group's name. A failure
 * there propagates out of this constructor as an IllegalStateException or RuntimeException.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.StateFactory;

public final class ConfigState {
    public final HttpState         http;
    public final GeoState          geo;
    public final ActivityState     activity;
    public final PersistenceState  persistence;
    public final AppState          app;
    public final LoggerState       logger;
    public final AuthState         auth;

    public ConfigState(
            HttpState        http,
            GeoState         geolocation,
            ActivityState    activity,
            PersistenceState persistence,
            AppState         app,
            LoggerState      logger,
            AuthState        authorization
    ) {
        // A fresh default is built on each call whenever an argument is null. Each group string
        // has to match the name that the target class is indexed under, such as "geolocation" for
        // GeoState and "authorization" for AuthState.
        this.http        = (http        != null) ? http        : StateFactory.defaultsOf(HttpState.class,         "http");
        this.geo         = (geolocation != null) ? geolocation : StateFactory.defaultsOf(GeoState.class,          "geolocation");
        this.activity    = (activity    != null) ? activity    : StateFactory.defaultsOf(ActivityState.class,     "activity");
        this.persistence = (persistence != null) ? persistence : StateFactory.defaultsOf(PersistenceState.class,  "persistence");
        this.app         = (app         != null) ? app         : StateFactory.defaultsOf(AppState.class,          "app");
        this.logger      = (logger      != null) ? logger      : StateFactory.defaultsOf(LoggerState.class,       "logger");
        this.auth        = (authorization != null) ? authorization : StateFactory.defaultsOf(AuthState.class,      "authorization");
    }
}
