/*
 * Builds a default instance of a config-group class by reflection. defaultsOf makes sure the group
 * is indexed in FieldIndex, reads the group's ordered field metadata and its constructor invoker,
 * and passes one argument per metadata entry, in that order. buildConstructorArgs makes each
 * argument from the SpecIndex default, shaped by normalizeValue, then falls back to an empty
 * collection or map, then to a recursive defaultsOf for nested groups. Last, checkArgType puts
 * zero or false in any primitive slot whose value is not the exact wrapper. The log helpers only
 * write diagnostics to the Android log.
 */
package com.dorbefen.locationmanager.config.meta;

import android.util.Log;

import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Factory for creating default state values for ConfigGroup classes based
 * on FieldIndex metadata.
 * <p>
 * Notes:<br>
 * - Supports primitive types (boolean, int, etc.) by converting null args to
 *   their respective default values.
 *</p>
 */
public final class StateFactory {
    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private StateFactory() { }

    /** Log tag. */
    public static final String TAG = "StateFactory";

    /** Build default state for a ConfigGroup class.
     * @param clazz The ConfigGroup class
     * @param group The group name
     * @throws IllegalStateException If metadata or constructor is missing
     * @throws RuntimeException If defaults could not be built
     * @return An instance of type S with default values
     */
    public static <S> S defaultsOf(Class<S> clazz, String group) {
        // Runs before the two FieldIndex lookups below, which read per-group maps under the same
        // group name.
        FieldIndex.ensureGroupIndexed(group, clazz);

        // 1) Get metadata for this class
        List<FieldIndex.Meta> metas = FieldIndex.get().orderedByGroup.get(group);
        // Null and empty metadata are both rejected, so even a class with no indexed fields cannot
        // be built here.
        if (metas == null || metas.isEmpty()) {
            throw new IllegalStateException("Missing metadata for group: " + group);
        }

        // 2) Get constructor
        ReflectionHelper.ConstructorInvoker invoker = FieldIndex.get().ctorsByGroup.get(group);
        // Before throwing, the metadata and every declared constructor of clazz are logged, so the
        // argument count and types can be compared with what the class declares.
        if (invoker == null) {
            Log.e(TAG, "No ctor for group: " + group);
            logDiagnostics(clazz, metas);
            throw new IllegalStateException("No ctor for group: " + group);
        }

        // 3) Gather default values for each constructor argument, in order
        Object[] args = buildConstructorArgs(group, metas);

        // 4) Invoke via ConstructorInvoker
        try {
            // The cast to S is unchecked because of erasure, so a wrong instance type would only
            // fail at the caller's assignment. args has exactly metas.size() entries, in metadata
            // order.
            return (S) invoker.invoke(args);
        } catch (Throwable t) {
            // Every Throwable, Errors included, is logged with diagnostics and rethrown as a
            // RuntimeException that keeps the cause.
            Log.e(TAG, "Invoke failed for group '" + group + "'", t);
            logDiagnostics(clazz, metas);
            throw new RuntimeException("Failed to build defaults for group " + group + ": " + t.getMessage(), t);
        }
    }

    /**
     * Returns an array with the same length and order as metas, filled slot by slot. For example,
     * a primitive int field whose SpecIndex default is null becomes 0 in normalizeValue. It then
     * skips the collection and nested fallbacks and passes checkArgType as an Integer.
     */
    public static Object[] buildConstructorArgs(String group, List<FieldIndex.Meta> metas) {
        Object[] args = new Object[metas.size()];
        for (int i = 0; i < metas.size(); i++) {
            FieldIndex.Meta meta = metas.get(i);
            Object defaultValue = SpecIndex.defaultFor(meta);
            Object safeValue = normalizeValue(defaultValue, meta.javaType);

            // Only reference types can reach here, because normalizeValue turns a null default for
            // a primitive into zero or false.
            if (safeValue == null) {
                if (meta.spec != null) {
                    if (meta.spec.hasDefaultCollection() &&
                            Collection.class.isAssignableFrom(meta.javaType)) {
                        // A Set-typed parameter gets an empty set, and any other Collection type
                        // gets an empty list. Both are immutable.
                        safeValue = Set.class.isAssignableFrom(meta.javaType) ? Collections.emptySet() : Collections.emptyList();
                    } else if (meta.spec.hasDefaultMap() && Map.class.isAssignableFrom(meta.javaType)) {
                        safeValue = Collections.emptyMap();
                    }
                }
            }

            // If no explicit default, recursively create defaults for nested types
            if (meta.isNested && safeValue == null) {
                // Runs only when nothing earlier produced a value. A failed nested build gives
                // null, which leaves the slot null rather than aborting the parent group.
                safeValue = buildNestedDefaults(meta);
            }

            // This final check runs on every slot, including nested and collection values, but it
            // changes only primitive parameters.
            args[i] = checkArgType(group, meta, defaultValue, safeValue);
        }
        return args;
    }

    /**
     * For a primitive parameter, anything but the exact wrapper is logged as BAD ARG and replaced,
     * even a number that could widen. An Integer 5 in a long slot becomes 0L, not 5L.
     * Reference-typed values, null included, pass through unchanged.
     */
    public static Object checkArgType(String group, FieldIndex.Meta meta, Object defaultValue, Object safeValue) {
        if (meta.javaType.isPrimitive()) {
            // Any primitive whose argument is not exactly the matching wrapper is a mismatch
            boolean mismatch = !(
                    (meta.javaType == long.class && safeValue instanceof Long) ||
                            (meta.javaType == int.class && safeValue instanceof Integer) ||
                            (meta.javaType == float.class && safeValue instanceof Float) ||
                            (meta.javaType == double.class && safeValue instanceof Double) ||
                            (meta.javaType == boolean.class && safeValue instanceof Boolean) ||
                            (meta.javaType == short.class && safeValue instanceof Short) ||
                            (meta.javaType == byte.class && safeValue instanceof Byte) ||
                            (meta.javaType == char.class && safeValue instanceof Character));
            if (mismatch) {
                Log.e(TAG,
                        "[BAD ARG] group=\'" + group + "\' key=" + meta.key +
                                " expected=" + meta.javaType.getSimpleName() +
                                " defClass=" + (defaultValue == null ? "<null>" : defaultValue.getClass().getName()) +
                                " argClass=" + (safeValue == null ? "<null>" : safeValue.getClass().getName()));
                // normalizeValue with null gives the primitive's zero value, so the slot ends up
                // holding a wrapper of the right type.
                safeValue = normalizeValue(null, meta.javaType);
            }
        }
        return safeValue;
    }

    /**
     * Writes one info line with the argument index, key, value and simple class name, showing
     * <null> and null when the value is missing.
     */
    public static void logArg(int i, FieldIndex.Meta meta, Object safeValue) {
        Log.i(TAG, "  -> arg#" + i + " key=" + meta.key + " = " +
                (safeValue == null ? "<null>" : safeValue.toString()) +
                " (" + (safeValue == null ? "null" : safeValue.getClass().getSimpleName()) + ")");
    }

    /**
     * Gathers every meta into one multi-line info entry (index, key, nested marker, simple type
     * name) so the whole group shows up as a single log record.
     */
    public static void logBuildingDefaults(String group, List<FieldIndex.Meta> metas) {
        StringBuilder sb = new StringBuilder();
        sb.append("Building defaults for group '").append(group).append("' with metas:\n");
        for (int i = 0; i < metas.size(); i++) {
            FieldIndex.Meta m = metas.get(i);
            sb.append("  #").append(i)
                    .append(" key=").append(m.key)
                    .append(m.isNested ? " (nested)" : "")
                    .append(" type=").append(m.javaType.getSimpleName())
                    .append("\n");
        }
        Log.i(TAG, sb.toString());
    }

    /**
     * Recurses into defaultsOf with the nested meta's own type and group name. Any failure there,
     * such as missing metadata or a missing constructor for the nested group, becomes a warning
     * and a null result.
     */
    public static Object buildNestedDefaults(FieldIndex.Meta meta) {
        try {
            return defaultsOf(meta.javaType, meta.nestedGroup);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to build nested defaults for group '" + meta.nestedGroup + "'", t);
            return null; // leave null
        }
    }

    /**
     * A null value maps to the primitive's zero value, or to null for reference types. A non-null
     * Map or Collection is returned as is when the target type accepts it. Anything else goes to
     * SpecIndex.coerce first, and its non-null result is refined by convertToType. When coerce
     * gives null, coerceValue is the fallback. For example, a null value for char yields '\0'.
     */
    public static Object normalizeValue(Object value, Class<?> javaType) {
        if (value == null) {
            if (javaType == boolean.class) return Boolean.FALSE;
            if (javaType == int.class) return 0;
            if (javaType == long.class) return 0L;
            if (javaType == float.class) return 0f;
            if (javaType == double.class) return 0d;
            if (javaType == short.class) return (short) 0;
            if (javaType == byte.class) return (byte) 0;
            if (javaType == char.class) return '\0';
            return null;
        }

        // Maps and collections are kept by reference, without copying or checking their elements.
        if (Map.class.isAssignableFrom(javaType) && value instanceof java.util.Map) return value;
        if (java.util.Collection.class.isAssignableFrom(javaType) && value instanceof java.util.Collection) return value;

        Object coerced = SpecIndex.coerce(value, javaType);
        if (coerced != null) {
            return convertToType(coerced, javaType);
        }

        return coerceValue(value, javaType);
    }

    /**
     * Prints the keys, with a nested marker, and the simple type names as two bracketed lists in
     * metadata order, for example keys=[a, b (nested)] types=[int, Foo]. Each declared
     * constructor's signature follows, to line up against the expected arguments.
     */
    public static void logDiagnostics(Class<?> clazz, List<FieldIndex.Meta> metas) {
        StringBuilder keys = new StringBuilder("[");
        StringBuilder types = new StringBuilder("[");
        for (int i = 0; i < metas.size(); i++) {
            if (i > 0) {
                keys.append(", ");
                types.append(", ");
            }
            keys.append(metas.get(i).key).append(metas.get(i).isNested ? " (nested)" : "");
            types.append(metas.get(i).javaType.getSimpleName());
        }
        keys.append("]");
        types.append("]");
        Log.e(TAG, "metas.size=" + metas.size());
        Log.e(TAG, "keys=" + keys);
        Log.e(TAG, "types=" + types);
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            Log.e(TAG, "ctor: " + c.toString());
        }
    }

    /**
     * Converts a Number to the requested float, double, int or long, primitive or wrapper.
     * intValue truncates and wraps on overflow, so a Double 2.7 becomes 2. Short, byte and char
     * are not handled here, so a number for a short parameter keeps its type and is later zeroed
     * by checkArgType unless it is already a Short.
     */
    public static Object convertToType(Object value, Class<?> type) {
        if ((type == float.class || type == Float.class) && value instanceof Number && !(value instanceof Float)) {
            return ((Number) value).floatValue();
        }
        if ((type == double.class || type == Double.class) && value instanceof Number && !(value instanceof Double)) {
            return ((Number) value).doubleValue();
        }
        if ((type == int.class || type == Integer.class) && value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        }
        if ((type == long.class || type == Long.class) && value instanceof Number && !(value instanceof Long)) {
            return ((Number) value).longValue();
        }
        // A number maps to true when its intValue is non-zero, so 0 gives false and 2 gives true.
        // A string is trimmed and parsed, so " TRUE " gives true and "yes" gives false.
        if ((type == boolean.class || type == Boolean.class) && !(value instanceof Boolean)) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            } else if (value instanceof String) {
                return Boolean.parseBoolean(((String) value).trim());
            }
        }
        return value;
    }

    /** Coerce value to a non-primitive wrapper type where possible (String/Number/Bool). Best-effort. */
    public static Object coerceValue(Object value, Class<?> javaType) {
        // Applies the same numeric and boolean rules as convertToType, and adds String targets. A
        // value that matches no rule comes back unchanged, so non-null input always gives a
        // non-null result.
        if (javaType == float.class || javaType == Float.class) {
            if (value instanceof Float) return value;
            if (value instanceof Number) return ((Number) value).floatValue();
        }
        if (javaType == double.class || javaType == Double.class) {
            if (value instanceof Double) return value;
            if (value instanceof Number) return ((Number) value).doubleValue();
        }
        if (javaType == int.class || javaType == Integer.class) {
            if (value instanceof Integer) return value;
            if (value instanceof Number) return ((Number) value).intValue();
        }
        if (javaType == long.class || javaType == Long.class) {
            if (value instanceof Long) return value;
            if (value instanceof Number) return ((Number) value).longValue();
        }
        if (javaType == boolean.class || javaType == Boolean.class) {
            if (value instanceof Boolean) return value;
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            if (value instanceof String) return Boolean.parseBoolean(((String) value).trim());
        }
        if (javaType == String.class) {
            // Non-strings become text through String.valueOf, so an Integer 5 becomes "5".
            return value instanceof String ? value : String.valueOf(value);
        }
        return value;
    }
}
