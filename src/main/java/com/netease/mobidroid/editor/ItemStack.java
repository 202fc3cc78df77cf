package com.netease.mobidroid.editor;

import java.util.LinkedList;

/**
 * Items in the order they were pushed; the last is the top.
 */
public class ItemStack<T> {
    private final LinkedList<T> list = new LinkedList<>();

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public LinkedList<T> getList() {
        return list;
    }
}
