/*
 * A TextView that reads two custom XML attributes, a font asset path at index 0 and an underline
 * flag at index 1, and applies them when inflated from a layout. Fonts are loaded from the app's
 * assets with Typeface.createFromAsset, and a load failure is logged and leaves the current
 * typeface. Every setText call also queues a layout request on the view's message queue.
 */
package com.bratelor.anandaR.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.bratelor.anandaR.R;

public class ExtendedFontTextView extends TextView {
    public ExtendedFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        setTextUnderline(context, attrs);
    }

    public ExtendedFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        setTextUnderline(context, attrs);
    }

    /**
     * Built from code with no attribute set, so no custom font or underline is applied here;
     * setCustomFont(Context, String) can be called afterwards instead.
     */
    public ExtendedFontTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isInEditMode() {
        return super.isInEditMode();
    }

    private void setTextUnderline(Context context, AttributeSet attrs) {
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.ExtendedFontTextView);
        // attribute index 1: underline flag
        boolean isUnderline = a.getBoolean(1, false);

        if (isUnderline) {
            // OR-ing keeps the existing paint flags, such as anti-aliasing, and only adds the
            // underline bit.
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        a.recycle();
    }

    /**
     * Loads the MuseoSans font from the assets.
     */
    public static Typeface getMLSBTypeFace(Context ctx) {
        // Returns null when the asset can't be loaded, so callers must handle a null typeface.
        Typeface tf = null;
        String asset = "fonts/museoSans.otf";

        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TextView.class.getSimpleName(), "Could not get typeface: " + e.getMessage());
        }
        return tf;
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.ExtendedFontTextView);
        // attribute index 0: font asset path
        String customFont = a.getString(0);
        if (customFont != null) {
            setCustomFont(context, customFont);
        }
        a.recycle();
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TextView.class.getSimpleName(), "Could not get typeface: " + e.getMessage());
            // On failure the view keeps its current typeface and the caller gets false.
            return false;
        }

        setTypeface(tf);
        return true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // Request layout update on next thread cycle (0 ms)
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        }, 0);
    }
}
