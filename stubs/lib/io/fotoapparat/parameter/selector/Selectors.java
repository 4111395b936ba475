// Stand-in for the Fotoapparat camera library's selector combinators (1.x API, no registry serves it).
package io.fotoapparat.parameter.selector;

public class Selectors {
    /** the result of the first function that selects something */
    @SafeVarargs
    public static <I, O> SelectorFunction<I, O> firstAvailable(final SelectorFunction<I, O>... functions) {
        return new SelectorFunction<I, O>() {
            @Override
            public O select(I items) {
                for (SelectorFunction<I, O> function : functions) {
                    O result = function.select(items);
                    if (result != null)
                        return result;
                }
                return null;
            }
        };
    }
}
