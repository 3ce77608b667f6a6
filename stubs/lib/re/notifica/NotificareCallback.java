// Stand-in for the Notificare SDK's result callback.
package re.notifica;

public interface NotificareCallback<T> {
    void onSuccess(T result);

    void onError(NotificareError error);
}
