/*
 * Builds, shows, drags and removes a floating overlay button, and exposes the resumed activity. A
 * Builder collects size, position, animation, drag and detail-screen settings. Its show replaces
 * the single static instance and adds that instance's view, and dismiss removes the view. init
 * registers lifecycle callbacks that record the resumed activity and hide the button on the detail
 * screen when the builder asks for that. The touch listener moves the window by rewriting its
 * layout params, and a long click opens the detail screen, whose list reads getAdapter.
 */
package com.netease.mobidroid.floatwindow;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.mobidroid.abtest.ExperimentVarAdapter;

/**
 * A button floating over the app's screens in an overlay window, which needs the overlay
 * permission. A click goes to the listener, a long click opens the detail screen, which shows the
 * adapter; the button may be dragged, and a sticky one slides to the nearer side when let go.
 */
public class FloatWindowManager implements View.OnTouchListener {
    /**
     * Set by the first init; a non-null value makes later init calls return early.
     */
    private static Application application;
    /**
     * The activity between its resume and its pause, or null, written by the lifecycle callbacks
     * on the main thread.
     */
    private static Activity resumed;
    /**
     * The latest manager built by Builder.show; each show replaces it, so dismiss and getInstance
     * reach only the newest button.
     */
    private static FloatWindowManager instance;

    private final Builder builder;
    private final WindowManager windowManager;
    /**
     * One params object for the window's whole life; dragging and sliding change its x and y and
     * push the change with updateViewLayout.
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final TextView view;
    /**
     * Keeps the view from being added twice, or removed when it isn't attached.
     */
    private boolean shown;
    /**
     * The finger's position at ACTION_DOWN, in raw screen coordinates.
     */
    private float downX, downY;
    /**
     * The window's offset at ACTION_DOWN; each move adds the finger's travel to these values.
     */
    private int startX, startY;

    /**
     * Follows the resumed screen from here on, for the screen sharer and the detail screen's rule.
     */
    public static void init(Context context) {
        // A second registration would add another set of callbacks, so only the first call does
        // anything.
        if (application != null) {
            return;
        }
        application = (Application) context.getApplicationContext();
        // The callbacks are registered on the Application, so they hear every activity of the app.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = activity;
                if (instance != null) {
                    // Hides the button only when the resumed screen is exactly the detail class
                    // and the builder said not to show over it. Any other screen makes it visible
                    // again, for example after backing out of the detail screen.
                    instance.view.setVisibility(activity.getClass() == instance.builder.detailActivity
                            && !instance.builder.shownOnDetail ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The check keeps the pause of an older activity from clearing a newer one that is
                // already recorded.
                if (resumed == activity) {
                    resumed = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getResumedActivity() {
        return resumed;
    }

    /**
     * Null until a Builder.show has run.
     */
    public static FloatWindowManager getInstance() {
        return instance;
    }

    public static void dismiss() {
        // Does nothing when no button is shown; afterwards, show on the same instance can add the
        // view again.
        if (instance != null && instance.shown) {
            instance.windowManager.removeView(instance.view);
            instance.shown = false;
        }
    }

    /**
     * Entry point: configure the returned Builder, then call its show.
     */
    public static Builder with(Context context) {
        return new Builder(context);
    }

    private FloatWindowManager(final Builder builder) {
        this.builder = builder;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        // The overlay uses TYPE_APPLICATION_OVERLAY from Android O on, and TYPE_PHONE below it.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input keeps going to the app's own windows under the button.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.width = builder.width;
        params.height = builder.height;
        // TOP is always added, so y counts down from the top edge; the horizontal part comes from
        // the builder's gravity.
        params.gravity = builder.gravity | Gravity.TOP;
        params.x = builder.x;
        params.y = builder.y;
        view = new TextView(builder.context);
        view.setText("AB");
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        view.setOnTouchListener(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, here and in show, so the builder
                // needs one set.
                builder.listener.onClick();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // NEW_TASK is needed because the builder's context may not be an activity.
                builder.context.startActivity(new Intent(builder.context, builder.detailActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
    }

    public ExperimentVarAdapter getAdapter() {
        // Read by the detail screen's list; null if the builder set no adapter.
        return builder.adapter;
    }

    /**
     * Without the overlay permission the listener hears of it and nothing shows. The button grows
     * from the start scale to the end scale, at those fractions of the animation.
     */
    public void show() {
        if (shown) {
            // A second show on the same instance does nothing.
            return;
        }
        // Settings.canDrawOverlays exists from Android M on, so earlier versions go straight to
        // adding the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(builder.context)) {
            builder.listener.onPermissionDenied();
            return;
        }
        windowManager.addView(view, params);
        shown = true;
        // Keyframe positions are fractions of the animation, so the int positions mean something
        // only as 0 and 1. For example, setStartScale(0, 0f) and setEndScale(1, 1f) grow the
        // button from nothing to full size.
        Keyframe[] scale = {Keyframe.ofFloat(builder.startPosition, builder.startScale),
                Keyframe.ofFloat(builder.endPosition, builder.endScale)};
        // The same keyframes drive both X and Y scale, so the button keeps its shape while it
        // grows.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofKeyframe(View.SCALE_X, scale), PropertyValuesHolder.ofKeyframe(View.SCALE_Y, scale));
        animate(animator);
    }

    private void animate(ValueAnimator animator) {
        // Shared by the grow animation and the sticky slide, so both take the builder's duration
        // and interpolator.
        animator.setDuration(builder.duration);
        animator.setInterpolator(builder.interpolator);
        animator.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!builder.draggable) {
            // A button that can't be dragged passes its touches straight on to click handling.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are needed because the view moves with the window, so
                // coordinates relative to the view would shift under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset plus the finger's travel: down at raw x 100 with params.x 20, then a
                // move to 150, gives params.x 70.
                params.x = startX + (int) (event.getRawX() - downX);
                params.y = startY + (int) (event.getRawY() - downY);
                windowManager.updateViewLayout(view, params);
                break;
            case MotionEvent.ACTION_UP:
                if (builder.sticky) {
                    int width = builder.context.getResources().getDisplayMetrics().widthPixels;
                    // Compares the window's x offset with half the screen width. On a 1080-pixel
                    // screen, a 120-wide button let go at x 600 slides to 1080 - 120 = 960, and
                    // one let go at x 300 slides to 0.
                    ValueAnimator slide = ValueAnimator.ofInt(params.x, params.x < width / 2 ? 0 : width - params.width);
                    slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Each frame writes the animated x back into params and lays out the
                            // window again.
                            params.x = (int) animation.getAnimatedValue();
                            windowManager.updateViewLayout(view, params);
                        }
                    });
                    animate(slide);
                }
                break;
            default:
                break;
        }
        // Always false, so the view's own touch handling still fires the click and long-click
        // listeners.
        return false;
    }

    /**
     * Fields that are never set keep Java defaults of zero, null and false, and the manager uses
     * them as they are.
     */
    public static class Builder {
        private final Context context;
        private ExperimentVarAdapter adapter;
        private int width, height, gravity, x, y, startPosition, endPosition;
        private float startScale, endScale;
        private long duration;
        private TimeInterpolator interpolator;
        private boolean shownOnDetail, draggable, sticky;
        private Class<? extends Activity> detailActivity;
        private FloatWindowListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAdapter(ExperimentVarAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * position is the keyframe fraction at which the button has this scale.
         */
        public Builder setStartScale(int position, float scale) {
            this.startPosition = position;
            this.startScale = scale;
            return this;
        }

        public Builder setEndScale(int position, float scale) {
            this.endPosition = position;
            this.endScale = scale;
            return this;
        }

        /**
         * x and y are offsets from the edge that gravity names; the sticky slide treats x as
         * measured from the left.
         */
        public Builder setPosition(int gravity, int x, int y) {
            this.gravity = gravity;
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setAnimation(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        /**
         * The screen a long click opens, and whether the button shows over it.
         */
        public Builder setDetailActivity(boolean shownOnDetail, Class<? extends Activity> activityClass) {
            this.shownOnDetail = shownOnDetail;
            this.detailActivity = activityClass;
            return this;
        }

        public Builder setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }

        public Builder setSticky(boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        public Builder setListener(FloatWindowListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            // Each call builds a fresh manager and replaces the static instance before showing it.
            instance = new FloatWindowManager(this);
            instance.show();
        }
    }
}
