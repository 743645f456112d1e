/*
 * Stand-in for the share sheet's host activity of this name, not its code: ResolverTargetsHooks
 * only checks the owner's class name and reads its intent.
 */
package com.android.intentresolver;

import android.app.Activity;

public class ChooserActivity extends Activity {
}
