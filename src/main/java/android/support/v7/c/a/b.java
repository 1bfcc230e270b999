package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.appcompat.R;

/**
 * Draws the drawer toggle as three bars that morph into an arrow as progress k goes from 0 to 1,
 * built from the theme's DrawerArrowToggle attributes.
 */
public class b extends Drawable {
    // Angle of the arrow head bars
    private static final float b = ((float) Math.toRadians(45.0d));
    // Gap between the bars
    private float f;
    // Whether the bars spin while animating
    private boolean g;
    // Animation progress
    private float k;
    // Bar offset derived from the thickness at the arrow angle
    private float l;
    private final Paint a_3 = new Paint();
    private final Path h = new Path();
    // Whether the rotation direction is inverted
    private boolean j_2 = false;
    // Direction mode
    private int m = 2;
    // Intrinsic width and height
    private final int i_2;
    // Bar length
    private float d;
    // Arrow head length
    private float c;
    // Arrow shaft length
    private float e;

    public b(Context context) {
        this.a_3.setStyle(Paint.Style.STROKE);
        this.a_3.setStrokeJoin(Paint.Join.MITER);
        this.a_3.setStrokeCap(Paint.Cap.BUTT);
        this.a_3.setAntiAlias(true);
        // With a null attribute set, every value comes from the theme's drawerArrowStyle or,
        // failing that, from the named fallback style.
        TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        a(a.getColor(R.styleable.DrawerArrowToggle_color, 0));
        b(a.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        a(a.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        // Gap, bar length and head length are rounded to whole pixels, but the shaft length is
        // not.
        c((float) Math.round(a.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.i_2 = a.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.d = (float) Math.round(a.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.c = (float) Math.round(a.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.e = a.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        // Must come after the last read from the typed array.
        a.recycle();
    }

    // Linear interpolation from start to end by fraction
    private static float a(float start, float end, float fraction) {
        return ((end - start) * fraction) + start;
    }

    // Sets the bar color
    public void a(int color) {
        if (color != this.a_3.getColor()) {
            this.a_3.setColor(color);
            invalidateSelf();
        }
    }

    // Sets whether the bars spin while animating
    public void a(boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            invalidateSelf();
        }
    }

    // Sets the bar thickness
    public void b(float thickness) {
        if (this.a_3.getStrokeWidth() != thickness) {
            this.a_3.setStrokeWidth(thickness);
            // Cached here so draw reuses it; e.g. thickness 2 gives 2 / 2 * cos 45° ≈ 0.707. A
            // theme thickness of 0 skips this and leaves l at 0, which matches.
            this.l = (float) (thickness / 2.0f * Math.cos(b));
            invalidateSelf();
        }
    }

    // Sets whether the rotation direction is inverted
    public void b(boolean flipped) {
        if (this.j_2 != flipped) {
            this.j_2 = flipped;
            invalidateSelf();
        }
    }

    // Sets the gap between the bars
    public void c(float gapSize) {
        if (gapSize != this.f) {
            this.f = gapSize;
            invalidateSelf();
        }
    }

    // Sets the animation progress
    public void d(float progress) {
        if (this.k != progress) {
            this.k = progress;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        boolean rtl;
        // m defaults to 2, so the default branch normally applies; case 3 takes the opposite
        // branch from the default for the same result of g.
        switch (this.m) {
            case 0:
                rtl = false;
                break;
            case 1:
                rtl = true;
                break;
            case 3:
                if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0) {
                    rtl = true;
                    break;
                }
                rtl = false;
                break;
            default:
                if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1) {
                    rtl = true;
                    break;
                }
                rtl = false;
                break;
        }
        // Diagonal of a square with side c; e.g. c = 8 gives about 11.31.
        float arrowHeadBarLength = (float) Math.sqrt(this.c * this.c * 2.0f);
        float arrowHeadLength = a(this.d, arrowHeadBarLength, this.k);
        float arrowShaftLength = a(this.d, this.e, this.k);
        // Trims this much from each end of the middle bar (twice in total), rising from 0 to l as
        // progress goes to 1.
        float arrowShaftCut = Math.round(a(0.0f, this.l, this.k));
        float rotation = a(0.0f, b, this.k);
        // Spins through 180° over the animation, from -180→0 or 0→180 depending on direction.
        float canvasRotate = a(rtl ? 0.0f : -180.0f, rtl ? 180.0f : 0.0f, this.k);
        // At progress 0 the rotation is 0, so the outer bars lie flat at full bar length; at
        // progress 1 they sit at 45°.
        float arrowWidth = Math.round(arrowHeadLength * Math.cos(rotation));
        float arrowHeight = Math.round(arrowHeadLength * Math.sin(rotation));
        // The path is rebuilt on every draw; rewind clears it for reuse.
        this.h.rewind();
        // Outer bars start one gap plus one thickness from the middle bar and end at -l, so at
        // progress 1 they cross to meet at the arrow point.
        float middleBarSize = a(this.f + this.a_3.getStrokeWidth(), -this.l, this.k);
        float arrowEdge = -arrowShaftLength / 2.0f;
        this.h.moveTo(arrowEdge + arrowShaftCut, 0.0f);
        this.h.rLineTo(arrowShaftLength - arrowShaftCut * 2.0f, 0.0f);
        this.h.moveTo(arrowEdge, middleBarSize);
        this.h.rLineTo(arrowWidth, arrowHeight);
        this.h.moveTo(arrowEdge, -middleBarSize);
        this.h.rLineTo(arrowWidth, -arrowHeight);
        this.h.close();
        // Paired with restore so the translate and rotate do not leak into later drawing on this
        // canvas.
        canvas.save();
        float mBarThickness = this.a_3.getStrokeWidth();
        // The (int) cast and integer /4 then *2 round the spare height down to an even pixel
        // count; e.g. height 24, thickness 2, gap 3: (24 − 6 − 6) = 12 → 12 / 4 * 2 = 6, plus 3 +
        // 3 = 12.
        float yRot = (float) ((float) ((int) (bounds.height() - 3.0f * mBarThickness - this.f * 2.0f) / 4 * 2)
                + (mBarThickness * 1.5 + this.f));
        canvas.translate((float) bounds.centerX(), yRot);
        if (this.g) {
            // XOR with the flip flag reverses the spin direction.
            canvas.rotate((rtl ^ this.j_2 ? -1 : 1) * canvasRotate);
        } else if (rtl) {
            // Without spinning, right-to-left only mirrors the icon.
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.h, this.a_3);
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.i_2;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.i_2;
    }

    @Override
    public int getOpacity() {
        // PixelFormat.TRANSLUCENT, since anti-aliased strokes leave partly transparent pixels.
        return -3;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.a_3.getAlpha()) {
            this.a_3.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.a_3.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
