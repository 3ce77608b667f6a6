/*
 * Maps a text row holding a Key plus Dutch and English versions. LocalizedString turns a key into
 * the text for the device language by reading the matching row back through getObjectFromDb.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.fanly.MainActivity;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * For local strings
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LocalizableString extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public Date UpdatedAt;
    public Date CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    public String Name;
    public String Key;
    public String Dutch;
    public String English;

    /**
     * Returns localized string from the local database
     * @param key Key of string
     * @return String in localized language, or the key itself if the lookup fails
     */
    public String LocalizedString(String key)
    {
        // Starts as the key, so a reflection failure still returns the key.
        String field = key;

        try {
            // Matches on Key with the key quoted, as in Key='welcome'; the instance's own fields
            // are not read.
            LocalizableString local = this.getObjectFromDb(MainActivity.getAppContext(), "Key='"+key+"'", null);
            if (local == null) return key;

            // On a device whose language is Dutch, getDisplayLanguage gives "Nederlands" and the
            // Dutch column is used; every other language falls to English. If the chosen column is
            // null, the method returns null rather than the key.
            if(Locale.getDefault().getDisplayLanguage().equals("Nederlands")){
                field = local.Dutch;
            }  else {
                field = local.English;
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return field;
    }
}
