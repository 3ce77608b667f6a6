/*
 * Translates between type names and numeric keys for each object name, using AggregatedObjectType
 * rows downloaded from the server. The private constructor registers as a server listener. When
 * the types reply arrives, every row goes into an in-memory nested map and into the database
 * inside one transaction. After that the timer is cancelled and the listener removed; a failed
 * download schedules a retry on the timer. Lookups use the memory map when it holds the object
 * name and otherwise query the database.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;

import com.lannora.baseobjects.AggregatedObjectType;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class TypeManager implements ServerListener {
	
	private static TypeManager _instance;
	/**
	 * Maps object name to (value name to key); a later row with the same value name replaces the
	 * earlier key.
	 */
	private final HashMap<String, HashMap<String, Long>> typeValues = new HashMap<String, HashMap<String, Long>>();
	/**
	 * Replaced on every getSharedObject call and used for all database access.
	 */
	private Context context;
	Timer timer;
		
	private TypeManager() {
		ServerManager.getSharedObject().listeners.add(this);
		timer = new Timer();
	}
	public static TypeManager getSharedObject(Context context) {
		if (_instance == null)
			_instance = new TypeManager();
		_instance.context = context;
		return _instance;
	}
		
	/**
	 * Reverse lookup by a linear scan of the cached map. When the object name is cached but no
	 * entry has the key, it returns "-1" without asking the database.
	 */
	public synchronized String getTypeName(String objectName, long key) {
		HashMap<String, Long> objectMap = typeValues.get(objectName);
		if (objectMap != null) {
			Set<Map.Entry<String, Long>> entries = objectMap.entrySet();
			Iterator<Map.Entry<String, Long>> itr = entries.iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Long> entry = itr.next();
				// Unboxes the Long, so the comparison is numeric.
				if (entry.getValue() == key)
					return entry.getKey();
			}
		} else {
			AggregatedObjectType query = new AggregatedObjectType();
			ArrayList<AggregatedObjectType> result = null;
			try {
				result = query.getFromDb(context, "ObjectName = ? AND Key = ?", new String[] {objectName, String.valueOf(key)});
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			if (result != null && !result.isEmpty()) {
				return result.get(0).Value;
			}
		}
		return "-1";
	}

	/**
	 * Returns -1 when nothing matches. For example, a cached object name with an unknown value
	 * gives -1 without a database query.
	 */
	public synchronized long getTypeValue(String objectName, String value) {
		long typeId = -1;
		HashMap<String, Long> objectMap = typeValues.get(objectName);
		if (objectMap == null) {
			AggregatedObjectType query = new AggregatedObjectType();
			ArrayList<AggregatedObjectType> result = null;
			try {
				result = query.getFromDb(context, "ObjectName = ? AND value = ?", new String[] {objectName, value});
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			if (result != null && !result.isEmpty()) {
				typeId = result.get(0).Key;
			}
		} else {
			Long typeValue = objectMap.get(value);
			if (typeValue != null)
				typeId = typeValue.longValue();
		}
		return typeId;
	}


	@Override
	public void RequestLoading() {

	}
	@Override
	public void RequestReturned(ServerRequest request) {

		if (request.objectName == "AggregatedObjectType" && request.methodName == "getAggregatedObjectTypes") {
			SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getWritableDatabase();
			try {
				// The memory map is filled in the same loop, so entries added before an exception
				// stay cached even though the transaction is not marked successful.
				sqdb.beginTransaction();
				@SuppressWarnings("unchecked")
				ArrayList<AggregatedObjectType> types = (ArrayList<AggregatedObjectType>)request.result;
				for (AggregatedObjectType type : types) {
					
					HashMap<String, Long> objectMap = typeValues.get(type.ObjectName);
					if (objectMap == null) {
						objectMap = new HashMap<String, Long>();
						typeValues.put(type.ObjectName, objectMap);
					}
					objectMap.put(type.Value, new Long(type.Key));

					type.Save(sqdb);
				}
				sqdb.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The transaction is ended and the database closed only while it is still open.
				if (sqdb.isOpen()) {
					sqdb.endTransaction();
					sqdb.close();
				}
			}
			// Runs even after an exception, so no later reply or retry is handled.
			timer.cancel();
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {
		// The listener stays registered, so the reply to the retried request is still handled.
		if (request.objectName == "AggregatedObjectType" && request.methodName == "getAggregatedObjectTypes") {
			// retry the type download after 30 seconds
			timer.schedule(new RemindTask(), 30000);
		}
	}

	/**
	 * Runs on the timer thread and sends a fresh download request.
	 */
	class RemindTask extends TimerTask {
		public void run() {
			AggregatedObjectType typeRequest = new AggregatedObjectType();
			typeRequest.getAggregatedObjectTypes();

		}
	}

}
