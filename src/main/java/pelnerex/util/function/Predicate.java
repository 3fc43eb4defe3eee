/*
 * Tests one value and returns a true or false answer.
 */
package pelnerex.util.function;

public interface Predicate<T> {
    boolean test(T t);
}
