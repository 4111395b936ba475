// Stand-in for com.gu:option (UnitFunction), a dependency of the rdrei dirchooser library that no
// registry serves here: a callback that takes the value of a defined Option.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
