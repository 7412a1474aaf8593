/*
 * Shows a fixed list of 22 sound tracks on a rotating arc that the user turns with vertical drags
 * and flings. The view always comes to rest on one track. On the first size change the view builds
 * the items once, with three wrap-around copies at each end, so setSoundTracks and setSide must be
 * called before layout. onTouchEvent holds back a single-finger touch as a possible tap. Once it
 * moves more than 5 px, the held event is replayed into handleTouchEvent, which turns the list
 * directly and, on release, either snaps to the nearest track or lets a fling start a decelerating
 * animation. Animation steps are posted to the UI thread. Each chain shares currentRotation and
 * animStartTime and stops when its cancel token is marked.
 */
package com.bratelor.anandaR.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class RotatingMusicList extends View {
    private boolean isRightSided;
    /**
     * Current angle in radians, kept in [0, maxRotation) by animateItems.
     */
    private float currentRotation = 0;
    private float initialRotation = 0;
    /**
     * Full span of the arc, 3.3π radians. It is split into 22 slots of degDelta = 0.15π each.
     */
    private float maxRotation = 0;
    private boolean isRotating;
    private float degDelta;
    private float listRadius;
    /**
     * Radians per pixel of vertical drag, degDelta / width. At a width of 1000 px, one slot needs
     * a 1000 px drag.
     */
    private float rotRat;
    /**
     * Static, so it is shared by every instance. It is the deceleration in radians per second
     * squared: flingList replaces it and endFling restores it from acceleration_original.
     */
    private static float acceleration = 2.5f;
    private static float acceleration_original = 2.5f;
    private int destination = 0;
    private CancelToken cancelToken;
    private long animStartTime;
    private boolean isJoke = false;
    private ArrayList<RotatingListItem> rotatingItems;
    /**
     * Copies added at each end. rotatingItems holds 22 + 6 = 28 items, and track i sits at
     * position i + 3.
     */
    private static final int duplications = 3;
    private static final int TRACK_COUNT = 22;
    /**
     * Set after the first size change that had tracks, so the items are built only once.
     */
    private boolean isScreenSized = false;
    private SoundTrack[] soundTracks;
    private SoundTrack lastSelection = null;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void click(SoundTrack item, boolean isSelected);
    }

    public interface OnSelectionStartedListener {
        void selectionStarted();
    }

    private OnSelectionStartedListener onSelectionStartedListener;

    public interface OnSelectionEndedListener {
        void selectionEnded();
    }

    private OnSelectionEndedListener onSelectionEndedListener;

    public interface OnSelectionChangedListener {
        void selectionChanged(SoundTrack selectedItem);
    }

    public interface OnInitilizationFinished {
        void initFinished(float marginTop);
    }

    private RotatingMusicList.OnInitilizationFinished onInitilizationFinished;
    private RotatingMusicList.OnSelectionChangedListener onSelectionChangedListener;

    private GestureDetector flingDetector;

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Turns fling speed in px/s into rad/s. A swipe up at -2500 px/s gives +2, and
            // animateMove clamps the result to ±5.
            animateMove(-velocityY/1250f);
            return true;
        }
    }

    public SoundTrack[] getSoundTracks() {
        return soundTracks;
    }

    public void setSide(boolean isRightSided) {
        this.isRightSided = isRightSided;
        // The right side starts half a turn (π) round, and onDraw adds the rotation instead of
        // subtracting it.
        initialRotation = this.isRightSided ? (float) Math.PI : 0f;
    }

    public void setSoundTracks(SoundTrack[] soundTracks) {
        // Layout and every index calculation assume exactly TRACK_COUNT tracks.
        if (soundTracks.length != TRACK_COUNT)
            throw new IllegalArgumentException("Track list must have exactly 22 items.");

        this.soundTracks = soundTracks;
    }

    public RotatingMusicList(Context context) {
        super(context);
        init(context);
    }

    public RotatingMusicList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RotatingMusicList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Draws through a software layer instead of hardware acceleration.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        flingDetector = new GestureDetector(getContext(), new FlingListener());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // getIndex returns 0 to 22. Adding the offset gives a list position from 3 to 25, and
        // position 25 is the copy of track 0.
        int index = getIndex() + duplications;
        int selectedId = rotatingItems.get(index).track.id;

        for (RotatingListItem item : rotatingItems) {
            int currentIndex = rotatingItems.indexOf(item);
            // Only the current slot and two on each side are drawn, so at most five items.
            if(Math.abs(currentIndex - index) > 2)
                continue;

            // Copies share an id, so a copy of the selected track is highlighted too. Nothing is
            // highlighted while the list moves.
            item.selected = !isRotating && selectedId == item.track.id;

            item.updateItem(initialRotation + (isRightSided ? 1 : -1) * currentRotation);
            item.drawItem(canvas, isJoke);
        }

        canvas.restore();
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(!isScreenSized) {
            // Returning here leaves isScreenSized false, so a later size change tries to build
            // again.
            if(soundTracks == null)
                return;

            maxRotation = 3.3f * (float) Math.PI;
            degDelta = maxRotation / TRACK_COUNT;

            // Items sit on a circle twice the view width in radius.
            listRadius = w * 2f;
            rotRat = degDelta / w;

            // Tracks are duplicated at both ends so the list wraps around seamlessly
            rotatingItems = new ArrayList<RotatingListItem>();
            // Runs i from -3 to 24, placing each item at angle i·degDelta. Out-of-range indexes
            // wrap, so i = -1 shows track 21 and i = 22 shows track 0.
            for (int i = -duplications; i < (TRACK_COUNT + duplications); i++) {
                int index = i;
                if(index < 0)
                    index += TRACK_COUNT;
                if(index >= TRACK_COUNT)
                    index -= TRACK_COUNT;
                rotatingItems.add(new RotatingListItem(i * degDelta, w, h, isRightSided, listRadius, soundTracks[index]));
            }

            // With no rotation yet, this is position 3, which is track 0.
            int selIdx = getIndex() + duplications;
            lastSelection = rotatingItems.get(selIdx).track;

            if(onInitilizationFinished != null)
                onInitilizationFinished.initFinished(rotatingItems.get(0).getExtraMargin());

            System.gc();
            System.gc();
            System.gc();
        }

        isScreenSized = true;
    }

    private boolean click = false;
    private float downX, downY;
    /**
     * Last position of each pointer by id. Coordinates are stored ×1000 in an integer Point to
     * keep three decimals.
     */
    private SparseArray<Point> pointers = new SparseArray<Point>();
    /**
     * Copy of a down event held back while a tap is still possible. It is obtained, so it must be
     * recycled.
     */
    private MotionEvent downEvent;

    private void updatePointers(MotionEvent event) {
        pointers.clear();
        for (int i = 0; i < event.getPointerCount(); i++) {
            pointers.put(event.getPointerId(i), new Point(Math.round(1000 * event.getX(i)), Math.round(1000 * event.getY(i))));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // While the list moves, tap detection is skipped and every event goes straight to
        // handleTouchEvent.
        if (!isRotating) {

            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (event.getPointerCount() == 1) {
                        click = true;
                        downEvent = MotionEvent.obtain(event);
                        downX = event.getX();
                        downY = event.getY();
                        return true;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    if (click) {
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;

                        double distance = Math.sqrt(dx * dx + dy * dy);
                        // A drift under 5 px keeps the tap possible and swallows the event.
                        if (distance < 5.0) {
                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (click) {
                        // A tap is reported only if the finger never drifted 5 px before lifting.
                        click(event.getX(), event.getY());
                        click = false;

                        downEvent.recycle();
                        downEvent = null;

                        return true;
                    }
                    break;
                default:
                    break;
            }

            // Not a click after all: replay the held down event before this one
            if(click) {
                click = false;

                // Replays the held down event first, so the fling detector sees the whole gesture
                // and pointers has a start point for the next move.
                handleTouchEvent(downEvent);

                downEvent.recycle();
                downEvent = null;
            }
        }

        return handleTouchEvent(event);
    }

    private boolean handleTouchEvent(MotionEvent event) {
        // Every event feeds the detector. On ACTION_UP it returns true for a fling, and
        // FlingListener has already started animateMove.
        final boolean eventHandled = flingDetector.onTouchEvent(event);
        int action = event.getActionMasked();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                isRotating = true;
                if(onSelectionStartedListener != null)
                    onSelectionStartedListener.selectionStarted();
                if(cancelToken != null)
                    cancelToken.canceled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    isRotating = true;
                    if (cancelToken != null)
                        cancelToken.canceled = true;

                    Point last = pointers.get(event.getPointerId(0));
                    if (last != null) {
                        float newY = event.getY(0);
                        // last.y / 1000 restores pixels, and the minus sign makes dragging up
                        // increase rotation. A move from y 500 to 480 gives deltaY 20 and rotates
                        // 20·rotRat radians.
                        float deltaY = -(newY - last.y / 1000f);
                        float velocity = 1f * rotRat * deltaY;
                        animateItems(velocity);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!eventHandled)
                    rotateToIndex(getIndex());

                if(onSelectionEndedListener != null)
                    onSelectionEndedListener.selectionEnded();
                break;
            default:
                break;
        }

        // Records positions after handling, so the next move is measured against this event.
        updatePointers(event);

        return true;
    }

    /**
     * Tests only the five drawn items and stops at the first hit. The flag is true when the hit
     * item is in the centre slot.
     */
    private void click(float x, float y) {
        if(onItemClickListener != null) {
            int index = getIndex() + duplications;

            for(RotatingListItem item : rotatingItems) {
                int currentIndex = rotatingItems.indexOf(item);
                if(Math.abs(currentIndex - index) > 2)
                    continue;

                if(item.isClicked(x, y)) {
                    onItemClickListener.click(item.track, currentIndex == index);
                    break;
                }
            }
        }
    }

    /**
     * Wraps by whole spans. With a span of about 10.367, 10.3 + 0.1 becomes about 0.033.
     */
    private void animateItems(float s) {
        currentRotation += s;
        while (currentRotation >= maxRotation)
            currentRotation -= maxRotation;

        while (currentRotation < 0)
            currentRotation += maxRotation;

        invalidate();
    }

    /**
     * Under constant deceleration a, speed v stops after v/a seconds and covers v²/2a radians.
     * That end point is rounded to a slot, and v is recomputed as √(2a·d) so the motion ends on
     * the slot.
     */
    private void animateMove(float vy) {
        if (vy > 5.0f)
            vy = 5.0f;

        if (vy < -5.0f)
            vy = -5.0f;

        animStartTime = System.currentTimeMillis();
        float acc = -Math.signum(vy) * acceleration;
        // Zero speed gives zero time and distance, so the target is just the nearest slot.
        float time = acc == 0 ? 0 : -vy / acc; //sec

        float dest = vy / 2.0f * time;
        // With vy 3 and a 2.5: t = 1.2 s and the distance is 1.8 rad. Then 1.8 / 10.367 · 22 ≈
        // 3.82, which rounds to slot 4, so newdest ≈ 1.885 and the start speed is ≈ 3.07.
        float target = Math.round((currentRotation + dest) / maxRotation * TRACK_COUNT);
        float newdest = target / TRACK_COUNT * maxRotation - currentRotation;
        vy = Math.signum(newdest) * (float) Math.sqrt(Math.abs(newdest * 2.0f * acceleration));
        // Only destination is wrapped. newdest uses the unwrapped target, so the motion may cross
        // the seam and animateItems wraps it.
        destination = (int) target;
        while (destination < 0)
            destination += TRACK_COUNT;

        while (destination >= TRACK_COUNT)
            destination -= TRACK_COUNT;

        final float nvy = vy;
        // Marks the old chain so its next step stops.
        if (cancelToken != null) {
            cancelToken.canceled = true;
        }
        cancelToken = new CancelToken();
        final CancelToken ct = cancelToken;
        post(new Runnable() {
            @Override
            public void run() {
                stepAnimation(nvy, ct);
            }
        });
    }

    private int getIndex() {
        // Returns 0 to 22. The result is 22 when the rotation is within half a slot of
        // maxRotation.
        return Math.round(currentRotation / maxRotation * TRACK_COUNT);
    }

    private void rotateToIndex(int index) {
        animStartTime = System.currentTimeMillis();

        float newdest = index / (float) TRACK_COUNT * maxRotation - currentRotation;
        // Takes the shorter way round. From slot 20 to slot 1 is -19 slots, which is beyond -11,
        // so 22 is added and the list turns +3 slots.
        if (newdest > maxRotation / 2.0f) {
            newdest -= maxRotation;
        } else if (newdest < -maxRotation / 2.0f) {
            newdest += maxRotation;
        }
        // The start speed that decelerates to zero exactly after newdest radians.
        final float nvy = Math.signum(newdest) * (float) Math.sqrt(Math.abs(newdest * 2.0f * acceleration));
        destination = index;

        if (cancelToken != null) {
            cancelToken.canceled = true;
        }

        cancelToken = new CancelToken();
        final CancelToken ct = cancelToken;
        post(new Runnable() {
            @Override
            public void run() {
                stepAnimation(nvy, ct);
            }
        });
    }

	/**
	 * The speed goes to animateMove unchanged, so it is clamped to ±5. The new acceleration and
	 * isJoke stay until endFling.
	 */
	public void flingList(float velocitY, float accel) {
        isJoke = true;
        acceleration = accel;
		animateMove(velocitY);
	}

    public void endFling() {
        isJoke = false;
        acceleration = acceleration_original;
    }

    public void rotateToItem(SoundTrack track) {
            int index = -1;
            for (int i = 0; i < soundTracks.length; i++) {
                // SoundTrack has no equals of its own, so this matches the same object only. If no
                // track matches, nothing happens.
                if (soundTracks[i].equals(track)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0)
                rotateToIndex(index);
    }

	private void stepAnimation(float vy, CancelToken token) {
		if (!token.canceled) {
			// Seconds since the previous step. Steps are timed by the clock, not by frame count.
			final float delta = 0.001f * (System.currentTimeMillis() - animStartTime);
			animStartTime = System.currentTimeMillis();

			float acc = -Math.signum(vy) * acceleration;
			final float dvy = acc * delta;

			// Keeps stepping until one more deceleration step would reverse the direction. The
			// list then stops where it is, and the selection is whatever slot it rounds to.
			if(Math.abs(dvy) < Math.abs(vy)) {
				final float nvy = vy + dvy;
				float rotDelta = nvy * delta;
				animateItems(rotDelta);
				// A touch or a new animation may have marked the token, and then the chain ends
				// here.
				if (!token.canceled) {
					post(new Runnable() {
						@Override
						public void run() {
							stepAnimation(nvy, token);
						}
					});
				}
			} else {
                SoundTrack track = rotatingItems.get(getIndex() + duplications).track;

                if(onSelectionChangedListener != null) {
                    onSelectionChangedListener.selectionChanged(track);
                    Log.v("SelectionChanged", "" + track.id);
                }

                lastSelection = track;
				isRotating = false;
				invalidate();
			}
		}
	}

    /**
     * Each animation chain holds its own token. Marking an old token stops only that chain and
     * leaves the newer one running.
     */
    private class CancelToken {
        public boolean canceled = false;
    }

    public RotatingMusicList.OnInitilizationFinished getOnInitilizationFinished() {
        return onInitilizationFinished;
    }

    /**
     * Sets the listener that onSizeChanged calls once with the first item's extra margin.
     */
    public void setOnInitilizationChangedListener(RotatingMusicList.OnInitilizationFinished onInitilizationFinished) {
        this.onInitilizationFinished = onInitilizationFinished;
    }

    public RotatingMusicList.OnSelectionChangedListener getOnSelectionChangedListener() {
        return onSelectionChangedListener;
    }

    public void setOnSelectionChangedListener(RotatingMusicList.OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    public RotatingMusicList.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Plain click listeners are ignored; clicks go to the OnItemClickListener
    }

    public void setOnItemClickListener(RotatingMusicList.OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    public RotatingMusicList.OnSelectionStartedListener getOnSelectionStartedListener() {
        return onSelectionStartedListener;
    }

    public void setOnSelectionStartedListener(final RotatingMusicList.OnSelectionStartedListener l) {
        this.onSelectionStartedListener = l;
    }

    public RotatingMusicList.OnSelectionEndedListener getOnSelectionEndedListener() {
        return onSelectionEndedListener;
    }

    public void setOnSelectionEndedListener(RotatingMusicList.OnSelectionEndedListener l) {
        this.onSelectionEndedListener = l;
    }

    public SoundTrack getLastSelectionedTrack() {
        // Null until the items are built. It is updated when an animation comes to rest.
        return lastSelection;
    }
}
