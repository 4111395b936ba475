// Stand-in for the Fotoapparat camera library's selector function (1.x API, no registry serves it).
package io.fotoapparat.parameter.selector;

public interface SelectorFunction<I, O> {
    /** @return the selected item, or null when none fits */
    O select(I items);
}
