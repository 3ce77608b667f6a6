// Stand-in for the Notificare SDK's token request initializer: sends token refreshes to the address set by
// the system property notificare.token.url (default {notificare.push.url}/oauth/token, i.e. https://push.notifica.re/oauth/token).
package re.notifica.oauth2;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

public class OAuth2RequestInitializer implements HttpRequestInitializer {
    @Override
    public void initialize(HttpRequest request) {
        // The token URL is set after initializers run, so it is replaced just before the request goes out.
        request.setInterceptor(new HttpExecuteInterceptor() {
            @Override
            public void intercept(HttpRequest request) {
                request.setUrl(new GenericUrl(System.getProperty("notificare.token.url",
                        System.getProperty("notificare.push.url", "https://push.notifica.re") + "/oauth/token")));
            }
        });
    }
}
