// Stand-in helper shared by the Firestore and Realtime Database stand-ins: turns the app's values
// (maps, lists, numbers, enums, its model classes by their fields) into plain stored values and back.
package com.google.firebase.internal;

import com.google.firebase.Timestamp;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ValueMapper {
    /** A value the stores resolve themselves on write (server time, array union). */
    public interface Sentinel {
    }

    private ValueMapper() {
    }

    /** null, String, Boolean, Long, Double, Timestamp, Sentinel, Map<String, Object> or List<Object>. */
    public static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof Sentinel) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Characters become strings here; the real mapper rejects Character values.
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into a string; the real mapper throws for maps whose keys are
                // not strings.
                map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return map;
        }
        // Arrays are stored as lists; the real mapper throws for arrays and asks for Lists.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    list.add(toPlain(o));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(toPlain(Array.get(value, i)));
                }
            }
            return list;
        }
        // Model objects are read from every non-static, non-transient field, private ones
        // included, and getters and the SDK's property annotations are ignored; the real mapper
        // uses public getters and public fields and honors @Exclude and @PropertyName.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (isProperty(f) && !map.containsKey(f.getName())) {
                    map.put(f.getName(), toPlain(read(f, value)));
                }
            }
        }
        return map;
    }

    /** The plain value as the given type; model classes get the fields named by the map's keys. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromPlain(Object plain, Type type) {
        Class<?> raw = rawClass(type);
        if (plain == null) {
            return raw == boolean.class ? Boolean.FALSE : raw.isPrimitive() ? convertNumber(0L, raw) : null;
        }
        if (raw == Object.class || (raw.isInstance(plain) && !(plain instanceof Map) && !(plain instanceof List))) {
            return plain;
        }
        if (raw == boolean.class && plain instanceof Boolean) {
            return plain;
        }
        if (raw == String.class) {
            return String.valueOf(plain);
        }
        if (raw == Date.class && plain instanceof Timestamp) {
            return ((Timestamp) plain).toDate();
        }
        if (plain instanceof Number && (raw.isPrimitive() || Number.class.isAssignableFrom(raw))) {
            return convertNumber((Number) plain, raw);
        }
        if (raw.isEnum() && plain instanceof String) {
            return Enum.valueOf((Class<Enum>) raw, (String) plain);
        }
        if (Map.class.isAssignableFrom(raw) && plain instanceof Map) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) {
                map.put(e.getKey(), fromPlain(e.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw) && (plain instanceof List || plain instanceof Map)) {
            Type elementType = typeArgument(type, 0);
            Collection<?> items = plain instanceof Map ? ((Map<?, ?>) plain).values() : (List<?>) plain;
            List<Object> list = new ArrayList<>();
            for (Object o : items) {
                list.add(fromPlain(o, elementType));
            }
            return list;
        }
        if (!(plain instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + plain.getClass().getName() + " to " + raw.getName());
        }
        Object bean = newInstance(raw);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) {
            Field f = findField(raw, e.getKey());
            // A key with no matching field is dropped silently; the real mapper logs a warning
            // unless the class has @IgnoreExtraProperties.
            if (f != null) {
                try {
                    f.set(bean, fromPlain(e.getValue(), f.getGenericType()));
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return bean;
    }

    /** A copy of a plain value whose maps and lists can be changed without touching the original. */
    @SuppressWarnings("unchecked")
    public static Object deepCopy(Object plain) {
        if (plain instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) {
                map.put(e.getKey(), deepCopy(e.getValue()));
            }
            return map;
        }
        if (plain instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) plain) {
                list.add(deepCopy(o));
            }
            return list;
        }
        return plain;
    }

    private static boolean isProperty(Field f) {
        int m = f.getModifiers();
        return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                && !f.getName().contains("$") && !f.getType().getName().equals("kotlin.Lazy");
    }

    private static Object read(Field f, Object owner) {
        try {
            f.setAccessible(true);
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && isProperty(f)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (NoSuchMethodException e) {
            try {
                Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                f.setAccessible(true);
                Object unsafe = f.get(null);
                return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Can't create " + c.getName(), ex);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + c.getName(), e);
        }
    }

    private static Object convertNumber(Number n, Class<?> raw) {
        if (raw == int.class || raw == Integer.class) return n.intValue();
        if (raw == long.class || raw == Long.class) return n.longValue();
        if (raw == double.class || raw == Double.class) return n.doubleValue();
        if (raw == float.class || raw == Float.class) return n.floatValue();
        if (raw == short.class || raw == Short.class) return n.shortValue();
        if (raw == byte.class || raw == Byte.class) return n.byteValue();
        return n;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }
}
