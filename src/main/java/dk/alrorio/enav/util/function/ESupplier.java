package dk.alrorio.enav.util.function;

/**
 * This is a supplier type whose get may throw checked exceptions.
 */
public abstract class ESupplier<T> {

    /**
     * Gets a result.
     *
     * @return a result
     */
     public abstract T get() throws Exception;
}
