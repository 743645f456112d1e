package com.example.flymestatusbarsizer.feature.onehanded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceDeepLinkActivityTest {

    @Test
    public void aLinkAsksSystemUiToMoveItsPackageToASideMiniWindowAndFinishes() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("package:com.example.notes"));
        WorkspaceDeepLinkActivity activity =
                Robolectric.buildActivity(WorkspaceDeepLinkActivity.class, link).create().get();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.fiyme.statusbarsizer.action.WELT_WINDOW_LINK", sent.get(0).getAction());
        assertEquals("com.android.systemui", sent.get(0).getPackage());
        assertEquals("com.example.notes",
                sent.get(0).getStringExtra("com.fiyme.statusbarsizer.extra.IME_TARGET_PACKAGE"));
        assertTrue(activity.isFinishing());
    }
}
