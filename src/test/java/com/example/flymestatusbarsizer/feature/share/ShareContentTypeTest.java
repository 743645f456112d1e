package com.example.flymestatusbarsizer.feature.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareContentTypeTest {

    @Test
    public void chooserIsLookedThroughAndGenericSharesAreTypedByTheirStreams() {
        Robolectric.setupContentProvider(PngProvider.class, "pictures");
        Activity chooser = Robolectric.buildActivity(Activity.class).get();
        ShareContentType.Cache cache = new ShareContentType.Cache();
        Uri picture = Uri.parse("content://pictures/42");
        // A file uri that no provider answers, so its type can only come from the uri itself.
        Uri document = Uri.parse("file:///sdcard/Download/report.pdf");

        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, picture);
        assertEquals(ShareContentType.IMAGE,
                ShareContentType.resolve(chooser, Intent.createChooser(send, null), cache));
        // Replaces the stream on the inner send and passes that send directly, without the chooser
        // around it.
        send.putExtra(Intent.EXTRA_STREAM, document);
        assertEquals(ShareContentType.PDF, ShareContentType.resolve(chooser, send, cache));

        // One image and one PDF in a multiple share have no single type, so the result is DEFAULT.
        Intent mixed = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(picture, document)));
        assertEquals(ShareContentType.DEFAULT, ShareContentType.resolve(chooser, mixed, cache));
    }

    /**
     * Answers image/png for every uri; the other members are inert.
     */
    public static final class PngProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
