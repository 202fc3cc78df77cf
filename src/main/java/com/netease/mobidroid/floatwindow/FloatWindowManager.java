package com.netease.mobidroid.floatwindow;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;

import com.netease.mobidroid.abtest.ExperimentVarAdapter;

public class FloatWindowManager {
    public static void init(Context context) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static FloatWindowManager getInstance() {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void dismiss() {
        throw new UnsupportedOperationException("issue 9");
    }

    public static Builder with(Context context) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void show() {
        throw new UnsupportedOperationException("issue 9");
    }

    public static class Builder {
        public Builder setAdapter(ExperimentVarAdapter adapter) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setWidth(int width) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setHeight(int height) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setStartScale(int position, float scale) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setEndScale(int position, float scale) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setPosition(int gravity, int x, int y) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setAnimation(long duration, TimeInterpolator interpolator) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setDetailActivity(boolean enabled, Class<? extends Activity> activityClass) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setDraggable(boolean draggable) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setSticky(boolean sticky) {
            throw new UnsupportedOperationException("issue 9");
        }

        public Builder setListener(FloatWindowListener listener) {
            throw new UnsupportedOperationException("issue 9");
        }

        public void show() {
            throw new UnsupportedOperationException("issue 9");
        }
    }
}
