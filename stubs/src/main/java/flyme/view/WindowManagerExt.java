/*
 * Stand-in for Flyme's flyme.view.WindowManagerExt, not its code: the vendor client of the window-mode
 * service, with the members the module calls to open a task or an app in a mini window. One instance per
 * process; the mini window itself is the host's.
 */
package flyme.view;

import android.content.Context;

public final class WindowManagerExt {
    private static WindowManagerExt instance;

    private WindowManagerExt() {
    }

    public static synchronized WindowManagerExt getInstance(Context context) {
        if (instance == null) instance = new WindowManagerExt();
        return instance;
    }

    /** The next start of this package opens in a mini window. */
    public void setStartWindowMode(String packageName) {
    }
}
