/*
 * Stages overrides for the "app" group and adapts two fields before coercion. The notification
 * field is rebuilt into a NotificationState from JSON, field by field, with base.notification
 * filling any key the JSON omits. The backgroundPermissionRationale field is filtered to string
 * entries and merged over the base map. A cached NotificationEditor can also stage notification
 * edits; build flushes it into this editor's overrides before the shared build runs.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.meta.ValidationResult;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.NotificationState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Schema-driven group editor for {@code app}.
 *
 * <p>Prefer {@link #setNotification(JSONObject)} or {@link #setNotification(NotificationState)}
 * when updating background notifications. The helper {@link #notification()} returns a cached
 * {@link NotificationEditor}, which is flushed into this editor automatically when {@link #build()} runs.</p>
 */
public final class AppEditor extends AbstractGroupEditor<AppState> {
    /**
     * Stays null until notification() is first called; build checks it to decide whether to flush.
     */
    private NotificationEditor notificationEditor;

    public AppEditor(AppState base) {
        this(base, true);
    }

    public AppEditor(AppState base, boolean trackExplicit) {
        super("app", base, trackExplicit);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object adjustValue(FieldIndex.Meta meta, Object v) {
        // NotificationState passes through and JSONObject is rebuilt. Null builds from an empty
        // JSON, so every field comes from base.notification or its default. Any other type falls
        // through unchanged to coercion.
        if ("notification".equals(meta.key)) {
            if (v instanceof NotificationState) {
                return v;
            }
            if (v instanceof JSONObject) {
                return notificationFromJson((JSONObject) v);
            }
            if (v == null) {
                return notificationFromJson(new JSONObject());
            }
        }
        // Null yields an empty map rather than the base map. An empty map after filtering returns
        // the base map unchanged.
        if ("backgroundPermissionRationale".equals(meta.key)) {
            if (v instanceof Map) {
                return mergeBackgroundPermissionRationale(filterStringMap((Map<Object, Object>) v));
            }
            if (v instanceof JSONObject) {
                return mergeBackgroundPermissionRationale(toStringMap((JSONObject) v));
            }
            if (v == null) {
                return Collections.emptyMap();
            }
        }
        return v;
    }

    /**
     * Precondition: base must be non-null, because base.notification is read for every key the
     * subtree omits. A new SpecIndex is built from the field index on each call.
     */
    public final NotificationState notificationFromJson(JSONObject subtree) {
        FieldIndex idx = FieldIndex.get();
        SpecIndex specIdx = SpecIndex.build(idx);
        List<FieldIndex.Meta> order = idx.orderedByGroup.get("app.notification");
        ReflectionHelper.ConstructorInvoker invoker = idx.ctorsByGroup.get("app.notification");
        if (order == null || invoker == null) {
            throw new IllegalStateException("NotificationState not indexed: app.notification. Available " +
                    "groups: " + idx.orderedByGroup.keySet());
        }
        List<Object> childArgs = new ArrayList<>(order.size());
        for (FieldIndex.Meta childMeta : order) {
            Object raw = subtree.has(childMeta.key) ? subtree.opt(childMeta.key)
                    : (base.notification != null ? ReflectionHelper.createFieldAccessor(childMeta.field).get(base.notification) : null);
            // A value that fails validation becomes the field default, not the base value. For
            // example, an invalid entry in the subtree resets that field even if base held a valid
            // one.
            ValidationResult vr = specIdx.validate(childMeta.flat, raw);
            Object value = vr.ok ? vr.value : SpecIndex.defaultFor(childMeta);
            childArgs.add(value);
        }
        try {
            return (NotificationState) invoker.invoke(childArgs.toArray());
        } catch (Throwable e) {
            throw new RuntimeException("Failed to build NotificationState: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps only entries whose key and value are both Strings. For example, {title="A", n=5}
     * becomes {title="A"}.
     */
    public final Map<String, String> filterStringMap(Map<Object, Object> raw) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<Object, Object> entry : raw.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (key instanceof String && value != null && value != JSONObject.NULL && value instanceof String) {
                result.put((String) key, (String) value);
            }
        }
        // The immutable empty map returned here makes mergeBackgroundPermissionRationale return
        // the base map unchanged.
        return result.isEmpty() ? Collections.emptyMap() : result;
    }

    /**
     * Copies the base map, then overlays the updates so they win on duplicate keys. For example,
     * base {title=A, message=B} with updates {title=C} gives {title=C, message=B}.
     */
    public final Map<String, String> mergeBackgroundPermissionRationale(Map<String, String> updates) {
        if (updates == null || updates.isEmpty()) {
            return base.backgroundPermissionRationale;
        }
        Map<String, String> merged = new HashMap<>(base.backgroundPermissionRationale);
        merged.putAll(updates);
        return merged;
    }

    /**
     * Created lazily over base.notification with the same tracking flag. Repeated calls return the
     * same instance, so edits made through it accumulate.
     */
    public NotificationEditor notification() {
        if (notificationEditor == null) {
            notificationEditor = new NotificationEditor(base.notification, trackExplicit);
        }
        return notificationEditor;
    }

    @Override
    public AppState build() {
        // Flushing goes through setNotification, so it replaces any earlier notification value
        // staged directly. With tracking on, it also records "notification" as an explicit key.
        if (notificationEditor != null) {
            setNotification(notificationEditor.build());
        }
        return super.build();
    }

    // ---- Common setters (canonical flat keys) ----

    public AppEditor setBackgroundPermissionRationale(Map<String, String> backgroundPermissionRationale) { return (AppEditor) put("backgroundPermissionRationale", backgroundPermissionRationale == null ? null : new HashMap<>(backgroundPermissionRationale)); }
    public AppEditor setEnableHeadless(boolean val) { return (AppEditor) put("enableHeadless", val); }
    public AppEditor setForegroundService(boolean val) { return (AppEditor) put("foregroundService", val); }
    public AppEditor setHeadlessJobService(String clazz) { return (AppEditor) put("headlessJobService", clazz); }
    /**
     * The int is widened to double so the staged value has the same type as the double overload's.
     */
    public AppEditor setHeartbeatInterval(int sec) { return (AppEditor) put("heartbeatInterval", (double)sec); }
    public AppEditor setMainActivityName(String clazz) { return (AppEditor) put("mainActivityName", clazz); }
    public AppEditor setNotification(NotificationState not) { return (AppEditor) put("notification", not); }
    public AppEditor setSchedule(List<String> val) { return (AppEditor) put("schedule", val); }
    public AppEditor setScheduleUseAlarmManager(boolean val) { return (AppEditor) put("scheduleUseAlarmManager", val); }
    public AppEditor setServiceLaunchDelay(long val) { return (AppEditor) put("serviceLaunchDelay", val); }
    public AppEditor setStartOnBoot(boolean val) { return (AppEditor) put("startOnBoot", val); }
    public AppEditor setStopOnTerminate(boolean val) { return (AppEditor) put("stopOnTerminate", val); }

    public AppEditor setHeartbeatInterval(double sec) {
        return (AppEditor) put("heartbeatInterval", sec);
    }

    public AppEditor setNotification(JSONObject json) {
        return (AppEditor) put("notification", json);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array.
     */
    public AppEditor setSchedule(String... val) {
        return (AppEditor) put("schedule", Arrays.asList(val));
    }

    /**
     * Only String values are kept, so {"title":"Hi","n":3} yields {title=Hi}. Numbers, booleans
     * and nested objects are dropped.
     */
    public final Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value != JSONObject.NULL && value instanceof String) {
                result.put(key, (String) value);
            }
        }
        return result.isEmpty() ? Collections.emptyMap() : result;
    }
}
