// Stand-in for the Notificare SDK's request callback.
package re.notifica.api;

public interface Callback {
    void onStart();

    void onCompleted(Response response);
}
