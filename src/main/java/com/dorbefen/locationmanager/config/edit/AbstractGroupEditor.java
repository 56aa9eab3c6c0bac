package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base class for schema-driven group editors (App/Geo/Http/Persistence/…).
 *
 * <p><b>What this class does</b></p>
 * <ul>
 *   <li>Maintains a {@code base} state snapshot S and a sparse {@code overrides} map
 *       of {@code key → value} (values may be raw types or nested state objects).</li>
 *   <li>Provides {@link #put(String, Object)}, {@link #overrideOr(String, Object)}
 *       and {@link #adjustValue(FieldIndex.Meta, Object)}
 *       for subclasses to implement light type adaptation before coercion.</li>
 *   <li>Builds a <em>new</em> snapshot by ordering constructor args per {@link FieldIndex},
 *       coercing each value using {@link SpecIndex}, and calling the group's
 *       constructor.</li>
 *   <li>{@link #getExplicitKeys()} reports keys explicitly set while tracking is enabled.</li>
 *   <li>{@link #buildNestedFromJson(FieldIndex, FieldIndex.Meta, JSONObject)} helps
 *       assemble nested groups from JSON by ordering per <em>group-local</em> indices
 *       and selecting the group-specific constructor.</li>
 * </ul>
 *
 * <p><b>What this class does <em>not</em> do</b></p>
 * <ul>
 *   <li><b>No schema validation, policy, or canonicalization.</b> It performs only
 *       light “slot” coercion via {@link SpecIndex#coerce(FieldIndex.Meta, Object)}.</li>
 *   <li><b>No persistence.</b> It does not read/write SharedPreferences.</li>
 *   <li><b>No owner access.</b> It never calls back into its owning config.</li>
 * </ul>
 *
 * <p><b>Assumptions</b></p>
 * <ul>
 *   <li>Each state class has a constructor, registered in {@code FieldIndex.ctorsByGroup},
 *       whose parameters follow the group's field order in {@code FieldIndex.orderedByGroup}.</li>
 *   <li>A nested field ({@code isNested}) is indexed as group {@code "<group>.<key>"};
 *       if missing, the raw JSON is kept.</li>
 * </ul>
 *
 * <h3>Key API</h3>
 * <ul>
 *   <li>{@link #put(String, Object)} — sparse overrides</li>
 *   <li>{@link #overrideOr(String, Object)} — read helper</li>
 *   <li>{@link #adjustValue(FieldIndex.Meta, Object)} — subclass hook for light coercion</li>
 *   <li>{@link #build()} — returns new snapshot S</li>
 *   <li>{@link #buildNestedFromJson(FieldIndex, FieldIndex.Meta, JSONObject)} — nested helper</li>
 *   <li>{@link #getExplicitKeys()} — explicit tracking</li>
 * </ul>
 *
 * <h3>Related classes</h3>
 * <ul>
 *   <li>{@link com.dorbefen.locationmanager.config.edit.Editor}</li>
 *   <li>{@link com.dorbefen.locationmanager.config.edit.AppEditor}</li>
 *   <li>{@link com.dorbefen.locationmanager.config.edit.GeoEditor}</li>
 *   <li>{@link com.dorbefen.locationmanager.config.edit.HttpEditor}</li>
 *   <li>{@link com.dorbefen.locationmanager.config.edit.PersistenceEditor}</li>
 * </ul>
 *
 * @param <S> immutable snapshot type
 */
public abstract class AbstractGroupEditor<S> {
    /** Group key in {@link FieldIndex} (e.g., {@code "app"}). */
    protected final String group;
    /** Immutable base snapshot captured by this editor. */
    protected final S base;
    /** Sparse override map: flat key → value (raw values, maps, nested state, etc.). */
    protected final Map<String, Object> overrides = new LinkedHashMap<>();

    /**
     * Insertion-ordered and duplicate-free. Only put fills it, and only while trackExplicit is
     * true.
     */
    private final Set<String> explicitKeys = new LinkedHashSet<>();
    /** If true, record explicit flat keys. */
    protected final boolean trackExplicit;

    /**
     * Construct an editor over a base snapshot.
     *
     * @param group         component key in {@link FieldIndex} (e.g., {@code "app"})
     * @param base          current snapshot to edit (immutable)
     * @param trackExplicit record explicit flat keys supplied by caller
     */
    public AbstractGroupEditor(String group, S base, boolean trackExplicit) {
        this.group = group;
        this.base = base;
        this.trackExplicit = trackExplicit;
    }

    /** Construct an editor that tracks explicit keys. */
    public AbstractGroupEditor(String group, S base) {
        this(group, base, true);
    }

    /**
     * Set or override a value by flat key.
     * @param flatKey overridden key
     * @param value   new value (may be null)
     * @return {@code this} for fluent chaining
     */
    public AbstractGroupEditor<S> put(String flatKey, Object value) {
        overrides.put(flatKey, value);
        // Any key is stored as an override, but a null or empty key is never counted as explicit.
        // A null value still counts as an explicit set. Only overrides whose key equals a
        // FieldIndex meta.key reach build; any other key is kept but ignored.
        if (trackExplicit && flatKey != null && !flatKey.isEmpty()) explicitKeys.add(flatKey);
        return this;
    }

    /** @return true iff the user explicitly set any key(s) */
    public boolean userConfigured() { return !explicitKeys.isEmpty(); }

    /** @return true iff {@code key} was explicitly set by the user */
    public boolean wasExplicitlySet(String key) { return key != null && explicitKeys.contains(key); }

    /** Read an override if present; otherwise return supplied fallback. */
    @SuppressWarnings("unchecked")
    public <T> T overrideOr(String flatKey, T fallback) {
        // containsKey rather than a null check, so an override set to null wins over the fallback.
        // The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
        // result.
        return overrides.containsKey(flatKey) ? (T) overrides.get(flatKey) : fallback;
    }

    /**
     * Optional per-field adjustment hook before coercion (e.g., light container fixes).
     * Default is identity. Subclasses may remap raw JSON for nested fields here.
     */
    public Object adjustValue(@SuppressWarnings("unused") FieldIndex.Meta meta, Object v) { return v; }

    /**
     * Build a new immutable snapshot from the base + overrides.
     *
     * @return a new snapshot S
     */
    public S build() {
        // Overrides are never cleared, so repeated calls rebuild from base plus the same
        // overrides.
        return build(base);
    }

    /**
     * Build a new immutable snapshot from {@code source} + overrides.
     *
     * <p>Steps:</p>
     * <ol>
     *   <li>Order fields per {@link FieldIndex} for this {@code group}.</li>
     *   <li>Merge overrides over source values.</li>
     *   <li>For {@code isNested}, build JSON via {@link #buildNestedFromJson(FieldIndex, FieldIndex.Meta, JSONObject)}.</li>
     *   <li>Apply {@link #adjustValue(FieldIndex.Meta, Object)}.</li>
     *   <li>Coerce each value using {@link SpecIndex#coerce(FieldIndex.Meta, Object)}.</li>
     *   <li>Call the group-specific constructor.</li>
     * </ol>
     *
     * @param source snapshot whose field values are used where no override exists
     * @return a new snapshot S
     */
    @SuppressWarnings("unchecked")
    public S build(S source) {
        try {
            FieldIndex idx = FieldIndex.get();

            List<FieldIndex.Meta> order = idx.orderedByGroup.get(group);
            ReflectionHelper.ConstructorInvoker ctor = idx.ctorsByGroup.get(group);

            // Both the field order and the constructor are required. Either one missing aborts the
            // build.
            if(order == null || ctor == null) {
                throw new IllegalStateException("Group '" + group + "' not found in FieldIndex. " +
                        "Available groups: " + idx.orderedByGroup.keySet());
            }

            // Args are appended in FieldIndex order because the group constructor takes its
            // parameters in exactly that order.
            List<Object> args = new ArrayList<>(order.size());
            for (FieldIndex.Meta meta : order) {
                // The source value is read first, and an override replaces it even when the
                // override is null.
                Object value = ReflectionHelper.createFieldAccessor(meta.field).get(source);
                if(overrides.containsKey(meta.key)) {
                    value = overrides.get(meta.key);
                }

                // Only a JSONObject on a nested field is rebuilt. A nested state object that is
                // already built passes through to adjustValue unchanged.
                if (meta.isNested && value instanceof JSONObject) {
                    value = buildNestedFromJson(idx, meta, (JSONObject) value);
                }

                // adjustValue sees the merged value before coercion, so subclasses can reshape it
                // into what coerce expects.
                args.add(SpecIndex.coerce(meta, adjustValue(meta, value)));
            }

            return (S) ctor.invoke(args.toArray());
        } catch (Throwable e) {
            throw new RuntimeException("Failed to build snapshot for group '" + group + "': " + e.getMessage(), e);
        }
    }

    /**
     * Build a <em>nested</em> state object from a JSON subtree.
     *
     * <ul>
     *   <li>Uses the nested groups ordered fields ({@code orderedByGroup[...]}) and its
     *       dedicated constructor ({@code ctorsByGroup[...]});</li>
     *   <li>Coerces each raw value via {@link SpecIndex#coerce}, falling back to the field default;
     *       a key the subtree omits keeps its value in {@code base};</li>
     *   <li>Calls the nested constructor.</li>
     * </ul>
     *
     * <p>If the nested group or ctor can't be found, logs a warning and returns the raw JSON.</p>
     *
     * @param idx  fields index
     * @param meta meta whose {@code isNested == true}
     * @param json JSON subtree (may be null)
     * @return constructed nested state object or raw JSONObject fallback
     */
    public final Object buildNestedFromJson(FieldIndex idx, FieldIndex.Meta meta, JSONObject json) {
        // A null subtree acts as empty, so every child comes from base or from its default.
        JSONObject obj = (json != null) ? json : new JSONObject();
        // Group "app" with key "notification" gives "app.notification". With no group, the key
        // alone is used.
        String nestedGroup = (meta.group != null && !meta.group.isEmpty()) ? meta.group + "." + meta.key : meta.key;

        List<FieldIndex.Meta> order = idx.orderedByGroup.get(nestedGroup);
        ReflectionHelper.ConstructorInvoker nestedCtor = idx.ctorsByGroup.get(nestedGroup);

        if(order == null || nestedCtor == null) {
            TSLog.logger.warn("[AbstractGroupEditor.buildNestedFromJson] No nested group '" + nestedGroup + "' in FieldIndex; leaving raw JSONObject");
            // The raw JSON then continues through adjustValue and coerce as the field value.
            return obj;
        }

        // Children come from base, not from the source passed to build(S). Omitted keys therefore
        // always fall back to base values.
        Object current = (base != null) ? ReflectionHelper.createFieldAccessor(meta.field).get(base) : null;
        List<Object> childArgs = new ArrayList<>(order.size());
        for(FieldIndex.Meta childMeta : order) {
            // has() decides presence. A key present with JSON null passes JSONObject.NULL to
            // coerce instead of falling back to base.
            Object raw = obj.has(childMeta.key) ? obj.opt(childMeta.key)
                    : (current != null ? ReflectionHelper.createFieldAccessor(childMeta.field).get(current) : null);
            Object coerced = SpecIndex.coerce(childMeta, raw);
            // A null coercion result is replaced by the field's spec default.
            childArgs.add(coerced != null ? coerced : SpecIndex.defaultFor(childMeta));
        }
        try {
            return nestedCtor.invoke(childArgs.toArray());
        } catch (Throwable ex) {
            throw new RuntimeException("Failed to build nested group '" + nestedGroup + "': " + ex.getMessage(), ex);
        }
    }

    /** @return immutable view of flat keys explicitly set by the user. */
    public Set<String> getExplicitKeys() {
        return Collections.unmodifiableSet(explicitKeys);
    }
}
