// Stand-in for Restlet's org.restlet.util.Series (not served by any registry): a list of named values.
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Header;

public class Series<T extends Header> extends CopyOnWriteArrayList<T> {
    private final Class<T> entryClass;

    public Series(Class<T> entryClass) {
        this.entryClass = entryClass;
    }

    public boolean add(String name, String value) {
        return add(entryClass.cast(new Header(name, value)));
    }
}
