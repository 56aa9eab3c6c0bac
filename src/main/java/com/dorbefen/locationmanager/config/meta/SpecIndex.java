/*
 * Maps flat configuration keys to field metadata and spec rules, and converts raw input values
 * (strings, numbers, JSON, collections, arrays) to declared Java types before enforcing numeric
 * ranges, regex patterns and allowed-value lists. There are two enforcement paths. The static
 * coerce(Meta, input) clamps numbers and quietly substitutes defaults. The instance validate path
 * goes through checkValue and either substitutes a default or returns an error result. build must
 * fill byFlat from a FieldIndex before validate can recognise any key. Default resolution is
 * shared through defaultFor, specDefaultFor and zeroValueFor.
 */
package com.dorbefen.locationmanager.config.meta;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fast index of flat-key -> ConfigSpec + Meta.
 * Provides coercion & validation using {@link ConfigSpec} rules.
 */
public final class SpecIndex {

    /** Holder for a Meta & ConfigSpec pair. */
    public static final class Spec {
        /**
         * Entries made by build take spec from meta.spec, so both fields refer to the same
         * annotation there.
         */
        public final FieldIndex.Meta meta;
        public final ConfigSpec spec;
        public Spec(FieldIndex.Meta meta, ConfigSpec spec) {
            this.meta = meta;
            this.spec = spec;
        }
    }

    /**
     * Filled by build and read by validate; a key with no entry, including a field indexed without
     * a spec, is accepted verbatim by validate.
     */
    public final Map<String, Spec> byFlat = new HashMap<String, Spec>();

    /**
     * @return value coerced to the declared type, or null when it cannot be coerced
     */
    public static Object coerce(Object value, Class<?> type) {
        // JSON null is treated like Java null, so both give null rather than a converted value.
        if (value == null) return null;

        if (value == org.json.JSONObject.NULL) return null;

        // Values that already match are returned untouched, so a String input for String keeps its
        // surrounding spaces. For a primitive type such as int.class this check never matches a
        // boxed value, which then goes on to the numeric branches below.
        if (type.isInstance(value)) return value;

        // numbers
        if ((type == int.class || type == Integer.class)) {
            // Numbers are narrowed by truncation, e.g. 3.9 becomes 3. A string that fails to parse
            // falls through every later branch and ends at the final return null.
            if (value instanceof Number) return ((Number) value).intValue();
            if (value instanceof String) {
                try { return Integer.parseInt(((String) value).trim()); } catch (Exception ignore) {}
            }
        }
        if ((type == long.class || type == Long.class)) {
            if (value instanceof Number) return ((Number) value).longValue();
            if (value instanceof String) {
                try { return Long.parseLong(((String) value).trim()); } catch (Exception ignore) {}
            }
        }
        if ((type == float.class || type == Float.class)) {
            if (value instanceof Number) return ((Number) value).floatValue();
            if (value instanceof String) {
                try { return Float.parseFloat(((String) value).trim()); } catch (Exception ignore) {}
            }
        }
        if ((type == double.class || type == Double.class)) {
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof String) {
                try { return Double.parseDouble(((String) value).trim()); } catch (Exception ignore) {}
            }
        }

        // boolean
        if ((type == boolean.class || type == Boolean.class)) {
            if (value instanceof Boolean) return value;
            if (value instanceof String) {
                // Matching ignores case and surrounding spaces, so " YES " is true; a string
                // outside the six accepted words gives null, not false.
                String s = ((String) value).trim().toLowerCase();
                if (s.equals("true") || s.equals("1") || s.equals("yes")) return Boolean.TRUE;
                if (s.equals("false") || s.equals("0") || s.equals("no")) return Boolean.FALSE;
            }
            // Any nonzero number is true after truncation to int, so 0.5 becomes 0 and gives
            // false.
            if (value instanceof Number) return ((Number) value).intValue() != 0;
        }

        // string
        if (type == String.class) {
            // Any non-null value is accepted here via String.valueOf, so a String target never
            // yields null from this method.
            return String.valueOf(value).trim();
        }

        // maps
        if (Map.class.isAssignableFrom(type)) {
            // Copies only the top level; nested JSONObject or JSONArray values are stored as they
            // are.
            if (value instanceof org.json.JSONObject) {
                org.json.JSONObject jo = (org.json.JSONObject) value;
                HashMap<String, Object> m = new HashMap<String, Object>();
                java.util.Iterator<String> it = jo.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    m.put(k, jo.opt(k));
                }
                return m;
            } else if (value instanceof Map) {
                // Reached only when the value is a Map that is not already an instance of the
                // requested map type.
                return coerceToStringyMap(value);
            }
        }
        if (List.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            if (value instanceof org.json.JSONArray) {
                org.json.JSONArray ja = (org.json.JSONArray) value;
                java.util.ArrayList<Object> out = new java.util.ArrayList<Object>(ja.length());
                for (int i = 0; i < ja.length(); i++) {
                    Object o = ja.opt(i);
                    // Null elements are dropped rather than kept, so a JSON array [1, null, " a "]
                    // becomes the list ["1", "a"]; nested JSON containers are kept and everything
                    // else is turned into a trimmed string.
                    if (o == null || o == org.json.JSONObject.NULL) continue;
                    if (o instanceof org.json.JSONObject || o instanceof org.json.JSONArray) out.add(o);
                    else out.add(String.valueOf(o).trim());
                }
                return out;
            } else if (value instanceof Collection) {
                java.util.Collection<?> col = (java.util.Collection<?>) value;
                java.util.ArrayList<Object> out = new java.util.ArrayList<Object>(col.size());
                for (Object o : col) {
                    if (o == null || o == org.json.JSONObject.NULL) continue;
                    if (o instanceof org.json.JSONObject || o instanceof org.json.JSONArray) out.add(o);
                    else out.add(String.valueOf(o).trim());
                }
                return out;
            } else if (value.getClass().isArray()) {
                int len = java.lang.reflect.Array.getLength(value);
                java.util.ArrayList<Object> out = new java.util.ArrayList<Object>(len);
                for (int i = 0; i < len; i++) {
                    Object o = java.lang.reflect.Array.get(value, i);
                    if (o == null || o == org.json.JSONObject.NULL) continue;
                    if (o instanceof org.json.JSONObject || o instanceof org.json.JSONArray) out.add(o);
                    else out.add(String.valueOf(o).trim());
                }
                return out;
            }
        }

        // Any other target type, and any failed conversion above, gives null; callers treat null
        // as a type mismatch.
        return null;
    }

    /**
     * Turns any map into one with String keys and only String, Number, Boolean or null values;
     * anything that is not a Map gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> coerceToStringyMap(Object m) {
        if (m == null) return Collections.emptyMap();
        if (m instanceof Map) {
            Map<Object, Object> src = (Map<Object, Object>) m;
            HashMap<String, Object> dst = new HashMap<String, Object>();
            Set<Map.Entry<Object, Object>> es = src.entrySet();
            for (Map.Entry<Object, Object> e : es) {
                // Keys are turned into strings, so 1 and "1" both become "1" and the entry met
                // later in iteration overwrites the earlier one.
                String k = String.valueOf(e.getKey());
                Object v = e.getValue();
                if (v == null) { dst.put(k, null); continue; }
                // Other value types, including nested maps, are replaced by their String.valueOf
                // text.
                if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                    dst.put(k, v);
                } else {
                    dst.put(k, String.valueOf(v));
                }
            }
            return dst;
        }
        return Collections.emptyMap();
    }

    /**
     * Converts input to the field's type and repairs it instead of rejecting it: numbers are
     * clamped into range, while a value the type, regex or oneOf rules refuse is replaced by
     * defaultFor(meta). It returns null only for null or JSON-null input, or when no default
     * exists.
     */
    public static Object coerce(FieldIndex.Meta meta, Object input) {
        if (input == null) {
            return null;
        }

        if (input == JSONObject.NULL) {
            return null;
        }

        Object value = null;

        Class<?> declaredType = meta.javaType;
        if (declaredType == null) {
            // Without an explicit javaType the reflected field type decides the conversion.
            declaredType = meta.field.getType();
        }

        value = coerce(input, declaredType);
        if (value == null) {
            // An unconvertible input is replaced by the default instead of being reported.
            return defaultFor(meta);
        }

        ConfigSpec spec = meta.spec;
        if (spec == null) {
            spec = meta.field.getAnnotation(ConfigSpec.class);
        }

        if (spec != null) {
            try {
                if (value instanceof Number) {
                    double num = ((Number) value).doubleValue();
                    // Both the double and the long bounds are computed; which one applies depends
                    // on the declared type below, and a declared type other than the four numeric
                    // ones keeps the value unclamped.
                    double clampedDouble = Math.min(Math.max(num, spec.minDouble()), spec.maxDouble());

                    long lnum = ((Number) value).longValue();
                    long clampedLong = Math.min(Math.max(lnum, spec.minLong()), spec.maxLong());

                    if (declaredType == int.class || declaredType == Integer.class) {
                        // Example: with minLong 0 and maxLong 100, an int input of 150 becomes
                        // 100.
                        value = (int) clampedLong;
                    } else if (declaredType == long.class || declaredType == Long.class) {
                        value = clampedLong;
                    } else if (declaredType == float.class || declaredType == Float.class) {
                        value = (float) clampedDouble;
                    } else if (declaredType == double.class || declaredType == Double.class) {
                        value = clampedDouble;
                    }

                    String[] oneOf = spec.oneOf();
                    if (oneOf != null && oneOf.length > 0) {
                        // oneOf entries are compared as longs, so a double 2.7 is matched against
                        // "2"; entries that do not parse as longs are skipped.
                        long vLong = ((Number) value).longValue();
                        boolean ok = false;
                        for (int i = 0; i < oneOf.length; i++) {
                            try {
                                if (vLong == Long.parseLong(oneOf[i])) {
                                    ok = true;
                                    break;
                                }
                            } catch (NumberFormatException ignored) {}
                        }
                        if (!ok) {
                            value = defaultFor(meta);
                        }
                    }
                } else if (value instanceof String) {
                    // String values are trimmed before the regex and oneOf checks; booleans, lists
                    // and maps skip all spec checks here.
                    String sv = ((String) value).trim();
                    value = sv;

                    String regex = spec.regex();
                    // String.matches needs the whole trimmed string to match, not just a part of
                    // it.
                    if (regex != null && !regex.isEmpty() && !sv.matches(regex)) {
                        value = defaultFor(meta);
                    } else {
                        String[] oneOf = spec.oneOf();
                        if (oneOf != null && oneOf.length > 0) {
                            boolean ok = false;
                            for (int i = 0; i < oneOf.length; i++) {
                                if (oneOf[i] != null && oneOf[i].trim().equalsIgnoreCase(sv)) {
                                    // Matching ignores case and stores the spec's own spelling, so
                                    // input "HIGH" with oneOf {"high"} becomes "high".
                                    value = oneOf[i].trim();
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok) {
                                value = defaultFor(meta);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Any failure while checking, such as an invalid regex pattern, gives the default
                // instead of propagating.
                value = defaultFor(meta);
            }
        }

        return value;
    }

    /**
     * Unlike the static coerce(Meta, input), this path does not clamp: out-of-range or disallowed
     * values become the default when one exists, otherwise an error result.
     */
    public ValidationResult validate(String flat, Object input) {
        Spec p = byFlat.get(flat);
        // If property unknown, accept verbatim.
        if (p == null) return ValidationResult.ok(input);

        // If deprecated, reject and steer user to the replacement.
        if (!p.spec.deprecatedFor().isEmpty()) {
            return ValidationResult.error(
                    "Property '" + flat + "' is deprecated. Use '" + p.spec.deprecatedFor() + "'."
            );
        }

        // Only meta.javaType is used here, with no fallback to the reflected field type.
        Object coerced = coerce(input, p.meta.javaType);
        if (coerced == null) {
            // Type mismatch / unparseable
            Object def = defaultFor(p);
            // A type mismatch is accepted when a default exists, and the result carries the
            // default instead of the input.
            if (def != null) return ValidationResult.ok(def);
            return ValidationResult.error("Type mismatch for '" + flat + "'");
        }

        // Range / regex / oneOf checks
        return checkValue(flat, coerced, p);
    }

    /**
     * Runs the checks in order and stops at the first that fails or substitutes a value. A Number
     * passes through checkNumber and then checkNumericOneOf, a String through checkString, and
     * other values through checkNumericOneOf, which leaves non-numbers unchanged.
     */
    public final ValidationResult checkValue(String flat, Object coerced, Spec p) {
        // Numeric range
        if (coerced instanceof Number) {
            ValidationResult r = checkNumber(flat, (Number) coerced, p);
            // The identity comparison detects substitution because each check returns the very
            // object it was given when it accepts it. Once a default is substituted it is returned
            // without being checked further.
            if (!r.ok || r.value != coerced) return r;
        }
        // String regex & oneOf
        if (coerced instanceof String) {
            ValidationResult r = checkString(flat, (String) coerced, p);
            if (!r.ok || r.value != coerced) return r;
        } else {
            // For non-string values, enforce numeric-style oneOf if provided
            ValidationResult r = checkNumericOneOf(flat, coerced, p);
            if (!r.ok || r.value != coerced) return r;
        }
        return ValidationResult.ok(coerced);
    }

    // Numeric enforcement for oneOf when current value is numeric
    public final ValidationResult checkNumericOneOf(String flat, Object coerced, Spec p) {
        // Entries are parsed as longs and the value is truncated to a long before comparing;
        // unparsable entries never match.
        String[] oneOf = p.spec.oneOf();
        if (oneOf.length == 0) return ValidationResult.ok(coerced);
        if (coerced instanceof Number) {
            long v = ((Number) coerced).longValue();
            boolean ok = false;
            for (int i = 0; i < oneOf.length; i++) {
                try {
                    long opt = Long.parseLong(oneOf[i]);
                    if (v == opt) { ok = true; break; }
                } catch (NumberFormatException ignored) {}
            }
            if (!ok) {
                Object def = defaultFor(p);
                if (def != null) return ValidationResult.ok(def);
                return ValidationResult.error("Invalid value for '" + flat + "'");
            }
        }
        return ValidationResult.ok(coerced);
    }

    public final ValidationResult checkNumber(String flat, Number n, Spec p) {
        double d = n.doubleValue();
        // The double bounds are checked first and then the long bounds, so a value must lie inside
        // both ranges; the error message shows whichever form failed.
        if (d < p.spec.minDouble() || d > p.spec.maxDouble()) {
            Object def = defaultFor(p);
            if (def != null) return ValidationResult.ok(def);
            return ValidationResult.error("Out of range for '" + flat + "': " + d);
        }
        long l = n.longValue();
        if (l < p.spec.minLong() || l > p.spec.maxLong()) {
            Object def = defaultFor(p);
            if (def != null) return ValidationResult.ok(def);
            return ValidationResult.error("Out of range for '" + flat + "': " + l);
        }
        return ValidationResult.ok(n);
    }

    public final ValidationResult checkString(String flat, String s, Spec p) {
        String regex = p.spec.regex();
        // Unlike the static coerce(Meta, input), the string is not trimmed here, and the regex
        // must match the whole string.
        if (!regex.isEmpty() && !s.matches(regex)) {
            Object def = defaultFor(p);
            if (def != null) return ValidationResult.ok(def);
            return ValidationResult.error("Invalid format for '" + flat + "'");
        }
        String[] oneOf = p.spec.oneOf();
        if (oneOf.length > 0) {
            boolean ok = false;
            for (int i = 0; i < oneOf.length; i++) {
                // Comparison is exact and case-sensitive, whereas coerce(Meta, input) ignores
                // case.
                if (oneOf[i].equals(s)) { ok = true; break; }
            }
            if (!ok) {
                Object def = defaultFor(p);
                if (def != null) return ValidationResult.ok(def);
                return ValidationResult.error("Invalid value for '" + flat + "'");
            }
        }
        return ValidationResult.ok(s);
    }

    /**
     * Forwards to the Meta overload, so both overloads give the same result for a built entry.
     */
    public static Object defaultFor(Spec p) { return defaultFor(p.meta); }

    /**
     * Resolves a default in fixed order: zero value when there is no spec, then the typed default
     * for javaType, then an empty map for map fields, then defaultJson, then defaultValue
     * converted through coerce. It gives null when none of these applies.
     */
    public static Object defaultFor(FieldIndex.Meta meta) {
        ConfigSpec s = meta.spec;
        Class<?> t = meta.javaType;

        if (s == null) return zeroValueFor(t);

        // Prefer typed fields if declared; else parse the string default when present
        if ((t == boolean.class || t == Boolean.class) && s.hasDefaultBoolean()) return s.defaultBoolean();
        if ((t == int.class || t == Integer.class) && s.hasDefaultInt()) return s.defaultInt();
        if ((t == long.class || t == Long.class) && s.hasDefaultLong()) return s.defaultLong();
        if ((t == float.class || t == Float.class) && s.hasDefaultDouble()) {
            double d = s.defaultDouble();
            // Inside this branch t is always float or Float, so the float cast is always taken.
            return (t == float.class || t == Float.class) ? (float)d : d;
        }
        if ((t == double.class || t == Double.class) && s.hasDefaultDouble()) return s.defaultDouble();
        if (t == String.class && s.hasDefaultString()) return s.defaultString();

        // Containers
        if (java.util.Map.class.isAssignableFrom(meta.field.getType())) {
            // Only the presence of a map default is checked; the result is always an empty
            // immutable map, whatever the spec declares.
            if (s.hasDefaultMap()) {
                return java.util.Collections.emptyMap();
            }
        }

        // Checked before defaultValue and for any field type, so a set JSON default wins over the
        // string default; unparsable JSON gives null.
        if (s.hasDefaultJson()) {
            try { return new org.json.JSONObject(s.defaultJson()); } catch (org.json.JSONException ignored) { return null; }
        }

        // Fallback: parse the string default
        String raw = s.defaultValue();
        // With no usable string default the result is null, even for primitive types.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // Conversion goes through coerce, so for example a defaultValue of " 42 " gives 42 for an
        // int field, while unparsable text gives null.
        try { return coerce(raw, t); } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Converts a value to the given type and enforces the spec's range, oneOf and regex rules.
     * Falls back to the spec's default for the type when oneOf or regex rejects the value.
     */
    public static Object applySpec(Object value, Class<?> type, ConfigSpec spec) throws Exception {
        // Any other input maps to false, including null, which String.valueOf turns into the text
        // "null".
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) return ((Boolean) value).booleanValue();
            String s = String.valueOf(value).trim().toLowerCase();
            return "true".equals(s) || "1".equals(s) || "yes".equals(s);
        }
        if (type == int.class || type == Integer.class) {
            int v;
            // Unparsable text is not caught here, so the NumberFormatException reaches the caller
            // through the declared throws.
            if (value instanceof Number) v = ((Number) value).intValue();
            else v = Integer.parseInt(String.valueOf(value).trim());
            long min = spec.minLong();
            long max = spec.maxLong();
            // The long bounds are cast to int, e.g. minLong 1 and maxLong 10 clamp 25 to 10 before
            // the oneOf check.
            if (v < min) v = (int) min;
            if (v > max) v = (int) max;
            String[] oneOf = spec.oneOf();
            if (oneOf != null && oneOf.length > 0) {
                for (int i = 0; i < oneOf.length; i++) {
                    try {
                        if (v == Integer.parseInt(oneOf[i])) return v;
                    } catch (NumberFormatException ignored) {}
                }
                // The clamped value is replaced by the spec default when it matches no entry; a
                // oneOf list where every entry fails to parse always takes this path.
                return specDefaultFor(spec, type);
            }
            return v;
        }
        if (type == long.class || type == Long.class) {
            long v;
            if (value instanceof Number) v = ((Number) value).longValue();
            else v = Long.parseLong(String.valueOf(value).trim());
            long min = spec.minLong();
            long max = spec.maxLong();
            if (v < min) v = min;
            if (v > max) v = max;
            String[] oneOf = spec.oneOf();
            if (oneOf != null && oneOf.length > 0) {
                for (int i = 0; i < oneOf.length; i++) {
                    try {
                        if (v == Long.parseLong(oneOf[i])) return v;
                    } catch (NumberFormatException ignored) {}
                }
                return specDefaultFor(spec, type);
            }
            return v;
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            double d;
            if (value instanceof Number) d = ((Number) value).doubleValue();
            else d = Double.parseDouble(String.valueOf(value).trim());
            double min = spec.minDouble();
            double max = spec.maxDouble();
            if (d < min) d = min;
            if (d > max) d = max;
            // Floating types get clamping only; oneOf is not applied to them here.
            if (type == float.class || type == Float.class) return (float) d;
            return d;
        }
        if (type == String.class) {
            // The text is neither trimmed nor matched ignoring case; it must pass oneOf and then
            // the regex, and failing either returns the spec default.
            String s = String.valueOf(value);
            String[] oneOf = spec.oneOf();
            if (oneOf != null && oneOf.length > 0) {
                boolean ok = false;
                for (int i = 0; i < oneOf.length; i++) {
                    if (oneOf[i].equals(s)) { ok = true; break; }
                }
                if (!ok) return specDefaultFor(spec, type);
            }
            String regex = spec.regex();
            if (!regex.isEmpty() && !s.matches(regex)) return specDefaultFor(spec, type);
            return s;
        }
        // A JSONObject target that receives anything else, including null, becomes the parsed JSON
        // default, or an empty JSONObject when none is set or it fails to parse.
        if (type == JSONObject.class && !(value instanceof JSONObject)) {
            if (spec.hasDefaultJson()) {
                try { return new JSONObject(spec.defaultJson()); } catch (JSONException ignored) {}
            }
            value = new JSONObject();
        }
        return value;
    }

    /** Default declared by the spec for the given type, or the type's zero value. */
    public static Object specDefaultFor(ConfigSpec spec, Class<?> type) {
        // Unlike defaultFor, numeric and boolean types always get a non-null value, falling back
        // to 0, 0L, 0.0f, 0.0d or false.
        if (type == boolean.class || type == Boolean.class) {
            if (spec.hasDefaultBoolean()) return spec.defaultBoolean();
            return Boolean.FALSE;
        }
        if (type == int.class || type == Integer.class) {
            if (spec.hasDefaultInt()) return spec.defaultInt();
            if (!spec.defaultValue().isEmpty()) {
                // defaultValue is parsed without trimming, so " 5" fails and yields 0.
                try { return Integer.parseInt(spec.defaultValue()); } catch (Exception ignore) {}
            }
            return 0;
        }
        if (type == long.class || type == Long.class) {
            if (spec.hasDefaultLong()) return spec.defaultLong();
            if (!spec.defaultValue().isEmpty()) {
                try { return Long.parseLong(spec.defaultValue()); } catch (Exception ignore) {}
            }
            return 0L;
        }
        if (type == double.class || type == Double.class) {
            if (spec.hasDefaultDouble()) return spec.defaultDouble();
            if (!spec.defaultValue().isEmpty()) {
                try { return Double.parseDouble(spec.defaultValue()); } catch (Exception ignore) {}
            }
            return 0.0d;
        }
        if (type == float.class || type == Float.class) {
            if (spec.hasDefaultDouble()) return (float) spec.defaultDouble();
            if (!spec.defaultValue().isEmpty()) {
                try { return Float.parseFloat(spec.defaultValue()); } catch (Exception ignore) {}
            }
            return 0.0f;
        }
        if (type == String.class) {
            if (spec.hasDefaultString()) return spec.defaultString();
            // Without a typed string default the raw defaultValue is returned, even when it is
            // empty.
            return spec.defaultValue();
        }
        if (type == JSONObject.class) {
            if (spec.hasDefaultJson()) {
                try { return new JSONObject(spec.defaultJson()); } catch (JSONException ignored) {}
            }
            return new JSONObject();
        }
        // Map types without a map default, and every other type, give null.
        if (Map.class.isAssignableFrom(type) && spec.hasDefaultMap()) {
            return Collections.emptyMap();
        }
        return null;
    }

    /**
     * Zero values cover only the boolean and numeric types and their wrappers; strings and
     * containers get null.
     */
    public static Object zeroValueFor(Class<?> t) {
        if (t == boolean.class || t == Boolean.class) return Boolean.FALSE;
        if (t == int.class || t == Integer.class) return 0;
        if (t == long.class || t == Long.class) return 0L;
        if (t == float.class || t == Float.class) return 0.0f;
        if (t == double.class || t == Double.class) return 0.0d;
        return null; // other types have no zero value
    }

    /**
     * Indexes every field across all groups whose meta carries a spec. Fields without a spec are
     * left out, so validate accepts them verbatim.
     */
    public static SpecIndex build(FieldIndex index) {
        SpecIndex out = new SpecIndex();
        for (java.util.Map.Entry<String, java.util.List<FieldIndex.Meta>> e : index.byGroup.entrySet()) {
            for (FieldIndex.Meta m : e.getValue()) {
                ConfigSpec s = m.spec;
                // A flat key that appears in more than one group keeps the entry put last, in the
                // iteration order of byGroup.
                if (s != null) out.byFlat.put(m.flat, new Spec(m, s));
            }
        }
        return out;
    }
}
