// Part of the Facebook sign-in stand-in: a GraphUser built by tests, its properties named as the Graph API names them.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class TestGraphUser implements GraphUser {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public TestGraphUser(String id, String firstName, String lastName) {
        set("id", id).set("first_name", firstName).set("last_name", lastName).set("name", firstName + " " + lastName);
    }

    public TestGraphUser set(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public String getFirstName() {
        return (String) properties.get("first_name");
    }

    public String getLastName() {
        return (String) properties.get("last_name");
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
