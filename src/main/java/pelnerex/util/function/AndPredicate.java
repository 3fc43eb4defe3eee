/*
 * Joins two predicates into a logical AND over any object.
 */
package pelnerex.util.function;

public class AndPredicate implements Predicate<Object> {
    Predicate<Object> _first;
    Predicate<Object> _second;

    public AndPredicate(Predicate<Object> first, Predicate<Object> second) {
        _first = first;
        _second = second;
    }

    @Override
    public boolean test(Object t) {
        boolean result = false;

        // A null predicate makes the result false. Both predicates are always run, so any side
        // effects of the second happen even when the first fails.
        if (_first != null && _second != null) {
            boolean b1 = _first.test(t);
            boolean b2 = _second.test(t);

            if (b1 && b2) {
                result = true;
            }
        }

        return result;
    }
}
