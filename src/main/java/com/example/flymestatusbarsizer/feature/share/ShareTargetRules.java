package com.example.flymestatusbarsizer.feature.share;

import com.example.flymestatusbarsizer.ui.ResolverTargetsUiApi;

import java.util.ArrayList;
import java.util.HashMap;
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
    public static final ShareTargetRules EMPTY = new ShareTargetRules(ResolverTargetsUiApi.Rules.EMPTY);

    private final List<String> order;
    private final Set<String> hidden;

    private ShareTargetRules(ResolverTargetsUiApi.Rules rules) {
        this.order = rules.order;
        this.hidden = rules.hidden;
    }

    /**
     * Both texts are newline-separated component lists, read as the targets editor reads what it
     * saved: lines that do not normalize to a component are dropped, and a repeated entry keeps
     * its first position.
     */
    public static ShareTargetRules parse(String orderText, String hiddenText) {
        return new ShareTargetRules(ResolverTargetsUiApi.Rules.parse(orderText, hiddenText));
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
     * The settings app's normalisation, so that the editor's keys and the hooks' keys meet:
     * " com.app/.Main " becomes "com.app/com.app.Main", and anything but "package/class" gives "".
     */
    public static String normalizeComponent(String value) {
        return ResolverTargetsUiApi.normalizeComponent(value);
    }
}
