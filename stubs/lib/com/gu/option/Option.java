// Stand-in for com.gu:option (Option), a dependency of the rdrei dirchooser library that no
// registry serves here: a value that may be absent. Only the members the dirchooser calls.
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null, false);

    private final T value;
    private final boolean defined;

    private Option(T value, boolean defined) {
        this.value = value;
        this.defined = defined;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value, true);
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (!defined) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public void foreach(UnitFunction<T> f) {
        if (defined) {
            f.apply(value);
        }
    }
}
