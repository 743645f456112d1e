package com.example.flymestatusbarsizer.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection reads that never throw: members are looked up on the runtime class and its superclasses,
 * non-public ones included, and any failure (a null target, a missing member, a blocked hidden API, a
 * value of another type) gives null or the fallback.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object getField(Object target, String name) {
        try {
            for (Class<?> current = target.getClass(); current != null; current = current.getSuperclass()) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static int getIntField(Object target, String name, int fallback) {
        return getField(target, name) instanceof Number value ? value.intValue() : fallback;
    }

    public static boolean getBooleanField(Object target, String name, boolean fallback) {
        return getField(target, name) instanceof Boolean value ? value : fallback;
    }

    public static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method;
            try {
                // Public methods include those inherited from interfaces.
                method = target.getClass().getMethod(methodName);
            } catch (NoSuchMethodException notPublic) {
                method = null;
                for (Class<?> current = target.getClass(); current != null && method == null;
                        current = current.getSuperclass()) {
                    try {
                        method = current.getDeclaredMethod(methodName);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            if (method == null) return null;
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static int invokeNoArgInt(Object target, String methodName, int fallback) {
        return invokeNoArg(target, methodName) instanceof Number value ? value.intValue() : fallback;
    }
}
