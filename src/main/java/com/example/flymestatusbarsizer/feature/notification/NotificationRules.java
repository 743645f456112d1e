/*
 * Stores notification visibility rules as a JSON array under one settings key and decides what
 * happens to a posted notification. save writes only valid rules and then signals a settings
 * change. load reads every rule, while parseEnabled reads a raw string and keeps only enabled
 * ones. match applies a list of rules to a notification's identity, channel and title. A BLOCK
 * result takes priority over HIDE_ICON.
 */
package com.example.flymestatusbarsizer.feature.notification;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.example.flymestatusbarsizer.config.SettingsStore;
import com.example.flymestatusbarsizer.util.ReflectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationRules {
    public static final String KEY = "notification_visibility_rules"; private NotificationRules() { }
    public static List<Rule> load(Context context) { return parse(SettingsStore.readString(SettingsStore.prefs(context), KEY, ""), false); }
    /**
     * Invalid rules are skipped rather than saved. put with a null value, such as an absent
     * notification id, leaves that key out of the object, so parse later reads the field as
     * absent.
     */
    public static void save(Context context, List<Rule> rules) { JSONArray array=new JSONArray(); for(Rule rule:rules){ if(!rule.isValid()) continue; JSONObject json=new JSONObject(); try{json.put("action",rule.action().name()); json.put("package",rule.packageName()); json.put("channel",rule.channelId()); json.put("title",rule.titleKeyword()); json.put("id",rule.notificationId()); json.put("tag",rule.tag()); json.put("enabled",rule.enabled());}catch(JSONException e){throw new IllegalStateException(e);} array.put(json);} SettingsStore.prefs(context).edit().putString(KEY,array.toString()).apply(); SettingsStore.notifyChanged(context); }
    public static List<Rule> parseEnabled(String raw) { return parse(raw, true); }
    /**
     * An empty string gives an empty list. Any JSONException discards the whole list, not just the
     * bad entry.
     */
    private static List<Rule> parse(String raw, boolean enabledOnly) { if(raw.isEmpty()) return Collections.emptyList(); ArrayList<Rule> result=new ArrayList<>();
        // A missing "enabled" flag counts as enabled. An unknown action string becomes null, and
        // isValid then drops the rule. An "id" that is present but not an Integer, such as "5" or
        // 5.5, skips the entry entirely instead of treating it as having no id.
        try{JSONArray array=new JSONArray(raw); for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i); if(item==null) continue; boolean enabled=item.optBoolean("enabled",true); if(enabledOnly && !enabled) continue; Action action="BLOCK".equals(item.optString("action"))?Action.BLOCK:("HIDE_ICON".equals(item.optString("action"))?Action.HIDE_ICON:null); Object idValue=item.opt("id"); if(item.has("id") && !(idValue instanceof Integer)) continue; Rule rule=new Rule(action,item.optString("package",null),item.optString("channel",null),item.optString("title",null),(Integer)idValue,item.optString("tag",null),enabled); if(rule.isValid()) result.add(rule);} }
        catch(JSONException ignored){ return Collections.emptyList(); } return List.copyOf(result); }
    /**
     * Every non-null field of a rule must match. A rule tag is compared with "" when the
     * notification has no tag. The title is lowercased once, only when a keyword rule needs it,
     * and keywords match case-insensitively as substrings. For example, with [HIDE_ICON package=a,
     * BLOCK package=a channel=c] and a notification from a on channel c, the first rule sets
     * HIDE_ICON and the second returns BLOCK at once. If nothing matches, the result is null.
     */
    static Action match(List<Rule> rules, Identity identity, Notification notification) { if(rules.isEmpty()||notification==null) return null; Action result=null; String title=null; for(Rule rule:rules){ if(rule.packageName()!=null&&!rule.packageName().equals(identity.packageName())) continue; if(rule.channelId()!=null&&!rule.channelId().equals(notification.getChannelId())) continue; if(rule.notificationId()!=null&&rule.notificationId()!=identity.id()) continue; if(rule.tag()!=null&&!rule.tag().equals(identity.tag()==null?"":identity.tag())) continue; if(rule.titleKeyword()!=null){ if(title==null) title=notification.extras==null||notification.extras.getCharSequence(Notification.EXTRA_TITLE)==null?"":notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().toLowerCase(Locale.ROOT); if(!title.contains(rule.titleKeyword().toLowerCase(Locale.ROOT))) continue; } if(rule.action()==Action.BLOCK) return Action.BLOCK; result=Action.HIDE_ICON;} return result; }
    public enum Action { HIDE_ICON, BLOCK }
    /**
     * Uses the reflective getOrigPackageName when it returns a non-empty String, and otherwise
     * falls back to getPackageName().
     */
    record Identity(String packageName, int id, String tag) { static Identity of(StatusBarNotification sbn) { Object origPackageValue=ReflectUtils.invokeNoArg(sbn,"getOrigPackageName"); return new Identity(origPackageValue instanceof String origPackage&&!origPackage.isEmpty()?origPackage:sbn.getPackageName(), sbn.getId(), sbn.getTag()); } }
    public record Rule(Action action, String packageName, String channelId, String titleKeyword,
                       Integer notificationId, String tag, boolean enabled) {
        /**
         * Rules built without a flag are enabled.
         */
        public Rule(Action action, String packageName, String channelId, String titleKeyword, Integer notificationId, String tag) { this(action,packageName,channelId,titleKeyword,notificationId,tag,true); }
        public Rule withEnabled(boolean enabled) { return new Rule(action,packageName,channelId,titleKeyword,notificationId,tag,enabled); }
        /**
         * Requires an action and at least one criterion. String criteria may be null but not
         * blank, so a package of "  " makes the rule invalid.
         */
        public boolean isValid() { return action!=null&&(packageName!=null||channelId!=null||titleKeyword!=null||notificationId!=null||tag!=null)&&nonBlank(packageName)&&nonBlank(channelId)&&nonBlank(titleKeyword); }
        private static boolean nonBlank(String value) { return value==null||!value.trim().isEmpty(); }
    }
}
