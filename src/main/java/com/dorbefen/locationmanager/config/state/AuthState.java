/*
 * Holds the "authorization" group's token settings. The strategy defaults to "JWT", the tokens and
 * refresh URL default to empty strings, the payload and headers carry a default-map marker, and
 * expires defaults to -1. The constructor stores each argument exactly as given, with no null
 * substitution and no copying, so the two maps are shared with the caller.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import java.util.Map;

@ConfigGroup("authorization")
@CtorOrder({
        "strategy",
        "accessToken",
        "refreshUrl",
        "refreshToken",
        "refreshPayload",
        "refreshHeaders",
        "expires",
})
public final class AuthState {
    // Every field in this group has an empty flat name, unlike the other groups, which repeat the
    // key.
    @ConfigProp(flat = "", group = "authorization")
    @ConfigSpec(defaultString = "JWT", hasDefaultString = true)
    public final String strategy;

    // redact is set on the access token, refresh URL, refresh token, payload and headers. strategy
    // and expires are not marked.
    @ConfigProp(flat = "", group = "authorization", redact = true)
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String accessToken;

    @ConfigProp(flat = "", group = "authorization", redact = true)
    @ConfigSpec(defaultString = "", regex = "^$|https?://.+", hasDefaultString = true)
    public final String refreshUrl;

    @ConfigProp(flat = "", group = "authorization", redact = true)
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String refreshToken;

    @ConfigProp(flat = "", group = "authorization", redact = true)
    @ConfigSpec(hasDefaultMap = true)
    public final Map<String,Object> refreshPayload;

    @ConfigProp(flat = "", group = "authorization", redact = true)
    @ConfigSpec(hasDefaultMap = true)
    public final Map<String,Object> refreshHeaders;

    // The default of -1 is also the minimum.
    @ConfigProp(flat = "", group = "authorization")
    @ConfigSpec(defaultLong = -1L, hasDefaultLong = true, minLong = -1L)
    public final long expires;

    public AuthState(
            String strategy,
            String accessToken,
            String refreshUrl,
            String refreshToken,
            Map<String, Object> refreshPayload,
            Map<String, Object>refreshHeaders,
            long expires
    ){
        this.strategy = strategy;
        this.accessToken = accessToken;
        this.refreshUrl = refreshUrl;
        this.refreshToken = refreshToken;
        // Both maps are stored by reference, so the caller's later changes are visible here.
        this.refreshPayload = refreshPayload;
        this.refreshHeaders = refreshHeaders;
        this.expires = expires;
    }
}
