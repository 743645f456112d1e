package com.example.flymestatusbarsizer.feature.launcher.organizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The channel between the organizer pages and the hooked launcher. Remote prefs are read-only in a
 * hooked process, so the page submits a desktop request here, tells the launcher its id through the
 * remote pref launcher_organizer_request, and polls "status"; the launcher fetches the request here
 * and reports its result or error back. Requests live in the app's process only.
 */
public final class LauncherOrganizerProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://com.fiyme.statusbarsizer.launcher_organizer");

    /** A request waits until the launcher fetches it, runs while the launcher works, then is done. */
    private static final class Request {
        final String action;
        final String data;
        String state = "waiting";
        String error = "";
        String result = "";

        Request(String action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    private final Map<String, Request> requests = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * App side: "submit" (arg action, extra data) returns {id}; "status" (arg id) returns {id, state,
     * error, data}, or null for an unknown id; "cancel" (arg id) drops the request. Launcher side:
     * "fetch" (arg id) takes a waiting request, now running, and returns {id, action, data};
     * "complete" (arg id, extras data and error) makes it done.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        Request request = requests.get(arg);
        switch (method) {
            case "submit":
                String id = UUID.randomUUID().toString();
                requests.put(id, new Request(arg, extras == null ? "" : extras.getString("data", "")));
                result.putString("id", id);
                return result;
            case "status":
                if (request == null) return null;
                // A finished request is handed over once.
                if ("done".equals(request.state)) requests.remove(arg);
                result.putString("id", arg);
                result.putString("state", request.state);
                result.putString("error", request.error);
                result.putString("data", request.result);
                return result;
            case "cancel":
                requests.remove(arg);
                return null;
            case "fetch":
                if (request == null || !"waiting".equals(request.state)) return null;
                request.state = "running";
                result.putString("id", arg);
                result.putString("action", request.action);
                result.putString("data", request.data);
                return result;
            case "complete":
                if (request == null) return null;
                request.state = "done";
                request.error = extras == null ? "" : extras.getString("error", "");
                request.result = extras == null ? "" : extras.getString("data", "");
                return result;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
