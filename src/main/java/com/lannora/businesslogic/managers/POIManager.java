/*
 * Turns action events attached to points of interest into app behaviour. Proximity triggers, list
 * clicks and custom links clicked in a WebView all lead to runActionEvent, which logs the event
 * and then shows a banner, sends a server request, opens a web view or named screen, or asks the
 * user to confirm a friend or activity request. Each run stores a log row in the SQLCipher
 * database, and sendLogs may upload the stored rows; a returned upload empties the table. One
 * shared instance is kept, and its context is replaced on every getSharedObject call.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lannora.baseobjects.ActionEvent;
import com.lannora.baseobjects.ActionEventLog;
import com.lannora.baseobjects.ActionType;
import com.lannora.baseobjects.ObjectType;
import com.lannora.baseobjects.POI;
import com.lannora.baseobjects.UIType;
import com.lannora.baseobjects.User;
import com.lannora.baseobjects.UserActivity;
import com.lannora.businesslogic.base.BaseObject;
import com.lannora.businesslogic.base.GenericStringParser;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class POIManager extends WebViewClient implements ServerListener {
	/*Dialog messages*/
	private static final int ADD_FRIEND =		0;
	private static final int LOGIN_FIRST = 		1;
	private static final int ENABLE_ACTIVITY = 	2;
	private static final int ACTIVITY_NOT_FOUND = 3;
	
	/**
	 * Unix time in seconds of the last upload started by sendLogs; 0 means none yet in this
	 * process, which lets the first qualifying call send at once.
	 */
	private long lastLogSent;
	/**
	 * Extra key under which runActionEvent passes ObjectId to screens opened by UI control type
	 * name.
	 */
	public static final String OBJECT_ID_KEY = "ObjectId";

	/**
	 * Read only in the request callbacks, which dismiss it when an invite request ends while it is
	 * showing.
	 */
	ProgressDialog progressDialog;

	private static POIManager _instance;
	/**
	 * Points whose on-trigger has fired and whose off distance has not yet been passed; membership
	 * stops handleTrigger from firing the same point again.
	 */
	private final List<POI> activePOIs = Collections.synchronizedList(new ArrayList<POI>());
	/**
	 * Prefix joined with a screen name to form an implicit intent action, e.g. the prefix plus
	 * "WebViewController".
	 */
	public static String INTENT_PACKAGE = "com.lannora.";
	/**
	 * Rebound by every getSharedObject call; database access, type lookups and toasts use
	 * whichever context was passed last.
	 */
	Context context;
	/**
	 * showDialog builds an alert only while this is false; cancelling and the positive buttons set
	 * it back to false.
	 */
	private boolean displayingDialog;
	
	/**
	 * Implemented by the UI that shows banner events; hideDialog is called once the device moves
	 * beyond a banner event's off distance.
	 */
	public interface ShowDialogListener {
		public void showDialog(String title, String description, long imageId, ActionEvent clickEvent);
		public void hideDialog();
	}
	
	/**
	 * When null, banner events skip the banner branch of runActionEvent and go through its other
	 * branches.
	 */
	public ShowDialogListener dialogListener;
	
	public POIManager(Context currentContext) {
		context = currentContext;
		SQLiteDatabase sqdb = DatabaseManager.getSharedObject(currentContext).getWritableDatabase();
		
		// ALTER TABLE ADD fails if the column already exists, so the empty catch makes this a
		// no-op after the first run; each ALTER has its own try so one failure does not skip the
		// other.
		try {
			sqdb.execSQL("ALTER TABLE ActionEventLog ADD UserId INTEGER");
		} catch (net.sqlcipher.SQLException ex) { 

		}

		try {
			sqdb.execSQL("ALTER TABLE ActionEventLog ADD LanguageId INTEGER");
		} catch (net.sqlcipher.SQLException ex) { 

		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the link itself; only mailto and custom
		// action links return true, so any other URL loads normally.
		boolean handled = false;
		
		if (url.contains("mailto:")) {			
			// Split on ':' so "mailto:<address>" gives two parts and the second is the recipient.
			String[] properties = url.split(":");	
			
		    if (properties.length>1) {
			    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
			    emailIntent.setType("plain/text");
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{properties[1]}); 
			    context.startActivity(Intent.createChooser(emailIntent, "Email")); 
		    }
		    // Marked handled even with no address, so the WebView never tries to load a mailto
		    // link.
		    handled = true;
	    } else if (url.contains("fpae://")) {			
			String[] properties = url.split("/");	
			
		    if (properties.length>6) {
				ActionEvent actionEvent = new ActionEvent();
				try {
					// Each numeric field is parsed on its own; a non-number leaves that field at
					// its default and the other fields still parse.
					actionEvent.UITypeId = Long.parseLong(properties[2]); 
				} catch (NumberFormatException ex) { }
				try {
					actionEvent.UIControlId = Long.parseLong(properties[3]);
				} catch (NumberFormatException ex2) { }
				try {
					actionEvent.ObjectTypeId = Long.parseLong(properties[4]);
				} catch (NumberFormatException ex2) { }
				
				actionEvent.ObjectTypeName = properties[5];
				
				try {
					actionEvent.ObjectId = Long.parseLong(properties[6]);
				} catch (NumberFormatException ex2) { }
				
				// Optional trailing fields: index 7 action type, 8 URL-encoded title, 9 point id,
				// 10 bookmark flag.
				if (properties.length>7) {
					try {
						actionEvent.ActionTypeId = Long.parseLong(properties[7]);
					} catch (NumberFormatException ex2) { }
				}
				String title = "";
				if (properties.length>8) {
					try {
						// Turns '+' into spaces and %XX escapes into UTF-8 characters; every Java
						// platform supports UTF-8, so the catch is not reached.
						title = URLDecoder.decode(properties[8], "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				// A bare point carrying only id and bookmark state, which runActionEvent forwards
				// to the object web view.
				POI poi = new POI();
				if (properties.length>9) {
					try {
						poi.Id = Long.parseLong(properties[9]);
					} catch (NumberFormatException ex2) { }
				}
				
				if (properties.length>10) {
					try {
						// parseBoolean gives true only for "true" in any letter case and false for
						// any other text, without throwing.
						poi.IsBookmarked = Boolean.parseBoolean(properties[10]);
					} catch (Exception ex2) { }
				}
				
				System.out.println(actionEvent);
				// context must be an Activity here, since it is cast before the call.
				POIManager.getSharedObject(context).runActionEvent(actionEvent, (Activity) context, title, poi);
			}
			// Also handled when there are too few parts, so a short action link is dropped instead
			// of loaded.
			handled = true;
		}
	 
	    return handled;
	}
	
	@Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
	
    @Override
    public void onLoadResource(WebView view, String url) {
        System.out.println(url); 
        super.onLoadResource(view, url);
        
        
    }

	/**
	 * Creates the instance on first call; every call then rebinds context to the caller's.
	 */
	public static POIManager getSharedObject(Context currentContext) {
		if (_instance == null)
		{
			_instance = new POIManager(currentContext);
			
		}
		_instance.context = currentContext;
		
		return _instance;
	}

	// Builds and sends a server request from a "Object/Method.fpsr?xml=..." URL.
	void parseRequest(String url) {
		// Needs at least one '/': "UserFriend/inviteFriend.fpsr?xml=<encoded>" gives object
		// "UserFriend"; splitting the rest on ".fpsr" (a regex, so the dot matches any character)
		// leaves method "inviteFriend" and the query part.
		String[] parts = url.split("/");
		String objectName = parts[0];
		parts = parts[1].split(".fpsr");
		String methodName = parts[0];
		GenericStringParser stringParser = new GenericStringParser();
		XMLRequest request = new XMLRequest(stringParser, objectName, methodName);
		
		if (parts.length>1) {
			String xml = parts[1];
			// Strips the query key and URL-decodes the rest with the platform default charset; an
			// empty result skips parsing, so the request goes out with no params.
			xml = URLDecoder.decode(xml.replace("?xml=", ""));
			System.out.println("PART: " + objectName + " " + methodName+ " "+xml);
			
			  if(xml.length()>0) {
				  InputStream  is = new ByteArrayInputStream(xml.getBytes());
			
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    try {
			    	// Rejects any document that has a DOCTYPE declaration; a parser without this
			    	// feature throws, which is ignored, and entity expansion is turned off below
			    	// either way.
			    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    } catch (ParserConfigurationException e) {
			    	// parser does not support this feature
			    }
			    dbf.setExpandEntityReferences(false);
			    DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					Document doc = db.parse(is);
				    doc.getDocumentElement().normalize();
				    // Only direct children of the root named params or properties, in any letter
				    // case, are read; other children are ignored.
				    NodeList xmlChilds = doc.getDocumentElement().getChildNodes();
				    for (int x=0; x<xmlChilds.getLength(); x++) {
				    	Node xmlChild = xmlChilds.item(x); 
				    	String xmlChildName = xmlChild.getNodeName();
				    	// Each element child becomes one request parameter, name to text content;
				    	// text and whitespace nodes are skipped.
				    	if (xmlChildName.equalsIgnoreCase("params")) {
					    	NodeList params = xmlChild.getChildNodes();
					    	for (int y=0; y<params.getLength(); y++) {
					    		Node param = params.item(y);
					    		if (param.getNodeType() == Node.ELEMENT_NODE)
					    			request.params.put(param.getNodeName(), param.getTextContent());
					    	}
				    	}
				    	// Element children are rewritten as <name><![CDATA[text]]></name> and
				    	// joined, e.g. <properties><Id>5</Id></properties> gives
				    	// "<Id><![CDATA[5]]></Id>"; if properties holds only whitespace, an object
				    	// with an empty string is still added.
				    	if (xmlChildName.equalsIgnoreCase("properties")) {
				    		NodeList params = xmlChild.getChildNodes();
					    	if (params.getLength()>0) {
					    		StringBuilder props = new StringBuilder();
						    	for (int y=0; y<params.getLength(); y++) {
						    		Node param = params.item(y);
						    		if (param.getNodeType() == Node.ELEMENT_NODE)
						    			props.append("<"+param.getNodeName()+"><![CDATA["+param.getTextContent()+"]]></"+param.getNodeName()+">");
						    	}
						    	final String properties = props.toString();
						    	// Only serialize carries data; deserialize returns null and
						    	// getReturnCode is fixed at 1.
						    	BaseObject  object = new BaseObject() {
									
									@Override
									public Object deserialize(InputStream stream) throws IOException {
										return null;
									}
									
									@Override
									public int getReturnCode() {
										return 1;
									}
									
									@Override
									public String serialize(Context c) {
										return properties;
									}
								};
								
								request.objects.add(object);
						        
					    	}
				    	}
				    	
				    }
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			  }
		}
		
		// Sent in every case, also after a parse error, with whatever params and objects were
		// collected.
		request.Send();
	}
	
	
	/**
	 * Synchronized on this instance so overlapping calls cannot fire the same point twice. Only
	 * single points (GroupCount <= 1) with events and not yet active are checked; each event with
	 * a non-zero on distance fires once the device is closer than that many metres. Then each
	 * active point is dropped once the device is farther than an event's off distance.
	 */
	public synchronized void handleTrigger(ArrayList<POI> pois, double latitude, double longitude, Activity currentActivity) {		
		for (POI poi : pois) {	
			if (poi.GroupCount<=1 && poi.ActionEventList!=null && poi.ActionEventList.ActionEvents!=null && !activePOIs.contains(poi)) {
				for(ActionEvent actionEvent : poi.ActionEventList.ActionEvents) {
					if (actionEvent.TriggerDistanceOnInMeters!=0) {
						float[] results = new float[1];
						// Writes the distance in metres between the device and the point into
						// results[0].
						Location.distanceBetween(latitude, longitude, poi.Lat, poi.Lon, results);
						// Strictly less than: at exactly the trigger distance nothing fires; every
						// in-range event of the point runs in this same pass.
						if (results.length>0 && results[0]<actionEvent.TriggerDistanceOnInMeters) {
							activePOIs.add(poi);
							runActionEvent(actionEvent, currentActivity, poi.Title, poi);
						}
					}
				}
			}
		}
		// Iterates a copy because the loop removes points from activePOIs.
		List<POI> currentActivePOIs = new ArrayList<POI>(activePOIs);
		for (POI poi : currentActivePOIs) {	
			// Points were only added when their event list was non-null, so no null check is
			// needed here.
			for(ActionEvent actionEvent : poi.ActionEventList.ActionEvents) {
				if (actionEvent.TriggerDistanceOffinMeters!=0) {
					float[] results = new float[1];
					Location.distanceBetween(latitude, longitude, poi.Lat, poi.Lon, results);
					// Example: off distance 200 m and device 250 m away, so the point leaves
					// activePOIs and can fire again once back within its on distance.
					if (results.length>0 && results[0]>actionEvent.TriggerDistanceOffinMeters) {
						activePOIs.remove(poi);
						if (actionEvent.ActionTypeId==ActionType.getDisplayBannerValue(context)) {
							if (dialogListener!=null)
								dialogListener.hideDialog();
						}
					}
				}
			}	
		}
	}
	
	public void handleClickEvent(ArrayList<ActionEvent> actionEvents, Activity currentActivity, String title) {
		handleClickEvent(actionEvents, currentActivity, title, null);
	}
	
	
	/**
	 * Runs only the events flagged OnInnerTouchUp, in list order; a null or empty list does
	 * nothing.
	 */
	public void handleClickEvent(ArrayList<ActionEvent> actionEvents, Activity currentActivity, String title, POI poi) {
		if (actionEvents!=null && actionEvents.size()>0) {
			for (ActionEvent actionEvent : actionEvents) {
				if (actionEvent.OnInnerTouchUp) {
					runActionEvent(actionEvent, currentActivity, title, poi);
				}
			}
		}
	}
	
	private void runActionEvent(ActionEvent actionEvent, Activity currentActivity, String title) {
		runActionEvent(actionEvent, currentActivity, title, null);
	}

	/**
	 * Logs first, then picks one outcome by action type: banner through the listener,
	 * execute-method without an activity as a server request from the event URL, otherwise, with
	 * an activity, a web view or screen. ActivityNotFoundException from a startActivity shows an
	 * alert; any other exception is printed and ignored.
	 */
	private void runActionEvent(ActionEvent actionEvent, Activity currentActivity, String title, POI poi) {
		try {			
			logEvent(actionEvent);
			
			if (actionEvent.ActionTypeId==ActionType.getDisplayBannerValue(context) && dialogListener!=null) {
				ActionEvent clickEvent = null;
				// The banner's click event is the last OnInnerTouchUp event in the point's list,
				// or null when there is none.
				if (poi.ActionEventList!=null && poi.ActionEventList.ActionEvents!=null) {
					for(ActionEvent ae : poi.ActionEventList.ActionEvents) {
						if (ae.OnInnerTouchUp) {
							clickEvent = ae;
						}
					}
				}
				dialogListener.showDialog(title, poi.Description, poi.LannoraImageIdMarkerIcon, clickEvent);
			} else if (actionEvent.ActionTypeId==ActionType.getExecuteMethodValue(context) && currentActivity==null) { 
				parseRequest(actionEvent.URL);
			} else {
				 if (currentActivity!=null) { 
					 if (actionEvent.ActionTypeId==ActionType.getOpenObjectsInAppBrowserValue(context) || actionEvent.ActionTypeId==ActionType.getOpenURLInAppBrowserValue(context)) {
						 String url = actionEvent.URL;
						 // Water-passage events carry a URL relative to the configured server
						 // address; other URLs are used as given.
						 if (actionEvent.ObjectTypeId==ObjectType.getWaterPassageValue(context)) {
							 url = SettingsManager.getSharedObject().ServerAddress+actionEvent.URL;
							 Intent urlWebViewIntents = new Intent(INTENT_PACKAGE+"WebViewController");
							 urlWebViewIntents.putExtra("Url", url);
							 currentActivity.startActivity(urlWebViewIntents);
						 } else if (actionEvent.ActionTypeId==ActionType.getOpenURLInAppBrowserValue(context)) {
							 Intent urlWebViewIntents = new Intent(INTENT_PACKAGE+"WebViewController");
							 urlWebViewIntents.putExtra("Url", url);
							 currentActivity.startActivity(urlWebViewIntents);
						 } else {
							 Intent webViewIntent = new Intent(INTENT_PACKAGE+"WebViewController");
							 webViewIntent.putExtra("Url", url);
							 if (poi!=null) {
								 webViewIntent.putExtra("PoiId", poi.Id);
								 webViewIntent.putExtra("IsBookmarked", poi.IsBookmarked);
							 }
							 webViewIntent.putExtra("ObjectName", actionEvent.ObjectTypeName);
							 webViewIntent.putExtra("ObjectTypeId", actionEvent.ObjectTypeId);
							 webViewIntent.putExtra("ObjectId", actionEvent.ObjectId);
							 currentActivity.startActivity(webViewIntent);
						 }
					 } else {
				 		// Opens the screen whose action is the prefix plus the type name found for
				 		// UIControlId.
				 		if (actionEvent.UITypeId==UIType.getViewControllerValue(context)) {		
							 Intent postItIntent = new Intent(INTENT_PACKAGE+TypeManager.getSharedObject(context).getTypeName("UIControl", actionEvent.UIControlId));
							 postItIntent.putExtra(OBJECT_ID_KEY, actionEvent.ObjectId);	
							 currentActivity.startActivity(postItIntent);
				 		} else if (actionEvent.ObjectTypeId==ObjectType.getUserValue(context)) {
				 			// RoleId 0 matches SessionManager.ANONYMOUS, so a user who is not
				 			// logged in is asked to log in instead.
				 			if (SessionManager.getSharedObject().user.RoleId!=0) {
								showDialog(ADD_FRIEND, currentActivity, title, actionEvent);
				 			} else {
								showDialog(LOGIN_FIRST, currentActivity, title, actionEvent);
				 			}
				 		} else if (actionEvent.ObjectTypeId==ObjectType.getActivityValue(context)) { 
				 			if (SessionManager.getSharedObject().user.RoleId!=0) {
				 				showDialog(ENABLE_ACTIVITY, currentActivity, title, actionEvent);
				 			} else {
								showDialog(LOGIN_FIRST, currentActivity, title, actionEvent);
				 			}
				 		} else {
							// Uses the shared context rather than the activity.
							Toast.makeText(context, "No action found", Toast.LENGTH_SHORT).show();
				 		}
				 	}
				 }		
			 }
		} catch (ActivityNotFoundException ex) {
			showDialog(ACTIVITY_NOT_FOUND, currentActivity, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds one alert for dialogId from strings looked up by resource name in the activity's
	 * package, and does nothing while displayingDialog is true.
	 */
	private void showDialog(int dialogId, Activity currentActivity, String title, ActionEvent event) {
		if (!displayingDialog) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(currentActivity);
			alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					displayingDialog = false;
				}
			});
			switch (dialogId) {
			case ADD_FRIEND:
				 // getIdentifier resolves the string by name at run time; the title is then
				 // formatted into it.
				 int addAsFriends = currentActivity.getResources().getIdentifier("Add_as_friend", "string", currentActivity.getPackageName());
				 alertbox.setMessage(String.format(currentActivity.getResources().getString(addAsFriends), title));
				 
				 alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int which) {
	            	  displayingDialog = false;
			            		  // Sends an invite only if the id is not among the cached
			            		  // friends, so confirming for an existing friend sends nothing.
			            		  long userId = event.ObjectId;
			            		  boolean sameUserId = false;
			            		  for (User friend : FriendsManager.getSharedObject(currentActivity).friends) {			            			  
			            			  if (friend.Id == userId) {
			            				  sameUserId = true;
			            				  break;
			            			  }
			            		  }   
			            		  if (!sameUserId) {
			            			  
			            			  User friendRequest = new User();
			            		      friendRequest.inviteFriend(String.valueOf(userId));
			            		  }
	              }
	          });
				 
				 alertbox.setNegativeButton(android.R.string.no, null);
				 alertbox.show();
				 break;
			 case LOGIN_FIRST:
				 int login_first = currentActivity.getResources().getIdentifier("Login_First", "string", currentActivity.getPackageName());
				 int login = currentActivity.getResources().getIdentifier("Login", "string", currentActivity.getPackageName());
				 // setMessage with an int treats it as a string resource id.
				 alertbox.setMessage(login_first);
				 alertbox.setPositiveButton(login, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                    	  	displayingDialog = false;
                    	  	
               			    // Opens the login screen by a fixed action string.
               			    currentActivity.startActivity(new Intent("com.lannora.LoginViewController"));
                      }
                  });
				  alertbox.setNegativeButton(android.R.string.cancel, null);
                  alertbox.show();
				 break;
			case ENABLE_ACTIVITY:
				 int setActivity = currentActivity.getResources().getIdentifier("SetActivity", "string", currentActivity.getPackageName());
				 alertbox.setMessage(String.format(currentActivity.getResources().getString(setActivity), title));
				 alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int which) {
                 		displayingDialog = false;
                 		// The object id is sent as text to be saved for the user.
                 		long activityId = event.ObjectId;
                 		UserActivity saveRequest = new UserActivity();
                 		saveRequest.setUserActivity(""+activityId);
                 	}
                });
                alertbox.setNegativeButton(android.R.string.no, null);
                alertbox.show();
                break;
            case ACTIVITY_NOT_FOUND:
		        int activityNotFound = currentActivity.getResources().getIdentifier("ActivityNotFound", "string", currentActivity.getPackageName());
				alertbox.setMessage(activityNotFound);
				alertbox.setNeutralButton(android.R.string.ok, null);
                alertbox.show();
                break;
			}
		}
	}
	
	/**
	 * Stores one row with the event id and current time, then tries an upload; failures are only
	 * printed, so runActionEvent still performs the action.
	 */
	private void logEvent(ActionEvent actionEvent) {
		try {
			SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getWritableDatabase();
			 
			ActionEventLog loggedEvent = new ActionEventLog();
			loggedEvent.ActionEventId = actionEvent.Id;
			loggedEvent.CreatedAt = new Date();
			loggedEvent.Save(sqdb, context);
			
			
			sendLogs();
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	 
	/**
	 * Uploads all stored rows only on Wi-Fi and when more than 10 rows wait, nothing was sent yet,
	 * or more than 3600 s passed since the last send. Example: 4 rows and a send 30 minutes ago
	 * send nothing; 11 rows send at once.
	 */
	public void sendLogs() {
		ActionEventLog actionEventLog = new ActionEventLog();
		ArrayList<ActionEventLog> actionEvents = null;
		boolean send = false;
		try {
			// Registered so the callbacks can clear the table; the ActionEventLog branches of both
			// callbacks remove it again.
			ServerManager.getSharedObject().listeners.add(this);
			// Selects every stored row with a non-zero id.
			actionEvents = actionEventLog.getFromDb(context, "Id!=0", new String[0]);
			if (CommunicationManager.isWifiConnected(context) && (actionEvents.size()>10 || lastLogSent==0 || (((new Date().getTime()/1000)-lastLogSent)>3600))) {
				for (ActionEventLog ae : actionEvents) {
					System.out.println(ae.toString());
				}
				
				send = true;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		if (!send)
			return;

		// Language sent with the logs: "nl" 2, "de" 3, "es" 4, "fr" 5, any other language 1.
		int languageId = 1;
		if (Locale.getDefault().getLanguage().equals("nl")) {
			languageId = 2;
		}
		if (Locale.getDefault().getLanguage().equals("de")) {
			languageId = 3;
		}
		if (Locale.getDefault().getLanguage().equals("es")) {
			languageId = 4;
		}
		if (Locale.getDefault().getLanguage().equals("fr")) {
			languageId = 5;
		}
		
		
		
		actionEventLog.saveActionEventLog("android", languageId, actionEvents);
		// Set when the upload is started, not when the server answers, so after a failed send the
		// hour gate applies again unless more than 10 rows wait.
		lastLogSent = new Date().getTime()/1000;
	}
	
	@Override
	public void RequestReturned(ServerRequest r) {
		if (r.objectName=="UserFriend" && r.methodName=="inviteFriend" && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (r.objectName=="ActionEventLog") {
			ServerManager.getSharedObject().listeners.remove(this);
			SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getWritableDatabase();
			sqdb.execSQL("DELETE FROM ActionEventLog");
		}
	}

	@Override
	public void RequestFailed(ServerRequest r) {
		// A failed upload only unregisters; the rows stay for the next sendLogs.
		if (r.objectName=="ActionEventLog") {
			ServerManager.getSharedObject().listeners.remove(this);
		}
		 if (r.objectName=="User" && r.methodName=="inviteFriend" && progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
	}

	@Override
	public void RequestLoading() {
		
	}
}
