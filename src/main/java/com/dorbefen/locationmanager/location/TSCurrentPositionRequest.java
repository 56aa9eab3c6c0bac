/*
 * Describes a position request built through a generic builder, whose setters return the concrete
 * builder type so that subclasses can chain calls. The request constructor copies every field from
 * the builder, so later changes to the builder do not reach a built request. The defaults are a
 * CURRENT action, a timeout of 0, an interval of 1000 ms, persist set to true, and no extras or
 * callback.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/** A one-shot (or watch) location request, made by its builder. */
public class TSCurrentPositionRequest {
    public final Context context;
    /** The {@link TSLocationType} of the fix it asks for. */
    public final int action;
    /** Seconds to wait for a fix; 0 takes {@code geolocation.locationTimeout}. */
    public final int timeout;
    /** Milliseconds between fixes of a watch. */
    public final long interval;
    /**
     * When this is true, the fix is meant to be stored; it is true by default.
     */
    public final boolean persist;
    public final JSONObject extras;
    public final TSLocationCallback callback;

    /**
     * Every field is copied from the builder, and extras and callback are shared by reference.
     */
    public TSCurrentPositionRequest(BuilderBase<?> builder) {
        this.context = builder.context;
        this.action = builder.action;
        this.timeout = builder.timeout;
        this.interval = builder.interval;
        this.persist = builder.persist;
        this.extras = builder.extras;
        this.callback = builder.callback;
    }

    /**
     * The concrete builder; its build returns a plain TSCurrentPositionRequest.
     */
    public static class Builder extends BuilderBase<Builder> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }
    }

    /** Shared builder of the request types. */
    @SuppressWarnings("unchecked")
    public abstract static class BuilderBase<B extends BuilderBase<B>> {
        protected final Context context;
        protected int action = TSLocationType.CURRENT;
        protected int timeout = 0;
        protected long interval = 1000L;
        protected boolean persist = true;
        protected JSONObject extras;
        protected TSLocationCallback callback;

        public BuilderBase(Context context) {
            // Only the application context is kept, so the request does not hold on to an
            // activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Each setter casts this to B, which is the concrete builder because of the bound B
         * extends BuilderBase<B>.
         */
        public B setAction(int action) { this.action = action; return (B) this; }
        public B setTimeout(int seconds) { this.timeout = seconds; return (B) this; }
        public B setInterval(long ms) { this.interval = ms; return (B) this; }
        public B setPersist(boolean persist) { this.persist = persist; return (B) this; }
        public B setExtras(JSONObject extras) { this.extras = extras; return (B) this; }
        public B setCallback(TSLocationCallback callback) { this.callback = callback; return (B) this; }

        public abstract TSCurrentPositionRequest build();
    }
}
