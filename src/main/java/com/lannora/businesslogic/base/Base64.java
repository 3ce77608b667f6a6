package com.lannora.businesslogic.base;

import java.io.IOException;

public class Base64 {
	public static byte[] decode(String s) throws IOException {
		if (s == null)
			throw new IOException("No data");
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
