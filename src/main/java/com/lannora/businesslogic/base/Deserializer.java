package com.lannora.businesslogic.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a server reply into the request's result and remembers the reply's return code.
 */
public interface Deserializer {
	Object deserialize(InputStream stream) throws IOException;

	int getReturnCode();
}
