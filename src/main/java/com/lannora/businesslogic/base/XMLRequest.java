package com.lannora.businesslogic.base;

import com.lannora.businesslogic.managers.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * A call of a method of a server object: ServerAddress/Object/method.fpsr, posted with the form
 * field xml = <request><params>..</params><properties>..</properties>..</request>, one properties
 * element per object. The stored credentials go along as params; a param set by the caller wins.
 */
public class XMLRequest extends ServerRequest {
	public Map<String, String> params = new LinkedHashMap<String, String>();
	@SuppressWarnings("rawtypes")
	public Vector objects = new Vector();

	public XMLRequest(Deserializer deserializer, String objectName, String methodName) {
		this.deserializer = deserializer;
		this.objectName = objectName;
		this.methodName = methodName;
	}

	@Override
	protected InputStream doSend() throws Exception {
		SettingsManager settings = SettingsManager.getSharedObject();
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("email", settings.email);
		all.put("password", settings.password);
		all.put("udId", settings.udId);
		all.put("appId", settings.appId);
		all.put("bundle", settings.bundle);
		all.putAll(params);
		StringBuilder xml = new StringBuilder("<request><params>");
		for (Map.Entry<String, String> p : all.entrySet())
			if (p.getValue() != null)
				xml.append('<').append(p.getKey()).append('>').append(XMLObject.cdata(p.getValue())).append("</").append(p.getKey()).append('>');
		xml.append("</params>");
		for (Object o : objects) {
			String type = o.getClass().getSimpleName();
			xml.append(type.length() > 0 ? "<properties type=\"" + type + "\">" : "<properties>").append(((BaseObject) o).serialize(null)).append("</properties>");
		}
		createConnection();
		HttpPost post = new HttpPost(url + "/" + objectName + "/" + methodName + ".fpsr");
		post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("xml", xml.append("</request>").toString())), "UTF-8"));
		response = httpClient.execute(post);
		if (response.getStatusLine().getStatusCode() >= 300)
			throw new IOException("Server answered " + response.getStatusLine());
		return response.getEntity().getContent();
	}
}
