/*
 * Draws an icon on top of a filled disc surrounded by a stroked ring, and lets callers recolour
 * the disc, the ring and the icon. init builds the two paints from defaults or the CircleStroke
 * attributes, onSizeChanged derives the centre and radii from the view size, and onDraw paints the
 * ring, then the disc, then the image. The public setters change the shared paints and the
 * drawable, then call invalidate() so onDraw repaints with the new values.
 */
package com.galdera.filo.activity.utility.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.galdera.filo.R;

public class CircleImageWithCorner extends AppCompatImageView
{

    private int density = 2;
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 5;
    /**
     * Five dip converted to pixels in init; it only feeds the radius calculations, not the ring's
     * stroke width.
     */
    public int ringWidth;
    /**
     * Read from the circleOffset attribute with a default of 1; it shrinks the disc by twice its
     * value and enlarges the ring by the integer part of value / 2.5.
     */
    private int circleOffset;
    /**
     * Stroke paint for the ring; most setters change its colour, and setColorConnecting gives it a
     * shader.
     */
    private Paint focusPaint;
    private Paint circlePaint;
    private int outerRadius;
    private int ringRadius;
    private int centerX;
    private int centerY;

    public CircleImageWithCorner(Context context)
    {
        super(context);
        init(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Example at 100x100 px with ringWidth 10 and circleOffset 1: ring radius is 35 + (int)
        // 0.4 = 35 and disc radius is (50 - 10) - 2 = 38. The disc is painted second, so it covers
        // any part of the ring inside radius 38.
        canvas.drawCircle(centerX, centerY, ringRadius + (int) (circleOffset / 2.5), focusPaint);
        canvas.drawCircle(centerX, centerY, (outerRadius - ringWidth) - circleOffset * 2, circlePaint);

        // The image is drawn last so it sits above both circles.
        super.onDraw(canvas);
    }

    public CircleImageWithCorner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleImageWithCorner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // Uses the shorter side so both circles fit inside a non-square view.
        outerRadius = Math.min(w, h) / 2;
        // With outerRadius 50 and ringWidth 10 this gives 40 - 5 = 35.
        ringRadius = (outerRadius - ringWidth) - ringWidth / 2;
    }

    /**
     * Tints the ring with a raw ARGB int and replaces the image with a single-colour copy of the
     * resource; the passed drawable only has its colour filter cleared.
     */
    public void setColor(int color, Drawable drawable, int resourceId)
    {
        focusPaint.setColor(color);

        this.clearColorFilter();
        drawable.clearColorFilter();
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), resourceId);

        Drawable iconDrawable = new BitmapDrawable(this.getResources(), bitmap);

        // Each colour row has zeros in its first four columns, so output red, green and blue come
        // only from the fifth, constant column, while the alpha row copies source alpha; every
        // icon pixel takes the same colour but keeps its own transparency.
        float[] matrix = {
                0, 0, 0, 0, (color & 0x00FF0000) / 65535, //R
                0, 0, 0, 0, (color & 0x0000FF00) / 255,   //G
                0, 0, 0, 0, color & 0x000000FF,  //B
                0, 0, 0, 1, 0};
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        iconDrawable.setColorFilter(colorFilter);

        this.setImageDrawable(iconDrawable);
        this.invalidate();
    }

    private void init(Context context, AttributeSet attrs)
    {
        // CENTER_INSIDE centres the icon and only ever scales it down, so the whole icon stays
        // inside the view.
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);
        ringWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PRESSED_RING_WIDTH_DIP, getResources()
                .getDisplayMetrics());
        circleOffset = 1;

        // Stroke width in pixels, taken as a raw integer from the ringWidth attribute without dip
        // conversion.
        int ring_width = 5;


        int circleColor = Color.WHITE;
        // Transparent by default, so without a ringColor attribute the ring stays invisible until
        // a setter colours it.
        int focusPaintColor = Color.TRANSPARENT;

        if (attrs != null)
        {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleStroke);
            ring_width = ta.getInteger(R.styleable.CircleStroke_ringWidth, ring_width);
            circleOffset = ta.getInteger(R.styleable.CircleStroke_circleOffset, circleOffset);
            circleColor = ta.getColor(R.styleable.CircleStroke_circleColor, circleColor);
            focusPaintColor = ta.getColor(R.styleable.CircleStroke_ringColor, focusPaintColor);
            // The TypedArray goes back to the shared pool here and must not be read afterwards.
            ta.recycle();
        }
        focusPaint.setStrokeWidth(ring_width);
        focusPaint.setColor(focusPaintColor);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(circleColor);
    }

    /**
     * bgColor is a colour resource id resolved through ContextCompat; the ring paint is left
     * unchanged and the new icon is shown untinted.
     */
    public void setIconAndColorBg(Context context, int bgColor, int resourceId)
    {

        circlePaint.setColor(ContextCompat.getColor(context, bgColor));

        this.clearColorFilter();

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), resourceId);

        Drawable iconDrawable = new BitmapDrawable(this.getResources(), bitmap);
        this.setImageDrawable(iconDrawable);
        this.invalidate();
    }

    /**
     * All three colours are resource ids. SRC_IN keeps the icon's shape from its alpha and fills
     * that shape with the given colour.
     */
    public void setColor(Context context, int bgColor, int cornerColor, int color, int imageId)
    {

        circlePaint.setColor(ContextCompat.getColor(context, bgColor));
        focusPaint.setColor(ContextCompat.getColor(context, cornerColor));
        this.clearColorFilter();
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), imageId);

        Drawable iconDrawable = new BitmapDrawable(this.getResources(), bitmap);
        int r = (color & 0x00FF0000) / 65535;
        int g = (color & 0x0000FF00) / 255;

        iconDrawable.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);

        this.setImageDrawable(iconDrawable);
        this.invalidate();
    }

    /**
     * Recolours the disc, the ring and the image already shown, instead of loading a new bitmap.
     */
    public void setColorIcon(Context context, int circleColor, int actualColor, int cornerColor)
    {

        circlePaint.setColor(ContextCompat.getColor(context, circleColor));
        this.clearColorFilter();

        // A shader takes precedence over the paint colour, so it is removed first; this undoes
        // setColorConnecting.
        focusPaint.setShader(null);
        focusPaint.setColor(ContextCompat.getColor(context, cornerColor));
        this.clearColorFilter();

        int r = (actualColor & 0x00FF0000) / 65535;
        int g = (actualColor & 0x0000FF00) / 255;
        Drawable drawable = this.getDrawable();
        if (drawable != null)
        {
            // mutate() gives this drawable its own state, so the colour filter does not spread to
            // other drawables loaded from the same resource.
            drawable.mutate();
        }
        int actualCol = ContextCompat.getColor(context, actualColor);
        // Fall back to the generic icon when no image is set yet
        if (drawable == null)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.other);
            drawable = new BitmapDrawable(this.getResources(), bitmap);

        }
        drawable.setColorFilter(actualCol, PorterDuff.Mode.SRC_IN);

        this.setImageDrawable(drawable);

        invalidate();
    }

    /**
     * Only the ring changes: a gradient from white to green along the view's diagonal, mirrored
     * beyond it. It uses the width and height at call time, is not rebuilt on resize, and stays
     * until setColorIcon clears it.
     */
    public void setColorConnecting(Context context, int circleColor, int actualColor, int cornerColor)
    {
        focusPaint.setShader(new LinearGradient(0, 0, this.getWidth(), this.getHeight(), Color.WHITE, ContextCompat.getColor(context, R.color.green_corner),
                Shader.TileMode.MIRROR));
        this.clearColorFilter();
        invalidate();
    }

    /**
     * Recolours only the ring and swaps in an untinted icon; the disc keeps its current colour.
     */
    public void setColorCorner(Context context, int cornerColor, int iconId)
    {
        focusPaint.setColor(ContextCompat.getColor(context, cornerColor));
        this.clearColorFilter();

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), iconId);

        Drawable iconDrawable = new BitmapDrawable(this.getResources(), bitmap);

        this.setImageDrawable(iconDrawable);
        this.invalidate();
    }

    /**
     * Like setColorCorner, but also sets the disc colour.
     */
    public void setColorCornerAndBackground(Context context, int cornerColor, int bgColor, int resourceId)
    {

        circlePaint.setColor(ContextCompat.getColor(context, bgColor));
        focusPaint.setColor(ContextCompat.getColor(context, cornerColor));
        this.clearColorFilter();
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), resourceId);

        Drawable iconDrawable = new BitmapDrawable(this.getResources(), bitmap);
        this.setImageDrawable(iconDrawable);
        this.invalidate();
    }

}
