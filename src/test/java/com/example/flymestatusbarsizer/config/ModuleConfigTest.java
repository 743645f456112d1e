/*
 * Checks that open-with target rules saved through the UI provider come back in the snapshot that
 * ModuleConfig.load builds. The test clears the settings, confirms the feature starts off, and
 * then saves an enabled flag with default rules and per-type rules. It then reads the rule order,
 * the hidden set of one type, and which rules each type falls back to.
 */
package com.example.flymestatusbarsizer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.flymestatusbarsizer.feature.openwith.OpenWithContentType;
import com.example.flymestatusbarsizer.feature.share.ShareTargetRules;
import com.example.flymestatusbarsizer.ui.ResolverTargetsUiApi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleConfigTest {

    @Test
    public void openWithRulesSavedInTheAppReachItsSnapshot() {
        Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the first load below sees empty settings.
        SettingsStore.prefs(app).edit().clear().commit();
        assertFalse(ModuleConfig.load(app).openWithTargetsEnabled);

        ResolverTargetsUiApi.Provider provider = ResolverTargetsUiApi.getProvider();
        provider.setEnabled(app, true);
        // The first argument of Rules.parse lands in order() and the second in hidden(), as the
        // asserts show; the DEFAULT entry of the map hides com.a/.Main, yet rulesFor(DEFAULT)
        // ignores it and returns the default rules.
        provider.saveRules(app, new ResolverTargetsUiApi.SavedState(
                ResolverTargetsUiApi.Rules.parse("com.a/.Main", ""),
                Map.of("IMAGE", ResolverTargetsUiApi.Rules.parse("", "com.b/.Viewer"),
                        "DEFAULT", ResolverTargetsUiApi.Rules.parse("", "com.a/.Main"))));

        ModuleConfig config = ModuleConfig.load(app);
        ShareTargetRules rules = config.openWithTargetRules;
        assertTrue(config.openWithTargetsEnabled);
        // The short form com.a/.Main comes back with its class name expanded against the package.
        assertEquals(List.of("com.a/com.a.Main"), rules.order());
        ModuleConfig.TargetProfiles<OpenWithContentType> profiles = config.openWithTargetProfiles;
        assertEquals(Set.of("com.b/com.b.Viewer"), profiles.rulesFor(OpenWithContentType.IMAGE, rules).hidden());
        // A type without rules of its own, and DEFAULT always, use the default rules themselves.
        assertSame(rules, profiles.rulesFor(OpenWithContentType.TEXT, rules));
        assertSame(rules, profiles.rulesFor(OpenWithContentType.DEFAULT, rules));
    }
}
