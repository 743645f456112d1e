package com.example.flymestatusbarsizer.feature.onehanded;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.example.flymestatusbarsizer.feature.ime.ImeWindowModeBridge;

/**
 * Opened with a link naming a package ("package:com.example.app"): asks SystemUI to move that
 * package's task to a side mini window, then finishes. Without a package the focused task moves;
 * ImeWindowModeBridge never picks this activity's own task.
 */
public class WorkspaceDeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        ImeWindowModeBridge.requestFromLink(this,
                link != null && "package".equals(link.getScheme()) ? link.getSchemeSpecificPart() : null);
        finish();
    }
}
