/*
 * Checks ShareTargetRules on plain component strings: apply hides and orders, filterHidden only
 * hides, and the lists both return can be added to.
 */
package com.example.flymestatusbarsizer.feature.share;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class ShareTargetRulesTest {

    @Test
    public void hiddenTargetsGoAndListedOnesLeadWhileTheRestKeepSystemOrder() {
        // Order list first, hidden list second; x/x.Gone is in no system list, and a/.A uses the
        // short class form that matches a/a.A.
        ShareTargetRules rules = ShareTargetRules.parse("c/c.C\nx/x.Gone\na/.A", "b/b.B");
        List<String> system = List.of("a/a.A", "b/b.B", "", "d/d.D", "c/c.C", "e/e.E");

        List<String> ordered = rules.apply(system, Function.identity());
        // Traced: b/b.B is dropped, c/c.C and a/a.A lead in the listed order, and the empty entry,
        // d and e follow in system order.
        assertEquals(List.of("c/c.C", "a/a.A", "", "d/d.D", "e/e.E"), ordered);
        List<String> visible = rules.filterHidden(system, Function.identity());
        // Only b/b.B goes; everything else, the empty entry included, keeps its system place.
        assertEquals(List.of("a/a.A", "", "d/d.D", "c/c.C", "e/e.E"), visible);
        // Callers in system_server may change the lists they get back.
        ordered.add("f/f.F");
        visible.add("f/f.F");
        // Hiding alone keeps the system order.
        assertEquals(List.of("a/a.A", "", "d/d.D", "c/c.C", "e/e.E"),
                ShareTargetRules.parse("", "b/b.B").apply(system, Function.identity()));
    }
}
