package xjava.cluster;

/**
 * Thrown when a clustering task can't get the memory it needs.
 */
public class InsufficientMemoryException extends Exception {

    /**
     * run() hands a new instance of this to kmeansError in place of an OutOfMemoryError.
     */
    public InsufficientMemoryException() {
        super();
    }

    public InsufficientMemoryException(String message) {
        super(message);
    }
}
