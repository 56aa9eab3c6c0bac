/*
 * Builds reusable accessors for reading and writing fields and calling constructors by reflection,
 * plus helpers that compose field reads into null-safe chains. Field accessors are cached in
 * fieldAccessorCache and constructors in constructorCache, both through getOrCompute, so repeated
 * lookups by class and name reuse one Field or Constructor. getFieldValue and setFieldValue are
 * the simple entry points: they resolve an accessor for the instance's runtime class, searching
 * superclasses, and then read or write through it.
 */
package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionHelper {

    public static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap<String, Constructor<?>> constructorCache = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap<String, FieldAccessor> fieldAccessorCache = new ConcurrentHashMap<>();

    /**
     * Read-only by default: set throws unless an implementation, such as ReflectiveFieldAccessor,
     * overrides it.
     */
    @FunctionalInterface
    public interface FieldAccessor {
        Object get(Object target);
        default void set(Object target, Object value) {
            throw new UnsupportedOperationException("set not supported");
        }
    }

    @FunctionalInterface
    public interface ConstructorInvoker {
        Object invoke(Object... args);
    }

    @FunctionalInterface
    public interface ConstantProvider {
        Object invoke(Object... args);
    }

    @FunctionalInterface
    public interface ChainedAccessor {
        Object invoke(Object root);
    }

    /**
     * computeIfAbsent runs the factory at most once per absent key; if the factory throws, nothing
     * is stored and the exception reaches the caller, so a later call retries the lookup.
     */
    public static <K, V> V getOrCompute(ConcurrentHashMap<K, V> cache, K key, ValueFactory<K, V> factory) {
        return cache.computeIfAbsent(key, factory::apply);
    }

    public interface ValueFactory<T, R> {
        R apply(T key);
    }

    /**
     * Checks the class itself first, then each superclass, returning the first declared match, so
     * a subclass field hides a same-named superclass field; interfaces are not searched.
     */
    public static Field findFieldInHierarchy(Class<?> clazz, String name) throws NoSuchFieldException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + clazz.getName() + " hierarchy");
    }

    public static class ReflectiveFieldAccessor implements FieldAccessor {
        public final Field field;

        public ReflectiveFieldAccessor(Field field) {
            this.field = field;
            // Made accessible once here so private and protected fields can be read and written by
            // every later get and set.
            this.field.setAccessible(true);
        }

        @Override
        public Object get(Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field get failed: " + field.getName(), e);
            }
        }

        @Override
        public void set(Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field set failed: " + field.getName(), e);
            }
        }
    }

    public static class ReflectiveConstructorInvoker implements ConstructorInvoker {
        public final Constructor<?> constructor;
        public ReflectiveConstructorInvoker(Constructor<?> constructor) {
            this.constructor = constructor;
            this.constructor.setAccessible(true);
        }
        @Override
        public Object invoke(Object... args) {
            try {
                // Any failure, including an exception thrown by the constructor itself or wrong
                // argument counts or types, is wrapped in an unchecked RuntimeException.
                return constructor.newInstance(args);
            } catch (Exception e) {
                throw new RuntimeException("Constructor invocation failed: " + constructor + " with " +
                        (args == null ? 0 : args.length) + " args", e);
            }
        }
    }

    public static class ConstantValueProvider implements ConstantProvider {
        public final Object value;
        public ConstantValueProvider(Object value) { this.value = value; }
        @Override
        public Object invoke(Object... args) { return value; }
    }

    public static class ChainedFieldAccessor implements ChainedAccessor {
        public final FieldAccessor first;
        public final FieldAccessor second;
        public ChainedFieldAccessor(FieldAccessor first, FieldAccessor second) {
            this.first = first;
            this.second = second;
        }
        @Override
        public Object invoke(Object root) {
            Object firstResult = first.get(root);
            // A null intermediate value yields null instead of handing null to the second
            // accessor.
            if (firstResult == null) return null;
            return second.get(firstResult);
        }
    }

    public static FieldAccessor createFieldAccessor(Field field) {
        // Keyed by the declaring class, so this shares cache entries with
        // createFieldAccessor(Class, String) when that is called with the same declaring class.
        String cacheKey = field.getDeclaringClass().getName() + "." + field.getName();
        return getOrCompute(fieldAccessorCache, cacheKey, k -> new ReflectiveFieldAccessor(field));
    }

    public static FieldAccessor createFieldAccessor(Class<?> clazz, String fieldName) {
        // Keyed by the class passed in, not where the field is declared: asking via Sub for a
        // field declared in Base stores a separate entry "Sub.name" holding an accessor for the
        // same Field.
        String cacheKey = clazz.getName() + "." + fieldName;
        return getOrCompute(fieldAccessorCache, cacheKey, k -> {
            try {
                Field field = findFieldInHierarchy(clazz, fieldName);
                return new ReflectiveFieldAccessor(field);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("Field not found: " + fieldName + " in " + clazz.getName(), e);
            }
        });
    }

    /**
     * Not cached: each call wraps the constructor in a new invoker.
     */
    public static ConstructorInvoker createConstructorInvoker(Constructor<?> ctor) {
        return new ReflectiveConstructorInvoker(ctor);
    }

    public static ConstructorInvoker createConstructorInvoker(Class<?> clazz, Class<?>... parameterTypes) {
        // Example key: class com.a.Foo with parameter types String and int gives "com.a.Foo.[class
        // java.lang.String, int]"; a no-argument constructor gives "com.a.Foo.[]".
        String cacheKey = clazz.getName() + "." + Arrays.toString(parameterTypes);
        Constructor<?> ctor = getOrCompute(constructorCache, cacheKey, k -> {
            try {
                return clazz.getDeclaredConstructor(parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Constructor not found in " + clazz.getName(), e);
            }
        });
        return createConstructorInvoker(ctor);
    }

    public static ConstantProvider createConstantProvider(Class<?> clazz, Object value) {
        // Returns the given value on every call, whatever arguments are passed.
        return new ConstantValueProvider(value);
    }

    /**
     * Adapts a single field accessor so it can start a chain for the createChainedAccessor
     * overload below.
     */
    public static ChainedAccessor lift(FieldAccessor fa) {
        return root -> fa.get(root);
    }

    public static ChainedAccessor nullChainedAccessor() {
        return root -> null;
    }

    public static ChainedAccessor createChainedAccessor(FieldAccessor a1, FieldAccessor a2) {
        return new ChainedFieldAccessor(a1, a2);
    }

    public static ChainedAccessor createChainedAccessor(ChainedAccessor prev, FieldAccessor next) {
        // Example: createChainedAccessor(createChainedAccessor(a, b), c) reads c from the result
        // of b applied to the result of a on root, and returns null as soon as any step yields
        // null.
        return root -> {
            Object mid = prev.invoke(root);
            if (mid == null) return null;
            return next.get(mid);
        };
    }

    public static Object getFieldValue(Object instance, String fieldName) {
        // Resolves against the instance's runtime class, so fields inherited from superclasses are
        // found too.
        FieldAccessor a = createFieldAccessor(instance.getClass(), fieldName);
        return a.get(instance);
    }

    public static <T> T getFieldValue(Object instance, String fieldName, Class<T> expectedType) {
        Object value = getFieldValue(instance, fieldName);
        if (value == null) return null;
        // Field.get boxes primitives, so a primitive int field needs Integer.class here;
        // int.class.isInstance is false for every value and would throw.
        if (!expectedType.isInstance(value)) {
            throw new ClassCastException("Field " + fieldName + " value is not of type " + expectedType.getName());
        }
        return expectedType.cast(value);
    }

    public static void setFieldValue(Object instance, String fieldName, Object newValue) {
        FieldAccessor a = createFieldAccessor(instance.getClass(), fieldName);
        a.set(instance, newValue);
    }
}
