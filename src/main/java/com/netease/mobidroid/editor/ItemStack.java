package com.netease.mobidroid.editor;

import java.util.LinkedList;

public class ItemStack<T> {
    public boolean isEmpty() {
        throw new UnsupportedOperationException("issue 9");
    }

    public LinkedList<T> getList() {
        throw new UnsupportedOperationException("issue 9");
    }
}
