/*
 * Stand-in for the resolver's host class of this name, not its code: only the member that
 * ResolverTargetsHooks reads.
 */
package com.android.internal.chooser.bean;

import android.content.pm.ResolveInfo;

public class DisplayResolveInfo {
    private final ResolveInfo resolveInfo;

    public DisplayResolveInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }
}
