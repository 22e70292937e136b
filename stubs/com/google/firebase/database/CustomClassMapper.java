package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Firebase database stand-in: turns values into tree values and back, by Firebase's
 * bean rules (getX/isX/setX give the property with its leading capitals lower-cased, public fields
 * count too, @Exclude is skipped, numbers are stored as Long or Double). Reading matches a key to a
 * property ignoring case when no property has the exact name; unknown keys are ignored.
 */
final class CustomClassMapper {
    private CustomClassMapper() {
    }

    private static String property(String methodName) {
        int prefix = methodName.startsWith("is") ? 2 : 3;
        char[] chars = methodName.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean skipped(Method m) {
        return Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                || m.isAnnotationPresent(Exclude.class);
    }

    /** The tree form of a value; ServerValue.TIMESTAMP becomes the current time in ms. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) list.add(toTree(o));
            return list;
        }
        Map<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                Map<?, ?> in = (Map<?, ?>) value;
                // The placeholder becomes this device's clock time as soon as the value is mapped.
                // In Firebase, the server writes its own time when the write reaches it.
                if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return System.currentTimeMillis();
                for (Map.Entry<?, ?> e : in.entrySet()) putTree(map, String.valueOf(e.getKey()), e.getValue());
            } else {
                // An array has no bean getters or public fields, so it maps to an empty map and
                // then to null, which deletes the node. Firebase throws for arrays.
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    if (skipped(m) || m.getParameterCount() != 0 || m.getReturnType() == void.class) continue;
                    if ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2)) {
                        putTree(map, property(name), m.invoke(value));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                        putTree(map, f.getName(), f.get(value));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putTree(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** A copy of a tree value that the caller may change. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(copy(o));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) to(value, type);
    }

    private static Object to(Object value, Class<?> type) {
        if (value == null) return null;
        // Narrowed with no range check here, so a stored 3000000000 comes back as -1294967296.
        // Firebase throws when a number does not fit in an int.
        if (type == Integer.class || type == int.class) return ((Number) value).intValue();
        if (type == Long.class || type == long.class) return ((Number) value).longValue();
        if (type == Double.class || type == double.class) return ((Number) value).doubleValue();
        if (type == Float.class || type == float.class) return ((Number) value).floatValue();
        if (type == Boolean.class || type == boolean.class) return (Boolean) value;
        if (type == String.class) return (String) value;
        if (type == Object.class || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return type.cast(copy(value));
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) set(bean, (String) e.getKey(), e.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize to " + type.getName(), e);
        }
    }

    /** Sets the bean's property for key: a setter, else a public field; exact name first, then any case. */
    private static void set(Object bean, String key, Object value) throws ReflectiveOperationException {
        Method setter = null;
        for (Method m : bean.getClass().getMethods()) {
            if (skipped(m) || m.getParameterCount() != 1 || !m.getName().startsWith("set") || m.getName().length() < 4) continue;
            String name = property(m.getName());
            if (name.equals(key)) {
                setter = m;
                break;
            }
            if (setter == null && name.equalsIgnoreCase(key)) setter = m;
        }
        if (setter != null) {
            setter.invoke(bean, to(value, setter.getParameterTypes()[0]));
            return;
        }
        Field field = null;
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Exclude.class)) continue;
            if (f.getName().equals(key)) {
                field = f;
                break;
            }
            if (field == null && f.getName().equalsIgnoreCase(key)) field = f;
        }
        if (field != null) field.set(bean, to(value, field.getType()));
    }
}
