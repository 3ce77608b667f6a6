/*
 * Holds one lazily opened SQLCipher database file for the app and gives the same connection to
 * every caller. The constructor opens the file in the app's external files directory, falling back
 * to internal storage. Each accessor reopens the file if it is closed or was never opened.
 * StoreBatch saves a collection of objects in one transaction, and close releases the connection
 * so that the next accessor call reopens it.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;

import com.lannora.baseobjects.ActionEvent;
import com.lannora.baseobjects.ActionEventLog;
import com.lannora.baseobjects.AggregatedObjectType;
import com.lannora.baseobjects.Company;
import com.lannora.baseobjects.FileMeta;
import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.MediaList;
import com.lannora.baseobjects.OpeningHour;
import com.lannora.baseobjects.POI;
import com.lannora.baseobjects.POICategory;
import com.lannora.baseobjects.UserBookmark;
import com.lannora.businesslogic.base.XMLObject;

import java.io.File;
import java.util.Collection;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {	
	
	
	/**
	 * File name placed inside whichever files directory openDB picks.
	 */
	public final static String DATABASE_NAME = "LannoraDataBase.db";

	// singleton
	private static DatabaseManager instance = null;
	
	public int database_version = 1;

	private SQLiteDatabase database = null;

	private String mPassword = "DB_PASSWORD_PLACEHOLDER";
	
	public boolean isCreated = false;
	
	public Context context;
	
	private DatabaseManager(Context context) {
		this.context = context;	
		openDB();
	}

	
	/**
	 * The database opens inside the constructor, so the context from the first call decides the
	 * file location and later contexts are ignored.
	 */
	public static DatabaseManager getSharedObject(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	/**
	 * Any exception is only printed; database keeps its previous value, which is null on the first
	 * call.
	 */
	private void openDB() {
		try {
        	File dbDir = context.getExternalFilesDir(null);
            // fall back to the internal files directory when no external files directory is available
            if (dbDir == null)
                dbDir = context.getFilesDir();
          
            
        	File dbPath = new File(dbDir, DATABASE_NAME);
        	System.out.println("DB PATH "+dbPath.getPath());
            // Creates the file if it does not exist yet, otherwise opens the existing one.
            database = SQLiteDatabase.openOrCreateDatabase(dbPath, "", null);
		}
		catch (Exception ex)
		{
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}					
	}
	
	/**
	 * Creates the table for each stored object type in turn, then loads the aggregated object
	 * types.
	 */
	private void initDB() {
		
		Company c = new Company();
		c.createTable(context);
		
		POI p = new POI();
		p.createTable(context);
		
		POICategory pc = new POICategory();
		pc.createTable(context);
		
		ActionEvent ae = new ActionEvent();
		ae.createTable(context);
		
		ActionEventLog ael = new ActionEventLog();
		ael.createTable(context);
		
		MediaList ml = new MediaList();
		ml.createTable(context);
		
		LannoraImageObject fio = new LannoraImageObject();
		fio.createTable(context);
		
		OpeningHour oh = new OpeningHour();
		oh.createTable(context);
		
		FileMeta fm = new FileMeta();
		fm.createTable(context);	
		
		UserBookmark ub = new UserBookmark();
		ub.createTable(context);
		
		AggregatedObjectType aot = new AggregatedObjectType();
		aot.createTable(context);
		
		aot.getAggregatedObjectTypes();
	}
	
	/**
	 * Saves each object through its own Save call inside one transaction. A Save that returns -1
	 * or throws is only reported, and the transaction is still marked successful, so the objects
	 * that did save are committed. Synchronized with the accessors so a reopen cannot interleave
	 * with a batch.
	 */
	public synchronized void StoreBatch(Collection<XMLObject> objects) {
		if (database == null || !database.isOpen()) {
			openDB();
			// On this path locking is enabled only after a reopen, while the accessors enable it
			// on every call.
			database.setLockingEnabled(true);
		}
		
		// Write values to Database
		
		// Bulk insert 
		database.beginTransaction();		
		for (XMLObject object : objects) {
			try {
				long result = object.Save(database);
				
				//check for error
				if (result == -1) {
					System.out.println("Error occured");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		//set the whole transaction successfull and finish it
		database.setTransactionSuccessful();
		database.endTransaction();	
	}
	
	/*
	 * DATABASE METHODS
	 */
	
	public synchronized SQLiteDatabase getWritableDatabase()
    {
        // Returns the shared connection rather than a separate writable one, so a caller that
        // closes it leaves it closed for everyone until the next accessor call reopens it.
        if (database == null || !database.isOpen())
        {
        	// Not open yet, so open it
        	openDB();
            
        }
        database.setLockingEnabled(true);  	
        return database;
    }
	
	/**
	 * Performs the same steps as getWritableDatabase and returns the same connection.
	 */
	public synchronized SQLiteDatabase getWritableDatabasenoPass()
    {
        if (database == null || !database.isOpen())
        {
        	// Not open yet, so open it
        	openDB();
            
        }
        database.setLockingEnabled(true); 
        return database;
    }
	
	public void close() {
		if (database != null) {
			if (database.isOpen())
				database.close();
			// Setting the field to null makes the next accessor call open the file again.
			database = null;
		}
	}
	
	/**
	 * Returns the same shared connection as the writable accessors; nothing here restricts it to
	 * reads.
	 */
	public synchronized SQLiteDatabase getReadableDatabase()
    {
		if (database == null || !database.isOpen())
        {
        	// Not open yet, so open it
        	openDB();
            
        }
		
        	database.setLockingEnabled(true);
            return database;
         
    
    }


	
}
