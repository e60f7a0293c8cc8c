/*
 * Collects the results of a location search from SAX start tags alone. A citylist element creates
 * two parallel lists, and each location element adds a display name and a code at the same index.
 * Element text and end tags are ignored.
 */
package com.sylerex.bgtweather.service;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class LocationSearchHandler extends DefaultHandler {

	private static final String TAG = "bgtWeather.accuLocationHandler";
	private ArrayList<String> mLocations,mLocationCodes;

	@Override
	public void startDocument() throws SAXException {
	}
	
	public int getCount(){
		return mLocations != null ? mLocations.size() : 0;	
	}
	private void init(int size){
		mLocations = new ArrayList<String>();
		mLocationCodes = new ArrayList<String>();
	}
	public ArrayList<String> getLocations(){
		return mLocations;
	}
	public ArrayList<String> getLocationCodes(){
		return mLocationCodes;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// 判断citylist和location节点
		if (localName.equalsIgnoreCase("citylist")) {
			int size = Integer.parseInt(atts.getValue(0)) + Integer.parseInt(atts.getValue(1));
			init(size);
		} else if (localName.equalsIgnoreCase("location")) {
			// Attributes are read by position: the name is attributes 1 and 2 joined by a comma,
			// and the code is attribute 3. A citylist must open first, since the lists are created
			// only there.
			String location = atts.getValue(1) + ", " + atts.getValue(2);
			String code = atts.getValue(3);
			mLocations.add(location);
			mLocationCodes.add(code);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	}
}
