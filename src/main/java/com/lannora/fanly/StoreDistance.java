/*
 * Holds one store's distance as display text and an integer for sorting, plus an index into a
 * list.
 */
package com.lannora.fanly;

public class StoreDistance {
	
	String distText;
	Integer indexList;
	Integer distVal;
	
	public void setDistString(String text) {
		distText = text;
	}
	
	public String getDistString() {
		return distText;
	}
	
	public void setDistVal(Integer val) {
		distVal = val;
	}
	
	public Integer getDistInt() {
		return distVal;
	}
	
	public void setIndexList(Integer val) {
		indexList = val;
	}
	
	public Integer getIndexList() {
		return indexList;
	}

}
