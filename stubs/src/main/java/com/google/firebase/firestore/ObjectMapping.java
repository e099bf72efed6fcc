// Part of the stand-in for Cloud Firestore (com.google.firebase.firestore): turns the values the app
// writes into stored values, and stored maps back into the app's classes, by the documented rules
// for custom objects: a class's properties are its public getters (getX, or isX for a boolean) and
// public fields; @PropertyName on the getter, or on the field of the property's name, renames one;
// a class read back needs a no-argument constructor and gets each stored value through its setter,
// or else through the field of the property's name. Whole numbers are stored as Long and fractional
// ones as Double.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ObjectMapping {

    private ObjectMapping() {}

    /** One property of a class: how it is read from an object and how it is set on one. */
    private static final class Property {
        final String javaName;
        String name;
        Method getter;
        Field publicField;
        Method setter;
        Field field;

        Property(String javaName) {
            this.javaName = javaName;
        }

        Object read(Object obj) throws ReflectiveOperationException {
            return getter != null ? getter.invoke(obj) : publicField.get(obj);
        }

        Type writeType() {
            if (setter != null) return setter.getGenericParameterTypes()[0];
            return field != null ? field.getGenericType() : null;
        }

        void write(Object obj, Object value) throws ReflectiveOperationException {
            if (setter != null) setter.invoke(obj, value);
            else field.set(obj, value);
        }
    }

    private static final Map<Class<?>, Map<String, Property>> PROPERTIES = new ConcurrentHashMap<>();

    // ---- writing -------------------------------------------------------------------------------

    /** The stored form of a value; FieldValue markers are kept for the write to apply. */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof FieldValue
                || value instanceof DocumentReference) {
            return value;
        }
        // Short and Byte become Long here, whereas Firestore rejects them and takes only int,
        // long, float and double.
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be strings: " + e.getKey());
                }
                out.put((String) e.getKey(), encode(e.getValue()));
            }
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object item : (Collection<?>) value) out.add(encode(item));
            return out;
        }
        // Arrays become lists here, whereas Firestore rejects arrays and asks for a List.
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) out.add(encode(Array.get(value, i)));
            return out;
        }
        if (value instanceof Character || value instanceof Number) {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (Property p : properties(value.getClass()).values()) {
                if (p.getter == null && p.publicField == null) continue;
                out.put(p.name, encode(p.read(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + value.getClass().getName(), e);
        }
        return out;
    }

    /** The stored form of a whole document given to set(): a map or an object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Document data must be a map or an object, not " + data);
        }
        return (Map<String, Object>) encoded;
    }

    // ---- reading -------------------------------------------------------------------------------

    /** A copy of a stored value, so what a caller changes never reaches the store. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put((String) e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(copy(item));
            return out;
        }
        return value;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            Map<String, Property> props = properties(type);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Property p = props.get(e.getKey());
                if (p == null || p.writeType() == null) continue; // no setter or field: ignored
                p.write(obj, convert(e.getValue(), p.writeType(), type.getSimpleName() + "." + e.getKey()));
            }
            return obj;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + type.getName() + " does not define a no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, String where) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Type[] args = new Type[0];
        Class<?> cls;
        if (type instanceof ParameterizedType) {
            cls = (Class<?>) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof Class) {
            cls = (Class<?>) type;
        } else {
            cls = Object.class;
        }
        if (value == null) {
            if (cls.isPrimitive()) throw new RuntimeException("Null value for primitive " + where);
            return null;
        }
        if (cls == Object.class) return copy(value);
        if (cls == String.class) return cast(value, String.class, where);
        if (cls == boolean.class || cls == Boolean.class) return cast(value, Boolean.class, where);
        if (cls == long.class || cls == Long.class) return cast(value, Long.class, where);
        if (cls == int.class || cls == Integer.class) {
            long n = cast(value, Long.class, where);
            if (n != (int) n) throw new RuntimeException("Numeric value out of 32-bit range at " + where);
            return (int) n;
        }
        if (cls == double.class || cls == Double.class) return cast(value, Number.class, where).doubleValue();
        if (cls == float.class || cls == Float.class) return cast(value, Number.class, where).floatValue();
        if (cls == Timestamp.class) return cast(value, Timestamp.class, where);
        if (cls == Date.class) return cast(value, Timestamp.class, where).toDate();
        if (cls.isEnum()) return Enum.valueOf((Class<Enum>) cls, cast(value, String.class, where));
        if (Map.class.isAssignableFrom(cls)) {
            Type valueType = args.length == 2 ? args[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cast(value, Map.class, where)).entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), valueType, where + "." + e.getKey()));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type itemType = args.length == 1 ? args[0] : Object.class;
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) cast(value, List.class, where)) out.add(convert(item, itemType, where));
            return out;
        }
        if (value instanceof Map) return toObject((Map<String, Object>) value, cls);
        if (cls.isInstance(value)) return value;
        throw new RuntimeException("Could not convert a value of type " + value.getClass().getName()
                + " to " + cls.getName() + " at " + where);
    }

    private static <T> T cast(Object value, Class<T> type, String where) {
        if (!type.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                    + " to " + type.getSimpleName() + " at " + where);
        }
        return type.cast(value);
    }

    // ---- properties of a class -----------------------------------------------------------------

    /** Properties of a class, by stored name. */
    private static Map<String, Property> properties(Class<?> type) {
        return PROPERTIES.computeIfAbsent(type, ObjectMapping::collect);
    }

    private static Map<String, Property> collect(Class<?> type) {
        Map<String, Property> byJavaName = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
                String base = null;
                if (n.startsWith("get") && n.length() > 3) base = n.substring(3);
                else if (n.startsWith("is") && n.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    base = n.substring(2);
                }
                if (base != null) byJavaName.computeIfAbsent(decapitalize(base), Property::new).getter = m;
            } else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
                byJavaName.computeIfAbsent(decapitalize(n.substring(3)), Property::new).setter = m;
            }
        }
        for (Field f : type.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
            byJavaName.computeIfAbsent(f.getName(), Property::new).publicField = f;
        }
        Map<String, Property> byName = new LinkedHashMap<>();
        for (Property p : byJavaName.values()) {
            p.field = declaredField(type, p.javaName);
            if (p.field != null) p.field.setAccessible(true);
            PropertyName annotation = null;
            if (p.getter != null) annotation = p.getter.getAnnotation(PropertyName.class);
            if (annotation == null && p.setter != null) annotation = p.setter.getAnnotation(PropertyName.class);
            if (annotation == null && p.field != null) annotation = p.field.getAnnotation(PropertyName.class);
            p.name = annotation != null ? annotation.value() : p.javaName;
            byName.put(p.name, p);
        }
        return byName;
    }

    private static Field declaredField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
