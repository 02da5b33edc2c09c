/*
 * An immutable pair of numeric error code and message, handed to InitListener.onFailed when init
 * fails.
 */
package error;

public class MasError {

    private final int code;
    private final String message;

    public MasError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
