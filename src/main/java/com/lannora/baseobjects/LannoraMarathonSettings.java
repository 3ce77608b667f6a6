/*
 * Application settings with no defaults, so every field stays null until set;
 * getSettingsForApplication sends a parameterless request with this instance attached.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/**
 * A smaller set of the same settings as LannoraDrivesSettings, all strings; the threshold and skin
 * fields are left out.
 */
public class LannoraMarathonSettings extends XMLObject
{
	public String IntervalUpdateUsers;
	public String IntervalRequestMessagesInSeconds;
	public String IntervalSendLogFileInSeconds;
	public String IntervalCheckPOIDistance;
	public String DegreesDifferenceBeforeRotatingPOIs;
	public String IntervalAdViewRefresh;
	public String MaximumTravellingDistanceBeforeUpdatingPOIs;
	public String MaximumAgeUserLogInMinutes;
	public String MaximumUserMarkerDistance;
	public String MaximumMarkerViewingDistance;
	/**
	 * Kept as a string here, while LannoraNxt2meSettings holds the same setting as a long that
	 * starts at -1.
	 */
	public String MinimumDistanceBeforeSendingLog;
	public String MinimumAverageSpeedBeforeSendingLog;
	public String MinimumLocationAgeBeforeSendingLog;
	public String UpdateFrequencyAccelerometer;
	public String ImageRepository;
	public String ServerAddress;
	public String SimulatorTrackLogId;
	public String IntervalUpdateScoreInSeconds;
	
	public void getSettingsForApplication()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraMarathonSettings","getSettingsForApplication");
		xmlRequest.Send();
	}
}
