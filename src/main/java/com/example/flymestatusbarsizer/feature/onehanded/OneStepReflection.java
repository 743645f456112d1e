/*
 * Looks up methods and fields by name and makes them accessible, trying public methods first and
 * then declared members up the superclass chain. Methods are cached in a process-wide concurrent
 * map keyed by owner class name, method name and parameter types. Fields are looked up again on
 * each call. call() and get() apply these lookups to a target's runtime class.
 */
package com.example.flymestatusbarsizer.feature.onehanded;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

final class OneStepReflection {
  private static final ConcurrentHashMap<String, Method> METHODS = new ConcurrentHashMap<>();

  private OneStepReflection() {}

  static Method method(Class<?> owner, String name, Class<?>... parameters)
      throws NoSuchMethodException {
    // Example: owner String, name "length" and no parameters give the key
    // "java.lang.String.length[]".
    String key = owner.getName() + "." + name + Arrays.toString(parameters);
    Method cached = METHODS.get(key);
    // Keys are built from class names, so a cached method is reused only when its declaring class
    // is a supertype of this owner.
    if (cached != null && cached.getDeclaringClass().isAssignableFrom(owner)) return cached;
    try {
      Method method = owner.getMethod(name, parameters);
      method.setAccessible(true);
      METHODS.put(key, method);
      return method;
    } catch (NoSuchMethodException error) {
      // Fall back to declared (including non-public) methods up the class hierarchy.
    }
    // Starts at owner itself, so private methods of owner and its superclasses are found.
    // Interfaces are not searched.
    for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
      try {
        Method method = current.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        METHODS.put(key, method);
        return method;
      } catch (NoSuchMethodException ignored) {
      }
    }
    throw new NoSuchMethodException(key);
  }

  static Object call(Object target, String name) throws ReflectiveOperationException {
    // Uses the target's runtime class, so a null target throws NullPointerException before any
    // lookup.
    return method(target.getClass(), name).invoke(target);
  }

  static Object call(Object target, String name, Class<?>[] types, Object... arguments)
      throws ReflectiveOperationException {
    return method(target.getClass(), name, types).invoke(target, arguments);
  }

  /**
   * No cache here. Each call walks the hierarchy from owner upward and returns the first declared
   * field with that name.
   */
  static Field field(Class<?> owner, String name) throws NoSuchFieldException {
    for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
      try {
        Field field = current.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(owner.getName() + "." + name);
  }

  static Object get(Object target, String name) throws ReflectiveOperationException {
    return field(target.getClass(), name).get(target);
  }
}
