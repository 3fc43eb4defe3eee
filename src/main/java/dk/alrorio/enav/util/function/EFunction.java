package dk.alrorio.enav.util.function;

import pelnerex.util.Objects;

/**
 * This is a function type whose apply may throw checked exceptions. Any exception is passed
 * straight to the caller.
 */
public abstract class EFunction<T, R> {

    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     */
    public abstract R apply(T t) throws Exception;

    /**
     * Returns a composed function that first applies this function to its
     * input, and then applies the {@code after} function to the result.
     * If evaluation of either function throws an exception, it is relayed to
     * the caller of the composed function.
     *
     * @param <V>   the type of output of the {@code after} function, and of the
     *              composed function
     * @param after the function to apply after this function is applied
     * @return a composed function that first applies this function and then
     * applies the {@code after} function
     * @throws NullPointerException if after is null
     */
    public <V> EFunction<T, V> compose(EFunction<? super R, ? extends V> after) {
        // A null after fails here, at composition time, and not later when apply is called.
        Objects.requireNonNull(after);
        return new EFunction<T, V>() {
            @Override 
            public V apply(T t) throws Exception { 
                // This applies the outer instance first and feeds its result to after. An
                // exception from either step stops the chain.
                return after.apply(EFunction.this.apply(t)); 
            } 
        }; 

    }
   
}
