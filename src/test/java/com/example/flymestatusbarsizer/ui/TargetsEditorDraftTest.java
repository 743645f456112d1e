/*
 * Exercises TargetsEditorDraft, which edits an order and a hidden set over a scanned component
 * list. Hiding alone keeps the system order, and only a real move fixes the order. Entries named
 * by saved rules stay listed even when the scan lacks them.
 */
package com.example.flymestatusbarsizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TargetsEditorDraftTest {

    @Test
    public void hidingKeepsTheSystemOrderAndAMoveFixesIt() {
        // A mutable list, so clearing it after construction tests that the draft keeps its own
        // contents.
        List<String> catalog = new ArrayList<>(List.of("a/a.A", "h/h.H", "b/b.B", "c/c.C"));
        TargetsEditorDraft draft = new TargetsEditorDraft(catalog, ResolverTargetsUiApi.Rules.EMPTY);
        // The dialog clears and refills the collection it passed.
        catalog.clear();

        draft.setHidden("h/h.H", true);
        assertFalse(draft.hasFixedOrder());
        assertEquals(List.of(), draft.rules().order);
        assertEquals(Set.of("h/h.H"), draft.rules().hidden);

        // An unknown component, and a move to the index an entry already has, both return false
        // and leave the order unfixed.
        assertFalse(draft.move("x/x.X", 0));
        assertFalse(draft.move("a/a.A", 0));
        assertFalse(draft.hasFixedOrder());
        // A hidden entry keeps its absolute place among the others.
        assertTrue(draft.move("c/c.C", 0));
        assertEquals(List.of("c/c.C", "a/a.A", "h/h.H", "b/b.B"), draft.components());
        // Index 99 lies past the end, so c moves last. The fixed order then lists the hidden h in
        // its place.
        assertTrue(draft.move("c/c.C", 99));
        assertEquals(List.of("a/a.A", "h/h.H", "b/b.B", "c/c.C"), draft.rules().order);

        // Dropping the fixed order keeps the hidden set, whereas reset restores the hidden set of
        // Rules.EMPTY.
        draft.followSystemOrder();
        assertFalse(draft.hasFixedOrder());
        assertTrue(draft.isHidden("h/h.H"));
        draft.reset();
        assertFalse(draft.isHidden("h/h.H"));
        assertEquals(ResolverTargetsUiApi.Rules.EMPTY.hidden, draft.rules().hidden);
    }

    @Test
    public void entriesTheRulesNameStayListedWhenTheScanLacksThem() {
        ResolverTargetsUiApi.Rules saved = new ResolverTargetsUiApi.Rules(
                List.of("gone/gone.Old", "b/b.B"), List.of("lost/lost.L"));
        TargetsEditorDraft draft = new TargetsEditorDraft(List.of("a/a.A", "b/b.B"), saved);

        assertTrue(draft.hasFixedOrder());
        // The saved order comes first, then the scanned a it lacks, then lost, which only the
        // hidden set names.
        assertEquals(List.of("gone/gone.Old", "b/b.B", "a/a.A", "lost/lost.L"), draft.components());
        draft.setHiddenAll(List.of("a/a.A", "b/b.B"), true);
        draft.setHidden("lost/lost.L", false);
        draft.followSystemOrder();
        // With the order dropped and lost unhidden, neither rule names gone or lost any more, so
        // only the scan remains.
        assertEquals(List.of("a/a.A", "b/b.B"), draft.components());
        assertEquals(Set.of("a/a.A", "b/b.B"), draft.rules().hidden);
    }
}
