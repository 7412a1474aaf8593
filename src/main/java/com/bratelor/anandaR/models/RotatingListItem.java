package com.bratelor.anandaR.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bratelor.anandaR.R;
import com.bratelor.anandaR.helper.Helper;

/**
 * Item for the rotating list! Supports to draw themselves.
 */
public class RotatingListItem {

	/**
	 * Static paints are shared by every item. drawItem resets their stroke widths on each call
	 * because radius differs per item.
	 */
	private static final Paint WhiteStrokePaint = new Paint();
	private static final Paint AlphaPaint = new Paint(); // Used for tracks not yet purchased or downloaded.
	private static final Paint BlueStrokePaint = new Paint();
	private static final Paint TextPaint = new Paint();

	private float leftSideExtraMargin; // The bitmap should be shifted to this direction in the left side this much.
    float
			width,
			height,
			radius,
			originX,
			originY,
			listRadius;

    float
			rotationAngle,
			centerY,
			centerX;

	Bitmap bitmap;
    SoundTrack track;
    boolean
            isRightSided, // side of the screen.
            selected;

	private static final float CircleFillRatio = 0.8f; // Where the circle (bitmap/thumbnail) is drawn within the item bitmap. Value is a ratio of the item's width.
	static {
		WhiteStrokePaint.setARGB(255, 255, 255, 255);
		WhiteStrokePaint.setStyle(Paint.Style.STROKE);
		WhiteStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		BlueStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		BlueStrokePaint.setARGB(255, 42, 180, 203);
		BlueStrokePaint.setStyle(android.graphics.Paint.Style.STROKE);
		TextPaint.setARGB(255, 255, 255, 255);
		TextPaint.setTextAlign(Paint.Align.CENTER);
		// 76.5 rounds to 77, about 30% opacity.
		AlphaPaint.setAlpha(Math.round(76.5f)); // alpha is 0 - 255 in integers. 255 is fully visible opaque.
	}

	/**
	 * Creates a rotating list item.
	 * @param pAngle
	 * @param pWidth the item's width.
	 * @param pHeight the item's height.
	 * @param pIsRightSided
	 * @param pRotationgListRadius
	 * @param track
	 */
	public RotatingListItem( float pAngle, float pWidth, float pHeight, boolean pIsRightSided,
			float pRotationgListRadius, SoundTrack track ) {
		// The circle only occupies the item's width ratio defined by CircleFillRatio, so the radius of the circle is less than
		// half the width of the item.
		width = pWidth;
		height = pHeight;
		// A width of 200 gives a radius of 200 / 2 * 0.8 = 80.
		radius = width / 2 * CircleFillRatio;
		// This is the circle in rotating list where the bitmap in the center of this item will rotate around.
		// xmult relates to one side of the circle, it will be negative if its on the left side.
		final int xmult = pIsRightSided ? 1 : -1;
		// radius / CircleFillRatio equals width / 2. A right-side item with list radius 500 and
		// radius 80 gets 500 - 12.5 + 100 = 587.5.
		originX = xmult * ( pRotationgListRadius - radius / 6.4f ) + radius / CircleFillRatio;
		originY = pHeight / 2;
		// Positive height / 8 on the left side and negative on the right.
		leftSideExtraMargin = ( pIsRightSided ? -1 : 1 ) * pHeight / 8;
		listRadius = pRotationgListRadius;
		isRightSided = pIsRightSided;
		rotationAngle = pAngle;
		int bitmapWidth = Math.round( width * CircleFillRatio );

		this.track = track;
		Context context = Helper.getHelper().getContext();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding at half size cuts memory; the bitmap is rescaled to bitmapWidth afterwards
		// anyway.
		options.inSampleSize = 2; // down sample it to 1/2 size along each axis.
		options.inMutable = true;
		// Every track needs a matching drawable, e.g. thumb_voice_track5 for voice track 5.
		final Bitmap bitmapRaw = BitmapFactory.decodeResource( context.getResources(),
				context.getResources().getIdentifier( (track.isMusicType ? "thumb_music_track" : "thumb_voice_track" )+
						track.id, "drawable", context.getPackageName() ),
				options );

		bitmap = Bitmap.createScaledBitmap( bitmapRaw, bitmapWidth, bitmapWidth, false );
		// createScaledBitmap can return its source, so the raw bitmap is recycled only when it is
		// a different object.
		if (bitmap != bitmapRaw && bitmapRaw != null && !bitmapRaw.isRecycled()) {
			bitmapRaw.recycle();
		}
	}

    /**
     * Draws this item.
     * @param pCanvas The bitmap canvas to draw on.
     */
	public void drawItem( Canvas pCanvas, boolean joke ) {
		// With radius 80 the white ring is 4 wide and the blue one 8. When joke is true, only the
		// thumbnail is drawn.
		float strokeWidth = radius / 20;
		WhiteStrokePaint.setStrokeWidth(strokeWidth);
		BlueStrokePaint.setStrokeWidth(strokeWidth * 2);


		if (!bitmap.isRecycled()) {
			pCanvas.drawBitmap( bitmap, centerX - radius, centerY - radius,
					track.isPurchased() && track.isDownloaded ? WhiteStrokePaint : AlphaPaint );
		}

		if (selected) {
			if (!joke) {
				// The blue ring sits one stroke width outside the thumbnail.
				pCanvas.drawCircle( centerX, centerY, radius + strokeWidth, BlueStrokePaint );
				if (!track.isPurchased()) {
					Bitmap lock = BitmapFactory.decodeResource(
							Helper.getHelper().getContext().getResources(),
							R.drawable.lock );
					// With radius 80 the lock is about 33 px, drawn above the centre with the
					// label below.
					float lockSize = radius / 2.4f;
					lock = Bitmap.createScaledBitmap(lock, (int) lockSize,
							(int) lockSize, false);
					pCanvas.drawBitmap(lock, centerX - lockSize / 2, centerY - lockSize, null);
					TextPaint.setTextSize(radius / 3.2f);
					pCanvas.drawText(Helper.getHelper().getContext().getString(R.string.locked)
							, centerX, centerY + radius / 2.5f, TextPaint);

				} else if (!track.isDownloaded && track.isPurchased()) {
					Resources res = Helper.getHelper().getContext().getResources();
					TextPaint.setTextSize(radius / 3);

					// Which texts appear depends on the side: the right side shows the
					// notDownloaded labels, the left side the free and download texts.
					pCanvas.drawText(res.getString(isRightSided
									? R.string.notDownloaded_1_label : R.string.freeText),
							centerX, centerY - radius / 8, TextPaint);
					TextPaint.setTextSize(radius / 3.6f);
					pCanvas.drawText(res.getString(isRightSided
									? R.string.notDownloaded_2_label : R.string.downloadText),
							centerX, centerY + radius / 2.5f, TextPaint);
				}
			}
		} else {
			if (!joke) {
				// Half the stroke width beyond the radius places the ring's inner edge on the
				// thumbnail's edge.
				pCanvas.drawCircle(centerX, centerY, radius + strokeWidth / 2,
						WhiteStrokePaint);
			}
		}

	}

    /**
     * Update the position of this item based on new angle. Call this before draw item.
     * @param pAngle new angle
     */
    public void updateItem( float pAngle ) {
    	// The sign flips mirror the angle for left-side items. At rotationAngle 0 and pAngle 0,
    	// the centre is (originX + listRadius, originY).
    	final int xmult = isRightSided ? -1 : 1;
    	final int ymult = !isRightSided ? 1 : -1;
    	centerY = (float) Math.sin( ymult * rotationAngle + pAngle ) * listRadius + originY;
    	centerX = (float) Math.cos( xmult * rotationAngle + pAngle ) * listRadius + originX;
    }

    /**
     * Determines if this item is clicked, using a closed form formula using radius and center position.
     * @param pClickX x position of the click (same axis as coordinate of the whole screen).
     * @param pClickY y position of the click.
     * @return <i>boolean</i> True if the given point is inside this item. False otherwise.
     */
    public boolean isClicked( float pClickX, float pClickY ) {
    	float dx = pClickX - centerX;
    	float dy = pClickY - centerY;
    	// Strict comparison, so a point exactly on the edge misses. The hit area excludes the ring
    	// stroke.
    	return Math.sqrt( dx * dx + dy * dy ) < radius;
    }

	public float  getExtraMargin() {return leftSideExtraMargin;}
}
