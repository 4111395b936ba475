// Stand-in for the Fotoapparat camera library's lens position selectors (1.x API, no registry serves it).
package io.fotoapparat.parameter.selector;

import io.fotoapparat.parameter.LensPosition;

import java.util.Collection;

public class LensPositionSelectors {
    public static SelectorFunction<Collection<LensPosition>, LensPosition> external() {
        return lens(LensPosition.EXTERNAL);
    }

    public static SelectorFunction<Collection<LensPosition>, LensPosition> front() {
        return lens(LensPosition.FRONT);
    }

    public static SelectorFunction<Collection<LensPosition>, LensPosition> back() {
        return lens(LensPosition.BACK);
    }

    private static SelectorFunction<Collection<LensPosition>, LensPosition> lens(final LensPosition position) {
        return new SelectorFunction<Collection<LensPosition>, LensPosition>() {
            @Override
            public LensPosition select(Collection<LensPosition> items) {
                return items.contains(position) ? position : null;
            }
        };
    }
}
