/*
 * A touch View that reveals one bitmap over another. Strokes are drawn into a private mutable copy
 * of the photo with a paint whose shader samples either the processed bitmap or the photo, and
 * onDraw only copies that bitmap to the screen. setBackgroundBitmap must come first, since it
 * creates the copy and its canvas; until then touches paint nothing. setProcessedBitmap, the two
 * mode switches and setBrushWidth only change the paint. release drops every reference.
 */
package com.valberex.sketch.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the photo at 1:1 with the finger strokes over it. A stroke shows the black-and-white copy
 * (sketch mode) or the photo (normal mode) at the same pixels, so touch coordinates are picture
 * pixels.
 */
public class Paintwork extends View {
    /**
     * The photo as handed in, never drawn on, so reset and normal mode can always read the
     * untouched pixels.
     */
    private Bitmap backgroundBitmap;
    private Bitmap processedBitmap;
    /** The photo with every stroke so far; reset copies the photo back into it. */
    private Bitmap strokesBitmap;
    private Canvas strokesCanvas;
    /**
     * One paint for every stroke. Round caps make a touch that doesn't move into a dot, and round
     * joins keep the corners of a path smooth.
     */
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean sketchMode = true;
    private float lastX;
    private float lastY;

    public Paintwork(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        // A mutable ARGB_8888 copy, so strokes never touch the caller's bitmap. Setting a new
        // background starts over with no strokes.
        strokesBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        strokesCanvas = new Canvas(strokesBitmap);
        // The shader is rebuilt because in normal mode it samples this bitmap.
        updateShader();
        invalidate();
    }

    public void setProcessedBitmap(Bitmap bitmap) {
        processedBitmap = bitmap;
        updateShader();
    }

    public void setBrushWidth(int width) {
        brushPaint.setStrokeWidth(width);
    }

    public void switchToNormalMode() {
        sketchMode = false;
        updateShader();
    }

    public void switchToSketchMode() {
        sketchMode = true;
        updateShader();
    }

    public void reset() {
        if (strokesCanvas != null) {
            // Drawing the untouched photo over the copy wipes every stroke without allocating a
            // new bitmap.
            strokesCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
            invalidate();
        }
    }

    /**
     * Frees the view's own bitmap; the ones handed in belong to the caller.
     */
    public void release() {
        if (strokesBitmap != null)
            strokesBitmap.recycle();
        strokesBitmap = null;
        strokesCanvas = null;
        backgroundBitmap = null;
        processedBitmap = null;
        brushPaint.setShader(null);
    }

    /**
     * Until the black-and-white copy arrives the shader is null, and sketch strokes paint nothing.
     */
    private void updateShader() {
        Bitmap source = sketchMode ? processedBitmap : backgroundBitmap;
        // CLAMP repeats the edge pixels outside the source, so a stroke past the picture's edge
        // takes the nearest border colour.
        brushPaint.setShader(source == null ? null
                : new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // Falls through: a touch that doesn't move still paints a round dot.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Without a shader nothing is drawn, but lastX and lastY still follow the finger,
                // so the next segment starts where the finger really is.
                if (strokesCanvas != null && brushPaint.getShader() != null) {
                    // Each event draws the segment from the previous point, so DOWN, MOVE, UP
                    // leaves one joined line; on DOWN the segment has zero length.
                    strokesCanvas.drawLine(lastX, lastY, x, y, brushPaint);
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
        }
        // Other actions, such as CANCEL, go to the default View handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn at 0,0 with no scaling, so one view pixel is one picture pixel.
        if (strokesBitmap != null)
            canvas.drawBitmap(strokesBitmap, 0, 0, null);
    }
}
