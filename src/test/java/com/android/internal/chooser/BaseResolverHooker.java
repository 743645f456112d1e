/*
 * Stand-in for the resolver's host class of this name, not its code: only the members that
 * ResolverTargetsHooks touches. filterResolve answers with the system's list as it was given.
 */
package com.android.internal.chooser;

import android.app.Activity;

import java.util.List;

public class BaseResolverHooker {
    private final Activity mActivity;

    public BaseResolverHooker(Activity activity) {
        mActivity = activity;
    }

    List<?> filterResolve(List<?> targets) {
        return targets;
    }
}
