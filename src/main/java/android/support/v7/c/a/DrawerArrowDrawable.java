/*
 * Draws three stroked bars that blend into an arrow shape as the progress value moves from 0 to 1.
 * The constructor reads sizes, color and flags from the theme. Each setter stores its value and
 * calls invalidateSelf only when the value changes, so the host redraws. On each draw the current
 * progress interpolates every length and angle with lerp, rebuilds the shared path around the
 * origin, then translates and rotates the canvas to place and spin it. The paint's stroke width
 * doubles as the bar thickness, and setBarThickness keeps barOffset in step with it.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.view.View;

/**
 * Draws the drawer toggle as three bars that morph into an arrow as progress goes from 0 to 1,
 * built from the theme's DrawerArrowToggle attributes.
 */
public class DrawerArrowDrawable extends Drawable {
    // Angle of the arrow head bars
    private static final float ARROW_HEAD_ANGLE = ((float) Math.toRadians(45.0d));
    // Gap between the bars
    private float barGap;
    // Whether the bars spin while animating
    private boolean spin;
    // Animation progress
    private float progress;
    // Bar offset derived from the thickness at the arrow angle
    private float barOffset;
    /**
     * The stroke width of this paint is the bar thickness; draw reads it both to stroke the bars
     * and to space them.
     */
    private final Paint paint = new Paint();
    /**
     * Reused by every draw rather than allocating a new path per frame.
     */
    private final Path path = new Path();
    // Whether the rotation direction is inverted
    private boolean verticalMirror = false;
    // Direction mode
    private int direction = 2;
    // Intrinsic width and height
    private final int size;
    // Bar length
    private float barLength;
    // Arrow head length
    private float arrowHeadLength;
    // Arrow shaft length
    private float arrowShaftLength;

    /**
     * Butt caps keep each bar exactly as long as its path segment, so the lengths computed in draw
     * are the lengths drawn.
     */
    public DrawerArrowDrawable(Context context) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // With a null attribute set, every value comes from the theme's drawerArrowStyle or,
        // failing that, from the named fallback style.
        TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        setColor(a.getColor(R.styleable.DrawerArrowToggle_color, 0));
        setBarThickness(a.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        setSpinEnabled(a.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        // Gap, bar length and head length are rounded to whole pixels, but the shaft length is
        // not.
        setGapSize(Math.round(a.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        // getDimensionPixelSize gives whole pixels; this single value serves as both the intrinsic
        // width and the intrinsic height.
        this.size = a.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(a.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(a.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = a.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        // Must come after the last read from the typed array.
        a.recycle();
    }

    // Linear interpolation from start to end by fraction
    private static float lerp(float start, float end, float fraction) {
        // With start 10, end 20 and fraction 0.25 this gives 12.5; fractions outside 0 to 1
        // extrapolate past the ends.
        return ((end - start) * fraction) + start;
    }

    // Sets the bar color
    public void setColor(int color) {
        // Comparing first means a repeated call with the same color triggers no redraw; the other
        // setters follow the same pattern.
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            invalidateSelf();
        }
    }

    // Sets whether the bars spin while animating
    public void setSpinEnabled(boolean spin) {
        if (this.spin != spin) {
            this.spin = spin;
            invalidateSelf();
        }
    }

    // Sets the bar thickness
    public void setBarThickness(float thickness) {
        if (this.paint.getStrokeWidth() != thickness) {
            this.paint.setStrokeWidth(thickness);
            // Cached here so draw reuses it; e.g. thickness 2 gives 2 / 2 * cos 45° ≈ 0.707. A
            // theme thickness of 0 skips this and leaves barOffset at 0, which matches.
            this.barOffset = (float) (thickness / 2.0f * Math.cos(ARROW_HEAD_ANGLE));
            invalidateSelf();
        }
    }

    // Sets whether the rotation direction is inverted
    public void setVerticalMirror(boolean flipped) {
        if (this.verticalMirror != flipped) {
            this.verticalMirror = flipped;
            invalidateSelf();
        }
    }

    // Sets the gap between the bars
    public void setGapSize(float gapSize) {
        if (gapSize != this.barGap) {
            this.barGap = gapSize;
            invalidateSelf();
        }
    }

    // Sets the animation progress
    public void setProgress(float progress) {
        // Progress is not clamped, so a value outside 0 to 1 extrapolates every lerp in draw.
        if (this.progress != progress) {
            this.progress = progress;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the height and the horizontal center of the bounds are used; the width does not
        // change any bar length.
        Rect bounds = getBounds();
        boolean rtl;
        // direction defaults to 2, so the default branch normally applies; case 3 takes the
        // opposite branch from the default for the same layout direction.
        switch (this.direction) {
            case 0:
                rtl = false;
                break;
            case 1:
                rtl = true;
                break;
            case 3:
                if (DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_LTR) {
                    rtl = true;
                    break;
                }
                rtl = false;
                break;
            default:
                if (DrawableCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
                    rtl = true;
                    break;
                }
                rtl = false;
                break;
        }
        // Diagonal of a square with side arrowHeadLength; e.g. 8 gives about 11.31.
        float arrowHeadBarLength = (float) Math.sqrt(this.arrowHeadLength * this.arrowHeadLength * 2.0f);
        // The outer bars go from the plain bar length to the head diagonal, and the middle bar
        // goes from barLength to the shaft length.
        float headLength = lerp(this.barLength, arrowHeadBarLength, this.progress);
        float shaftLength = lerp(this.barLength, this.arrowShaftLength, this.progress);
        // Trims this much from each end of the middle bar (twice in total), rising from 0 to barOffset as
        // progress goes to 1.
        float arrowShaftCut = Math.round(lerp(0.0f, this.barOffset, this.progress));
        // In radians, reaching 45° at progress 1; it tilts the outer bars, while canvasRotate
        // turns the whole figure and is in degrees.
        float rotation = lerp(0.0f, ARROW_HEAD_ANGLE, this.progress);
        // Spins through 180° over the animation, from -180→0 or 0→180 depending on direction.
        float canvasRotate = lerp(rtl ? 0.0f : -180.0f, rtl ? 180.0f : 0.0f, this.progress);
        // At progress 0 the rotation is 0, so the outer bars lie flat at full bar length; at
        // progress 1 they sit at 45°.
        float arrowWidth = Math.round(headLength * Math.cos(rotation));
        float arrowHeight = Math.round(headLength * Math.sin(rotation));
        // The path is rebuilt on every draw; rewind clears it for reuse.
        this.path.rewind();
        // Outer bars start one gap plus one thickness from the middle bar and end at -barOffset, so at
        // progress 1 they cross to meet at the arrow point.
        float middleBarSize = lerp(this.barGap + this.paint.getStrokeWidth(), -this.barOffset, this.progress);
        // Centers the middle bar on the origin horizontally; both outer bars start from this same
        // left x.
        float arrowEdge = -shaftLength / 2.0f;
        // The middle bar lies on y = 0, with arrowShaftCut trimmed from each end.
        this.path.moveTo(arrowEdge + arrowShaftCut, 0.0f);
        this.path.rLineTo(shaftLength - arrowShaftCut * 2.0f, 0.0f);
        // The two outer bars are mirror images across y = 0: the same start x, with opposite y
        // offsets and slopes.
        this.path.moveTo(arrowEdge, middleBarSize);
        this.path.rLineTo(arrowWidth, arrowHeight);
        this.path.moveTo(arrowEdge, -middleBarSize);
        this.path.rLineTo(arrowWidth, -arrowHeight);
        this.path.close();
        // Paired with restore so the translate and rotate do not leak into later drawing on this
        // canvas.
        canvas.save();
        // Read back from the paint because setBarThickness stores the thickness there rather than
        // in a field.
        float barThickness = this.paint.getStrokeWidth();
        // The (int) cast and integer /4 then *2 round the spare height down to an even pixel
        // count; e.g. height 24, thickness 2, gap 3: (24 − 6 − 6) = 12 → 12 / 4 * 2 = 6, plus 3 +
        // 3 = 12.
        float yRot = (float) ((int) (bounds.height() - 3.0f * barThickness - this.barGap * 2.0f) / 4 * 2
                + (barThickness * 1.5 + this.barGap));
        // Moves the origin to the horizontal center of the bounds and to yRot vertically, so the
        // rotations below pivot about the middle bar.
        canvas.translate(bounds.centerX(), yRot);
        if (this.spin) {
            // XOR with the flip flag reverses the spin direction.
            canvas.rotate((rtl ^ this.verticalMirror ? -1 : 1) * canvasRotate);
        } else if (rtl) {
            // Without spinning, right-to-left only mirrors the icon.
            canvas.rotate(180.0f);
        }
        // Drawn after the transforms so the path's origin-centered coordinates land at the pivot
        // point.
        canvas.drawPath(this.path, this.paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        // Both intrinsic dimensions come from the one drawableSize value, so the icon is square.
        return this.size;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.size;
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha lives on the same paint as the color, so a setColor call with a different alpha
        // changes it too.
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Unlike the other setters, this invalidates on every call, with no comparison against the
        // current filter.
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
