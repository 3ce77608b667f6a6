/*
 * Settings for one application, with a few built-in defaults: the image repository, the track log
 * tag and description, type ids of 1, a minimum send distance of -1 and a terms-of-use address.
 * Every other field stays null until filled. getSettingsForApplication sends a parameterless
 * request with this instance attached.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class LannoraNxt2meSettings extends XMLObject
{
	public String IntervalUpdateUsers;
	public String IntervalUpdateScoreInSeconds;
	public String IntervalRequestMessagesInSeconds;
	public String IntervalSendLogFileInSeconds;
	public String IntervalCheckPOIDistance;
	public String DegreesDifferenceBeforeRotatingPOIs;
	public String IntervalAdViewRefresh;
	public String MaximumTravellingDistanceBeforeUpdatingPOIs;
	public String MaximumAgeUserLogInMinutes;
	public String MaximumUserMarkerDistance;
	public String MaximumMarkerViewingDistance;
	public String MinimumAverageSpeedBeforeSendingLog;
	public String MinimumLocationAgeBeforeSendingLog;
	public String UpdateFrequencyAccelerometer;
	public String ThresholdAcceleratingPlus;
	public String ThresholdBumpsPlus;
	public String ThresholdAcceleratingPlusMax;
	public String ThresholdAcceleratingMin;
	public String ThresholdBumpsMin;
	public String ThresholdAcceleratingMinMax;
	public String ThresholdCorneringPlus;
	public String ThresholdCorneringPlusMax;
	public String ThresholdCorneringMin;
	public String ThresholdCorneringMinMax;
	public String DefaultSkinImage;
	public String DefaultNavigationBarColorRed;
	public String DefaultNavigationBarColorGreen;
	public String DefaultNavigationBarColorBlue;
	public String CalculateAverageCount;
	public String SimulatorTrackLogId;
	public String CloudMadeMapTheme;
	public String CloudMadeAccessToken;
	public String ScoreStatisticTimeIdentifierId;
	public String SpeedDetectionMode;
	public String DesiredGPSAccuracy;
	public String ServerAddress;
	/**
	 * The only default among these string settings; the fields above it start null.
	 */
	public String ImageRepository = "http://service3.vendor.example/ImageRepository/";
		
	
	/**
	 * These defaults are numbers here even though LannoraDrivesSettings has the same fields as
	 * strings, so the two types cannot share values directly.
	 */
	public long TrackLogTypeId = 1;
	public String TrackLogTag = "android";
	public String TrackLogDescription = "nxt2me android tracklog";
	public long UnitTypeId = 1;
	/**
	 * Starts at -1, and nothing in this class reads or checks the value.
	 */
	public long MinimumDistanceBeforeSendingLog = -1;
	/**
	 * ServerRequestTimeOutSeconds and TermsOfUseUrl exist only in this settings class.
	 */
	public String ServerRequestTimeOutSeconds;
	public String RunInBackground;
	
	public String TermsOfUseUrl = "http://www.vendor.example/terms-of-use.aspx";
	
	public void getSettingsForApplication()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"FloqrNxt2meSettings","getSettingsForApplication");
		xmlRequest.Send();
	}
}
