/*
 * Stand-in for Flyme's flyme.view.WindowManagerExt, not its code: the vendor client of the window-mode
 * service, with the members the module calls to open a task or an app in a mini window and to move a
 * task between window modes. One instance per process keeps each task's mode as it was last entered,
 * with its window bounds, and answers from them; a task never entered has no mode here (0). The windows
 * themselves are the host's.
 */
package flyme.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WindowManagerExt {
    private static WindowManagerExt instance;

    private final Context context;
    // Keyed by display id and task id.
    private final Map<List<Integer>, Window> windows = new HashMap<>();

    private record Window(int mode, Rect bound) {
    }

    private WindowManagerExt(Context context) {
        this.context = context;
    }

    public static synchronized WindowManagerExt getInstance(Context context) {
        if (instance == null) instance = new WindowManagerExt(context);
        return instance;
    }

    /** The next start of this package opens in a mini window. */
    public void setStartWindowMode(String packageName) {
    }

    /** The mode the task was last entered in, or 0 when it never was. */
    public synchronized int getVirtualWindowingModeByTask(int displayId, int taskId) {
        Window window = windows.get(List.of(displayId, taskId));
        return window == null ? 0 : window.mode();
    }

    /** The bounds of the task's window while it is in the given mode, else null. */
    public synchronized Rect getWindowModeBound(int displayId, int taskId, int mode) {
        Window window = window(displayId, taskId, mode);
        return window == null ? null : new Rect(window.bound());
    }

    /**
     * Moves the task into another mode, its window at the given bounds or, with none, over the middle
     * half of its display. The last two values (the module passes 0 and true) change nothing here.
     */
    public synchronized void enterWindowMode(int displayId, int taskId, int fromMode, int toMode, Rect bound,
            float value, boolean flag) {
        Rect window = bound != null ? new Rect(bound) : displayBounds(displayId);
        if (bound == null) {
            window.inset(window.width() / 4, window.height() / 4);
        }
        windows.put(List.of(displayId, taskId), new Window(toMode, window));
    }

    /**
     * Flings the task's window in the given mode from the touch point: it slides in the fling's
     * direction until the display's edge stops it.
     */
    public synchronized void flingWindowMode(int displayId, int taskId, int mode, float velocityX, float velocityY,
            Point from) {
        Window window = window(displayId, taskId, mode);
        if (window == null) return;
        Rect bound = window.bound();
        Rect display = displayBounds(displayId);
        bound.offset(velocityX < 0 ? display.left - bound.left : velocityX > 0 ? display.right - bound.right : 0,
                velocityY < 0 ? display.top - bound.top : velocityY > 0 ? display.bottom - bound.bottom : 0);
    }

    /** The task's window while it is in the given mode, else null. */
    private Window window(int displayId, int taskId, int mode) {
        Window window = windows.get(List.of(displayId, taskId));
        return window != null && window.mode() == mode ? window : null;
    }

    private Rect displayBounds(int displayId) {
        Point size = new Point();
        context.getSystemService(DisplayManager.class).getDisplay(displayId).getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }
}
