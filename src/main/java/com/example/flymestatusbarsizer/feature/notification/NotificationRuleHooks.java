/*
 * Enforces user notification rules in two processes. In the notification server, a hook on the
 * posting check drops blocked notifications. Blocked foreground notifications are still posted but
 * kept in a weak set, which hides them from listeners and silences their alerts. In SystemUI,
 * blocked entries are forced out of the Flyme shade filter, and the status-bar icon flow is
 * rewired so that icons matching any rule are dropped. After the rules change, callers invoke
 * refreshServer and refreshSystemUi; both depend on objects that the installed hooks capture the
 * first time they run.
 */
package com.example.flymestatusbarsizer.feature.notification;

import static com.example.flymestatusbarsizer.feature.notification.NotificationRules.match;

import android.app.Notification;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.example.flymestatusbarsizer.FlymeStatusBarSizer;
import com.example.flymestatusbarsizer.config.ModuleConfig;
import com.example.flymestatusbarsizer.feature.notification.NotificationRules.Action;
import com.example.flymestatusbarsizer.feature.notification.NotificationRules.Identity;
import com.example.flymestatusbarsizer.feature.notification.NotificationRules.Rule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/** Integrations that apply each notification rule at the owning system boundary. */
public final class NotificationRuleHooks {
    private static final String TAG = "NotificationRuleHooks";
    private static final String ENTRY = "com.android.systemui.statusbar.notification.collection.NotificationEntry";
    private static final String SERVER = "com.android.server.notification.";
    // Blocked foreground notifications that were posted but are hidden from listeners and alerts.
    private static final Set<StatusBarNotification> withheld =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Maps each model object built by toModel to the identity and notification it came from, keyed
     * weakly so models SystemUI discards fall away; filterIcons keeps any model with no entry.
     */
    private static final Map<Object, IconSource> sources =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The rule list the SystemUI icon filter currently uses; refreshSystemUi compares fresh config
     * against it to skip unchanged reloads.
     */
    private static List<Rule> displayedRules = Collections.emptyList();
    /**
     * Stays null until the first foreground notification is withheld; the listener and alert hooks
     * use it as a cheap gate before touching the set.
     */
    private static volatile ServerNotifications serverNotifications;
    /**
     * The icon rule MutableStateFlow and the captured Flyme shade filter; both stay null until
     * their installers or hooks run, so users check them first.
     */
    private static Object ruleState, shadeFilter;
    private static Method setRuleState, invalidateShade;
    /**
     * Bumped on every icon update so each IconRules value differs even when the rule list is
     * equal, since a StateFlow ignores values equal to its current one.
     */
    private static long iconRevision;

    private NotificationRuleHooks() {}

    public static void installServer(FlymeStatusBarSizer module, ClassLoader loader) {
        try {
            Class<?> manager = loader.loadClass(SERVER + "NotificationManagerService");
            Class<?> record = loader.loadClass(SERVER + "NotificationRecord");
            Class<?> attention = loader.loadClass(SERVER + "NotificationAttentionHelper");
            Method sbn = record.getDeclaredMethod("getSbn");
            // True for notifications of foreground services or user-initiated jobs; only those are
            // withheld instead of rejected.
            Method foreground = Notification.class.getDeclaredMethod("isFgsOrUij");
            Method check = manager.getDeclaredMethod(
                    "checkDisqualifyingFeatures", int.class, int.class, int.class, String.class,
                    record, boolean.class, boolean.class);
            Method visible = manager.getDeclaredMethod(
                    "isVisibleToListener", StatusBarNotification.class, int.class,
                    loader.loadClass(SERVER + "ManagedServices$ManagedServiceInfo"));
            Method buzz = attention.getDeclaredMethod(
                    "buzzBeepBlinkLocked", record,
                    loader.loadClass(SERVER + "NotificationAttentionHelper$Signals"));
            Field handler = manager.getDeclaredField("mHandler");
            Field lock = manager.getDeclaredField("mNotificationLock");
            Field records = manager.getDeclaredField("mNotificationsByKey");
            Field listeners = manager.getDeclaredField("mListeners");
            for (Field field : new Field[] {handler, lock, records, listeners}) field.setAccessible(true);
            Method posted = listeners.getType()
                    .getDeclaredMethod("notifyPostedLocked", record, record);
            posted.setAccessible(true);
            sbn.setAccessible(true);
            // Returning false hides a withheld notification from every listener; nothing changes
            // until something has been withheld.
            module.intercept(visible, chain -> {
                if (serverNotifications != null
                        && withheld.contains(chain.getArg(0))) return false;
                return chain.proceed();
            });
            // Returning 0 skips sound, vibration and light; the isEmpty test avoids a reflective
            // getSbn call on every alert while nothing is withheld.
            module.intercept(buzz, chain -> {
                if (serverNotifications != null && !withheld.isEmpty()
                        && withheld.contains(sbn.invoke(chain.getArg(0)))) return 0;
                return chain.proceed();
            });
            // Argument 4 is the NotificationRecord. The original check still runs for blocked
            // notifications, so one the system already disqualifies keeps that result.
            module.intercept(check, chain -> {
                List<Rule> rules = activeRules();
                if (rules.isEmpty()) return chain.proceed();
                StatusBarNotification notification =
                        (StatusBarNotification) sbn.invoke(chain.getArg(4));
                if (!isBlocked(rules, notification)) return chain.proceed();
                Object allowed = chain.proceed();
                if (!Boolean.TRUE.equals(allowed)) return allowed;
                // Non-foreground notifications are rejected outright; foreground ones are posted but withheld.
                if (!Boolean.TRUE.equals(foreground.invoke(notification.getNotification())))
                    return false;
                // The first withheld notification captures the manager instance and its handles,
                // which refreshServer later needs to reach the lock, records and listeners.
                if (serverNotifications == null) serverNotifications = new ServerNotifications(
                        chain.getThisObject(), handler, lock, records, listeners, sbn, posted);
                withheld.add(notification);
                return allowed;
            });
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Log.w(TAG, "Notification blocking unavailable", exception);
        }
    }

    /**
     * Does nothing until a notification has been withheld; the real work is posted to the
     * manager's handler rather than run on the caller's thread.
     */
    public static void refreshServer() {
        ServerNotifications notifications = serverNotifications;
        if (notifications == null || withheld.isEmpty()) return;
        try { notifications.refresh(); }
        catch (ReflectiveOperationException exception) {
            Log.w(TAG, "Failed to refresh foreground notifications", exception);
        }
    }

    /**
     * Each installer has its own try, so icon filtering still installs when the shade filter
     * classes are missing, and vice versa.
     */
    public static void installSystemUi(FlymeStatusBarSizer module, ClassLoader loader) {
        try { installShadeFilter(module, loader); }
        catch (ReflectiveOperationException | RuntimeException exception) {
            Log.w(TAG, "Notification shade filtering unavailable", exception);
        }
        try { installIconFilter(module, loader); }
        catch (ReflectiveOperationException | RuntimeException exception) {
            Log.w(TAG, "Notification icon filtering unavailable", exception);
        }
    }

    private static void installShadeFilter(
            FlymeStatusBarSizer module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> coordinator = loader.loadClass(
                "com.flyme.notification.coordinator.NotiFilterCoordinator");
        Class<?> filter = loader.loadClass(
                "com.flyme.notification.coordinator.NotiFilterCoordinator$1");
        Class<?> entry = loader.loadClass(ENTRY);
        Method sbn = entry.getDeclaredMethod("getSbn");
        Method shouldFilter = filter.getDeclaredMethod(
                "shouldFilterOut", entry, long.class);
        Field field = coordinator.getDeclaredField("mFilter");
        field.setAccessible(true);
        Method attach = coordinator.getDeclaredMethod(
                "attach", loader.loadClass("com.android.systemui.statusbar.notification.collection.NotifPipeline"));
        // Later called by refreshSystemUi on the captured filter to rerun shade filtering after
        // the rules change.
        invalidateShade = filter.getMethod("invalidateList", String.class);
        shouldFilter.setAccessible(true);
        // Blocked entries are hidden regardless of Flyme's own decision; every other entry defers
        // to it.
        module.intercept(shouldFilter, chain -> {
            List<Rule> rules = activeRules();
            if (!rules.isEmpty() && isBlocked(rules,
                    (StatusBarNotification) sbn.invoke(chain.getArg(0)))) return true;
            return chain.proceed();
        });
        // mFilter is read after the original attach runs, so the stored filter is the instance
        // that attach left in place.
        module.intercept(attach, chain -> {
            Object result = chain.proceed();
            shadeFilter = field.get(chain.getThisObject());
            return result;
        });
    }

    private static void installIconFilter(
            FlymeStatusBarSizer module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> entry = loader.loadClass(ENTRY);
        Method sbn = entry.getDeclaredMethod("getSbn");
        Method model = loader.loadClass(
                "com.android.systemui.statusbar.notification.domain.interactor.ActiveNotificationsStoreBuilder")
                .getDeclaredMethod("toModel", entry);
        Method icons = loader.loadClass(
                "com.android.systemui.statusbar.notification.icon.domain.interactor.StatusBarNotificationIconsInteractor")
                .getDeclaredMethod("getStatusBarNotifs");
        Class<?> flow = loader.loadClass("kotlinx.coroutines.flow.Flow");
        Class<?> lambda = loader.loadClass("kotlin.jvm.functions.Function1");
        Class<?> sam = loader.loadClass("kotlin.jvm.functions.Function3");
        Class<?> flowApi = loader.loadClass("kotlinx.coroutines.flow.FlowKt");
        Method combine = flowApi.getDeclaredMethod("combine", flow, flow, sam);
        Method distinct = flowApi.getDeclaredMethod(
                "distinctUntilChangedBy", flow, lambda);
        Method transform = flowApi.getDeclaredMethod("transformLatest", flow, sam);
        Method emitAll = flowApi.getDeclaredMethod(
                "emitAll", loader.loadClass("kotlinx.coroutines.flow.FlowCollector"),
                flow, loader.loadClass("kotlin.coroutines.Continuation"));
        // The state flow starts from the rules at install time and the current revision.
        displayedRules = activeRules();
        Object initialState = new IconRules(displayedRules, iconRevision);
        Object state = loader.loadClass("kotlinx.coroutines.flow.StateFlowKt")
                .getDeclaredMethod("MutableStateFlow", Object.class).invoke(null, initialState);
        setRuleState = loader.loadClass("kotlinx.coroutines.flow.MutableStateFlow")
                .getDeclaredMethod("setValue", Object.class);
        ruleState = state;
        // Used as the Function3 passed to combine, which calls it with the icon set, the IconRules
        // and a continuation; it returns the filtered set directly without suspending.
        Object combinator = Proxy.newProxyInstance(loader, new Class<?>[] {sam}, (ignored, method, args) ->
                        filterIcons((Set<?>) args[0], ((IconRules) args[1]).rules()));
        // Key for distinctUntilChangedBy: true while the rule list is empty.
        Object predicate = Proxy.newProxyInstance(loader, new Class<?>[] {lambda}, (ignored, method, args) ->
                        ((IconRules) args[0]).rules().isEmpty());
        // Only switches the icon flow when rules go between empty and non-empty.
        Object emptyChanges = distinct.invoke(null, state, predicate);
        // Records a source for each model only while rules exist. put returns the source stored
        // for the same model object; a missing one counts as not matching. So a newly seen model
        // that matches moves false to true and pushes a new rule state, making combine filter
        // again.
        module.intercept(model, chain -> {
            Object value = chain.proceed();
            List<Rule> rules = displayedRules;
            if (!rules.isEmpty()) {
                StatusBarNotification notification =
                        (StatusBarNotification) sbn.invoke(chain.getArg(0));
                IconSource current = new IconSource(Identity.of(notification),
                        notification.getNotification());
                IconSource previous = sources.put(value, current);
                if (matchesIcon(rules, previous) != matchesIcon(rules, current)) updateIconRules();
            }
            return value;
        });
        // transformLatest restarts on each empty or non-empty switch, cancelling the previous
        // collection; its Function3 receives the collector, the IconRules value and a
        // continuation. With rules present it emits the upstream set combined with the rule state,
        // otherwise the raw upstream flow.
        module.intercept(icons, chain -> {
            Object upstream = chain.proceed();
            Object changes = Proxy.newProxyInstance(loader, new Class<?>[] {sam}, (ignored, method, args) -> {
                        try {
                            Object current = !((IconRules) args[1]).rules().isEmpty()
                                    ? combine.invoke(null, upstream, state, combinator) : upstream;
                            return emitAll.invoke(null, args[0], current, args[2]);
                        } catch (InvocationTargetException exception) {
                            throw exception.getCause();
                        }
                    });
            return transform.invoke(null, emptyChanges, changes);
        });
    }

    /**
     * Copies the set in its original order and removes every model whose recorded source matches a
     * rule; an empty rule list returns the input set itself.
     */
    private static Set<?> filterIcons(Set<?> models, List<Rule> rules) {
        if (rules.isEmpty()) return models;
        Set<Object> filtered = new LinkedHashSet<>(models);
        filtered.removeIf(model -> matchesIcon(rules, sources.get(model)));
        return filtered;
    }

    /**
     * Any matching action counts here, not only BLOCK; a model with no recorded source never
     * matches.
     */
    private static boolean matchesIcon(List<Rule> rules, IconSource source) {
        return source != null && match(rules, source.identity(),
                source.notification()) != null;
    }

    /**
     * Pre-incrementing gives a new revision, for example 0 then 1, so the state flow always emits;
     * it does nothing before installIconFilter has created the flow.
     */
    private static void updateIconRules() throws ReflectiveOperationException {
        Object state = ruleState;
        if (state != null) setRuleState.invoke(state,
                new IconRules(displayedRules, ++iconRevision));
    }

    /**
     * Returns early when the configured rules equal the displayed ones. Otherwise it clears
     * sources once rules become empty, because the model hook records nothing while empty and only
     * refills the map as new models are built.
     */
    public static void refreshSystemUi() {
        List<Rule> rules = activeRules();
        if (displayedRules.equals(rules)) return;
        displayedRules = rules;
        if (rules.isEmpty()) sources.clear();
        try {
            updateIconRules();
            Object filter = shadeFilter;
            if (filter != null) invalidateShade.invoke(filter, "Notification rules changed");
        } catch (ReflectiveOperationException exception) {
            Log.w(TAG, "Failed to refresh notification rules", exception);
        }
    }

    /**
     * Reloads the module config on every call, so hooks always see the current rules.
     */
    private static List<Rule> activeRules() {
        return ModuleConfig.load(null).notificationRules;
    }

    /**
     * Only a BLOCK result counts; a null notification is never blocked.
     */
    private static boolean isBlocked(List<Rule> rules, StatusBarNotification notification) {
        return notification != null
                && match(rules, Identity.of(notification),
                        notification.getNotification()) == Action.BLOCK;
    }

    private record ServerNotifications(Object manager, Field handler, Field lock,
            Field records, Field listeners, Method sbn, Method notifyPosted) {
        /**
         * Posting to mHandler runs the restore on the manager's own thread.
         */
        void refresh() throws ReflectiveOperationException {
            ((Handler) handler.get(manager)).post(this::restoreAllowedNotifications);
        }

        // Re-posts withheld notifications to listeners once no rule blocks them any more.
        private void restoreAllowedNotifications() {
            // Rules are read once, so one restore pass applies a single consistent rule set.
            List<Rule> rules = activeRules();
            try {
                // Holds the manager's notification lock while reading its records map and
                // notifying listeners.
                synchronized (lock.get(manager)) {
                    Map<?, ?> active = (Map<?, ?>) records.get(manager);
                    Object bus = listeners.get(manager);
                    List<StatusBarNotification> pending;
                    // Snapshots the synchronized set under its own monitor, as iterating such a
                    // set requires, so removals in the loop are safe.
                    synchronized (withheld) { pending = List.copyOf(withheld); }
                    for (StatusBarNotification notification : pending) {
                        if (isBlocked(rules, notification)) continue;
                        // Leaves the set even when its record is gone, so it is no longer hidden
                        // or silenced.
                        withheld.remove(notification);
                        Object record = active.get(notification.getKey());
                        // Re-posts only if the active record still holds this exact object; null
                        // is passed as the old record.
                        if (record != null && sbn.invoke(record) == notification)
                            notifyPosted.invoke(bus, record, null);
                    }
                }
            } catch (ReflectiveOperationException exception) {
                Log.w(TAG, "Failed to restore foreground notifications", exception);
            }
        }
    }

    private record IconSource(Identity identity, Notification notification) {}
    /**
     * The revision makes each update a distinct value even when the rules themselves are equal.
     */
    private record IconRules(List<Rule> rules, long revision) {}
}
