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
    public static List<Rule> load(Context c) { return parse(SettingsStore.readString(SettingsStore.prefs(c), KEY, ""), false); }
    /**
     * Invalid rules are dropped rather than stored. A JSON failure here is unexpected, so it is
     * raised as IllegalStateException instead of saving a partial list.
     */
    public static void save(Context c, List<Rule> rules) { JSONArray a=new JSONArray(); for(Rule r:rules){ if(!r.isValid()) continue; JSONObject o=new JSONObject(); try{o.put("action",r.action().name()); o.put("package",r.packageName()); o.put("channel",r.channelId()); o.put("title",r.titleKeyword()); o.put("id",r.notificationId()); o.put("tag",r.tag()); o.put("enabled",r.enabled());}catch(JSONException e){throw new IllegalStateException(e);} a.put(o);} SettingsStore.prefs(c).edit().putString(KEY,a.toString()).apply(); SettingsStore.notifyChanged(c); }
    public static List<Rule> parseEnabled(String raw) { return parse(raw, true); }
    /**
     * Empty input gives an empty list. Malformed JSON anywhere discards every rule. The result is
     * unmodifiable.
     */
    private static List<Rule> parse(String raw, boolean enabledOnly) { if(raw.isEmpty()) return Collections.emptyList(); ArrayList<Rule> result=new ArrayList<>();
        // These entries are skipped rather than failing the whole list: non-objects, disabled
        // rules when only enabled ones are wanted, an unknown action (which fails isValid), and an
        // "id" that is not an int, such as "5", 5.5 or null. A missing "enabled" counts as true.
        try{JSONArray a=new JSONArray(raw); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o==null) continue; boolean enabled=o.optBoolean("enabled",true); if(enabledOnly && !enabled) continue; Action action="BLOCK".equals(o.optString("action"))?Action.BLOCK:("HIDE_ICON".equals(o.optString("action"))?Action.HIDE_ICON:null); Object idValue=o.opt("id"); if(o.has("id") && !(idValue instanceof Integer)) continue; Rule r=new Rule(action,o.optString("package",null),o.optString("channel",null),o.optString("title",null),(Integer)idValue,o.optString("tag",null),enabled); if(r.isValid()) result.add(r);} }
        catch(JSONException ignored){ return Collections.emptyList(); } return List.copyOf(result); }
    /**
     * Every non-null criterion must match. A matching BLOCK wins at once, any other match yields
     * HIDE_ICON, and no match gives null. A missing tag compares as "", and the title is
     * lowercased only once, when a keyword rule first needs it.
     */
    static Action match(List<Rule> rules, Identity identity, Notification notification) { if(rules.isEmpty()||notification==null) return null; Action result=null; String title=null; for(Rule r:rules){ if(r.packageName()!=null&&!r.packageName().equals(identity.packageName())) continue; if(r.channelId()!=null&&!r.channelId().equals(notification.getChannelId())) continue; if(r.notificationId()!=null&&r.notificationId()!=identity.id()) continue; if(r.tag()!=null&&!r.tag().equals(identity.tag()==null?"":identity.tag())) continue; if(r.titleKeyword()!=null){ if(title==null) title=notification.extras==null||notification.extras.getCharSequence(Notification.EXTRA_TITLE)==null?"":notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().toLowerCase(Locale.ROOT); if(!title.contains(r.titleKeyword().toLowerCase(Locale.ROOT))) continue; } if(r.action()==Action.BLOCK) return Action.BLOCK; result=Action.HIDE_ICON;} return result; }
    public enum Action { HIDE_ICON, BLOCK }
    /**
     * Uses getOrigPackageName when it returns a non-empty string, otherwise the posting package.
     */
    record Identity(String packageName, int id, String tag) { static Identity of(StatusBarNotification sbn) { Object value=ReflectUtils.invokeNoArg(sbn,"getOrigPackageName"); return new Identity(value instanceof String value2&&!value2.isEmpty()?value2:sbn.getPackageName(), sbn.getId(), sbn.getTag()); } }
    public record Rule(Action action, String packageName, String channelId, String titleKeyword,
                       Integer notificationId, String tag, boolean enabled) {
        public Rule(Action a, String p, String c, String t, Integer i, String tag) { this(a,p,c,t,i,tag,true); }
        public Rule withEnabled(boolean enabled) { return new Rule(action,packageName,channelId,titleKeyword,notificationId,tag,enabled); }
        /**
         * A rule needs an action and at least one criterion. String criteria other than tag must
         * not be blank, so an empty tag is allowed and matches notifications that have no tag.
         */
        public boolean isValid() { return action!=null&&(packageName!=null||channelId!=null||titleKeyword!=null||notificationId!=null||tag!=null)&&nonBlank(packageName)&&nonBlank(channelId)&&nonBlank(titleKeyword); }
        private static boolean nonBlank(String value) { return value==null||!value.trim().isEmpty(); }
    }
}
