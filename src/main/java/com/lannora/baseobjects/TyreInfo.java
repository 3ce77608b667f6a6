/*
 * Describes one tyre: size, season, XL and run-flat flags, load and speed ratings, brand, prices
 * and image. The lookups narrow a size choice step by step. GetWidths takes nothing, GetHeights
 * takes a width, GetWheelSizes adds a height, GetSpeedIndexes adds a wheel size and GetLoadIndexes
 * adds a speed index. So each call needs the values chosen in the calls before it.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class TyreInfo extends XMLObject {
	
	public long Id;
	public int WheelSize;
	public int Width;
	public int Height;
	public int Year;
	public int Season;
	public String SeasonName;
	public boolean XL;
	public boolean Runflat;
	public String BrandName;
	public String Car;
	public double Price;
	public double BrutoPrice;
	public String TyreName;
	public String SpeedIndex;
	public int LoadIndex;
	public String Bac;
	public String TyreImage;
	
	/**
	 * Puts no named parameters on the request, which carries only this object and the two names.
	 */
	public void GetTyresBySize()
	{
		XMLRequest req = new XMLRequest(this, "TyreInfo", "GetTyresBySize");
		req.Send();
	}
	
	public void GetWidths()
	{
		XMLRequest req = new XMLRequest(this, "TyreInfo", "GetWidths");
		req.Send();
	}
	
	public void GetHeights(String width)
	{
		XMLRequest req = new XMLRequest(this, "TyreInfo", "GetHeights");
		req.params.put("width", width);
		req.Send();
	}
	
	public void GetWheelSizes(String width, String height)
	{
		XMLRequest req = new XMLRequest(this, "TyreInfo", "GetWheelSizes");
		req.params.put("width", width);
		req.params.put("height", height);
		req.Send();
	}
	
	public void GetSpeedIndexes(String width, String height, String wheelSize)
	{
		XMLRequest req = new XMLRequest(this, "TyreInfo", "GetSpeedIndexes");
		req.params.put("width", width);
		req.params.put("height", height);
		req.params.put("wheelSize", wheelSize);
		req.Send();
	}
	
	/**
	 * Sends all four chosen values as strings under width, height, wheelSize and speedIndex. The
	 * keys are lower camel case, while the matching fields are WheelSize and SpeedIndex.
	 */
	public void GetLoadIndexes(String width, String height, String wheelSize, String speedIndex)
	{
		XMLRequest req = new XMLRequest(this, "TyreInfo", "GetLoadIndexes");
		req.params.put("width", width);
		req.params.put("height", height);
		req.params.put("wheelSize", wheelSize);
		req.params.put("speedIndex", speedIndex);
		req.Send();
	}
	
}
