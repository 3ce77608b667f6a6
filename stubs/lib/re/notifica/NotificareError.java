// Stand-in for the Notificare SDK's error: a message and, for server answers, the HTTP status.
package re.notifica;

public class NotificareError extends RuntimeException {
    private final int code;

    public NotificareError(String message) {
        this(message, 0);
    }

    public NotificareError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
