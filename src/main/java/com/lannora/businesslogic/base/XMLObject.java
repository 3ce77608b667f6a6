package com.lannora.businesslogic.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lannora.businesslogic.managers.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sqlcipher.database.SQLiteDatabase;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An object of the XML server. Every public field, inherited ones included, travels as
 * <Name><![CDATA[value]]></Name>; nested objects and lists as nested elements. A reply is a
 * root element with a returnCode attribute holding one element per record, whatever its name.
 * Locally an object is a row of the table named after its class, with the simple fields as columns.
 */
public class XMLObject extends BaseObject {
	public long Id;
	public Date CreatedAt;
	public String CreatedBy;

	private int returnCode;

	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	@Override
	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public Object deserialize(InputStream stream) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			root = dbf.newDocumentBuilder().parse(stream).getDocumentElement();
			returnCode = Integer.parseInt(root.getAttribute("returnCode"));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unreadable reply: " + e);
		}
		return readList(getClass(), root);
	}

	@Override
	public String serialize(Context c) {
		return xml(this);
	}

	public void createTable(Context c) {
		createTable(DatabaseManager.getSharedObject(c).getWritableDatabase());
	}

	/**
	 * Writes this object into its table (created when missing), replacing a row with the same Id.
	 * Id is left out while it is 0 so that SQLite gives one. Returns the row id, or -1 on failure.
	 */
	public long Save(SQLiteDatabase db) {
		try {
			createTable(db);
			ContentValues values = new ContentValues();
			for (Field f : fields(getClass()).values()) {
				Object v = get(f, this);
				String n = f.getName();
				if (v instanceof Boolean)
					values.put(n, (Boolean) v ? 1 : 0);
				else if (v instanceof Date)
					values.put(n, ((Date) v).getTime());
				else if (v instanceof Double || v instanceof Float)
					values.put(n, ((Number) v).doubleValue());
				else if (v instanceof Number && !(n.equals("Id") && ((Number) v).longValue() == 0))
					values.put(n, ((Number) v).longValue());
				else if (v instanceof String)
					values.put(n, (String) v);
			}
			return db.replaceOrThrow(getClass().getSimpleName(), null, values);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public long Save(SQLiteDatabase db, Context c) {
		return Save(db);
	}

	/**
	 * The rows of this object's table that match the where clause, as new objects; an empty list
	 * when there are none or the table does not exist yet.
	 */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> getFromDb(Context c, String where, String[] args) throws IllegalAccessException, InstantiationException {
		ArrayList<T> list = new ArrayList<T>();
		Cursor cursor;
		try {
			cursor = DatabaseManager.getSharedObject(c).getReadableDatabase().rawQuery(
					"SELECT * FROM " + getClass().getSimpleName() + (where == null ? "" : " WHERE " + where), args);
		} catch (RuntimeException e) {
			return list;
		}
		Map<String, Field> fields = fields(getClass());
		while (cursor.moveToNext()) {
			Object o = getClass().newInstance();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				Field f = fields.get(cursor.getColumnName(i).toLowerCase(Locale.US));
				Object v = f == null || cursor.isNull(i) ? null : parse(f.getType(), cursor.getString(i));
				if (v != null)
					f.set(o, v);
			}
			list.add((T) o);
		}
		cursor.close();
		return list;
	}

	private void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getClass().getSimpleName() + "(Id INTEGER PRIMARY KEY");
		for (Field f : fields(getClass()).values()) {
			Class<?> t = f.getType();
			if (simple(t) && !f.getName().equals("Id"))
				sql.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
						: t == double.class || t == float.class || t == Double.class || t == Float.class ? " REAL" : " INTEGER");
		}
		db.execSQL(sql.append(')').toString());
	}

	/** The public instance fields of a class by lower-case name; a subclass field hides its namesake. */
	static Map<String, Field> fields(Class<?> c) {
		Map<String, Field> map = new LinkedHashMap<String, Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				String key = f.getName().toLowerCase(Locale.US);
				if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && !map.containsKey(key))
					map.put(key, f);
			}
		return map;
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static boolean simple(Class<?> c) {
		return c.isPrimitive() || c == String.class || c == Date.class || c == Boolean.class || Number.class.isAssignableFrom(c);
	}

	private static Object parse(Class<?> c, String s) {
		if (c == String.class)
			return s;
		s = s.trim();
		if (s.length() == 0)
			return null;
		if (c == long.class || c == Long.class)
			return Long.valueOf(s);
		if (c == int.class || c == Integer.class)
			return Integer.valueOf(s);
		if (c == short.class || c == Short.class)
			return Short.valueOf(s);
		if (c == byte.class || c == Byte.class)
			return Byte.valueOf(s);
		if (c == double.class || c == Double.class)
			return Double.valueOf(s);
		if (c == float.class || c == Float.class)
			return Float.valueOf(s);
		if (c == boolean.class || c == Boolean.class)
			return s.equalsIgnoreCase("true") || s.equals("1");
		if (c == Date.class)
			return s.matches("-?\\d+") ? new Date(Long.parseLong(s)) : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s, new ParsePosition(0));
		return null;
	}

	private static ArrayList<Object> readList(Class<?> c, Element parent) throws IOException {
		ArrayList<Object> list = new ArrayList<Object>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add(read(c, (Element) n));
		return list;
	}

	private static Object read(Class<?> c, Element e) throws IOException {
		if (simple(c))
			return parse(c, e.getTextContent());
		try {
			Object o = c.newInstance();
			Map<String, Field> fields = fields(c);
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				Field f = fields.get(n.getNodeName().toLowerCase(Locale.US));
				if (f == null || !(n instanceof Element))
					continue;
				Type t = f.getGenericType();
				Object v = null;
				if (t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments()[0] instanceof Class)
					v = readList((Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0], (Element) n);
				else if (t instanceof Class && !Collection.class.isAssignableFrom(f.getType()))
					v = read(f.getType(), (Element) n);
				if (v != null)
					f.set(o, v);
			}
			return o;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Cannot read " + e.getNodeName() + " as " + c.getSimpleName() + ": " + ex);
		}
	}

	private static String xml(Object o) {
		StringBuilder sb = new StringBuilder();
		for (Field f : fields(o.getClass()).values()) {
			Object v = get(f, o);
			if (v == null)
				continue;
			sb.append('<').append(f.getName()).append('>');
			if (v instanceof Collection) {
				for (Object item : (Collection<?>) v) {
					String tag = item.getClass().getSimpleName();
					sb.append('<').append(tag).append('>').append(simple(item.getClass()) ? cdata(item) : xml(item)).append("</").append(tag).append('>');
				}
			} else
				sb.append(simple(v.getClass()) ? cdata(v) : xml(v));
			sb.append("</").append(f.getName()).append('>');
		}
		return sb.toString();
	}

	static String cdata(Object v) {
		String s = v instanceof Date ? new SimpleDateFormat(DATE_FORMAT, Locale.US).format(v) : String.valueOf(v);
		return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}
