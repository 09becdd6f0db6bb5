/*
 * Keeps values behind soft references, so the garbage collector may clear any of them under memory
 * pressure; get, set and remove then return null for a cleared slot, while size still counts it.
 */
package com.galtaza.util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SoftRefList<T> {
    protected List<SoftReference<T>> items;

    public SoftRefList() {
        this.items = new ArrayList<SoftReference<T>>();
    }

    public boolean add(T value) {
        return items.add(createReference(value));
    }

    public T get(int index) {
        SoftReference<T> reference = items.get(index);
        return reference.get();
    }

    public T set(int index, T value) {
        SoftReference<T> reference = items.set(index, createReference(value));
        // Returns the replaced value, or null if that reference was already cleared.
        return reference.get();
    }

    public int size() {
        return items.size();
    }

    public T remove(int index) {
        SoftReference<T> reference = items.remove(index);
        return reference.get();
    }

    public void clear() {
        items.clear();
    }

    protected SoftReference<T> createReference(T value) {
        return new SoftReference<T>(value);
    }
}
