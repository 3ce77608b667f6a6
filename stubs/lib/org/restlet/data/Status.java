// Stand-in for Restlet's org.restlet.data.Status (not served by any registry): a response status.
package org.restlet.data;

public class Status {
    private final int code;
    private final String description;

    public Status(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
