public final class AppException extends Exception {

    /**
     * Constructs an <code>AppException</code> with an explanatory string.
     * @param message Optional detail text.
     */
    public AppException(String message) {
        super(message);
    }

    /**
     * Constructs an <code>AppException</code> with the error message of another Throwable.
     * @param t The underlying root Exception.
     */
    public AppException(Throwable t) {
        super(t.getMessage());
    }
}
