package com.example.flymestatusbarsizer.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The working copy of one content type's rules while TargetsEditorDialog is open. The catalog
 * order is the system order. Hiding an entry never fixes the order; only a move does.
 */
final class TargetsEditorDraft {
    // Copied, because the dialog passes the live key view of a map it clears and refills.
    private final List<String> catalog;
    private final Set<String> hidden;
    private List<String> order;

    TargetsEditorDraft(Collection<String> catalogComponents, ResolverTargetsUiApi.Rules source) {
        this.catalog = new ArrayList<>(catalogComponents);
        this.hidden = new LinkedHashSet<>(source.hidden);
        this.order = new ArrayList<>(source.order);
    }

    /**
     * The fixed order, or the catalog when none is set, then the catalog entries the order lacks,
     * then hidden entries found in neither. An entry a rule names stays listed even when this scan
     * did not return it, so it can still be restored.
     */
    List<String> components() {
        LinkedHashSet<String> result = new LinkedHashSet<>(order);
        result.addAll(catalog);
        result.addAll(hidden);
        return new ArrayList<>(result);
    }

    boolean isHidden(String component) {
        return hidden.contains(component);
    }

    void setHidden(String component, boolean hide) {
        if (hide) {
            hidden.add(component);
        } else {
            hidden.remove(component);
        }
    }

    void setHiddenAll(List<String> components, boolean hide) {
        for (String component : components) {
            setHidden(component, hide);
        }
    }

    boolean hasFixedOrder() {
        return !order.isEmpty();
    }

    /**
     * Moves component to absoluteIndex of components(), clamped to the list, and fixes the whole
     * order. For example, [a, H, b, c] with c moved to 0 gives [c, a, H, b]. False when component
     * is not listed or already stands there.
     */
    boolean move(String component, int absoluteIndex) {
        List<String> components = components();
        int from = components.indexOf(component);
        int to = Math.max(0, Math.min(components.size() - 1, absoluteIndex));
        if (from < 0 || from == to) {
            return false;
        }
        components.remove(from);
        components.add(to, component);
        order = components;
        return true;
    }

    /** Drops the fixed order and keeps the hidden entries. */
    void followSystemOrder() {
        order = new ArrayList<>();
    }

    /** Drops the fixed order and shows every entry again. */
    void reset() {
        followSystemOrder();
        hidden.clear();
    }

    ResolverTargetsUiApi.Rules rules() {
        return new ResolverTargetsUiApi.Rules(
                hasFixedOrder() ? components() : Collections.<String>emptyList(), hidden);
    }
}
