package com.dramevik.efio2meter.activity;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This wraps a GestureDetector and forwards scroll, tap and double tap to a SimpleGestureListener.
 * It also replays a decaying fling after release.
 */
public class GestFilter extends GestureDetector.SimpleOnGestureListener
{
    private static final String TAG = "GestFilter";

    // public constants for mode parameter
    public static final int eModeTrans = 0;
    public static final int eModeSolid = 1;
    public static final int eModeDynamic = 2;
    private int MinDist = cMinDist, MaxDist = cMaxDist;

    // direction identifier to detect
    public static final int eDirUp = 1;
    public static final int eDirDown = 2;
    public static final int eDirLeft = 3;
    public static final int eDirRight = 4;

    // marker action for a single tap that is dispatched again to the activity
    private static final int eActionFake = -13;

    private final Activity Context;
    private final SimpleGestureListener Listener;
    private final View ManagedView;
    private final GestureDetector Detector;
   private boolean Run = true;
   private boolean Tap = false;
   private PointF Point0 = new PointF();
   private PointF Point1 = new PointF();
   private PointF Point2 = new PointF();
    private float Xvelo = 0;
    private PointF PointD = new PointF();

    // user preferences
    private int MinVelo = cMinVelo, Mode = eModeDynamic;
    private static final int cMinDist = 100, cMaxDist = 750, cMinVelo = 50;

    interface SimpleGestureListener
    {
        void onScroll(PointF pt1, PointF pt2);

        void onSingleTap();

        void onDoubleTap();
   } // SimpleGestureListener

    public GestFilter(Activity context, View view, SimpleGestureListener sgl) {
        // save the parameters in the member variables
        this.Context = context;
        this.ManagedView = view;
        this.Detector = new GestureDetector(context, this);
        this.Listener= sgl;
    } // GestFilter

    public void onTouchEvent(final MotionEvent event) {
        if (Run) {
            PointF newPt = new PointF(event.getX(), event.getY());

            // distance moved since the previous touch event
            float xDiff = Math.abs(Point0.x - newPt.x);
            float yDiff = Math.abs(Point0.y - newPt.y);


            Point0 = newPt;

            // When the movement is more horizontal than vertical, the parent is told not to
            // intercept, so the swipe stays with this view.
            if (ManagedView != null && xDiff > yDiff) {
                ManagedView.getParent().requestDisallowInterceptTouchEvent(true);
            }

            // The mask strips the pointer index bits, so multi-touch actions still match
            // ACTION_UP.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_UP: {
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // Its one task ends the timer, so its thread ends with the fling.
                            t.cancel();
                            // The fling only runs when the last scroll's x velocity reached
                            // MinVelo. Each step scales the step by .85 until |x| is at most 1, so
                            // a 20 px step gives about 19 calls, and moves Point2 on by it. These
                            // calls reach the listener on the Timer thread.
                            if (Math.abs(Xvelo) < MinVelo)
                                return;
                            while (Math.abs(PointD.x) > 1) {
                                // decelerate the fling step by step
                                PointD.x *= .85;
                                PointD.y *= .85;
                                PointF newPt = Point2 = new PointF(Point2.x + PointD.x, Point2.y + PointD.y);
                                Listener.onScroll(Point1, newPt);
                                Log.i(TAG, String.format("fling %1.0f", newPt.x));
                            }
                        }
                    }, 0);
                }
            }

            // call the handler in the android SDK
            boolean DoProcess = Detector.onTouchEvent(event);

            // if the action is not directly used stop processing when solid mode is chosen
            if (Mode == eModeSolid) {
                // The action is changed in the event itself, so the caller sees a cancelled event
                // after this returns.
                event.setAction(MotionEvent.ACTION_CANCEL);
            } else if (Mode == eModeDynamic) {
                // in dynamic mode and if no gesture was detected we process the original event
                if (event.getAction() == eActionFake) {
                    // This is the tap re-dispatched by onSingleTapConfirmed. It goes on as a plain
                    // ACTION_UP.
                    event.setAction(MotionEvent.ACTION_UP);
                } else {
                    if (DoProcess) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    } else if (Tap) {
                        // prepare to perfrom the action intended for a tap
                        event.setAction(MotionEvent.ACTION_DOWN);
                        Tap = false;
                    } // fi
                }
                // fi
            }
            // fi
        } // fi enabled
    } // onTouchEvent

    public void setMode(int m) {
        this.Mode = m;
    }

    public int getMode() {
        return Mode;
    }

    public void setEnabled(boolean stat) {
        this.Run = stat;
    }

    public void setMaxDist(int dist) {
        this.MaxDist = dist;
    }

    public void setMinDist(int dist) {
        this.MinDist = dist;
    }

    public void setMinVelo(int velo) {
        this.MinVelo = velo;
    }

    public int getMaxDist() {
        return MaxDist;
    }

    public int getMinDist() {
        return MinDist;
    }

    public int getMinVelo() {
        return MinVelo;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float xvelo, float yvelo)
    {
        // This is computed from the old Point2 before it is overwritten, so it holds the last
        // scroll step in the finger's direction. For example, an old x of 100 and a new x of 80
        // give -20.
        PointD = new PointF(e2.getX() - Point2.x, e2.getY() - Point2.y);
        Point1 = new PointF(e1.getX(), e1.getY());
        Point2 = new PointF(e2.getX(), e2.getY());
        Xvelo = xvelo;
        Listener.onScroll(Point1, Point2);

        return true;
    } // onScroll

    public boolean onSingleTapUp(MotionEvent e) {
        Tap = true;
        // Returning false leaves the event unconsumed. The Tap flag is read and cleared in
        // onTouchEvent.
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        Listener.onDoubleTap();
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        // consume all events within a double tap
        return true;
    } // onDoubleTapEvent

    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (Mode == eModeDynamic) {
            // fill the event with the ficticious original event
            e.setAction(eActionFake);
            Context.dispatchTouchEvent(e);
            Listener.onSingleTap();
        } // fi

        return false;
    } // onSingleTapConfirmed
} // GestFilter
