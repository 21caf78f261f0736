package com.ixnotia.admediation.common;

import java.util.ArrayList;

/**
 * A stack of values (placement tokens); the top is the current one.
 */
public class DGAdStack<T> {
    private final ArrayList<T> mItems = new ArrayList<>();

    /**
     * The top value, or null when empty.
     */
    public T top() {
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }

    /**
     * Replaces the top value; on an empty stack it becomes the only one.
     */
    public void set(T value) {
        if (mItems.isEmpty()) {
            mItems.add(value);
        } else {
            mItems.set(mItems.size() - 1, value);
        }
    }

    public void push(T value) {
        mItems.add(value);
    }
}
