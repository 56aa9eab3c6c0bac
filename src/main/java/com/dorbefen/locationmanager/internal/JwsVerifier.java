/*
 * Checks a compact JWS token of the form header.payload.signature against an Ed25519 public key.
 * The header's alg and kid are read, and the key for that kid comes from
 * LicenseManager.lookupOverride as standard Base64 of an X.509 SubjectPublicKeyInfo. Every error
 * gives false instead of throwing.
 */
package com.dorbefen.locationmanager.internal;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/** Verifies a compact JWS ({@code header.payload.signature}, base64url) signed with Ed25519. */
public final class JwsVerifier {
    private JwsVerifier() {}

    /** True when the signature verifies against the key {@link LicenseManager#lookupOverride} gives for its kid. */
    public static boolean verifyJwsEd25519(String token) {
        try {
            String[] parts = token.split("\\.");
            // split drops trailing empty strings, so a token ending in "." has fewer than three
            // parts and is rejected.
            if (parts.length != 3) return false;
            Base64.Decoder url = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(url.decode(parts[0]), StandardCharsets.UTF_8));
            String alg = header.optString("alg", "");
            if (!alg.equals("EdDSA") && !alg.equals("Ed25519")) return false;
            // Without a kid in the header, null is passed to the key lookup.
            String kid = header.has("kid") ? header.optString("kid") : null;
            byte[] spki = Base64.getDecoder().decode(LicenseManager.lookupOverride(kid));
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The signed input is the first two segments exactly as received, joined by a dot, and
            // not their decoded bytes.
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return verifier.verify(url.decode(parts[2]));
        } catch (Exception e) {
            // Bad Base64, bad JSON, a missing key or an algorithm the platform lacks all give
            // false.
            return false;
        }
    }
}
