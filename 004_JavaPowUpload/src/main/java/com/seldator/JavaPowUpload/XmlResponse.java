/*
 * Parses a server reply: the constructor cuts out the span from the first <javapowupload> to the
 * end of the first </javapowupload> and builds a DOM from it, and the getters search that tree for
 * ok, error and response elements. The raw text and the status are kept as passed; the status is
 * only returned. When the tags are missing or parsing fails, document and rootElement stay null
 * and the lookups return false, 0 or null, while getResponse falls back to the raw text when the
 * tags are absent.
 */
package com.seldator.JavaPowUpload;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XmlResponse {
	private Document document;
	private Element rootElement;
	
	/**
	 * Used both to cut out the payload and, in getResponse, to decide whether one exists.
	 */
	private static String startTag = "<javapowupload>";
	private static String endTag = "</javapowupload>";

	private int status = 0;
	private String rawResponse = null;
	
	public int getStatus() {
		return status;
	}

	/**
	 * Any ok element at any depth below the root counts as success.
	 */
	public boolean isOk() {
		try {
			if(document != null){
				if(rootElement != null){
					NodeList okList = rootElement.getElementsByTagName("ok");
					if (okList.getLength() > 0) {
						return true;
					}
				}
			}			
		} 
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Reads the size attribute of the first ok element; a value that is not a decimal long lands
	 * in the catch and 0 is returned.
	 */
	public long getSize() {
		long size = 0;
		try {
			if (document != null) {
				if(rootElement != null){
					NodeList okList = rootElement.getElementsByTagName("ok");
					if (okList.getLength() > 0) {
						Element element = (Element)okList.item(0);
						String sizeStr=element.getAttribute("size");
						DebugLog.log("size in atr"+sizeStr);
						if(sizeStr!=null)
							size = Long.parseLong(sizeStr);
					}
				}				
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	public String getErrorMessage() {
		try {
			if (document != null) {
				if(rootElement != null){
					NodeList errorList = rootElement.getElementsByTagName("error");
					if (errorList.getLength() > 0) {
						Element element = (Element) errorList.item(0);
						return element.getAttribute("message");
					}					
				}
			}
		} catch (Exception e) {
			DebugLog.log("getErrorMessage " + e.getMessage());
		}
		return null;
	}
	
	private String getResponseMessage() {
		try {
			if (document != null) {
				if(rootElement != null){
					NodeList responseList = rootElement.getElementsByTagName("response");
					if (responseList.getLength() > 0) {
						Element element = (Element) responseList.item(0);
						return element.getTextContent();
					}					
				}
			}
		} catch (Exception e) {
			DebugLog.log("getResponseMessage " + e.getMessage());
		}
		return null;
	}
	
	public XmlResponse(String response, int status) {
		rawResponse = response;
		
		if (response != null) {
			if (response.indexOf(startTag) >= 0 && response.indexOf(endTag) > 0) {
				
				try {
					// The end index adds the start tag's 15 characters plus one, the 16-character
					// length of the end tag, so the cut ends just after it; with the start at 0
					// and the end tag at 40 this is substring(0, 56).
					response = response.substring(response.indexOf(startTag), response.indexOf(endTag) + startTag.length() + 1);
					
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource source = new InputSource();
					source.setCharacterStream(new StringReader(response));
					document = builder.parse(source);
					
					rootElement = document.getDocumentElement();
				}
				catch (Exception e) {
					document = null;
					rootElement = null;
					
					DebugLog.log("error parsing xml response from server: " + e.getMessage());
				}
			}			
		}
		
		this.status = status;
	}
	
	/**
	 * With both tags present the text of the first response element is returned, which is null if
	 * parsing failed or no such element exists.
	 */
	public String getResponse(){
		if (rawResponse != null) {
			if (rawResponse.indexOf(startTag) >= 0 && rawResponse.indexOf(endTag) > 0) {
				return getResponseMessage();
			}			
		}
		
		return rawResponse;
	}
}
