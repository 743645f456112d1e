package com.example.flymestatusbarsizer.feature.share;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Which share or open-with targets are hidden and which come first, keyed by "package/class".
 * Entries are normalized as ResolverTargetsUiApi stores them, so the editor's keys and the hooks'
 * keys meet. Instances never change, because system_server reads them on binder threads.
 */
public final class ShareTargetRules {
    public static final ShareTargetRules EMPTY =
            new ShareTargetRules(Collections.<String>emptyList(), Collections.<String>emptyList());

    private final List<String> order;
    private final Set<String> hidden;

    private ShareTargetRules(Collection<String> order, Collection<String> hidden) {
        this.order = Collections.unmodifiableList(new ArrayList<>(normalize(order)));
        this.hidden = Collections.unmodifiableSet(normalize(hidden));
    }

    /**
     * Both texts are newline-separated component lists, as the targets editor saves them. Lines
     * that do not normalize to a component are dropped, and a repeated entry keeps its first
     * position.
     */
    public static ShareTargetRules parse(String orderText, String hiddenText) {
        return new ShareTargetRules(lines(orderText), lines(hiddenText));
    }

    public List<String> order() {
        return order;
    }

    public Set<String> hidden() {
        return hidden;
    }

    public boolean isEmpty() {
        return order.isEmpty() && hidden.isEmpty();
    }

    /**
     * Drops the hidden items and keeps the rest in their order. The list itself comes back when
     * nothing is hidden; otherwise a new mutable list does, since callers may change the result.
     */
    public <T> List<T> filterHidden(List<T> items, Function<? super T, String> componentOf) {
        if (hidden.isEmpty()) return items;
        List<T> visible = new ArrayList<>(items.size());
        for (T item : items) {
            if (!hidden.contains(componentOf.apply(item))) visible.add(item);
        }
        return visible.size() == items.size() ? items : visible;
    }

    /**
     * Drops the hidden items, then puts the listed components first in rule order. Every other
     * item follows in the order the system gave, so hiding alone never fixes an order. Always
     * returns a new mutable list.
     */
    public <T> List<T> apply(List<T> items, Function<? super T, String> componentOf) {
        Map<String, List<T>> listed = new HashMap<>();
        for (String component : order) listed.put(component, new ArrayList<>());
        List<T> others = new ArrayList<>(items.size());
        for (T item : items) {
            String component = componentOf.apply(item);
            if (hidden.contains(component)) continue;
            // Rows sharing a listed component stay together, in system order, at its place.
            List<T> group = listed.get(component);
            if (group != null) group.add(item);
            else others.add(item);
        }
        List<T> result = new ArrayList<>(items.size());
        for (String component : order) result.addAll(listed.get(component));
        result.addAll(others);
        return result;
    }

    /**
     * Lines may end in "\n" or "\r\n"; blank lines are dropped by normalize.
     */
    private static List<String> lines(String text) {
        return text == null || text.isEmpty()
                ? Collections.<String>emptyList()
                : Arrays.asList(text.split("\\r?\\n"));
    }

    private static LinkedHashSet<String> normalize(Collection<String> values) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String value : values) {
            String component = normalizeComponent(value);
            if (!component.isEmpty()) result.add(component);
        }
        return result;
    }

    /**
     * Accepts "package/class" and returns "" for anything else; it must give the same result as
     * ResolverTargetsUiApi.normalizeComponent. A class starting with '.' is expanded relative to
     * the package, so " com.app/.Main " becomes "com.app/com.app.Main".
     */
    public static String normalizeComponent(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        int separator = trimmed.indexOf('/');
        // Exactly one '/', neither first nor last: "a/b/c", "/a" and "pkg/" all give "".
        if (separator <= 0
                || separator != trimmed.lastIndexOf('/')
                || separator == trimmed.length() - 1) {
            return "";
        }
        String packageName = trimmed.substring(0, separator);
        String className = trimmed.substring(separator + 1);
        // Package segments may not be empty; the class may hold '$' for nested classes.
        if (!packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")
                || !className.matches("[A-Za-z0-9_.$]+")) {
            return "";
        }
        return packageName + "/" + (className.startsWith(".") ? packageName + className : className);
    }
}
