/*
 * Keeps a blur surface behind a view matched to the view's on-screen bounds, effective alpha and
 * root surface control. start registers an attach listener. On API 31 and later, attaching
 * installs a pre-draw listener that recomputes these values each frame and passes them to
 * AssistantBlurSurface only when they differ from the last ones sent. Detaching or stop removes
 * the listener and releases the surface. A caught exception during an update disables updates
 * until the next attach or start.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Rect;
import android.os.Build;
import android.view.AttachedSurfaceControl;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

public final class AssistantPanelBlur implements
        View.OnAttachStateChangeListener,
        ViewTreeObserver.OnPreDrawListener {
    private final View content;
    private final Rect visibleBounds = new Rect();
    private final Rect lastBounds = new Rect();
    private final int radius;
    private final float cornerRadius;

    private AssistantBlurSurface blur;
    private ViewTreeObserver observer;
    private AttachedSurfaceControl lastRootSurface;
    private boolean active;
    private boolean failed;
    /**
     * Minus one lies outside the clamped 0..1 range, so the first comparison always differs and
     * forces an update.
     */
    private float lastAlpha = -1f;

    public AssistantPanelBlur(View content, float density) {
        this.content = content;
        // A 32 dp blur radius in pixels, never below 1; at density 2.75 this gives 88.
        radius = Math.max(1, Math.round(32f * density));
        cornerRadius = Math.max(1f, 12f * density);
    }

    public void start() {
        // Makes repeated start calls harmless, so the attach listener is never added twice.
        if (active) return;
        active = true;
        failed = false;
        lastBounds.setEmpty();
        lastRootSurface = null;
        lastAlpha = -1f;
        content.addOnAttachStateChangeListener(this);
        // The attach callback fires only on later attaches, so a view that is already attached is
        // handled here.
        if (content.isAttachedToWindow()) {
            onViewAttachedToWindow(content);
        }
    }

    public void stop() {
        active = false;
        content.removeOnAttachStateChangeListener(this);
        removePreDrawListener();
        releaseBlur();
        lastBounds.setEmpty();
        lastRootSurface = null;
        lastAlpha = -1f;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (!active || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // Drops any earlier registration, so a repeated attach leaves exactly one pre-draw
        // listener.
        removePreDrawListener();
        observer = content.getViewTreeObserver();
        observer.addOnPreDrawListener(this);
        failed = false;
        // Pushes state at once instead of waiting for the next frame.
        onPreDraw();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        removePreDrawListener();
        releaseBlur();
    }

    @Override
    public boolean onPreDraw() {
        if (!active || failed || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        try {
            // Effective alpha: own alpha times ancestors' alpha, zero if anything in the chain is hidden.
            float alpha = content.getAlpha();
            if (content.getWindowVisibility() == View.VISIBLE
                    && content.getVisibility() == View.VISIBLE
                    && content.getGlobalVisibleRect(visibleBounds)) {
                // Example: content alpha 0.8 under a parent with alpha 0.5 gives 0.4, and any
                // invisible ancestor gives 0.
                ViewParent parent = content.getParent();
                while (parent instanceof View) {
                    View parentView = (View) parent;
                    if (parentView.getVisibility() != View.VISIBLE) {
                        alpha = 0f;
                        break;
                    }
                    alpha *= parentView.getAlpha();
                    parent = parent.getParent();
                }
            } else {
                visibleBounds.setEmpty();
                alpha = 0f;
            }
            alpha = Math.max(0f, Math.min(1f, alpha));
            AttachedSurfaceControl rootSurface = content.getRootSurfaceControl();
            // An invalid surface is dropped here and recreated on the next line.
            if (blur != null && !blur.isValid()) {
                releaseBlur();
            }
            if (blur == null) {
                blur = AssistantBlurSurface.create(content, radius, cornerRadius);
            }
            // The root surface is compared by reference, so a new root control forces an update
            // even when bounds and alpha are unchanged.
            if (blur != null
                    && (lastAlpha != alpha
                    || !lastBounds.equals(visibleBounds)
                    || lastRootSurface != rootSurface)) {
                blur.update(visibleBounds, alpha, rootSurface);
                lastBounds.set(visibleBounds);
                lastAlpha = alpha;
                lastRootSurface = rootSurface;
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            failed = true;
            releaseBlur();
            AssistantHooks.warn("Cannot update side gesture panel blur", error);
        }
        // Always returns true, so the blur never cancels the frame.
        return true;
    }

    private void removePreDrawListener() {
        // Removing a listener from an observer that is no longer alive would throw.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = null;
    }

    private void releaseBlur() {
        if (blur == null) return;
        // The field is cleared before release, so a throwing release still leaves no reference,
        // and the reset cached values force a full update on the next surface.
        AssistantBlurSurface current = blur;
        blur = null;
        lastBounds.setEmpty();
        lastRootSurface = null;
        lastAlpha = -1f;
        try {
            current.release();
        } catch (RuntimeException error) {
            AssistantHooks.warn("Cannot release side gesture panel blur", error);
        }
    }
}
