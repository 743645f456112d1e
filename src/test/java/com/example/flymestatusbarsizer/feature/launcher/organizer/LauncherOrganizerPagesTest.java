/*
 * Drives the launcher organizer pages of MainActivity under Robolectric and checks what they
 * produce: stored preferences, toasts, dialogs and started intents. It finds views by their
 * visible text. Each test opens the app afresh through open, which replaces the shared activity
 * field, so every view and provider helper works only after that call. The AI page tests check how
 * the typed base URL becomes a stored endpoint, and how a local HTTPS model endpoint is reached.
 * The usage-sort tests play the launcher's side: they poll the request id the page writes to the
 * remote preferences, then fetch, inspect and complete each request through the organizer content
 * provider.
 */
package com.example.flymestatusbarsizer.feature.launcher.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.flymestatusbarsizer.MainActivity;
import com.example.flymestatusbarsizer.R;
import com.example.flymestatusbarsizer.config.RemoteSettingsSync;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ai.ModelEndpoint;
import standin.xposed.XposedHost;

@RunWith(RobolectricTestRunner.class)
public class LauncherOrganizerPagesTest {
    /**
     * Set by open. pageContent, call and usageAccess all read it, so none of them can run before a
     * page is opened.
     */
    private MainActivity activity;

    /**
     * Runs both before and after each test, so XposedHost state never carries over from one test
     * into the next, even when a test fails midway.
     */
    @Before
    @After
    public void stopFramework() {
        XposedHost.reset();
    }

    /** Starts the settings app and opens the home entry with this title. */
    private LinearLayout open(String pageTitle) {
        // Builds the activity through its full setup lifecycle, then clicks the matching home
        // entry. The content container is read again afterwards, so the caller gets the view tree
        // as it is after the click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        text(pageContent(), pageTitle).performClick();
        return pageContent();
    }

    private LinearLayout pageContent() {
        return activity.findViewById(R.id.page_content);
    }

    /** The view with this text, or the home row holding it. */
    private static View text(View root, String text) {
        // Depth-first in child order, and the first match wins. While unwinding, a non-clickable
        // match inside a clickable group is swapped for that group. The result is the nearest
        // clickable ancestor, so a plain label inside a clickable home row yields the row, and
        // performClick reaches the row's listener.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = text(group.getChildAt(i), text);
                if (found != null) return found.isClickable() || !group.isClickable() ? found : group;
            }
        }
        return null;
    }

    /**
     * Collects EditTexts in depth-first layout order. Tests address fields by this index, so
     * adding or moving a field in the page shifts every index after it.
     */
    private static List<EditText> fields(View root) {
        List<EditText> found = new ArrayList<>();
        if (root instanceof EditText edit) found.add(edit);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(fields(group.getChildAt(i)));
        }
        return found;
    }

    /** Runs the main looper until the worker threads' result holds, for at most ten seconds. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // 500 rounds with a 20 ms sleep make up the cap. Each round idles the main looper first,
        // so callbacks posted by worker threads run before the supplier is checked. Because null
        // means not ready yet, a supplier cannot hand back null as a real result.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("no result");
    }

    private Bundle call(String method, String arg, Bundle extras) {
        // Reaches the organizer provider through the content resolver, as the launcher process
        // would, with methods such as status, fetch and complete. A null Bundle back is what the
        // timeout test expects once a request is gone.
        return activity.getContentResolver().call(LauncherOrganizerProvider.URI, method, arg, extras);
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app op for this app's own uid and package. The tests use
        // MODE_DEFAULT for access never granted and MODE_ALLOWED for granted.
        activity.getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** The id the page last handed the launcher, once it differs from the previous one. */
    private static String nextRequest(String previous) throws InterruptedException {
        return await(() -> {
            // Null while the key is absent or still holds the previous id, which keeps await
            // polling. Passing the last id therefore waits for the next step's request instead of
            // re-reading the old one.
            String id = RemoteSettingsSync.remotePrefs().getString("launcher_organizer_request", null);
            return id == null || id.equals(previous) ? null : id;
        });
    }

    @Test
    public void aiPageSavesEndpointModelKeyAndPromptAndResetsThePrompt() {
        // Index 1, the custom path, is left as the page filled it.
        List<EditText> fields = fields(open("AI 桌面整理"));
        // Base URL, custom path, model, key, prompt.
        fields.get(0).setText("https://ai.example.com/v1");
        fields.get(2).setText("organizer-1");
        fields.get(3).setText("sk-test");
        fields.get(4).setText("按颜色分类");
        text(pageContent(), "保存配置").performClick();

        SharedPreferences prefs = activity.getSharedPreferences("launcher_organizer_ai", Context.MODE_PRIVATE);
        assertEquals("AI 配置已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("https://ai.example.com/v1/chat/completions", prefs.getString("endpoint", null));
        assertEquals("organizer-1", prefs.getString("model", null));
        assertEquals("sk-test", prefs.getString("key", null));
        assertEquals("按颜色分类", prefs.getString("core_prompt", null));

        // Resetting writes the default prompt both to the preferences and into the prompt field,
        // so the test checks that the two agree.
        text(pageContent(), "恢复默认核心提示词").performClick();
        assertTrue(prefs.getString("core_prompt", "").startsWith("你负责整理手机桌面。"));
        assertEquals(prefs.getString("core_prompt", null), fields.get(4).getText().toString());

        // The reopened page is filled from the stored endpoint. Its base field shows only scheme
        // and host, so the /v1 typed there is not put back into that field.
        List<EditText> reopened = fields(open("AI 桌面整理"));
        assertEquals("https://ai.example.com", reopened.get(0).getText().toString());
        assertEquals("organizer-1", reopened.get(2).getText().toString());
        assertEquals("sk-test", reopened.get(3).getText().toString());
    }

    @Test
    public void aiPageSaveKeepsACustomResponsesPath() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("launcher_organizer_ai", Context.MODE_PRIVATE);
        // Seeded before the page opens, so the page loads this endpoint into its fields. Saving
        // without edits must then write back the same string, keeping a non-default path such as
        // /proxy/responses.
        prefs.edit().putString("endpoint", "https://ai.example.com/proxy/responses").commit();
        open("AI 桌面整理");
        text(pageContent(), "保存配置").performClick();
        assertEquals("https://ai.example.com/proxy/responses", prefs.getString("endpoint", null));
    }

    @Test
    public void aiPageSaveKeepsTheQueryOfACustomEndpoint() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("launcher_organizer_ai", Context.MODE_PRIVATE);
        // The query string must survive being split into fields and rebuilt on save, character for
        // character.
        String endpoint = "https://ai.example.com/deployments/d1/chat?api-version=2024-06-01";
        prefs.edit().putString("endpoint", endpoint).commit();
        open("AI 桌面整理");
        text(pageContent(), "保存配置").performClick();
        assertEquals(endpoint, prefs.getString("endpoint", null));
    }

    @Test
    public void aiPageTestReachesTheSavedEndpointAndReportsAWrongAddress() throws Exception {
        // Port 0 lets the endpoint take a free port, which port() reads back below.
        ModelEndpoint endpoint = ModelEndpoint.start(0);
        // The process-wide default factory is kept, so finally can put it back; otherwise later
        // tests would trust only this endpoint's certificate.
        SSLSocketFactory system = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // An in-memory key store holding just the endpoint's certificate becomes the trust
            // source for the page's HTTPS request to 127.0.0.1.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("endpoint", endpoint.certificate());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

            List<EditText> fields = fields(open("AI 桌面整理"));
            fields.get(0).setText("https://127.0.0.1:" + endpoint.port());
            fields.get(2).setText("organizer-1");
            View test = text(pageContent(), "测试接口");
            // The result label is the sibling right after the test button in the same parent, so
            // this lookup depends on that order.
            TextView result = (TextView) ((ViewGroup) test.getParent())
                    .getChildAt(((ViewGroup) test.getParent()).indexOfChild(test) + 1);
            test.performClick();
            // The label is read only once the button is enabled again; while the check runs, await
            // keeps waiting.
            assertEquals("接口连接成功，可以开始生成分类",
                    await(() -> test.isEnabled() ? result.getText().toString() : null));

            // Adding /api to the address makes the endpoint answer HTTP 404, and the page puts
            // that status code into its message.
            fields.get(0).setText("https://127.0.0.1:" + endpoint.port() + "/api");
            test.performClick();
            assertEquals("接口返回 HTTP 404，请核对地址、模型和 API Key",
                    await(() -> test.isEnabled() ? result.getText().toString() : null));
        } finally {
            // Restored in finally, so a failed assertion still resets the default TLS setup and
            // stops the server.
            HttpsURLConnection.setDefaultSSLSocketFactory(system);
            endpoint.stop();
        }
    }

    @Test
    public void usageSortWithoutUsageAccessAsksForIt() {
        open("按使用情况排序");
        // Access is set after the page is built, so it is the click that must meet the missing
        // permission.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        text(pageContent(), "按使用频率整理文件夹").performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要使用情况访问权限", shadowOf(dialog).getTitle().toString());
        // The positive button leads to the usage-access settings screen. Idling the looper lets
        // the click handling finish before the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The permission entry on the page must open that same settings screen directly, with no
        // dialog.
        text(pageContent(), "使用情况访问权限").performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void usageSortRequestWaitsForTheLauncherAndIsCancelledOnTimeout() throws Exception {
        open("按使用情况排序");
        // The framework is started before the click; the steps below depend on the page then
        // publishing a request id.
        XposedHost.start();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        text(pageContent(), "按使用频率整理文件夹").performClick();

        String id = nextRequest(null);
        Bundle status = call("status", id, null);
        assertEquals(id, status.getString("id"));
        // A fresh request reports waiting until the launcher fetches it; the next test shows it
        // turning to running after fetch.
        assertEquals("waiting", status.getString("state"));

        // 61 simulated seconds on the main looper pass the page's timeout, since nothing here ever
        // fetches the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View sort = text(pageContent(), "按使用频率整理文件夹");
        // The status message is the third child of the sort button's parent.
        TextView message = (TextView) ((ViewGroup) sort.getParent()).getChildAt(2);
        assertEquals("桌面响应超时，请稍后重试", await(() -> sort.isEnabled() ? message.getText().toString() : null));
        // Once timed out, the request is cancelled and status for its id answers null.
        assertNull(call("status", id, null));
    }

    @Test
    public void usageSortRunsTheLaunchersReadThenSortsWithTheUsageCounts() throws Exception {
        open("按使用情况排序");
        XposedHost.start();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        UsageStatsManager usage = activity.getSystemService(UsageStatsManager.class);
        // Three events for one package give count 2 and last now - 3000. So the resumed and
        // foreground events are counted, the background event at now - 2000 is left out, and last
        // is the latest counted event.
        shadowOf(usage).addEvent("com.example.mail", now - 5000, UsageEvents.Event.ACTIVITY_RESUMED);
        shadowOf(usage).addEvent("com.example.mail", now - 3000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent("com.example.mail", now - 2000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        text(pageContent(), "按使用频率整理文件夹").performClick();

        // The launcher's part: it fetches each request by the id it was told and completes it.
        String read = nextRequest(null);
        // Fetching hands over the action and moves the request from waiting to running.
        assertEquals("read", call("fetch", read, null).getString("action"));
        assertEquals("running", call("status", read, null).getString("state"));
        Bundle answer = new Bundle();
        // The read answer carries the launcher's hash, which the page must pass back unchanged in
        // the sort request.
        answer.putString("data", "{\"hash\":\"h1\"}");
        call("complete", read, answer);

        // Passing the read id makes the wait skip the first request and return the second.
        String sortUsage = nextRequest(read);
        Bundle request = call("fetch", sortUsage, null);
        assertEquals("sort_usage", request.getString("action"));
        JSONObject data = new JSONObject(request.getString("data"));
        assertEquals("h1", data.getString("hash"));
        JSONObject mail = data.getJSONObject("usage").getJSONObject("com.example.mail");
        assertEquals(2, mail.getInt("count"));
        assertEquals(now - 3000, mail.getLong("last"));
        // The answer bundle is reused. The sort's completion text becomes the page's message word
        // for word.
        answer.putString("data", "已整理 3 个文件夹");
        call("complete", sortUsage, answer);

        View sort = text(pageContent(), "按使用频率整理文件夹");
        TextView message = (TextView) ((ViewGroup) sort.getParent()).getChildAt(2);
        assertEquals("已整理 3 个文件夹", await(() -> sort.isEnabled() ? message.getText().toString() : null));
    }
}
