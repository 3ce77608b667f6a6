// Stand-in for Restlet's org.restlet.engine.Engine (not served by any registry): the registered connectors and
// converters. ClientResource does HTTP and JSON itself, so the lists only keep what they are given.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;

public class Engine {
    private static final Engine INSTANCE = new Engine();

    private final List<HttpClientHelper> registeredClients = new CopyOnWriteArrayList<HttpClientHelper>();
    private final List<JacksonConverter> registeredConverters = new CopyOnWriteArrayList<JacksonConverter>();

    public static Engine getInstance() {
        return INSTANCE;
    }

    public List<HttpClientHelper> getRegisteredClients() {
        return registeredClients;
    }

    public List<JacksonConverter> getRegisteredConverters() {
        return registeredConverters;
    }
}
