package crawler.common;

/**
 * Stand-in for the host platform's exception: a crawler component failed to start.
 */
public class ComponentInitException extends Exception {

    public ComponentInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
