/*
 * Static helpers that value classes can call for their toString, hashCode and small constant sets,
 * with no state of their own, so calls may come in any order. recordToString pairs each name from
 * a ";"-joined string with the value at the same position. The hash overloads cover fixed argument
 * shapes, each folding in the same order, so the result depends on argument order. setOf wraps
 * Set.of for three, six, eight or nine elements.
 */
package com.example.flymestatusbarsizer.config;

import java.util.Objects;
import java.util.Set;

/**
 * Shared helpers for record toString and hashCode, plus small immutable sets.
 */
public final class RecordHelpers {
    /**
     * Builds "Name[a=x, b=y]" from ";"-separated component names, and an empty name string gives
     * "Name[]". The values array must hold at least as many entries as there are names. For
     * Category with names "label;features", the result is "Category[label=…, features=…]".
     */
    public static String recordToString(Object[] values, Class recordClass, String componentNames) {
        String[] names;
        // The empty case is needed because "".split(";") yields one empty name, which would print
        // a phantom "=value" entry.
        if (componentNames.length() == 0) {
            names = new String[0];
        } else {
            // split drops trailing empty strings, so "a;b;" gives two names; extra values past the
            // names are ignored.
            names = componentNames.split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            // append(Object) goes through String.valueOf, so a null value prints as "null".
            builder.append(names[i]).append("=").append(values[i]);
            // The separator goes only between entries, so one name gives "Name[a=x]" and no
            // trailing comma.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

    /**
     * Each hash overload folds its arguments left to right as h = 31*h + hash(next), with null
     * hashing to 0. For example, hashes 1 and 2 give 31*1+2 = 33. Int overflow wraps silently.
     */
    public static int hash(Object obj, Object obj2) {
        return Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31);
    }

    public static int hash(Object obj, Object obj2, Object obj3) {
        // Example with hashes 1, 2 and 3: (31*1+2)*31+3 = 33*31+3 = 1026.
        return Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31)) * 31);
    }

    public static int hash(Object obj, Object obj2, Object obj3, Object obj4) {
        return Objects.hashCode(obj4) + ((Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31)) * 31)) * 31);
    }

    public static int hash(Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        return Objects.hashCode(obj5) + ((Objects.hashCode(obj4) + ((Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31)) * 31)) * 31)) * 31);
    }

    public static int hash(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7) {
        return Objects.hashCode(obj7) + ((Objects.hashCode(obj6) + ((Objects.hashCode(obj5) + ((Objects.hashCode(obj4) + ((Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /**
     * Booleans, floats and longs go through their wrapper's hashCode, while ints are used as they
     * are.
     */
    public static int hash(boolean z, int i, int i2, Object obj, Object obj2, Object obj3) {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the boolean seeds the fold
        // with one of those two values.
        return Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + ((Objects.hashCode(obj) + ((i2 + ((i + (Boolean.hashCode(z) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public static int hash(float f, float f2, float f3, float f4, Object obj, Object obj2, Object obj3) {
        // Float.hashCode works on the float's bit pattern, so 0.0f and -0.0f hash differently
        // while every NaN hashes the same.
        return Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + ((Objects.hashCode(obj) + ((Float.hashCode(f4) + ((Float.hashCode(f3) + ((Float.hashCode(f2) + (Float.hashCode(f) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public static int hash(int i, int i2, Object obj, Object obj2, Object obj3) {
        return Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + ((Objects.hashCode(obj) + ((i2 + (i * 31)) * 31)) * 31)) * 31);
    }

    public static int hash(int i, Object obj, Object obj2) {
        // Example: i = 1 with two nulls gives (31*1+0)*31+0 = 961.
        return Objects.hashCode(obj2) + ((Objects.hashCode(obj) + (i * 31)) * 31);
    }

    public static int hash(long j, Object obj) {
        // Long.hashCode xors the high and low 32 bits, so 1L << 32 contributes 1, the same as 1L.
        return Objects.hashCode(obj) + (Long.hashCode(j) * 31);
    }

    public static int hash(long j, float f, float f2, Object obj) {
        return Objects.hashCode(obj) + ((Float.hashCode(f2) + ((Float.hashCode(f) + (Long.hashCode(j) * 31)) * 31)) * 31);
    }

    public static int hash(boolean z, Object obj) {
        return Objects.hashCode(obj) + (Boolean.hashCode(z) * 31);
    }

    public static int hash(boolean z, Object obj, Object obj2) {
        return Objects.hashCode(obj2) + ((Objects.hashCode(obj) + (Boolean.hashCode(z) * 31)) * 31);
    }

    public static int hash(boolean z, Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        return Objects.hashCode(obj6) + ((Objects.hashCode(obj5) + ((Objects.hashCode(obj4) + ((Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + ((Objects.hashCode(obj) + (Boolean.hashCode(z) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public static int hash(boolean z, boolean z2) {
        // Example: two trues give 1231*31+1231 = 39392.
        return Boolean.hashCode(z2) + (Boolean.hashCode(z) * 31);
    }

    public static int hash(boolean z, boolean z2, boolean z3) {
        return Boolean.hashCode(z3) + ((Boolean.hashCode(z2) + (Boolean.hashCode(z) * 31)) * 31);
    }

    public static int hash(boolean z, boolean z2, int i, int i2, Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        // The two booleans come first in the fold, then the two ints, then the five objects.
        return Objects.hashCode(obj5) + ((Objects.hashCode(obj4) + ((Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + ((Objects.hashCode(obj) + ((i2 + ((i + ((Boolean.hashCode(z2) + (Boolean.hashCode(z) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /** Set.of throws on a null or duplicate element. */
    public static Set setOf(Object obj, Object obj2, Object obj3) {
        // The result is a raw, unmodifiable set whose iteration order is unspecified, so callers
        // should not rely on the order of the arguments.
        return Set.of(obj, obj2, obj3);
    }

    public static Set setOf(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        return Set.of(obj, obj2, obj3, obj4, obj5, obj6);
    }

    public static Set setOf(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8) {
        return Set.of(obj, obj2, obj3, obj4, obj5, obj6, obj7, obj8);
    }

    public static Set setOf(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8, Object obj9) {
        return Set.of(obj, obj2, obj3, obj4, obj5, obj6, obj7, obj8, obj9);
    }
}
