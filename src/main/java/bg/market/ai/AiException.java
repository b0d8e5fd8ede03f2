package bg.market.ai;

/** A failed AI call; {@link #retryable()} tells "try again" from "final". */
public class AiException extends RuntimeException {

    private final boolean retryable;

    public AiException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public AiException(String message, boolean retryable, Throwable cause) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean retryable() {
        return retryable;
    }
}
