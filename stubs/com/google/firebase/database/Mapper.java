// Stand-in for the Firebase Realtime Database (not served here): converts app values to the
// JSON-like tree (Long, Double, String, Boolean, sorted maps) and tree nodes back to Java types.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Mapper {
    private Mapper() {}

    /** Turns an app value into a tree node; ServerValue placeholders are resolved against existing. */
    static Object toNode(Object v, Object existing, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) return number(((Number) v).doubleValue());
        if (v.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (v instanceof Collection) {
            // Firebase itself stores a List as a node keyed "0", "1" and so on, but here every
            // Collection is refused.
            throw new DatabaseException("Lists are not supported by this stand-in: " + v.getClass().getName());
        }
        Map<?, ?> in = v instanceof Map ? (Map<?, ?>) v : beanToMap(v);
        if (in.containsKey(".sv")) return serverValue(in.get(".sv"), existing, now);
        TreeMap<String, Object> out = new TreeMap<>(Repo.KEYS);
        for (Map.Entry<?, ?> e : in.entrySet()) {
            if (!(e.getKey() instanceof String)) {
                throw new DatabaseException("Only Maps with String keys are supported, but found a map with key of type "
                        + (e.getKey() == null ? "null" : e.getKey().getClass().getName()));
            }
            String key = (String) e.getKey();
            if (!Repo.validKey(key)) {
                throw new DatabaseException("Invalid key: " + key
                        + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
            }
            Object child = toNode(e.getValue(), Repo.childOf(existing, key), now);
            if (child != null) out.put(key, child);
        }
        return out.isEmpty() ? null : out;
    }

    /** Whole-valued doubles are kept as Long, as JSON does. */
    private static Object number(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 9.2e18) return (long) d;
        return d;
    }

    private static Object serverValue(Object sv, Object existing, long now) {
        if ("timestamp".equals(sv)) return now;
        if (sv instanceof Map && ((Map<?, ?>) sv).get("increment") instanceof Number) {
            Number delta = (Number) ((Map<?, ?>) sv).get("increment");
            if (!(existing instanceof Number)) return toNode(delta, null, now);
            if (existing instanceof Long && delta instanceof Long) {
                long a = (Long) existing, b = (Long) delta, sum = a + b;
                if (((a ^ sum) & (b ^ sum)) >= 0) return sum; // no overflow
            }
            return number(((Number) existing).doubleValue() + delta.doubleValue());
        }
        throw new DatabaseException("Invalid server value: " + sv);
    }

    /** Public getters (getX/isX -> "x") and public fields, as Firebase serializes an object. */
    private static Map<String, Object> beanToMap(Object bean) {
        // Annotations such as @Exclude and @PropertyName are not read here, while Firebase's
        // mapper honours them.
        Class<?> c = bean.getClass();
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (Method m : c.getMethods()) {
                String name = getterName(m);
                if (name == null) continue;
                m.setAccessible(true);
                out.put(name, m.invoke(bean));
            }
            for (Field f : c.getFields()) {
                if (skip(f) || out.containsKey(f.getName())) continue;
                f.setAccessible(true);
                out.put(f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object of class " + c.getName() + ": " + e);
        }
        if (out.isEmpty()) throw new DatabaseException("No properties to serialize found on class " + c.getName());
        return out;
    }

    private static String getterName(Method m) {
        String n = m.getName();
        int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
        if (prefix == 0 || n.length() == prefix || m.getParameterCount() != 0 || m.getReturnType() == void.class
                || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                || m.isBridge() || m.isSynthetic()) return null;
        return propertyName(n.substring(prefix));
    }

    /** "MatchDate" -> "matchDate", "URL" -> "url": the leading run of capitals is lower-cased. */
    private static String propertyName(String s) {
        char[] ch = s.toCharArray();
        for (int i = 0; i < ch.length && Character.isUpperCase(ch[i]); i++) ch[i] = Character.toLowerCase(ch[i]);
        return new String(ch);
    }

    private static boolean skip(Field f) {
        return Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic();
    }

    /** The node as getValue() gives it: Long, Double, String, Boolean or a HashMap of those. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        return (T) convert(node, (Type) type);
    }

    private static Object convert(Object node, Type type) {
        Class<?> c = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (node == null) return null;
        if (c == Object.class) return plain(node);
        if (c == String.class) {
            if (node instanceof String) return node;
            throw failed(node, "String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (node instanceof Boolean) return node;
            throw failed(node, "boolean");
        }
        if (c == Integer.class || c == int.class) {
            if (!(node instanceof Number)) throw failed(node, "int");
            double d = ((Number) node).doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + node
                        + ". Did you mean to use a long or double instead of an int?");
            }
            return ((Number) node).intValue();
        }
        if (c == Long.class || c == long.class) {
            if (!(node instanceof Number)) throw failed(node, "long");
            if (node instanceof Double && Math.abs((Double) node) >= 9.2e18) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + node
                        + ". Did you mean to use a double instead of a long?");
            }
            return ((Number) node).longValue();
        }
        if (c == Double.class || c == double.class) {
            if (node instanceof Number) return ((Number) node).doubleValue();
            throw failed(node, "double");
        }
        // Firebase can also fill List and Map targets, and enums from strings; here such targets
        // reach the exception below.
        if (node instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) {
            return mapToBean((Map<?, ?>) node, c);
        }
        throw new DatabaseException("Can't convert object of type " + node.getClass().getName()
                + " to type " + c.getName());
    }

    private static DatabaseException failed(Object node, String to) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + to);
    }

    /** A new instance from the no-arg constructor, filled through public setters and fields. */
    private static Object mapToBean(Map<?, ?> node, Class<?> c) {
        Object bean;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            bean = k.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + c.getName() + ": " + e);
        }
        Map<String, Method> setters = new HashMap<>();
        Set<String> getters = new HashSet<>();
        // As in serialization, @PropertyName and @Exclude are not consulted when keys are matched
        // to setters and fields.
        for (Method m : c.getMethods()) {
            String g = getterName(m);
            if (g != null) getters.add(g);
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                setters.putIfAbsent(propertyName(m.getName().substring(3)), m);
            }
        }
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!skip(f) && (Modifier.isPublic(f.getModifiers()) || getters.contains(f.getName()))) {
                    fields.putIfAbsent(f.getName(), f);
                }
            }
        }
        try {
            for (Map.Entry<?, ?> e : node.entrySet()) {
                Method setter = setters.get(e.getKey());
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else {
                    Field f = fields.get(e.getKey());
                    if (f == null) continue; // Firebase only logs a warning for unknown properties
                    f.setAccessible(true);
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of class " + c.getName() + ": " + e);
        }
        return bean;
    }
}
