/*
 * Stand-in for the reflection helper reflection.helper.core.access.ReflectionAccessor (not served),
 * as com.dallarex BluetoothAddressUtils uses it, over java.lang.reflect:
 *   new ReflectionAccessor().on(obj).get().field("name")             -> the field's value
 *   new ReflectionAccessor().on(obj).method().named("name").invoke(args) -> the method's result
 * Fields and methods are looked up in the object's class and its superclasses, private ones too.
 * Each returns null when the target is null, the member is missing or the access fails.
 */
package reflection.helper.core.access;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionAccessor {

    public Target on(Object target) {
        return new Target(target);
    }

    public static class Target {
        private final Object target;

        Target(Object target) {
            this.target = target;
        }

        public FieldReader get() {
            return new FieldReader(target);
        }

        public MethodFinder method() {
            return new MethodFinder(target);
        }
    }

    public static class FieldReader {
        private final Object target;

        FieldReader(Object target) {
            this.target = target;
        }

        public Object field(String name) {
            if (target == null) {
                return null;
            }
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }
    }

    public static class MethodFinder {
        private final Object target;

        MethodFinder(Object target) {
            this.target = target;
        }

        public MethodCall named(String name) {
            return new MethodCall(target, name);
        }
    }

    public static class MethodCall {
        private final Object target;
        private final String name;

        MethodCall(Object target, String name) {
            this.target = target;
            this.name = name;
        }

        /** Calls the first method of that name whose parameters take args. */
        public Object invoke(Object... args) {
            if (target == null) {
                return null;
            }
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(target, args);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
            }
            return null;
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                    return false;
                }
                if (args[i] == null && types[i].isPrimitive()) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> box(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == int.class) return Integer.class;
            if (type == long.class) return Long.class;
            if (type == boolean.class) return Boolean.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            if (type == char.class) return Character.class;
            return type;
        }
    }
}
