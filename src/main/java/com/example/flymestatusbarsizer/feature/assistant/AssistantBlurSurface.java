package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Rect;
import android.os.Build;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.View;

import java.lang.reflect.Method;

/**
 * A surface below a panel's content that blurs whatever lies behind the panel. It is a child of
 * the panel window's root surface, placed over the panel's bounds with the panel's rounded
 * corners; blur and corners are hidden transaction calls, made through reflection.
 */
final class AssistantBlurSurface {
    private final SurfaceControl surface;
    private final int blurRadius;
    private final float cornerRadius;
    private final Method setBackgroundBlurRadius;
    private final Method setCornerRadius;
    private AttachedSurfaceControl parent;

    private AssistantBlurSurface(SurfaceControl surface, int blurRadius, float cornerRadius)
            throws NoSuchMethodException {
        this.surface = surface;
        this.blurRadius = blurRadius;
        this.cornerRadius = cornerRadius;
        setBackgroundBlurRadius = SurfaceControl.Transaction.class.getMethod(
                "setBackgroundBlurRadius", SurfaceControl.class, int.class);
        setCornerRadius = SurfaceControl.Transaction.class.getMethod(
                "setCornerRadius", SurfaceControl.class, float.class);
    }

    /** Null below API 31, where a window has no surface to attach children to. */
    static AssistantBlurSurface create(View content, int blurRadius, float cornerRadius)
            throws ReflectiveOperationException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null;
        }
        SurfaceControl.Builder builder = new SurfaceControl.Builder()
                .setName("FlymeStatusBarSizer:PanelBlur")
                .setHidden(true);
        // An effect layer has no buffer of its own; it only draws the blur of what lies behind.
        SurfaceControl.Builder.class.getMethod("setEffectLayer").invoke(builder);
        return new AssistantBlurSurface(builder.build(), blurRadius, cornerRadius);
    }

    boolean isValid() {
        return surface.isValid();
    }

    /**
     * Bounds are in window coordinates. A new root surface takes the blur over as its child; zero
     * alpha, empty bounds or no root hide it.
     */
    void update(Rect bounds, float alpha, AttachedSurfaceControl rootSurface)
            throws ReflectiveOperationException {
        SurfaceControl.Transaction transaction = null;
        if (rootSurface != null && rootSurface != parent) {
            transaction = rootSurface.buildReparentTransaction(surface);
        }
        parent = rootSurface;
        if (transaction == null) {
            transaction = new SurfaceControl.Transaction();
        }
        boolean visible = rootSurface != null && alpha > 0f && !bounds.isEmpty();
        // Below the panel's content, which the root surface itself draws.
        transaction.setLayer(surface, -1)
                .setPosition(surface, bounds.left, bounds.top)
                .setCrop(surface, new Rect(0, 0, bounds.width(), bounds.height()))
                .setAlpha(surface, alpha)
                .setVisibility(surface, visible);
        setBackgroundBlurRadius.invoke(transaction, surface, blurRadius);
        setCornerRadius.invoke(transaction, surface, cornerRadius);
        // Applied with the panel's next frame, so the blur moves together with the content.
        if (rootSurface == null || !rootSurface.applyTransactionOnDraw(transaction)) {
            transaction.apply();
        }
    }

    void release() {
        new SurfaceControl.Transaction().reparent(surface, null).apply();
        surface.release();
        parent = null;
    }
}
