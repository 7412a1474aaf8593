/*
 * An ImageView that keeps its height equal to its width divided by a target ratio, and that shows
 * its last image again when it is reattached to a window. Each setImageDrawable or setImageBitmap
 * call keeps a weak reference to the image it receives and drops the reference to the other kind.
 * Detaching clears the displayed image while lockRefs is set, so the saved references survive.
 * Attaching sets the image again from whichever reference is still held.
 */
package com.bratelor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class FixedRatioImageView extends ImageView {

    /**
     * Width over height; the default 1.0 gives a square view, and zero turns off resizing.
     */
    private double targetRatio = 1.0;
    private WeakReference<Bitmap> lastBitmap;
    private WeakReference<Drawable> lastDrawable;
    /**
     * True only during onDetachedFromWindow, so the clearing calls made there leave the saved
     * references alone.
     */
    private boolean lockRefs = false;



    public FixedRatioImageView(Context context) {
        super(context);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (targetRatio != 0) {
            // Example: width 300 with ratio 1.5 gives height 200; the cast truncates any fraction.
            final int newHeight = (int) (w / targetRatio);
            // The layout params are changed in a posted runnable rather than directly inside this
            // size callback.
            post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = newHeight;
                    requestLayout();
                }
            });
        }
    }

    public double getTargetRatio() {
        return targetRatio;
    }

    /**
     * A new ratio takes effect only at the next size change; it does not resize the view now.
     */
    public void setTargetRatio(double targetRatio) {
        this.targetRatio = targetRatio;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("ImageView", "ATTACHED: " + this.hashCode());
        // The drawable wins over the bitmap; if its referent was collected, get() returns null,
        // and setting null then also clears the saved reference.
        if (lastDrawable != null) {
            Drawable d = lastDrawable.get();
            setImageDrawable(d);
        } else if (lastBitmap != null) {
            Bitmap b = lastBitmap.get();
            setImageBitmap(b);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        lockRefs = true;
        // These nulling calls rely on lockRefs being true, otherwise they would drop the
        // references that onAttachedToWindow restores.
        setImageBitmap(null);
        setImageDrawable(null);
        super.onDetachedFromWindow();
        lockRefs = false;
        Log.d("ImageView", "DETACHED: " + this.hashCode());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (!lockRefs) {
            if (lastDrawable != null) {
                lastDrawable.clear();
                lastDrawable = null;
            }
            if (drawable != null) {
                lastDrawable = new WeakReference<Drawable>(drawable);
                Log.d("TAG", "Saved D: " + this.hashCode() + ", " + drawable.hashCode());
            }
            // Any saved bitmap is dropped, since the drawable just set replaces it.
            if (lastBitmap != null) {
                lastBitmap.clear();
                lastBitmap = null;
            }
        }
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (!lockRefs) {
            if (lastBitmap != null) {
                lastBitmap.clear();
                lastBitmap = null;
            }
            if (bm != null) {
                lastBitmap = new WeakReference<Bitmap>(bm);
                Log.d("TAG", "Saved B: " + this.hashCode() + ", " + bm.hashCode());
            }
            // Any saved drawable is dropped, since the bitmap just set replaces it.
            if (lastDrawable != null) {
                lastDrawable.clear();
                lastDrawable = null;
            }
        }
    }

}
