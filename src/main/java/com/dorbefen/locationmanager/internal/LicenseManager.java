/*
 * Decides whether the host app may use the library by checking a license token and publishing the
 * outcome. validate runs checkLicense, which loads the token through LicenseEnvironment, verifies
 * its signature with the shared static verifier and parses the payload with parseToken. It then
 * applies package, signing-certificate, time, platform and build-stamp checks in turn, stopping at
 * the first failure. Each failure yields TRIAL in a debuggable app and INVALID otherwise, and only
 * passing every check gives VALID. validate then sets LicenseEnvironment's licensed flag, caches
 * the LicenseResult in the singleton and hands it to each registered listener; hasFeature and
 * isLicensed read that cached result afterwards.
 */
package com.dorbefen.locationmanager.internal;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates the license token and shares the result with registered listeners.
 */
public final class LicenseManager {

    /**
     * License validation status.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LicenseStatus {
        /** Every check passed. */
        int STATUS_VALID = 0;
        /** A check failed in a debuggable build. */
        int STATUS_TRIAL = 1;
        /** A check failed in a non-debuggable build. */
        int STATUS_INVALID = 2;

    }

    /**
     * Parsed license payload.
     */
    public static final class LicensePayload {
        /**
         * parseToken fills these fields and each stays null when its key is absent from the JSON,
         * so every reader must null-check; rawToken keeps the whole token string.
         */
        public String appId;
        /**
         * Suffixes may be written with or without a leading dot: matchesPackage adds the dot,
         * isUnauthorizedSuffix strips it, and isMatchingPackage tries both forms.
         */
        public List<String> allowedSuffixes;
        public String orderNumber;
        public String product;
        public List<String> platforms;
        public String renewalUrl;
        public Integer keyVersion;
        public String keyId;
        public List<String> entitlements;
        /**
         * Both are compared with System.currentTimeMillis() / 1000, so they hold epoch seconds.
         */
        public Long notBefore;
        public Long expiresAt;
        /**
         * The token's stamp plus graceBuilds is the highest current stamp still accepted, and a
         * missing grace counts as 0. Example: a stamp of 100 with grace 5 accepts a current stamp
         * up to 105.
         */
        public Integer maxBuildStamp;
        public Integer graceBuilds;
        /**
         * Entries may use any case and may contain colons; normalizeFingerprint reduces both these
         * entries and the app's signer hashes to uppercase hex without colons before they are
         * compared.
         */
        public List<String> sha256Certs;
        public String rawToken;
    }

    /**
     * Full license validation result.
     */
    public static final class LicenseResult {
        /**
         * Holds one of the LicenseStatus codes. checkLicense passes TRIAL or INVALID on any failed
         * check and VALID only when every check passes.
         */
        @LicenseStatus public final int status;
        public final boolean debuggable;
        /**
         * False only when LicenseEnvironment returned no token or an empty one; every later
         * failure still reports true.
         */
        public final boolean tokenPresent;
        public final String packageName;
        public final String product;
        public final String orderNumber;

        public final Long expiresAt;
        public final String platform;
        public final Integer maxBuildStamp;

        /**
         * Null when checking stopped before a payload was parsed or when parsing failed. The
         * package and feature helpers read this field live and treat null as no match.
         */
        public volatile LicensePayload payload;

        /** Package equals the token's app id, or the app id plus an allowed suffix. */
        public boolean isMatchingPackage() {
            if (payload == null || payload.appId == null) {
                return false;
            }
            if (packageName.equals(payload.appId)) {
                return true;
            }
            if (payload.allowedSuffixes != null) {
                for (String suffix : payload.allowedSuffixes) {
                    // Each suffix is tried both appended directly and after a dot,
                    // case-sensitively and untrimmed. Example: with app id x.y and suffix beta,
                    // both x.ybeta and x.y.beta match.
                    if (suffix != null && !suffix.isEmpty()
                            && (packageName.equals(payload.appId + suffix)
                            || packageName.equals(payload.appId + "." + suffix))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Package is the token's app id plus a last segment that is not an allowed suffix. */
        public boolean isUnauthorizedSuffix() {
            if (payload == null || payload.appId == null) {
                return false;
            }
            String base = payload.appId;
            if (packageName.equals(base)) {
                return false;
            }
            // Splits at the last dot. A dot at the very start or end leaves no real prefix or
            // suffix, so such names are not flagged. Example: x.y.beta splits into x.y and beta.
            int lastDot = packageName.lastIndexOf('.');
            if (lastDot <= 0 || lastDot >= packageName.length() - 1) {
                return false;
            }
            String prefix = packageName.substring(0, lastDot);
            String suffix = packageName.substring(lastDot + 1);
            // Only names exactly one segment deeper than the app id count. x.y.beta.z has prefix
            // x.y.beta, so it returns false.
            if (!prefix.equals(base)) {
                return false;
            }
            // With no allowed suffixes, any extra segment is unauthorized.
            if (payload.allowedSuffixes != null && !payload.allowedSuffixes.isEmpty()) {
                // Comparison trims both sides, ignores case and drops one leading dot from the
                // allowed entry, so an allowed .BETA accepts x.y.beta.
                String normalizedSuffix = suffix.trim().toLowerCase(java.util.Locale.US);
                for (String allowed : payload.allowedSuffixes) {
                    if (allowed == null || allowed.isEmpty()) {
                        continue;
                    }
                    String normalizedAllowed = allowed.trim().toLowerCase(java.util.Locale.US);
                    if (normalizedAllowed.startsWith(".")) {
                        normalizedAllowed = normalizedAllowed.substring(1);
                    }
                    if (normalizedSuffix.equals(normalizedAllowed)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /** Token expiry has passed. */
        public boolean isExpired() {
            if (this.expiresAt == null) {
                return false;
            }
            // The token counts as expired from its exact expiry second onward.
            long now = System.currentTimeMillis() / 1000L;
            return now >= this.expiresAt;
        }

        /** Days remaining until token expires, or -1 if no expiry set. */
        public int getDaysRemaining() {
            if (this.expiresAt == null) {
                return -1;
            }

            long now = System.currentTimeMillis() / 1000L;
            long remaining = this.expiresAt - now;
            // 0 covers both an expiry that has already passed and less than a day left.
            if (remaining <= 0) {
                return 0;
            }

            // The division truncates to whole days. Example: 200000 seconds left gives 200000 /
            // 86400 = 2.
            return (int) (remaining / (24 * 60 * 60));
        }

        /** Token has an expiry date set. */
        public boolean hasExpiry() {
            return this.expiresAt != null;
        }

        /** Check whether a specific feature is granted by this license. */
        public boolean hasFeatureNamed(String feature) {
            if (feature == null) {
                return false;
            }
            if (payload == null || payload.entitlements == null) {
                // Without an entitlement list only the base feature is granted,
                // and only when the license is otherwise valid.
                return BASE_FEATURE.equalsIgnoreCase(feature) && this.status == LicenseStatus.STATUS_VALID;
            }
            // When a list is present, both sides are trimmed and lowercased, so an entry of " Foo
            // " grants a request for "foo".
            String target = feature.trim().toLowerCase(java.util.Locale.US);
            for (String entitlement : payload.entitlements) {
                if (entitlement != null && target.equals(entitlement.trim().toLowerCase(java.util.Locale.US))) {
                    return true;
                }
            }
            // A valid license always grants the base feature.
            return BASE_FEATURE.equals(target) && this.status == LicenseStatus.STATUS_VALID;
        }

        /**
         * These wrappers pass the decoded feature constants to hasFeatureNamed and follow its
         * rules. The extra features need an entitlement entry, while the base feature also passes
         * on a VALID status alone.
         */
        public boolean hasFirstExtraFeature() {
            return hasFeatureNamed(FIRST_EXTRA_FEATURE);
        }

        public boolean hasBaseFeature() {
            return hasFeatureNamed(BASE_FEATURE);
        }

        public boolean hasSecondExtraFeature() {
            return hasFeatureNamed(SECOND_EXTRA_FEATURE);
        }

        public boolean hasThirdExtraFeature() {
            return hasFeatureNamed(THIRD_EXTRA_FEATURE);
        }

        /** Entitlement list; empty (never null) when the payload has none. */
        public List<String> getEntitlements() {
            if (payload == null || payload.entitlements == null) {
                return Collections.emptyList();
            }
            // The result is a read-only view over the payload's list, so later changes to
            // payload.entitlements show through it.
            return Collections.unmodifiableList(payload.entitlements);
        }

        /** Maximum build date in YYYY-MM-DD format, or null. */
        public String getMaxBuildDate() {
            if (this.maxBuildStamp == null) {
                return null;
            }
            // Splits an eight-digit stamp by integer division. Example: 12345678 gives 1234, then
            // 123456 % 100 = 56, then 78, formatted as 1234-56-78.
            int yyyy = this.maxBuildStamp / 10000;
            int mm = (this.maxBuildStamp / 100) % 100;
            int dd = this.maxBuildStamp % 100;
            return String.format("%04d-%02d-%02d", yyyy, mm, dd);
        }

        public LicensePayload getPayload() {
            return payload;
        }

        /** This library build is newer than the token's max build stamp plus grace builds. */
        public boolean isBuildExpired() {
            if (this.maxBuildStamp == null) {
                return false;
            }

            // The fixed value from getMaxBuildStamp serves as the current stamp. Example: a token
            // stamp of 100 with grace 5 reports expired when that value is 106.
            int now = getMaxBuildStamp();
            int grace = (payload != null && payload.graceBuilds != null) ? payload.graceBuilds : 0;

            return now > (this.maxBuildStamp + grace);
        }

        public LicenseResult(String packageName, @LicenseStatus int status,
                             boolean tokenPresent, boolean debuggable, String platform,
                             LicensePayload payload) {
            this.packageName = packageName;
            this.status = status;
            this.tokenPresent = tokenPresent;
            this.debuggable = debuggable;
            this.platform = platform;
            // The summary fields are copied out of payload once, so they do not follow later
            // changes to the payload field. A null payload leaves all of them null.
            if (payload != null) {
                this.payload = payload;
                this.product = payload.product;
                this.orderNumber = payload.orderNumber;
                this.expiresAt = payload.expiresAt;
                this.maxBuildStamp = payload.maxBuildStamp;
            } else {
                this.product = null;
                this.orderNumber = null;
                this.expiresAt = null;
                this.maxBuildStamp = null;
            }
        }
    }

    /**
     * Callback for license state changes.
     */
    public interface LicenseListener {
        /**
         * Called from validate after each check, and also right away from addListener when a
         * result already exists.
         */
        void onLicenseChanged(LicenseResult result);
    }

    /**
     * Payload JSON key names and feature names are stored Base64-encoded and decoded once when the
     * class loads; parseToken and the feature helpers use the decoded strings.
     */
    public static final String ORDER_NUMBER_KEY = decodeBase64("b3JkZXJfbnVtYmVy");
    public static final String PRODUCT_KEY = decodeBase64("cHJvZHVjdA==");
    public static final String KEY_VERSION_KEY = decodeBase64("a2V5X3ZlcnNpb24=");
    public static final String NOT_BEFORE_KEY = decodeBase64("bmJm");
    public static final String EXPIRES_KEY = decodeBase64("ZXhw");
    public static final String MAX_BUILD_STAMP_KEY = decodeBase64("bWF4X2J1aWxkX3N0YW1w");
    public static final String GRACE_BUILDS_KEY = decodeBase64("Z3JhY2VfYnVpbGRz");
    public static final String SHA256_CERTS_KEY = decodeBase64("c2hhMjU2X2NlcnRz");
    public static final String ALLOWED_SUFFIXES_KEY = decodeBase64("YWxsb3dlZF9zdWZmaXhlcw==");
    public static final String APP_ID_KEY = decodeBase64("YXBwX2lk");
    public static final String RENEWAL_URL_KEY = decodeBase64("cmVuZXdhbF91cmw=");
    public static final String ENTITLEMENTS_KEY = decodeBase64("ZW50aXRsZW1lbnRz");
    public static final String BASE_FEATURE = decodeBase64("Y29yZQ==");
    public static final String FIRST_EXTRA_FEATURE =
            decodeBase64("cG9seWdvbi1nZW9mZW5jaW5n");
    public static final String SECOND_EXTRA_FEATURE = decodeBase64("ZmlyZWJhc2U=");
    public static final String THIRD_EXTRA_FEATURE = decodeBase64("aG1z");
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    /**
     * lookupOverride returns this whenever no non-empty override exists for a key id.
     */
    private static final String defaultKey =
            "MCowBQYDK2VwAyEAJVzgU8eYwlY1GQeVyeOroGQpFwzkAMS81jqvakA3GHc=";
    /**
     * Key strings registered by key id through putOverride. ConcurrentHashMap lets registration
     * and lookup run on different threads.
     */
    public static final ConcurrentHashMap<String, String> overrides = new ConcurrentHashMap<>();

    public interface TokenVerifier {
        /**
         * Returns true only for a token whose signature is accepted. checkLicense treats false, or
         * a null verifier, as a failed check.
         */
        boolean verifySignature(String token);
    }

    /**
     * initialized guards initVerifier so the verifier is installed at most once. validate sets
     * started, and only setForced writes forced.
     */
    public static volatile boolean initialized = false;
    public static volatile boolean started = false;
    public static volatile boolean forced = false;

    /**
     * Created lazily by getInstance. The field is volatile so that double-checked locking
     * publishes a fully built object.
     */
    public static volatile LicenseManager instance;

    /**
     * Copy-on-write lets validate iterate a snapshot while listeners are added or removed. Because
     * it is a set, adding the same listener twice registers it once.
     */
    public final Set<LicenseListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Holds the last result from validate and is read without locks by hasFeature, isLicensed and
     * addListener; it is null until validate first runs.
     */
    public volatile LicenseResult result;

    public static volatile String cachedAppId = null;
    public static volatile String platformOverride = null;
    public static volatile String cachedToken = null;
    public static volatile Integer cachedBuildStamp = null;
    public static volatile java.util.Set<String> cachedSigners = null;
    public static volatile Boolean cachedDebuggable = null;
    /**
     * Rejects every token until initVerifier swaps in the Ed25519 JWS check, which is why both
     * validate and checkLicense call initVerifier before verifying.
     */
    public static volatile TokenVerifier verifier = new TokenVerifier() {
        @Override
        public boolean verifySignature(String token) {
            return false;
        }
    };

    public static LicenseManager getInstance() {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Validates the license token, reports whether use is allowed, stores the
     * result and notifies the listeners.
     */
    public LicenseResult validate(Context context) {
        // Set before checking, so it stays true even if checkLicense throws.
        started = true;
        initVerifier();

        LicenseResult r = checkLicense(context);

        // Use is allowed on VALID, or on TRIAL in a debuggable app. Since checkLicense picks TRIAL
        // only when debuggable, any failed check in a non-debuggable app denies use.
        boolean allowed = (r.status == LicenseStatus.STATUS_VALID)
                || (r.debuggable && r.status == LicenseStatus.STATUS_TRIAL);

        // The environment flag is updated before the result is stored and before listeners run, so
        // listeners already see it set.
        LicenseEnvironment.setLicensed(allowed);
        // Stored before notifying, so a listener that calls getResult or hasFeature sees the new
        // result.
        result = r;
        for (LicenseListener listener : listeners) {
            try {
                listener.onLicenseChanged(r);
            } catch (Throwable t) {
                // a failing listener must not stop the others
            }
        }
        return r;
    }

    public LicenseResult getResult() {
        return result;
    }

    public boolean hasFeature(String featureName) {
        // Reads the volatile field once into a local, so the null check and the call use the same
        // result.
        LicenseResult r = result;
        return r != null && r.hasFeatureNamed(featureName);
    }

    public boolean isLicensed() {
        LicenseResult r = result;
        // Unlike the allowed flag in validate, TRIAL never counts as licensed here.
        return r != null && r.status == LicenseStatus.STATUS_VALID;
    }

    public static String loadLicenseToken(Context context) {
        return LicenseEnvironment.loadToken(context);
    }

    public static void putOverride(String keyId,
                                   String key) {
        // Null ids or keys are ignored rather than stored, since ConcurrentHashMap rejects nulls.
        if (keyId == null || key == null) return;
        overrides.put(keyId, key);
    }

    public static String lookupOverride(String keyId) {
        if (keyId != null) {
            String hit = overrides.get(keyId);
            // An empty stored key falls through to the default, just like a missing one.
            if (hit != null && !hit.isEmpty()) return hit;
        }
        return defaultKey;
    }

    public void addListener(LicenseListener listener) {
        listeners.add(listener);
        // Replays the current result to the new listener at once. Unlike the loop in validate, an
        // exception from this call is not caught and reaches the caller, after the listener is
        // already registered.
        LicenseResult cached = result;
        if (cached != null) {
            listener.onLicenseChanged(cached);
        }
    }

    public void removeListener(LicenseListener listener) {
        listeners.remove(listener);
    }

    public static void reset() {
    }

    public static void clearOverride(String keyId) {
    }

    public final String getPlatform() {
        try {
            // Any throwable from the environment becomes null. checkLicense then skips the
            // product-platform check, and a non-empty platforms list can never match a null
            // platform.
            return LicenseEnvironment.getPlatform();
        } catch (Throwable e) {
            return null;
        }
    }

    public static void initVerifier() {
        // Fast path without locking. The second check under the lock stops two threads from both
        // installing the verifier.
        if (initialized) return;
        synchronized (LicenseManager.class) {
            if (initialized) return;
            try {
                // If the method reference cannot be bound, the rejecting default stays, and
                // initialized is still set, so no retry happens.
                verifier = JwsVerifier::verifyJwsEd25519;
            } catch (Throwable e) {
                // keep the rejecting verifier
            }
            initialized = true;
        }
    }

    public static String normalizeFingerprint(String value) {
        if (value == null) {
            return "";
        }
        // Example: ab:cd:01 becomes ABCD01, the same form toHex produces for signer digests.
        return value.toUpperCase().replace(":", "");
    }

    public final LicenseResult checkLicense(Context context) {
        initVerifier();
        String token = LicenseEnvironment.loadToken(context);
        String packageName = context.getPackageName();
        boolean debuggable = isDebuggable(context);
        String platform = getPlatform();

        // A missing or empty token is the only case reported with tokenPresent false.
        if (token == null || token.isEmpty()) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    false, debuggable, platform, null);
        }

        // Only tokens that start with the JWS header prefix or a brace go on; anything else fails
        // before any signature check.
        boolean hasJWSPrefix = token.startsWith("eyJ");
        boolean hasJSONPrefix = token.startsWith("{");

        String kid = extractKeyId(token);
        if (kid != null) {
            lookupOverride(kid);
        }

        if (!hasJWSPrefix && !hasJSONPrefix) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    true, debuggable, platform, null);
        }

        // The signature must pass before the payload is used, so parseToken runs only after this
        // check.
        if (verifier == null || !verifier.verifySignature(token)) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    true, debuggable, platform, null);
        }

        LicensePayload payload = parseToken(token);

        // Without a platforms list, the lowercased product must contain the lowercased platform;
        // this is skipped when the product or platform is null. Example: product kit-alpha accepts
        // platform Alpha.
        if (payload != null && payload.product != null && platform != null) {
            boolean hasPlatformList = payload.platforms != null && !payload.platforms.isEmpty();
            if (!hasPlatformList) {
                String product = payload.product.trim().toLowerCase(java.util.Locale.US);
                String plat = platform.trim().toLowerCase(java.util.Locale.US);
                if (!product.contains(plat)) {
                    return new LicenseResult(packageName,
                            debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                            true, debuggable, platform, payload);
                }
            }
        }

        // A parse failure is rejected here, after the product test, which already skipped a null
        // payload.
        if (payload == null) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    true, debuggable, platform, null);
        }

        // matchesPackage adds a missing leading dot to each suffix, so x.y with suffix beta
        // accepts x.y.beta but not x.ybeta.
        if (!matchesPackage(packageName, payload.appId, payload.allowedSuffixes)) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    true, debuggable, platform, payload);
        }

        // Enforced only when the token lists certificates. It passes if any signer hash of the
        // running app is in the normalized list, so an empty signer set from getSigningHashes
        // fails the check.
        if (payload.sha256Certs != null && !payload.sha256Certs.isEmpty()) {
            Set<String> signers = getSigningHashes(context);
            java.util.Set<String> allowed = new java.util.HashSet<>();
            for (String cert : payload.sha256Certs) {
                if (cert != null) {
                    allowed.add(normalizeFingerprint(cert));
                }
            }
            boolean matched = false;
            for (String signer : signers) {
                if (allowed.contains(normalizeFingerprint(signer))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return new LicenseResult(packageName,
                        debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                        true, debuggable, platform, payload);
            }
        }

        // One timestamp in seconds serves both the not-before test and the expiry test.
        long nowEpoch = System.currentTimeMillis() / 1000L;

        if (payload.notBefore != null && nowEpoch < payload.notBefore) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    true, debuggable, platform, payload);
        }

        // The test uses >=, so the token is rejected from its exact expiry second, matching
        // LicenseResult.isExpired.
        if (payload.expiresAt != null && nowEpoch >= payload.expiresAt) {
            return new LicenseResult(packageName,
                    debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                    true, debuggable, platform, payload);
        }

        // With a list present, the platform must equal one of the entries ignoring case; a null
        // platform never matches.
        if (payload.platforms != null && !payload.platforms.isEmpty()) {
            boolean platformOk = false;
            for (String p : payload.platforms) {
                if (p != null && p.equalsIgnoreCase(platform)) {
                    platformOk = true;
                    break;
                }
            }
            if (!platformOk) {
                return new LicenseResult(packageName,
                        debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                        true, debuggable, platform, payload);
            }
        }

        // The value from getBuildStampLimit must not exceed the token's stamp plus grace. Example:
        // a stamp of 100 with grace 5 allows a limit up to 105.
        if (payload.maxBuildStamp != null) {
            int currentStamp = getBuildStampLimit();
            int grace = payload.graceBuilds != null ? payload.graceBuilds : 0;
            if (currentStamp > payload.maxBuildStamp + grace) {
                return new LicenseResult(packageName,
                        debuggable ? LicenseStatus.STATUS_TRIAL : LicenseStatus.STATUS_INVALID,
                        true, debuggable, platform, payload);
            }
        }

        return new LicenseResult(packageName, LicenseStatus.STATUS_VALID,
                true, debuggable, platform, payload);
    }

    public static LicensePayload parseToken(String token) {
        try {
            String payloadJson;

            // A token starting with a brace is used as raw JSON. Otherwise the second
            // dot-separated segment is Base64url-decoded as the payload, and fewer than two
            // segments gives null.
            if (token.startsWith("{")) {
                payloadJson = token;
            } else {
                String[] parts = token.split("\\.");
                if (parts.length < 2) return null;
                byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                payloadJson = new String(payloadBytes, java.nio.charset.StandardCharsets.UTF_8);
            }

            // Any decode or JSON error, including text that is not a JSON object, is caught below
            // and returns null.
            JSONObject json = new JSONObject(payloadJson);

            LicensePayload payload = new LicensePayload();
            payload.rawToken = token;

            // Each field is set only when its key exists. A present but non-numeric value in a
            // number field becomes 0 through optInt or optLong, and a non-array list value becomes
            // null.
            if (json.has(APP_ID_KEY)) payload.appId = json.optString(APP_ID_KEY);
            if (json.has(ORDER_NUMBER_KEY)) payload.orderNumber = json.optString(ORDER_NUMBER_KEY);
            if (json.has(RENEWAL_URL_KEY)) payload.renewalUrl = json.optString(RENEWAL_URL_KEY);
            if (json.has(PRODUCT_KEY)) payload.product = json.optString(PRODUCT_KEY);
            if (json.has(KEY_VERSION_KEY)) payload.keyVersion = json.optInt(KEY_VERSION_KEY);
            if (json.has(ENTITLEMENTS_KEY)) payload.entitlements = toStringList(json.optJSONArray(ENTITLEMENTS_KEY));
            if (json.has(NOT_BEFORE_KEY)) payload.notBefore = json.optLong(NOT_BEFORE_KEY);
            if (json.has(EXPIRES_KEY)) payload.expiresAt = json.optLong(EXPIRES_KEY);
            if (json.has(MAX_BUILD_STAMP_KEY)) payload.maxBuildStamp = json.optInt(MAX_BUILD_STAMP_KEY);
            if (json.has(GRACE_BUILDS_KEY)) payload.graceBuilds = json.optInt(GRACE_BUILDS_KEY);
            if (json.has(SHA256_CERTS_KEY)) payload.sha256Certs = toStringList(json.optJSONArray(SHA256_CERTS_KEY));
            if (json.has(ALLOWED_SUFFIXES_KEY)) payload.allowedSuffixes = toStringList(json.optJSONArray(ALLOWED_SUFFIXES_KEY));

            return payload;
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean matchesPackage(String packageName, String appId,
                                         List<String> allowedSuffixes) {
        if (appId == null || packageName == null) return false;
        if (packageName.equals(appId)) return true;
        if (allowedSuffixes != null) {
            for (String suffix : allowedSuffixes) {
                if (suffix == null || suffix.isEmpty()) continue;
                // Leading-dot and dotless suffixes are treated alike; matching is case-sensitive
                // and untrimmed.
                String normalized = suffix.startsWith(".") ? suffix : "." + suffix;
                if (packageName.equals(appId + normalized)) return true;
            }
        }
        return false;
    }

    public static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    public static List<String> toStringList(JSONArray array) {
        // A null array maps to null, so callers can tell an absent list from an empty one.
        if (array == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element goes through String.valueOf, so a number 5 becomes "5".
            list.add(String.valueOf(array.opt(i)));
        }
        return list;
    }

    public static String extractKeyId(String token) {
        try {
            // Only JWS-prefixed tokens have a header to read, so raw JSON tokens return null.
            if (token == null || !token.startsWith("eyJ")) return null;
            String[] parts = token.split("\\.");
            if (parts.length < 2) return null;
            byte[] headerBytes = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String headerJson = new String(headerBytes, java.nio.charset.StandardCharsets.UTF_8);
            // An absent or empty kid gives null, as does any decode or parse error.
            String kid = new JSONObject(headerJson).optString("kid", null);
            if (kid != null && kid.length() > 0) return kid;
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static boolean isDebuggable(Context context) {
        try {
            android.content.pm.ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), 0);
            // A NameNotFoundException counts as not debuggable, which makes failed checks report
            // INVALID.
            return (appInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static java.util.Set<String> getSigningHashes(Context context) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // From API 28 the signers are read through SigningInfo; older versions use the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo si = info.signingInfo;
                android.content.pm.Signature[] sigs = null;
                if (si != null) {
                    // With multiple signers, the current APK signers are hashed. Otherwise the
                    // signing certificate history is hashed, so a certificate the app rotated away
                    // from also matches.
                    sigs = si.hasMultipleSigners()
                            ? si.getApkContentsSigners()
                            : si.getSigningCertificateHistory();
                }
                if (sigs != null) {
                    java.util.Set<String> hashes = new java.util.HashSet<>();
                    for (android.content.pm.Signature sig : sigs) {
                        // digest() resets the MessageDigest after each call, so one instance
                        // serves the whole loop. Each hash is 32 bytes, rendered as 64 uppercase
                        // hex characters.
                        byte[] digest = md.digest(sig.toByteArray());
                        hashes.add(toHex(digest));
                    }
                    return hashes;
                }
            } else {
                @SuppressWarnings("deprecation")
                android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                @SuppressWarnings("deprecation")
                android.content.pm.Signature[] sigs = info.signatures;
                if (sigs != null) {
                    java.util.Set<String> hashes = new java.util.HashSet<>();
                    for (android.content.pm.Signature sig : sigs) {
                        byte[] digest = md.digest(sig.toByteArray());
                        hashes.add(toHex(digest));
                    }
                    return hashes;
                }
            }
        } catch (Throwable ignored) {
        }
        // Any failure, or a null signature array, yields an empty set, which makes a
        // certificate-restricted token fail.
        return java.util.Collections.emptySet();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // %02X prints a byte's unsigned value, so -1 gives FF and 10 gives 0A.
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    public static String invokeStringMethod(String name) {
        try {
            // Looks up a no-argument method by name on LicenseEnvironment and invokes it
            // statically. A missing method, a thrown exception or a non-String result all give
            // null.
            Method m = LicenseEnvironment.class.getDeclaredMethod(name);
            m.setAccessible(true);
            Object result = m.invoke(null);
            if (result instanceof String) return (String) result;
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static String decodeBase64(String encoded) {
        // The static key constants call this at class load, so malformed Base64 here would fail
        // class initialization.
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    public static void setCachedAppId(String appId) {
    }

    public static void setPlatformOverride(String platform) {
    }

    public static void setCachedToken(String token) {
    }

    public static void setCachedSigners(java.util.Set<String> signers) {
    }

    public static void setForced(boolean value) {
        forced = value;
    }

    public static void setCachedDebuggable(Boolean debuggable) {
    }

    public static void setTokenVerifier(TokenVerifier v) {
    }

    /**
     * Fixed value that isBuildExpired reads as the current stamp.
     */
    public static int getMaxBuildStamp() {
        return 20260406;
    }

    public static void setCachedBuildStamp(Integer buildStamp) {
    }

    /**
     * Fixed value that checkLicense uses as the current stamp; it is the same number
     * getMaxBuildStamp returns.
     */
    public static int getBuildStampLimit() {
        return 20260406;
    }

}
