/*
 * Classifies a rightward swipe as straight, upward or downward from its right and vertical
 * offsets, and decides when it has gone far enough to trigger. It also builds the matching trigger
 * area as a Path. Angles are stored as tangents, so a swipe is angled once its vertical offset
 * reaches max(minVertical, right × tan(angle)), and region draws its boundaries from the same
 * thresholds.
 */
package com.example.flymestatusbarsizer.feature.assistant;

import android.graphics.Path;

public final class AssistantGestureGeometry {
    private final float distance;
    private final float upAngleTan;
    private final float downAngleTan;
    private final float minVertical;

    public AssistantGestureGeometry(float distance, float upAngle, float downAngle,
            float minVertical) {
        this.distance = distance;
        this.upAngleTan = (float) Math.tan(Math.toRadians(upAngle));
        this.downAngleTan = (float) Math.tan(Math.toRadians(downAngle));
        this.minVertical = minVertical;
    }

    /** Returns 0 for a straight swipe, 1 for upward and 2 for downward. */
    public int direction(float right, float vertical) {
        // Movement that is not rightward never counts as angled.
        if (right <= 0) {
            return 0;
        }
        float angleTan = vertical < 0 ? upAngleTan : downAngleTan;
        // With a 30° up angle (tan ≈ 0.577), minVertical 20 and right 100, an upward move needs
        // |vertical| ≥ 57.7; at right 20, the floor of 20 applies instead.
        float threshold = Math.max(minVertical, right * angleTan);
        if (Math.abs(vertical) < threshold) {
            return 0;
        }
        return vertical < 0 ? 1 : 2;
    }

    /**
     * A straight swipe must cover the full distance to the right. An angled one needs its total
     * length to reach distance and its right part to be at least 35% of it; with distance 100,
     * right 40 and vertical -92, the length is about 100.3, so the swipe is ready.
     */
    public boolean ready(float right, float vertical) {
        if (right <= 0) {
            return false;
        }
        if (direction(right, vertical) == 0) {
            return right >= distance;
        }
        return (float) Math.hypot(right, vertical) >= distance && right >= distance * .35f;
    }

    /**
     * Builds the area where a swipe in the given direction is ready, in a frame with the swipe
     * origin at (0,0), x to the right and negative y upward.
     */
    public Path region(int direction, float surfaceInset, float visibleWidth, float length,
            float belt, float handle) {
        Path path = new Path();
        // start mirrors ready's minimum right travel; if it already reaches length, the empty path
        // is returned.
        float start = direction == 0 ? distance : distance * .35f;
        if (start >= length) {
            return path;
        }
        // A band from start to length, reaching belt above and handle below the origin line.
        path.addRect(start, -belt, length, handle, Path.Direction.CW);
        Path angled = new Path();
        // A straight swipe keeps the wedge between the up and down angle lines, widened near the
        // origin to ±minVertical.
        if (direction == 0) {
            angled.moveTo(0, -minVertical);
            if (upAngleTan > 0) {
                angled.lineTo(Math.min(length, minVertical / upAngleTan), -minVertical);
            }
            angled.lineTo(length, -Math.max(minVertical, upAngleTan * length));
            angled.lineTo(length, Math.max(minVertical, downAngleTan * length));
            if (downAngleTan > 0) {
                angled.lineTo(Math.min(length, minVertical / downAngleTan), minVertical);
            }
            angled.lineTo(0, minVertical);
        } else {
            // An angled swipe keeps the area beyond its angle line, out to the largest of the side
            // extent, minVertical and the angle line at full length.
            float sign = direction == 1 ? -1 : 1;
            float angleTan = direction == 1 ? upAngleTan : downAngleTan;
            float side = direction == 1 ? belt : handle;
            float outer = Math.max(side, Math.max(minVertical, angleTan * length));
            angled.moveTo(0, sign * minVertical);
            if (angleTan > 0) {
                angled.lineTo(Math.min(length, minVertical / angleTan), sign * minVertical);
            }
            angled.lineTo(length, sign * Math.max(minVertical, angleTan * length));
            angled.lineTo(length, sign * outer);
            angled.lineTo(0, sign * outer);
        }
        angled.close();
        path.op(angled, Path.Op.INTERSECT);
        // Cuts away the disk of radius max(distance, surfaceInset) around the origin, which
        // mirrors ready's length test for angled swipes.
        float inner = Math.max(this.distance, surfaceInset);
        if (inner > 0) {
            Path circle = new Path();
            circle.addCircle(0, 0, inner, Path.Direction.CW);
            path.op(circle, Path.Op.DIFFERENCE);
        }
        // An infinite visibleWidth means no outer circular clip.
        if (Float.isFinite(visibleWidth)) {
            Path visible = new Path();
            visible.addCircle(0, 0, visibleWidth, Path.Direction.CW);
            path.op(visible, Path.Op.INTERSECT);
        }
        return path;
    }
}
