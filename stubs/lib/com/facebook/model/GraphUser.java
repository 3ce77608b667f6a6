// Stand-in for the Facebook SDK 3.x GraphUser: the signed-in user's profile.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    Object getProperty(String name);
}
