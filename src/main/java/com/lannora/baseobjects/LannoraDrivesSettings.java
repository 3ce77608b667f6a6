/*
 * Settings bundle for one application in which every value is a string, so readers must parse
 * intervals, distances, thresholds and colour parts themselves. getSettingsForApplication sends a
 * parameterless request with this instance attached. LannoraNxt2meSettings repeats many of these
 * names, but there TrackLogTypeId, UnitTypeId and MinimumDistanceBeforeSendingLog are numbers with
 * defaults, while here they are strings that start null.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class LannoraDrivesSettings extends XMLObject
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
	public String MinimumDistanceBeforeSendingLog;
	public String MinimumAverageSpeedBeforeSendingLog;
	public String MinimumLocationAgeBeforeSendingLog;
	public String RunInBackground;
	public String UpdateFrequencyAccelerometer;
	/**
	 * Accelerating and cornering thresholds each come in Plus, PlusMax, Min and MinMax forms;
	 * bumps have only Plus and Min.
	 */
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
	/**
	 * The navigation bar colour is split into three separate strings, one each for red, green and
	 * blue.
	 */
	public String DefaultNavigationBarColorRed;
	public String DefaultNavigationBarColorGreen;
	public String DefaultNavigationBarColorBlue;
	public String CalculateAverageCount;
	public String ImageRepository;
	public String ServerAddress;
	public String TrackLogTypeId;
	public String TrackLogTag;
	public String TrackLogDescription;
	public String UnitTypeId;
	public String SimulatorTrackLogId;
	public String CloudMadeMapTheme;
	public String CloudMadeAccessToken;
	public String ScoreStatisticTimeIdentifierId;
	public String SpeedDetectionMode;
	public String DesiredGPSAccuracy;

	
	public void getSettingsForApplication()
	{
		XMLRequest xmlRequest = new XMLRequest(this,"LannoraDrivesSettings","getSettingsForApplication");
		xmlRequest.Send();
	}
}
