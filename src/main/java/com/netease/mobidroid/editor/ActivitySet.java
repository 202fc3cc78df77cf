package com.netease.mobidroid.editor;

import java.util.Collection;

public class ActivitySet<T> {
    public void add(T item) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void remove(T item) {
        throw new UnsupportedOperationException("issue 9");
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException("issue 9");
    }

    public Collection<T> getAll() {
        throw new UnsupportedOperationException("issue 9");
    }
}
