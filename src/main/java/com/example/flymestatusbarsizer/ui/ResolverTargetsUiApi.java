/*
 * Gives UI code one place to read and change the open-with target settings, through a replaceable
 * Provider held in a static field. The built-in provider reads and writes SharedPreferences
 * obtained from SettingsStore, and it loads targets from OpenWithTargetCatalog. The value types
 * turn null inputs into empty values and wrap copied collections as unmodifiable. Rules pass every
 * component through normalizeComponent, which drops invalid and duplicate entries while keeping
 * first-seen order. Default rules are stored as newline-joined strings under two keys, and
 * per-type overrides are stored as one JSON object keyed by type id.
 */
package com.example.flymestatusbarsizer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.feature.openwith.OpenWithContentType;
import com.example.flymestatusbarsizer.feature.openwith.OpenWithTargetCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResolverTargetsUiApi {
    /**
     * Volatile so that a provider installed on one thread is seen by readers on any other thread;
     * it starts as the fallback and is never null.
     */
    private static volatile Provider provider = new FallbackProvider();

    private ResolverTargetsUiApi() {
    }

    public static void setProvider(Provider value) {
        // Passing null restores a fresh fallback provider, so getProvider never hands out null.
        provider = value == null ? new FallbackProvider() : value;
    }

    public static Provider getProvider() {
        return provider;
    }

    public interface Provider {
        boolean isEnabled(Context context);

        void setEnabled(Context context, boolean enabled);

        /**
         * Providers that do not override this report false and ignore the matching setter, so the
         * manifest-entries option behaves as off for them.
         */
        default boolean isReadManifestEntriesEnabled(Context context) {
            return false;
        }

        default void setReadManifestEntriesEnabled(Context context, boolean enabled) {
        }

        List<ContentType> getContentTypes(Context context);

        CatalogSnapshot loadTargets(Context context, ContentType type, BooleanSupplier cancelled);

        /**
         * The default drops the progress callback and delegates to the three-argument form, so an
         * implementation only has to supply that form.
         */
        default CatalogSnapshot loadTargets(
            Context context,
            ContentType type,
            BooleanSupplier cancelled,
            Consumer<ScanProgress> progress
        ) {
            return loadTargets(context, type, cancelled);
        }

        SavedState loadRules(Context context);

        void saveRules(Context context, SavedState state);
    }

    /**
     * Holds default rules plus overrides keyed by ContentType id; a null argument becomes
     * Rules.EMPTY or an empty map, and the override map keeps the caller's insertion order.
     */
    public static final class SavedState {
        public final Rules defaultRules;
        public final Map<String, Rules> typeOverrides;

        public SavedState(Rules defaultRules, Map<String, Rules> typeOverrides) {
            this.defaultRules = defaultRules == null ? Rules.EMPTY : defaultRules;
            this.typeOverrides = typeOverrides == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(typeOverrides));
        }
    }

    public static final class ContentType {
        public final String id;
        public final String label;
        public final String tabLabel;
        public final boolean isDefault;

        public ContentType(String id, String label, String tabLabel, boolean isDefault) {
            this.id = id;
            this.label = label;
            this.tabLabel = tabLabel;
            this.isDefault = isDefault;
        }
    }

    public static final class CatalogSnapshot {
        public final List<Target> targets;
        /**
         * The fallback provider fills this from the catalog snapshot's available flag.
         */
        public final boolean systemOrderAvailable;

        public CatalogSnapshot(List<Target> targets, boolean systemOrderAvailable) {
            this.targets = targets == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(targets));
            this.systemOrderAvailable = systemOrderAvailable;
        }
    }

    /**
     * A processed value below zero is clamped to zero, and a total of zero or less marks the count
     * as unknown; the one-argument constructor uses -1 for that.
     */
    public static final class ScanProgress {
        public final String stage;
        public final int processed;
        public final int total;

        public ScanProgress(String stage) {
            this(stage, 0, -1);
        }

        public ScanProgress(String stage, int processed, int total) {
            this.stage = stage == null ? "" : stage;
            this.processed = Math.max(0, processed);
            this.total = total;
        }

        /**
         * For example, ScanProgress("scan", 3, 0) is indeterminate, while ScanProgress("scan", 3,
         * 10) is not.
         */
        public boolean indeterminate() {
            return total <= 0;
        }
    }

    public static final class Target {
        public final String component;
        public final String label;
        public final String appName;
        public final Drawable icon;
        public final Drawable appIcon;

        public Target(String component, String label, String appName, Drawable icon, Drawable appIcon) {
            // Null strings become empty strings, but both icons may still be null.
            this.component = component == null ? "" : component;
            this.label = label == null ? "" : label;
            this.appName = appName == null ? "" : appName;
            this.icon = icon;
            this.appIcon = appIcon;
        }
    }

    /**
     * Both order and hidden are backed by LinkedHashSet results, so entries are unique and iterate
     * in first-seen order, which keeps the encoded text stable.
     */
    public static final class Rules {
        public static final Rules EMPTY = new Rules(Collections.<String>emptyList(), Collections.<String>emptySet());

        public final List<String> order;
        public final Set<String> hidden;

        public Rules(Collection<String> order, Collection<String> hidden) {
            this.order = Collections.unmodifiableList(new ArrayList<>(normalize(order)));
            this.hidden = Collections.unmodifiableSet(normalize(hidden));
        }

        /**
         * Splits on LF or CRLF. For example, "a/.B\r\nbad\na/.B" yields order [a/a.B]: "bad" has
         * no slash and is dropped, and the repeated entry is dropped as a duplicate.
         */
        public static Rules parse(String orderText, String hiddenText) {
            return new Rules(lines(orderText), lines(hiddenText));
        }

        /**
         * The output is joined with "\n" only, so parse(encodeOrder(), encodeHidden()) rebuilds
         * equal rules.
         */
        public String encodeOrder() {
            return String.join("\n", order);
        }

        public String encodeHidden() {
            return String.join("\n", hidden);
        }

        private static List<String> lines(String text) {
            // Null or empty text gives no entries; blank lines left over from the split normalize
            // to "" and are discarded later.
            return text == null || text.isEmpty()
                ? Collections.<String>emptyList()
                : Arrays.asList(text.split("\\r?\\n"));
        }

        /**
         * Entries are trimmed and validated one by one; an invalid entry is skipped rather than
         * failing the whole list, and a later duplicate is ignored.
         */
        private static LinkedHashSet<String> normalize(Collection<String> values) {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            if (values != null) {
                for (String value : values) {
                    String component = normalizeComponent(value);
                    if (!component.isEmpty()) {
                        result.add(component);
                    }
                }
            }
            return result;
        }
    }

    private static final class FallbackProvider implements Provider {
        /**
         * Holds one ContentType per enum constant, using the enum name as id and the enum label as
         * both label and tab label; only DEFAULT is flagged isDefault.
         */
        private static final List<ContentType> DEFAULT_TYPES = createContentTypes();

        private static List<ContentType> createContentTypes() {
            List<ContentType> result = new ArrayList<>();
            for (OpenWithContentType type : OpenWithContentType.values()) {
                result.add(new ContentType(type.name(), type.label, type.label, type == OpenWithContentType.DEFAULT));
            }
            return Collections.unmodifiableList(result);
        }

        @Override
        public boolean isEnabled(Context context) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            // When no preferences are available, the feature reads as disabled.
            return prefs != null && SettingsStore.readBoolean(prefs, "open_with_targets_enabled", false);
        }

        @Override
        public void setEnabled(Context context, boolean enabled) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            if (prefs == null) {
                return;
            }

            // apply() writes in the background; notifyChanged runs only after the edit has been
            // queued.
            prefs.edit()
                .putBoolean("open_with_targets_enabled", enabled)
                .apply();
            SettingsStore.notifyChanged(context);
        }

        @Override
        public boolean isReadManifestEntriesEnabled(Context context) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            if (prefs == null) {
                return false;
            }
            return SettingsStore.readBoolean(prefs, "open_with_read_manifest_entries", false);
        }

        @Override
        public void setReadManifestEntriesEnabled(Context context, boolean enabled) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            if (prefs == null) {
                return;
            }

            prefs.edit()
                .putBoolean("open_with_read_manifest_entries", enabled)
                .apply();
            SettingsStore.notifyChanged(context);
        }

        @Override
        public List<ContentType> getContentTypes(Context context) {
            return DEFAULT_TYPES;
        }

        @Override
        public CatalogSnapshot loadTargets(Context context, ContentType type, BooleanSupplier cancelled) {
            return loadTargets(context, type, cancelled, null);
        }

        @Override
        public CatalogSnapshot loadTargets(
            Context context,
            ContentType type,
            BooleanSupplier cancelled,
            Consumer<ScanProgress> progress
        ) {
            // The manifest flag is re-read from preferences on every load. type.id must be an
            // OpenWithContentType name, or valueOf throws IllegalArgumentException. The lambda
            // rearranges the catalog's (processed, total, stage) callback into a ScanProgress.
            OpenWithTargetCatalog.Snapshot snapshot = OpenWithTargetCatalog.load(
                context,
                OpenWithContentType.valueOf(type.id),
                isReadManifestEntriesEnabled(context),
                cancelled,
                (processed, total, stage) -> {
                    if (progress != null) {
                        progress.accept(new ScanProgress(stage, processed, total));
                    }
                }
            );
            List<Target> targets = new ArrayList<>(snapshot.targets.size());
            for (OpenWithTargetCatalog.Target target : snapshot.targets) {
                // Cancellation is checked again before each conversion, so a cancelled load throws
                // instead of returning a partial list.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                targets.add(new Target(target.component, target.label, target.appName, target.icon, target.appIcon));
            }
            return new CatalogSnapshot(targets, snapshot.available);
        }

        @Override
        public SavedState loadRules(Context context) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            if (prefs == null) {
                // Without preferences, callers get empty default rules and no overrides.
                return new SavedState(Rules.EMPTY, Collections.<String, Rules>emptyMap());
            }

            Rules defaultRules = Rules.parse(
                SettingsStore.readString(prefs, "open_with_target_order", ""),
                SettingsStore.readString(prefs, "open_with_hidden_targets", "")
            );
            Map<String, Rules> overrides = new LinkedHashMap<>();
            String rawProfiles = SettingsStore.readString(prefs, "open_with_target_profiles", "");
            if (!rawProfiles.isEmpty()) {
                // A malformed JSON string ends the loop early; overrides parsed before the error
                // are kept, and the default rules are unaffected.
                try {
                    JSONObject profiles = new JSONObject(rawProfiles);
                    // Only non-default types are looked up in the JSON, because the default rules
                    // come from the two flat keys. A profile is used only when both "order" and
                    // "hidden" are strings.
                    for (ContentType type : DEFAULT_TYPES) {
                        if (type.isDefault) {
                            continue;
                        }

                        JSONObject profile = profiles.optJSONObject(type.id);
                        if (profile != null
                            && profile.opt("order") instanceof String
                            && profile.opt("hidden") instanceof String) {
                            overrides.put(type.id, Rules.parse(profile.getString("order"), profile.getString("hidden")));
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
            return new SavedState(defaultRules, overrides);
        }

        @Override
        public void saveRules(Context context, SavedState state) {
            SharedPreferences prefs = SettingsStore.prefs(context);
            if (prefs == null) {
                return;
            }

            // Every override entry is written under its map key; on load, only keys matching
            // non-default type ids are read back.
            JSONObject profiles = new JSONObject();
            try {
                for (Map.Entry<String, Rules> entry : state.typeOverrides.entrySet()) {
                    JSONObject rules = new JSONObject();
                    rules.put("order", entry.getValue().encodeOrder());
                    rules.put("hidden", entry.getValue().encodeHidden());
                    profiles.put(entry.getKey(), rules);
                }
            } catch (JSONException exception) {
                // Rethrows the JSON error as an unchecked exception, so saving never completes
                // with half-built profiles.
                throw new IllegalStateException(exception);
            }

            // All three keys go through one editor, so the overrides and the default rules are
            // committed together.
            prefs.edit()
                .putString("open_with_target_profiles", profiles.toString())
                .putString("open_with_target_order", state.defaultRules.encodeOrder())
                .putString("open_with_hidden_targets", state.defaultRules.encodeHidden())
                .apply();
            SettingsStore.notifyChanged(context);
        }
    }

    // Accepts "package/class"; a class name starting with '.' is expanded relative to the package.
    public static String normalizeComponent(String value) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        int separator = trimmed.indexOf('/');
        // Rejects values with no slash, a slash at the start, more than one slash, or a slash at
        // the end; for example "a/b/c" and "pkg/" both return "".
        if (separator <= 0
            || separator != trimmed.lastIndexOf('/')
            || separator == trimmed.length() - 1) {
            return "";
        }

        String packageName = trimmed.substring(0, separator);
        String className = trimmed.substring(separator + 1);
        // The package must be word-character segments separated by single dots, with no leading,
        // trailing or doubled dot; the class may also contain dots and '$'.
        if (!packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")
            || !className.matches("[A-Za-z0-9_.$]+")) {
            return "";
        }
        // For example, " com.app/.Main " becomes "com.app/com.app.Main", while
        // "com.app/com.app.Main" comes back unchanged.
        return packageName + "/" + (className.startsWith(".") ? packageName + className : className);
    }
}
