package com.netease.mobidroid.editor;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The resumed activities, each once, in the order they came.
 */
public class ActivitySet<T> extends LinkedHashSet<T> {
    public Collection<T> getAll() {
        return this;
    }
}
