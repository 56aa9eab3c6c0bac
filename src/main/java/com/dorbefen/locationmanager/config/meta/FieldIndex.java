/*
 * Builds a reflection index of configuration fields, so that values can be read from a ConfigState
 * snapshot and written to an Editor by flat name, by group or in constructor order. build walks
 * each field of ConfigState as a group, turning each ConfigProp field of that group's type into a
 * Meta that carries a chained getter from the state and a setter on the matching Editor group. A
 * field whose type carries ConfigGroup is indexed recursively as its own group by indexGroupClass.
 * After collection, each group's metas are reordered by an optional CtorOrder annotation and
 * matched to a constructor, whose invoker is stored per group. get holds one lazily built shared
 * index, and ensureGroupIndexed adds groups to it later under a lock on that index.
 */
package com.dorbefen.locationmanager.config.meta;

import com.dorbefen.locationmanager.config.edit.AbstractGroupEditor;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.ConfigState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Holds the collected Meta entries in several views that build and the indexing helpers fill.
 * After construction the collections are public and mutable, and only ensureGroupIndexed changes
 * them under a lock.
 */
public final class FieldIndex {

    /**
     * Used as the log prefix when indexGroupClass finds no compatible constructor.
     */
    public static final String TAG = "FieldIndex";
    public static final boolean DEBUG = false;

    /** Applies a value to an Editor. */
    public interface EditorSetter { void accept(Editor editor, Object value); }

    // === metadata ===
    public static final class Meta {
        /**
         * Group name under which this meta is filed in byGroup and orderedByGroup. For a nested
         * meta this is the containing group, not the nested one.
         */
        public final String group;
        public final String flat;       // may be null/empty
        public final String key;
        public final boolean redact;
        /**
         * True for a field whose type is itself a ConfigGroup. Such a meta also names that inner
         * group in nestedGroup.
         */
        public final boolean isNested;
        public final String nestedGroup; // null for scalars
        public final Field field;
        public final Class<?> javaType;
        public final ConfigSpec spec;

        /**
         * Reads the value starting from a ConfigState: first the group field of the state, then
         * this field, with deeper nesting adding one more link per level.
         */
        public final ReflectionHelper.ChainedAccessor snapshotGetter;
        /**
         * Metas from build's flat path get a setter that goes through the Editor's group field.
         * Nested metas from build accept only JSONObject values.
         */
        public final EditorSetter editorSetter;

        /**
         * Both default flags are false whenever the field has no ConfigSpec.
         */
        public final boolean hasDefaultCollection;
        public final boolean hasDefaultMap;

        public Meta(String group,
                    String flat,
                    String key,
                    boolean redact,
                    boolean isNested,
                    String nestedGroup,
                    Field field,
                    Class<?> javaType,
                    ConfigSpec spec,
                    ReflectionHelper.ChainedAccessor snapshotGetter,
                    EditorSetter editorSetter,
                    boolean hasDefaultCollection,
                    boolean hasDefaultMap) {
            this.group = group;
            this.flat = flat;
            this.key = key;
            this.redact = redact;
            this.isNested = isNested;
            this.nestedGroup = nestedGroup;
            this.field = field;
            this.javaType = javaType;
            this.spec = spec;
            this.snapshotGetter = snapshotGetter;
            this.editorSetter = editorSetter;
            this.hasDefaultCollection = hasDefaultCollection;
            this.hasDefaultMap = hasDefaultMap;
        }
    }

    // === indexes ===
    public final Map<String, Meta> byFlat = new LinkedHashMap<>();
    /**
     * Keeps each group's metas in field declaration order, before CtorOrder is applied.
     */
    public final Map<String, List<Meta>> byGroup = new LinkedHashMap<>();
    /**
     * Every meta in the order it was created. Metas of an inner group come before the meta of the
     * field that holds that group.
     */
    public final List<Meta> all = new ArrayList<>();
    /**
     * Per-group metas in constructor parameter order. The presence of a key here also marks a
     * group as already visited for indexGroupClass.
     */
    public final Map<String, List<Meta>> orderedByGroup = new LinkedHashMap<>();
    /**
     * Only groups for which findConstructor found a match get an invoker here.
     */
    public final Map<String, ReflectionHelper.ConstructorInvoker> ctorsByGroup = new LinkedHashMap<>();
    /**
     * Filled only by indexNestedField, with the group names of nested fields that carry
     * ConfigProp.
     */
    public final Set<String> nestedGroups = new LinkedHashSet<>();

    // === singleton ===
    public static volatile FieldIndex INSTANCE;
    /**
     * Instances come only from build.
     */
    private FieldIndex() {}

    /**
     * Starts from an empty index, so each call returns a new index that is independent of
     * INSTANCE.
     */
    public static FieldIndex build() {
        final FieldIndex idx = new FieldIndex();
        // Fallback group names keyed by the ConfigState field name. They are used only when the
        // field's type has no non-empty ConfigGroup value.
        final Map<String, String> groupFieldToNestedGroup = new LinkedHashMap<>();
        groupFieldToNestedGroup.put("http", "http");
        groupFieldToNestedGroup.put("geo", "geolocation");
        groupFieldToNestedGroup.put("activity", "activity");
        groupFieldToNestedGroup.put("persistence", "persistence");
        groupFieldToNestedGroup.put("app", "app");
        groupFieldToNestedGroup.put("logger", "logger");
        groupFieldToNestedGroup.put("auth", "authorization");

        // Any exception stops the scan and returns the index with whatever was collected up to
        // that point.
        try {
            for (Field fld : ConfigState.class.getDeclaredFields()) {
                fld.setAccessible(true);

                final String editorFieldName = fld.getName();
                final Class<?> fieldType = fld.getType();
                final String groupName = resolveGroupName(fieldType, groupFieldToNestedGroup, editorFieldName);

                // Filled in the declaration order of the group type's fields. This order becomes
                // the constructor parameter order unless CtorOrder overrides it.
                final List<Meta> ctorOrderMetas = new ArrayList<>();
                final ReflectionHelper.FieldAccessor stateFieldAccessor = ReflectionHelper.createFieldAccessor(fld);

                for (Field nestedField : fieldType.getDeclaredFields()) {
                    indexField(idx, groupName, stateFieldAccessor, editorFieldName, nestedField, ctorOrderMetas);
                }

                // A group type with no indexable fields gets no entry in orderedByGroup, byGroup
                // or ctorsByGroup.
                if (!ctorOrderMetas.isEmpty()) {
                    registerGroup(idx, groupName, fieldType, ctorOrderMetas);
                }
            }
        } catch (Throwable ignore) { /* bootstrap safety */ }
        return idx;
    }

    /**
     * Example: a nested meta with key "retry" gives "retry(nested)", and a scalar gives just
     * "retry".
     */
    public static String describeKey(Meta meta) {
        return meta.key + (meta.isNested ? "(nested)" : "");
    }

    public static String simpleTypeName(Meta meta) {
        return meta.javaType.getSimpleName();
    }

    /**
     * Double-checked lazy initialization. Because INSTANCE is volatile, a thread that sees it
     * non-null also sees the fully built index, and build runs at most once.
     */
    public static FieldIndex get() {
        FieldIndex result = INSTANCE;
        if (result == null) {
            synchronized (FieldIndex.class) {
                result = INSTANCE;
                if (result == null) {
                    result = build();
                    INSTANCE = result;
                }
            }
        }
        return result;
    }

    /**
     * Resolves the name in priority order: a non-empty ConfigGroup value on the type, then a
     * non-empty entry in the map, then the field name. Example: field "geo" with an unannotated
     * type gives "geolocation", and field "foo" gives "foo".
     */
    public static String resolveGroupName(Class<?> fieldType, Map<String, String> groupFieldToNestedGroup, String editorFieldName) {
        String annotationGroupName = null;
        ConfigGroup configGroup = fieldType.getAnnotation(ConfigGroup.class);
        if (configGroup != null) {
            annotationGroupName = configGroup.value();
        }
        if ((annotationGroupName == null) || annotationGroupName.isEmpty()) {
            String n = groupFieldToNestedGroup.get(editorFieldName);
            if ((n != null) && !n.isEmpty()) annotationGroupName = n;
            else annotationGroupName = editorFieldName;
        }
        return annotationGroupName;
    }

    /**
     * The type annotation decides the path. A field whose type carries ConfigGroup is always
     * treated as nested, whether or not it has ConfigProp, and any other field is indexed only if
     * it has ConfigProp.
     */
    public static void indexField(
            FieldIndex idx,
            String parentGroupName,
            ReflectionHelper.FieldAccessor stateFieldAccessor,
            String editorFieldName,
            Field nestedField,
            List<Meta> ctorOrderMetas
    ) {

        nestedField.setAccessible(true);

        ConfigGroup nestedGroupAnn = nestedField.getType().getAnnotation(ConfigGroup.class);
        if (nestedGroupAnn != null) {
            indexNestedField(idx, parentGroupName, stateFieldAccessor, editorFieldName, nestedField, nestedGroupAnn, ctorOrderMetas);
            return;
        }

        indexFlatField(idx, parentGroupName, stateFieldAccessor, editorFieldName, nestedField, ctorOrderMetas);
    }

    /**
     * Adds one scalar meta to the index's all and byFlat views and appends it to the caller's
     * constructor-order list.
     */
    public static void indexFlatField(FieldIndex idx, String groupName, ReflectionHelper.FieldAccessor parentFieldAccessor, String editorFieldName, Field fld, List<Meta> ctorOrderMetas) {
        ConfigProp cp = fld.getAnnotation(ConfigProp.class);
        if (cp == null) return;
        ConfigSpec spec = fld.getAnnotation(ConfigSpec.class);
        String flatName = cp.flat();
        // An empty key in the annotation falls back to the Java field name.
        String keyName = cp.key().isEmpty() ? fld.getName() : cp.key();
        boolean isRedact = cp.redact();
        Class<?> javaType = fld.getType();
        boolean hasDefaultCollection = (spec != null) && spec.hasDefaultCollection();
        boolean hasDefaultMap = (spec != null) && spec.hasDefaultMap();

        ReflectionHelper.ChainedAccessor snapshotGetter = ReflectionHelper.createChainedAccessor(parentFieldAccessor, 
                ReflectionHelper.createFieldAccessor(fld));
        // The setter is looked up from the Java field name, not the key, so a custom key does not
        // change which setter name is used.
        EditorSetter editorSetter = createEditorSetter(editorFieldName, fld.getName(), javaType);
        Meta meta = new Meta(groupName, flatName, keyName, isRedact, false, null, fld, javaType, spec, snapshotGetter, editorSetter, hasDefaultCollection, hasDefaultMap);
        idx.all.add(meta);
        if ((flatName != null) && !flatName.isEmpty()) idx.byFlat.put(flatName, meta);
        ctorOrderMetas.add(meta);
    }

    /**
     * Indexes the nested type first as a separate group, under its ConfigGroup value. It then adds
     * a meta for the holding field to the parent group, but only when that field has ConfigProp;
     * without it, the parent's constructor list does not include this field.
     */
    public static void indexNestedField(
            FieldIndex idx,
            String parentGroupName,
            ReflectionHelper.FieldAccessor stateFieldAccessor,
            String editorFieldName,
            Field nestedField,
            ConfigGroup nestedGroup,
            List<Meta> ctorOrderMetas
    ) {
        ReflectionHelper.ChainedAccessor snapshotGetter = ReflectionHelper.createChainedAccessor(stateFieldAccessor,
                ReflectionHelper.createFieldAccessor(nestedField));
        indexGroupClass(idx, nestedGroup.value(), nestedField.getType(), snapshotGetter);

        ConfigProp cp = nestedField.getAnnotation(ConfigProp.class);
        if (cp != null) {
            String flatName = cp.flat();
            String keyName = cp.key().isEmpty() ? nestedField.getName() : cp.key();
            boolean isRedact = cp.redact();
            ConfigSpec spec = nestedField.getAnnotation(ConfigSpec.class);

            // Only a JSONObject value has an effect. It is handed to the editor group's put under
            // this meta's key, and any other value type is ignored.
            EditorSetter editorSetter = new EditorSetter() {
                @Override public void accept(Editor editor, Object value) {
                    if (value instanceof org.json.JSONObject) {
                        JSONObject json = (JSONObject) value;
                        try {
                            // getMethod finds only public methods, so the Editor must expose a
                            // public no-argument accessor named after the state field.
                            java.lang.reflect.Method getter = Editor.class.getMethod(editorFieldName);
                            Object group = getter.invoke(editor);
                            if (group instanceof AbstractGroupEditor) {
                                AbstractGroupEditor groupEditor = (AbstractGroupEditor) group;
                                groupEditor.put(keyName, json);
                            }
                        } catch (Throwable ignore) {}
                    }
                }
            };

            // Nested metas never set the default collection or map flags, even if a ConfigSpec is
            // present.
            Meta meta = new Meta(parentGroupName, flatName, keyName, isRedact, true, nestedGroup.value(), nestedField, nestedField.getType(), spec,
                    snapshotGetter, editorSetter, false, false);
            idx.all.add(meta);
            if ((flatName != null) && !flatName.isEmpty()) idx.byFlat.put(flatName, meta);

            ctorOrderMetas.add(meta);
            // The inner group's name is recorded here only when the parent meta was created above.
            idx.nestedGroups.add(nestedGroup.value());
        }
    }

    // ==================== Snapshot-side helpers ====================
    public Object getFromState(ConfigState state, Meta meta) { return read(state, meta); }

    /**
     * Returns null both when the stored value is null and when the getter chain throws, so callers
     * cannot tell the two apart.
     */
    public Object read(ConfigState state, Meta meta) {
        try { return meta.snapshotGetter.invoke(state); }
        catch (Throwable t) { return null; }
    }

    // ==================== Editor-side helpers ====================
    public void setOnEditor(Editor editor, Meta meta, Object value) {
        // A null meta or editor is skipped before the setter runs.
        if ((meta == null) || (editor == null)) return;
        try { meta.editorSetter.accept(editor, value); }
        catch (Throwable ignore) { /* keep safe */ }
    }

    // ==================== Editor setter factory ====================
    public static EditorSetter createEditorSetter(String editorFieldName, String stateFieldName, Class<?> declaredType) {
        // The setter name comes from the state field name. Example: "timeout" gives "setTimeout".
        // If the Editor has no declared field named editorFieldName, the lookup throws and the
        // catch below returns a setter that does nothing.
        try {
            Field groupEditorField = Editor.class.getDeclaredField(editorFieldName);
            groupEditorField.setAccessible(true);
            String wantedSetter = "set" + Character.toUpperCase(stateFieldName.charAt(0)) + stateFieldName.substring(1);
            Method setter = findSingleArgMethod(groupEditorField.getType(), wantedSetter, declaredType);
            Field fallback = null;
            // The declared field of the same name on the editor group type is looked up only when
            // no suitable setter exists.
            if (setter == null) {
                try {
                    fallback = groupEditorField.getType().getDeclaredField(stateFieldName);
                    fallback.setAccessible(true);
                } catch (NoSuchFieldException ignore) {}
            }
            final Field fallbackField = fallback;

            return new EditorSetter() {
                @Override
                public void accept(com.dorbefen.locationmanager.config.edit.Editor editor, Object value) {
                    try {
                        // The editor group is read on every call rather than captured, so the
                        // setter follows whatever group object the editor currently holds.
                        Object groupEditor = groupEditorField.get(editor);
                        if (groupEditor == null) return;
                        // The value is coerced to the setter's parameter type, else to the
                        // fallback field's type, else to the state field's type. In that last case
                        // it is coerced but assigned nowhere.
                        Class<?> targetType = (setter != null) ? setter.getParameterTypes()[0]
                                : ((fallbackField != null) ? fallbackField.getType() : declaredType);
                        Object coerced = SpecIndex.coerce(value, targetType);
                        if (setter != null) {
                            setter.invoke(groupEditor, coerced);
                        } else if (fallbackField != null) {
                            fallbackField.set(groupEditor, coerced);
                        }
                    } catch (Throwable ignore) {}
                }
            };
        } catch (Throwable t) {
            return new EditorSetter() { @Override public void accept(com.dorbefen.locationmanager.config.edit.Editor e, Object v) { } };
        }
    }

    // Prefer an exact parameter type match; else the most specific assignable one
    public static Method findSingleArgMethod(Class<?> editorGroupType, String name, Class<?> declaredType) {
        // Only public methods with exactly one parameter are considered, inherited ones included.
        // Example: declared type Integer with setX(Object) and setX(Number) picks Number, because
        // Object is assignable from Number. With declared type int and only setX(Integer), no
        // candidate qualifies, since Integer is not assignable from int, and null is returned.
        try {
            List<Method> candidates = new ArrayList<>();
            for (Method m : editorGroupType.getMethods()) {
                if (!m.getName().equals(name)) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p == null || p.length != 1) continue;
                candidates.add(m);
            }
            if (candidates.isEmpty()) return null;
            for (Method c : candidates) {
                if (c.getParameterTypes()[0].equals(declaredType)) return c;
            }
            Method best = null;
            for (Method c : candidates) {
                Class<?> p = c.getParameterTypes()[0];
                if (p.isAssignableFrom(declaredType)) {
                    // Moves best to a candidate whose parameter type is the same as or narrower
                    // than the current one. Among equally typed candidates, the last one wins.
                    if (best == null || best.getParameterTypes()[0].isAssignableFrom(p)) best = c;
                }
            }
            return best;
        } catch (Throwable t) { return null; }
    }

    /**
     * Both coerce and coerceTo delegate to SpecIndex.coerce. coerceTo only differs by taking a raw
     * Class.
     */
    public static Object coerce(Object v, Class<?> target) {
        return SpecIndex.coerce(v, target);
    }

    public static Object coerceTo(Object v, Class target) {
        return com.dorbefen.locationmanager.config.meta.SpecIndex.coerce(v, target);
    }

    // ==================== Index structure (by group) ====================
    public static void indexGroupClass(
            FieldIndex idx,
            String groupName,
            Class<?> groupType,
            ReflectionHelper.ChainedAccessor chainedAccessor
    ) {
        // Skip if already indexed this group (a group without a compatible ctor gets none on a second pass either).
        if (idx.orderedByGroup.containsKey(groupName)) return;

        // Collects the group's direct fields in declaration order. Each nested group type is
        // indexed before its holding meta is created, so a chain of nested groups is walked depth
        // first.
        final List<Meta> metas = new ArrayList<>();

        // Collect metas for this group (@ConfigProp fields and nested @ConfigGroup types)
        for (Field fld : groupType.getDeclaredFields()) {
            fld.setAccessible(true);

            ConfigGroup nestedCg = fld.getType().getAnnotation(ConfigGroup.class);
            if (nestedCg != null) {
                ReflectionHelper.ChainedAccessor snapshotGetter = ReflectionHelper.createChainedAccessor(chainedAccessor,
                        ReflectionHelper.createFieldAccessor(fld));
                // The inner group inherits the extended getter chain, so its metas read through
                // every enclosing field.
                indexGroupClass(idx, nestedCg.value(), fld.getType(), snapshotGetter);

                ConfigProp cpNested = fld.getAnnotation(ConfigProp.class);
                // A nested group field is indexed even without ConfigProp, taking an empty flat
                // name, the field name as key and no redaction.
                String flat = (cpNested != null) ? cpNested.flat() : "";
                String key = ((cpNested != null) && !cpNested.key().isEmpty()) ? cpNested.key() : fld.getName();
                boolean redact = (cpNested != null) && cpNested.redact();

                Meta nested = new Meta(groupName, flat, key, redact, true, nestedCg.value(), fld, fld.getType(),
                        fld.getAnnotation(ConfigSpec.class), snapshotGetter, new EditorSetter() { @Override public void accept(Editor editor, Object value) { } },
                        false, false);
                metas.add(nested);
                idx.all.add(nested);

                if ((flat != null) && !flat.isEmpty()) idx.byFlat.put(flat, nested);
                continue;
            }

            ConfigProp cp = fld.getAnnotation(ConfigProp.class);
            if (cp == null) continue;

            ConfigSpec spec = fld.getAnnotation(ConfigSpec.class);

            String flat = cp.flat();
            String key = cp.key().isEmpty() ? fld.getName() : cp.key();
            boolean redact = cp.redact();

            Class<?> javaType = fld.getType();
            boolean hasDefaultCollection = (spec != null) && spec.hasDefaultCollection();
            boolean hasDefaultMap = (spec != null) && spec.hasDefaultMap();

            ReflectionHelper.ChainedAccessor snapshotGetter = ReflectionHelper.createChainedAccessor(chainedAccessor,
                    ReflectionHelper.createFieldAccessor(fld));
            EditorSetter editorSetter = new EditorSetter() { @Override public void accept(Editor editor, Object value) { } };

            Meta m = new Meta(groupName, flat, key, redact, false, null, fld, javaType, spec, snapshotGetter, editorSetter,
                    hasDefaultCollection, hasDefaultMap);

            metas.add(m);
            idx.all.add(m);
            if ((flat != null) && !flat.isEmpty()) idx.byFlat.put(flat, m);
        }

        // An empty group is not recorded, so a later call for the same name scans the type again.
        if (metas.isEmpty()) return;

        idx.orderedByGroup.put(groupName, metas); // will be replaced by ordered list next
        idx.byGroup.put(groupName, metas);

        // Constructor matching uses the reordered list, while byGroup keeps the declaration order.
        List<Meta> ordered = orderByCtorAnnotation(metas, groupType);
        idx.orderedByGroup.put(groupName, ordered);

        // Build constructor invoker (compatible = same count + boxed-type order).
        // On failure for nested groups, just skip.
        try {
            Constructor<?> ctor = findConstructor(groupType, ordered);
            if (ctor != null) {
                ctor.setAccessible(true);
                ReflectionHelper.ConstructorInvoker invoker = ReflectionHelper.createConstructorInvoker(ctor);
                idx.ctorsByGroup.put(groupName, invoker);
                return;
            }

            System.out.println("[" + TAG + "] No compatible ctor for nested group '" + groupName + "' on " + groupType.getName() +
                    " with " + ordered.size() + " params");

        } catch (Throwable t) {
            // leave the ctor absent
        }
    }

    /**
     * Registers a top-level group from build. It keeps the given list as the byGroup view,
     * replaces the orderedByGroup entry with the CtorOrder result, and stores a constructor
     * invoker when one matches. Unlike indexGroupClass, it does not check whether the group was
     * already present.
     */
    public static void registerGroup(FieldIndex idx, String groupName, Class<?> groupType, List<Meta> ctorOrderMetas) {
        idx.orderedByGroup.put(groupName, ctorOrderMetas);
        idx.byGroup.put(groupName, ctorOrderMetas);

        List<Meta> ordered = orderByCtorAnnotation(ctorOrderMetas, groupType);
        idx.orderedByGroup.put(groupName, ordered);

        try {
            Constructor<?> ctor = findConstructor(groupType, ordered);
            if (ctor != null) {
                ctor.setAccessible(true);
                ReflectionHelper.ConstructorInvoker invoker = ReflectionHelper.createConstructorInvoker(ctor);
                idx.ctorsByGroup.put(groupName, invoker);
            } else {
                System.out.println("[FieldIndex] No compatible ctor for group '" + groupName
                        + "' on " + groupType.getName() + " with " + ordered.size() + " params");
            }
        } catch (Exception e) {
            System.out.println("[FieldIndex] Unable to access ctor for group '" + groupName + "': " + e);
        }
    }

    /**
     * Ensure a group is indexed at runtime (idempotent).
     * If the group is missing, this indexes it and builds its constructor invoker.
     */
    public static void ensureGroupIndexed(String groupName, Class<?> groupType) {
        // The unlocked check is a fast path. The same check is repeated inside the lock, because
        // another thread may have indexed the group in between.
        final FieldIndex idx = get();
        if (idx.orderedByGroup.containsKey(groupName) && idx.ctorsByGroup.containsKey(groupName)) return; // already ready
        synchronized (idx) { // every group writes the same index maps
            if (idx.orderedByGroup.containsKey(groupName) && idx.ctorsByGroup.containsKey(groupName)) return;
            try {
                ReflectionHelper.FieldAccessor fieldAccessor = findFieldAccessor(groupName, groupType);
                // Without a matching ConfigState field, the group is indexed with the null chained
                // accessor from ReflectionHelper instead of a state-based getter chain. Because
                // indexGroupClass skips names already present in orderedByGroup, a group that is
                // indexed but has no constructor stays without one.
                indexGroupClass(idx, groupName, groupType, (fieldAccessor == null) ? ReflectionHelper.nullChainedAccessor() : ReflectionHelper.lift(fieldAccessor));
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Returns the first ConfigState field whose type is exactly groupType, or whose type's
     * ConfigGroup value equals groupName. It returns null when no field matches.
     */
    public static ReflectionHelper.FieldAccessor findFieldAccessor(String groupName, Class<?> groupType) {
        for (Field fld : ConfigState.class.getDeclaredFields()) {
            fld.setAccessible(true);
            Class<?> t = fld.getType();
            if (t == groupType) return ReflectionHelper.createFieldAccessor(fld);
            ConfigGroup cg = t.getAnnotation(ConfigGroup.class);
            if (cg != null && groupName.equals(cg.value())) return ReflectionHelper.createFieldAccessor(fld);
        }
        return null;
    }

    /**
     * Tries an exact declared constructor whose parameter types equal the metas' types in order.
     * If there is none, it takes the first declared constructor that matches after boxing, in
     * reflection order. An empty list asks for the no-argument constructor.
     */
    public static Constructor<?> findConstructor(Class<?> groupType, List<Meta> ctorOrderMetas) {
        try {
            Class<?>[] paramTypes = new Class<?>[ctorOrderMetas.size()];
            for (int i = 0; i < ctorOrderMetas.size(); i++) paramTypes[i] = ctorOrderMetas.get(i).javaType;
            return groupType.getDeclaredConstructor(paramTypes);
        } catch (NoSuchMethodException e) {}

        for (Constructor<?> ctor : groupType.getDeclaredConstructors()) {
            if (matchesConstructor(ctor.getParameterTypes(), ctorOrderMetas)) {
                return ctor;
            }
        }

        // Logs the keys, types and available constructors for diagnosis before returning null.
        System.out.println("[FieldIndex] No compatible ctor for " + groupType.getName()
                + " metas=" + ctorOrderMetas.size()
                + " keys=" + ctorOrderMetas.stream().map(m -> m.key).collect(java.util.stream.Collectors.toList())
                + " types=" + ctorOrderMetas.stream().map(m -> m.javaType.getSimpleName()).collect(java.util.stream.Collectors.toList())
                + " ctors=" + Arrays.stream(groupType.getDeclaredConstructors())
                .map(java.lang.reflect.Constructor::toString)
                .collect(java.util.stream.Collectors.toList())
        );
        return null;
    }
    // ==============================================================================
    // Positional boxed-type compatibility
    // ==============================================================================

    public static boolean matchesConstructor(Class<?>[] paramTypes, List<Meta> ctorOrderMetas) {
        // Matching is positional and needs equal boxed types. Example: metas (int, String) match a
        // constructor (Integer, String), but an Integer meta does not match a Number parameter.
        if (paramTypes.length != ctorOrderMetas.size()) return false;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> p = toBoxedType(paramTypes[i]);
            Class<?> j = toBoxedType(ctorOrderMetas.get(i).javaType);
            if (!p.equals(j)) return false;
        }
        return true;
    }

    /**
     * Non-primitive types are returned unchanged. void, the only primitive not listed, also falls
     * through unchanged.
     */
    public static Class<?> toBoxedType(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class)     return Integer.class;
        if (c == long.class)    return Long.class;
        if (c == float.class)   return Float.class;
        if (c == double.class)  return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == byte.class)    return Byte.class;
        if (c == short.class)   return Short.class;
        if (c == char.class)    return Character.class;
        return c;
    }

    // ======= @CtorOrder support =======
    public static List<Meta> orderByCtorAnnotation(List<Meta> metas, Class<?> groupType) {
        // Without the annotation, the same list instance is returned, not a copy.
        CtorOrder order = groupType.getAnnotation(CtorOrder.class);
        if (order == null) return metas;

        // If two metas share a key, the map keeps the later one, and a listed key places only that
        // meta.
        Map<String, Meta> byKey = new HashMap<>();
        for (Meta meta : metas) byKey.put(meta.key, meta);

        List<Meta> ordered = new ArrayList<>(metas.size());

        // Listed keys come first, in annotation order, and keys with no meta are skipped. Example:
        // metas a, b, c with order {"c", "x", "a"} give c, a, b.
        for (String k : order.value()) {
            Meta meta = byKey.remove(k);
            if (meta != null) ordered.add(meta);
        }

        // Metas not named in the annotation follow in their original order.
        for (Meta m : metas) {
            if (byKey.containsKey(m.key)) ordered.add(m);
        }

        return ordered;
    }

    public static void noteGroupMetas(String groupName, String className, List<Meta> metas) {
        // intentionally empty
    }

    public static void noteConstructor(String groupName, String className, Constructor<?> ctor) {
        // intentionally empty
    }
}
