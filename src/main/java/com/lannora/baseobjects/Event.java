/*
 * Event record with start and end times as Date values and a location split into street, number,
 * zip code, text coordinates and city, municipality and country names. Its requests fetch the
 * event list, one event with or without a getHTML flag, or a form; each builds an XMLRequest on
 * the "Event" type and sends it.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Date;

public class Event extends XMLObject 
{
        public String CityId;
        public String Description;
        
        public Date EndDateTime;
        public String LeadText;
        
        /**
         * Latitude and longitude are kept as strings, not numbers.
         */
        public String Lat;
        public String Lon;
        public String MainText;
        
        public String MediaListId;
        public String MunicipalityId;
        public String POIId;
        public Date StartDateTime;
        
        public String Street;
        public String StreetNumber;
        public String Title;
        public String ZipCode;
        
        public String CountryName;
        public String CityName;
        public String MunicipalityName;
        
        public void getEvents()
        {
        	XMLRequest xmlRequest = new XMLRequest(this,"Event","getEvents");        	
        	xmlRequest.Send();
        }
            
        public void getEvent(String aEventId)
        {
        	XMLRequest xmlRequest = new XMLRequest(this,"Event","getEvent");
        	xmlRequest.params.put("eventId", aEventId);
        	xmlRequest.Send();
        }
        
        /**
         * Same request as getEvent(String) plus a getHTML parameter passed through as given; the
         * final modifier on aEventId does not affect callers.
         */
        public void getEvent(final String aEventId,String aGetHTML)
        {
        	XMLRequest xmlRequest = new XMLRequest(this,"Event","getEvent");
        	xmlRequest.params.put("eventId", aEventId);
        	xmlRequest.params.put("getHTML",aGetHTML);
        	xmlRequest.Send();
        }
        
        public void getForm()
        {
        	XMLRequest xmlRequest = new XMLRequest(this,"Event","getForm");
        	xmlRequest.Send();
        }
    
}
