/*
 * Immutable outcome of a check: ok results carry a value and a null error, error results carry a
 * message and a null value.
 */
package com.dorbefen.locationmanager.config.meta;

public final class ValidationResult {
    public final boolean ok;
    public final Object value;   // value when ok == true
    public final String error;   // message when ok == false

    public ValidationResult(boolean ok, Object value, String error) {
        this.ok = ok;
        this.value = value;
        this.error = error;
    }

    public static ValidationResult ok(Object value) { return new ValidationResult(true, value, null); }
    public static ValidationResult error(String msg) { return new ValidationResult(false, null, msg); }
}
