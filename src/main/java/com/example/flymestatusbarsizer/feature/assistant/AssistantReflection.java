package com.example.flymestatusbarsizer.feature.assistant;

import java.lang.reflect.Method;

/**
 * Finds host members for the assistant hooks, non-public ones included.
 */
final class AssistantReflection {
    private AssistantReflection() {
    }

    /**
     * The method declared nearest to owner, searching owner first and then its superclasses, made
     * accessible. Never null: a missing method throws, naming the class it was looked up on.
     */
    static Method method(Class<?> owner, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }
}
