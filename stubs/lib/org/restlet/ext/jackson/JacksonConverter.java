// Stand-in for Restlet's org.restlet.ext.jackson.JacksonConverter (not served by any registry): the JSON converter
// marker; ClientResource converts with Jackson itself.
package org.restlet.ext.jackson;

public class JacksonConverter {
}
