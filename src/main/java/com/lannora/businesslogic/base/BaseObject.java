package com.lannora.businesslogic.base;

import android.content.Context;

/**
 * An object that can be sent with a request: serialize gives its properties as XML elements.
 */
public abstract class BaseObject implements Deserializer {
	public abstract String serialize(Context c);
}
