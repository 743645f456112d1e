/*
 * Stand-in for the resolver's host class of this name, not its code: only the members that
 * ResolverTargetsHooks touches. rebuildData answers with the rows it would show.
 */
package com.android.internal.chooser.adapter;

import android.app.Activity;

import java.util.List;

public class BaseResolverAdapter {
    private final Activity mActivity;

    public BaseResolverAdapter(Activity activity) {
        mActivity = activity;
    }

    List<?> rebuildData(List<?> rows) {
        return rows;
    }
}
