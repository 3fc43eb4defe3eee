/*
 * Takes one value and returns nothing.
 */
package pelnerex.util.function;

public interface Consumer<T> {
    void accept(T t);
}
