package com.example.flymestatusbarsizer.feature.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.flymestatusbarsizer.ui.ResolverTargetsUiApi;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;

public class ShareTargetRulesTest {

    @Test
    public void hiddenTargetsGoAndListedOnesLeadWhileTheRestKeepSystemOrder() {
        ShareTargetRules rules = ShareTargetRules.parse("c/c.C\nx/x.Gone\na/.A", "b/b.B");
        List<String> system = List.of("a/a.A", "b/b.B", "", "d/d.D", "c/c.C", "e/e.E");

        List<String> ordered = rules.apply(system, Function.identity());
        assertEquals(List.of("c/c.C", "a/a.A", "", "d/d.D", "e/e.E"), ordered);
        List<String> visible = rules.filterHidden(system, Function.identity());
        assertEquals(List.of("a/a.A", "", "d/d.D", "c/c.C", "e/e.E"), visible);
        // Callers in system_server may change the lists they get back.
        ordered.add("f/f.F");
        visible.add("f/f.F");
        // Hiding alone keeps the system order.
        assertEquals(List.of("a/a.A", "", "d/d.D", "c/c.C", "e/e.E"),
                ShareTargetRules.parse("", "b/b.B").apply(system, Function.identity()));
    }

    @Test
    public void parseNormalizesWhatTheEditorStores() {
        String order = " com.app/.Main \r\n\ncom.app/com.app.Main\na/b/c\npkg/\ncom..x/.A\norg.q/Share$Inner";
        ShareTargetRules rules = ShareTargetRules.parse(order, "\n/x.Y\n");
        assertEquals(List.of("com.app/com.app.Main", "org.q/Share$Inner"), rules.order());
        assertEquals(Set.of(), rules.hidden());
        assertTrue(ShareTargetRules.parse(null, "").isEmpty());
        // Each entry normalizes as the editor's copy does, so the editor's keys and the hooks' keys meet.
        for (String entry : (order + "\n/x.Y").split("\n")) {
            assertEquals(entry, ResolverTargetsUiApi.normalizeComponent(entry), ShareTargetRules.normalizeComponent(entry));
        }
    }
}
