/*
 * A TextView that reads two custom XML attributes from its styleable set: a font asset path, which
 * is loaded from the app's assets and applied as the typeface, and an underline flag, which is
 * added to the paint flags. Both constructors that take attributes run the font step and then the
 * underline step; the context-only constructor applies neither. After each text change it posts a
 * layout request, so the request runs on a later pass of the message queue.
 */
package com.bratelor.common;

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

    public ExtendedFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setCustomFont(context, attrs);
        setTextUnderline(context, attrs);
    }

    public ExtendedFontTextView(Context ctx)
    {
        super(ctx);
    }

    @Override
    public boolean isInEditMode() {
        return super.isInEditMode();
    }

    private void setTextUnderline(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExtendedFontTextView);
        // Index 1 of the styleable holds the underline flag; it defaults to false when the
        // attribute is absent.
        boolean isUnderline = typedArray.getBoolean(1, false);
        if(isUnderline){
            // OR-ing keeps the existing paint flags and adds only the underline.
            this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        // Recycling hands the TypedArray back to the framework, so it must come after the last
        // read.
        typedArray.recycle();
    }


    /**
     * Loads one fixed font from the app's assets; on failure it logs and returns null, so callers
     * must handle a null typeface.
     */
    public static Typeface getMLSBTypeFace(Context ctx){
        String font = "fonts/museoSans.otf";
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), font);
        } catch (Exception e) {
            Log.e("TextView", "Could not get typeface: " + e.getMessage());
        }
        return tf;
    }

    private void setCustomFont(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ExtendedFontTextView);
        // Index 0 holds the font asset path; it is null when the attribute is unset, and the
        // current typeface then stays.
        String customFont = typedArray.getString(0);
        if (customFont != null) {
            setCustomFont(context, customFont);
        }

        typedArray.recycle();
    }

    /**
     * On success it applies the typeface and returns true; on any exception it logs, keeps the
     * current typeface and returns false.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e("TextView", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Even with a zero delay, the layout request waits until the current message finishes, so
        // it runs after the new text is set.
        postDelayed(new Runnable() {
            @Override
            public void run()
            {
                requestLayout();
            }
        }, 0L);
    }
}
