package com.lannora.businesslogic.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a reply whole: the result is its text, the return code the one the reply names.
 */
public class GenericStringParser implements Deserializer {
	private int returnCode;

	@Override
	public Object deserialize(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		String text = out.toString("UTF-8");
		Matcher m = Pattern.compile("returnCode=\"(-?\\d+)\"").matcher(text);
		returnCode = m.find() ? Integer.parseInt(m.group(1)) : 0;
		return text;
	}

	@Override
	public int getReturnCode() {
		return returnCode;
	}
}
