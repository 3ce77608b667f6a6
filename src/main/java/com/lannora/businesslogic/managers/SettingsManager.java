/*
 * Keeps one shared set of app settings, reads and writes it through private SharedPreferences, and
 * fetches application settings and label translations from the server. load reads the stored
 * values once, registers this object as a server listener and asks for the application settings.
 * loadLanguage registers in the same way and asks for the translation list of one language.
 * openRequest counts the replies still pending; RequestReturned copies settings onto the inherited
 * fields or stores translations in the database, and unregisters when the count reaches zero.
 * getTranslation reads the stored translations back for the device locale.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lannora.baseobjects.LannoraNxt2meSettings;
import com.lannora.baseobjects.LabelTranslation;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class SettingsManager extends LannoraNxt2meSettings implements ServerListener {

	/**
	 * Created on the first getSharedObject call and reused after that.
	 */
	private static SettingsManager _instance;
	public static final String PREFS_NAME = "LannoraPrefsFile";
	public static final String CACHE_DIR = "/data/com.lannora.nxt2me/";

	/**
	 * These starting values apply only until load runs; load falls back to empty strings when no
	 * value is stored.
	 */
	public String email = "demo.user@mail.example";
	public String password = "PASSWORD_PLACEHOLDER";
	/**
	 * Filled by load from the ANDROID_ID secure setting.
	 */
	public String udId = "";
	public String appId = "APP_ID_PLACEHOLDER";
	public String bundle = "LannoraShared";
	public boolean isTesting = false;
	public boolean audioOn = false;
	public boolean vibrateOn = false;
	public boolean keepBacklightOn = false;
	public boolean backgroundService = true;
	public boolean useCompass = true;
	/**
	 * Persisted by save; load uses 1979 when nothing is stored.
	 */
	public long lastLannoraImageObjectId;


	/**
	 * Set only at the end of a load that got past its guard, so a call with a null context can be
	 * retried later.
	 */
	private boolean isLoaded = false;
	/**
	 * Number of requests sent and not yet answered; the server listener is removed when it falls
	 * back to 0.
	 */
	private int openRequest = 0;
	public boolean showTicker = true;
	public int languageId;
	/**
	 * Set by loadLanguage so the translation reply can open the database, then cleared once the
	 * reply is stored.
	 */
	private Context context = null;

	public static SettingsManager getSharedObject() {
		if (_instance == null)
			_instance = new SettingsManager();
		return _instance;
	}

	public void load(Context context) {
		if (isLoaded || context == null)
			return;
		udId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id");
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		email = settings.getString("email", "");
		password = settings.getString("password", "");
		keepBacklightOn = settings.getBoolean("keepBacklightOn", false);
		backgroundService = settings.getBoolean("backgroundService", true);
		// The stored defaults here are true, although the field initializers start at false.
		audioOn = settings.getBoolean("audioOn", true);
		vibrateOn = settings.getBoolean("vibrateOn", true);
		useCompass = settings.getBoolean("useCompass", true);
		showTicker = settings.getBoolean("showTicker", true);
		lastLannoraImageObjectId = settings.getLong("lastLannoraImageObjectId", 1979);
		// ServerAddress comes from the base class; a value set before load takes precedence over
		// the stored one.
		if (ServerAddress == null) {
			ServerAddress = settings.getString("ServerAddress", "http://server.example:54/RequestHandler.ashx");
		}
		// The count goes up before the request is sent, so the decrement for its reply cannot
		// reach zero too early.
		openRequest += 1;
		ServerManager.getSharedObject().listeners.add(this);
		this.getSettingsForApplication();
		isLoaded = true;
	}

	/**
	 * Has no load-once guard: each call adds one pending request, and the latest languageId is the
	 * one saved with the returned rows.
	 */
	public void loadLanguage(Context context, int languageId) {

		openRequest += 1;
		ServerManager.getSharedObject().listeners.add(this);
		this.context = context;
		this.languageId = languageId;
		LabelTranslation langRequest = new LabelTranslation();
		langRequest.getTranslationList(""+this.languageId);

	}

	/**
	 * Maps the device language "nl" to id 2, "de" to 3 and anything else to 1. For example, a
	 * German device queries LanguageId=3 AND Label=label and returns the first match. If there is
	 * no match or an exception occurs, the label comes back unchanged.
	 */
	public static String getTranslation(Context context, String label) {
		try {
			String dLang = Locale.getDefault().getLanguage();
			int languageId = 1;
			if (dLang.equals("nl")) {
				languageId = 2;
			}
			if (dLang.equals("de")) {
				languageId = 3;
			}

			LabelTranslation langRequest = new LabelTranslation();
			ArrayList<LabelTranslation> results= langRequest.getFromDb(context, "LanguageId=? AND Label=?", new String[] { ""+languageId, label});

			if (results != null && results.size() > 0) {
				label = results.get(0).Translation;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return label;
	}

	/**
	 * A null context saves nothing. The keys match those read by load, plus ServerAddress.
	 */
	public void save(Context context) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();

	        editor.putString("email", this.email);
	        editor.putString("password", this.password);
			editor.putBoolean("keepBacklightOn", this.keepBacklightOn);
			editor.putBoolean("backgroundService", this.backgroundService);
			editor.putBoolean("audioOn", this.audioOn);
			editor.putBoolean("vibrateOn", this.vibrateOn);
			editor.putBoolean("useCompass", this.useCompass);
			editor.putBoolean("showTicker", this.showTicker);
			editor.putString("ServerAddress", this.ServerAddress);
			editor.putLong("lastLannoraImageObjectId", this.lastLannoraImageObjectId);

	        // commit writes synchronously; its boolean result is ignored.
	        editor.commit();
		}
	}

	@Override
	public void RequestLoading() {

	}

	@Override
	public void RequestReturned(ServerRequest request) {
		if (request.objectName == "FloqrNxt2meSettings" && request.methodName == "getSettingsForApplication") {
			openRequest -= 1;

			@SuppressWarnings("unchecked")
			ArrayList<LannoraNxt2meSettings> lannoraSetting = (ArrayList<LannoraNxt2meSettings>) request.result;
			OverWriteDefaultSettings(lannoraSetting);
		}
		if (request.objectName.equals("LabelTranslation") && (request.methodName.equals("getTranslationList"))) {

			openRequest -= 1;

			@SuppressWarnings("unchecked")
			ArrayList<LabelTranslation> translations = (ArrayList<LabelTranslation>) request.result;
			DatabaseManager databaseManager = DatabaseManager.getSharedObject(context);
			SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
			for (LabelTranslation label:translations) {
				// Tags each row with the requested language, which is the column getTranslation
				// filters on.
				label.LanguageId = languageId;
				label.Save(sqdb);

			}
			sqdb.close();
			this.context = null;
		}
		// Replies for other objects leave the count as it is, so the listener stays registered
		// until both kinds of request are answered.
		if (openRequest == 0)
			ServerManager.getSharedObject().listeners.remove(this);
	}

	/**
	 * Each element overwrites the same fields, so the last element wins and an empty list changes
	 * nothing.
	 */
	private void OverWriteDefaultSettings(ArrayList<LannoraNxt2meSettings> results){
		for (LannoraNxt2meSettings settings : results) {
			this.ImageRepository = settings.ImageRepository;
			this.IntervalSendLogFileInSeconds = settings.IntervalSendLogFileInSeconds;
			this.TrackLogTypeId = settings.TrackLogTypeId;
			this.TrackLogTag = settings.TrackLogTag;
			this.TrackLogDescription = settings.TrackLogDescription;
			this.UnitTypeId = settings.UnitTypeId;
			this.MinimumDistanceBeforeSendingLog = settings.MinimumDistanceBeforeSendingLog;
			this.TermsOfUseUrl = settings.TermsOfUseUrl;
		}

	}

	@Override
	public void RequestFailed(ServerRequest request) {
		if (request.objectName == "FloqrNxt2meSettings" && request.methodName == "getSettingsForApplication") {
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

}
