/*
 * Builds the launch actions behind side-gesture ids. Each call to isReady or execute reloads the
 * config and looks up the stored target again, so a changed target applies without rebuilding the
 * action. Id 14 forwards to the IME window-mode bridge. Activity targets marked root are started
 * through an su shell command. All other ids resolve an Intent, either from a stored target or
 * from the fixed config fields for ids 9–12, and start it through the context. isReady repeats the
 * same resolution and also asks the package manager whether an activity matches.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.config.SideGestureTargetStore;
import com.example.flymestatusbarsizer.feature.ime.ImeWindowModeBridge;

final class SideGestureLaunchAction {
    private SideGestureLaunchAction() {
    }

    static SideGestureActions.Action action(Context context, int action) {
        return new SideGestureActions.Action() {
            @Override
            public boolean isReady() {
                if (action == 14) return true;
                SideGestureTargetStore.Target target = findTarget(context, action);
                // Root targets only need a parseable component string; they skip the
                // package-manager check that ordinary intents get below.
                if (target != null && target.type == 10 && target.root) {
                    return ComponentName.unflattenFromString(target.value) != null;
                }
                Intent intent = resolveIntent(context, action);
                // A null intent, or one that no default-category activity resolves to, counts as
                // not ready.
                return intent != null && context.getPackageManager()
                        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
            }

            @Override
            public void execute(boolean fromLeft, Runnable onDone) {
                if (action == 14) {
                    ImeWindowModeBridge.requestFromGesture(context);
                    if (onDone != null) {
                        onDone.run();
                    }
                    return;
                }
                SideGestureTargetStore.Target target = findTarget(context, action);
                if (target != null && target.type == 10 && target.root) {
                    ComponentName component = ComponentName.unflattenFromString(target.value);
                    if (component == null) return;
                    // The flattened component is single-quoted for the shell; for example
                    // pkg/.Main becomes 'pkg/.Main'.
                    String command = "am start -n " + shellQuote(component.flattenToString());
                    // The su call blocks, so it runs on its own thread, and onDone then runs on
                    // that thread.
                    new Thread(() -> {
                        try {
                            // Merging stderr into stdout leaves a single stream to drain.
                            Process process = new ProcessBuilder("su", "-c", command)
                                    .redirectErrorStream(true).start();
                            // Drain the output so the process cannot block on a full pipe.
                            byte[] buffer = new byte[1024];
                            while (process.getInputStream().read(buffer) != -1) {
                            }
                            // onDone runs only for exit status 0. Anything else is only logged.
                            if (process.waitFor() == 0) {
                                if (onDone != null) {
                                    onDone.run();
                                }
                                return;
                            }
                            AssistantHooks.warn("Root Activity launch failed", null);
                        } catch (Throwable t) {
                            AssistantHooks.warn("Root Activity launch failed", t);
                        }
                    }, "side-gesture-root-activity").start();
                    return;
                }
                Intent intent = resolveIntent(context, action);
                if (intent == null) return;
                // Every intent gets FLAG_ACTIVITY_NEW_TASK except one built from an activity-type
                // stored target whose newTask is false. Intents from the fixed config fields
                // (target null) always get it.
                if (target == null || target.type != 10 || target.newTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    // A failed start is logged and onDone is skipped.
                    context.startActivity(intent);
                    if (onDone != null) {
                        onDone.run();
                    }
                } catch (Throwable t) {
                    AssistantHooks.warn("Cannot launch side gesture target", t);
                }
            }
        };
    }

    /**
     * A stored target for the id takes precedence over the fixed config fields. Those fields cover
     * only ids 9–12; any other id without a target gives null.
     */
    private static Intent resolveIntent(Context context, int action) {
        SideGestureTargetStore.Target dynamic = findTarget(context, action);
        if (dynamic != null) {
            return resolveTargetIntent(context, dynamic);
        }
        ModuleConfig config = ModuleConfig.load(context);
        switch (action) {
            case 9 -> {
                if (config.sideGestureTargetApp.isEmpty()) return null;
                // getLaunchIntentForPackage returns null for a package with no launcher activity,
                // which then reads as not ready.
                return context.getPackageManager().getLaunchIntentForPackage(config.sideGestureTargetApp);
            }
            case 10 -> {
                ComponentName component = ComponentName.unflattenFromString(config.sideGestureTargetActivity);
                if (component == null) return null;
                return new Intent().setComponent(component);
            }
            case 11 -> {
                try {
                    // The URI is trimmed; a blank value or a parse failure both give null.
                    if (config.sideGestureTargetIntentUri.trim().isEmpty()) return null;
                    return Intent.parseUri(config.sideGestureTargetIntentUri.trim(),
                            Intent.URI_INTENT_SCHEME);
                } catch (Exception ignored) {
                    return null;
                }
            }
            case 12 -> {
                String url = config.sideGestureTargetSchemeUrl.trim();
                if (url.isEmpty()) return null;
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Builds the intent by target type rather than by action id, so a dynamic id can use any of
     * the four kinds.
     */
    private static Intent resolveTargetIntent(Context context, SideGestureTargetStore.Target target) {
        switch (target.type) {
            case 9 -> {
                return context.getPackageManager().getLaunchIntentForPackage(target.value);
            }
            case 10 -> {
                ComponentName component = ComponentName.unflattenFromString(target.value);
                if (component == null) return null;
                Intent intent = target.action.isEmpty() ? new Intent() : new Intent(target.action);
                intent.setComponent(component);
                if (!target.dataUri.isEmpty()) {
                    intent.setData(Uri.parse(target.dataUri));
                }
                // Extras are stored one "key=value" pair per line.
                Bundle extras = new Bundle();
                // Example: "a=1\nb = two\n=x\nnoeq\nk=a=b" gives a="1", b="two" and k="a=b". The
                // line "=x" is skipped because '=' sits at index 0, and "noeq" is skipped because
                // indexOf returns -1.
                for (String line : target.extras.split("\\r?\\n")) {
                    int index = line.indexOf('=');
                    if (index <= 0) continue;
                    String key = line.substring(0, index).trim();
                    if (!key.isEmpty()) {
                        extras.putString(key, line.substring(index + 1).trim());
                    }
                }
                if (!extras.isEmpty()) {
                    intent.putExtras(extras);
                }
                return intent;
            }
            case 11 -> {
                try {
                    return Intent.parseUri(target.value, Intent.URI_INTENT_SCHEME);
                } catch (Exception ignored) {
                    return null;
                }
            }
            case 12 -> {
                // Unlike the config-field path for id 12, the value is not trimmed or checked for
                // blank before parsing.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(target.value));
            }
            default -> {
                return null;
            }
        }
    }

    private static SideGestureTargetStore.Target findTarget(Context context, int action) {
        // Reloads the config on every call, so a single isReady or execute may load it more than
        // once.
        return SideGestureTargetStore.find(ModuleConfig.load(context).sideGestureTargetsJson, action);
    }

    private static String shellQuote(String value) {
        // Each ' becomes '\'' inside the quotes; for example a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
