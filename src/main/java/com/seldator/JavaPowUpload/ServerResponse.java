/*
 * Wraps an HTTP response from the server. The constructor reads the whole body into a string,
 * parses the part between the javapowupload tags as XML, and then consumes the entity. A
 * successful parse immediately dispatches the reply's message, param, function and callfunction
 * elements as event 41 through the Manager's event dispatcher. The query methods read the parsed
 * root for ok, error, badchecksum and response elements and for the ok element's size attribute.
 * When no tagged XML is found or parsing fails, doc and root are null and each query returns its
 * default.
 */
package com.seldator.JavaPowUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Server response DOM XML tree wrapper
 **/

public class ServerResponse {
	
    private Document doc;
    private Element root;
    private static String OPEN_TAG = "<javapowupload>";
    private static String CLOSE_TAG = "</javapowupload>";
    
    private int statusCode = 0;
    private String body = null;
	private HttpResponse response = null;
	private String managerId;
    
	/**
	 * JPU response wrapper
	 * @param response
	 */
	public ServerResponse(String managerId, HttpResponse response) {
		super();
		this.managerId=managerId;
		this.response = response;
		// The body is buffered first so that parsing works from the string after consumeEntity
		// releases the entity.
		this.body = this.readBody(response);
		this.parseXml(this.body);
		this.consumeEntity();
	}
	
	/**
	 * Reads and buffers complete HTTP response body data
	 * @param HttpResponse response - HTTP response
	 * @return String response body
	 */		
	protected String readBody(HttpResponse response) {
		InputStream instream = null;
		HttpEntity entity = response.getEntity();
		// With no entity, or when reading fails, the body stays an empty string; it contains no
		// tags, so nothing is parsed.
		String result = "";
		if (entity != null) {
			try {
				result = EntityUtils.toString(entity);
			} catch (IOException e) {
		        Logger.debug("Read response : "+e.getMessage());
			} catch (RuntimeException e){
		        Logger.debug("Read response : "+e.getMessage());
			} finally {
				try {
					if (instream != null) instream.close();
				} catch (IOException e) {
			        Logger.debug("Read response : "+e.getMessage());
				}
			}
		}
		return result;
	}
	
	public int getStatusCode() {
		if(this.response!=null&&this.response.getStatusLine()!=null) {
			return this.response.getStatusLine().getStatusCode();
		}
		// Without a status line, the field's value of 0 is returned.
		return this.statusCode;
	}
	
	public String getReasonPhrase() {
		if(this.response!=null&&this.response.getStatusLine()!=null) {
			return this.response.getStatusLine().getReasonPhrase();
		}
		return null;
	}
	
	private void parseXml(String xml) {
		// Both tags are searched case-insensitively, and the close tag must not sit at position 0.
		if (xml != null && xml.toLowerCase().indexOf(OPEN_TAG) >= 0 && xml.toLowerCase().indexOf(CLOSE_TAG) > 0) {
			try {
				// check if well-formed xml response is received
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// external entities in the server response are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource xis = new InputSource();
				// Cuts the text from the open tag onward. The end offset adds OPEN_TAG.length()+1,
				// which equals the close tag's length, so the cut ends right after the close tag; if
				// substring throws, the catch below clears doc.
				xis.setCharacterStream(new StringReader(xml.substring(xml.toLowerCase().indexOf(OPEN_TAG), xml.toLowerCase().indexOf(CLOSE_TAG) + OPEN_TAG.length() + 1)));
				doc = builder.parse(xis);
				root = doc.getDocumentElement();
				// Commands are fired only after a successful parse; an exception leaves doc and
				// root null.
				this.dispatchCommands();
			} catch (Exception e) {
				doc = null;
				root = null;
				Logger.debug("error parsing xml response from server: "+e.getMessage());
			}
		}
	}
	
    public void dispatchCommands() {
		try {
			Manager manager = Manager.getInstance(managerId);
			Object r = null;
			int subIndex = 0;
			// Events fire in groups: first all message elements, then param, function and
			// callfunction, each group in document order. getElementsByTagName searches the whole
			// subtree, not only direct children.
			NodeList nl = root.getElementsByTagName("message");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element element = (Element) nl.item(i);
					manager.getEventDispatcher().fireEvent(41, new Object[] { "message", element.getTextContent() });
				}
			}
			nl = root.getElementsByTagName("param");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element element = (Element) nl.item(i);
					manager.getEventDispatcher().fireEvent(41, new Object[] { "param", element.getAttribute("name"), element.getTextContent() });
				}
			}
			nl = root.getElementsByTagName("function");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element element = (Element) nl.item(i);
					manager.getEventDispatcher().fireEvent(41, new Object[] { "function", element.getAttribute("name"),
							element.getAttribute("param1"), element.getAttribute("param2") });
				}
			}			
			nl = root.getElementsByTagName("callfunction");
			if (nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element element = (Element) nl.item(i);
					// callfunction elements are reported under the same "function" label and
					// attributes as function elements.
					manager.getEventDispatcher().fireEvent(41, new Object[] { "function", element.getAttribute("name"),
							element.getAttribute("param1"), element.getAttribute("param2") });
				}
			}
		} catch (Exception e) {
			// An exception stops dispatch of all remaining groups and is only logged.
			Logger.debug("checkForServerCommands " + e);
		}
		return;
    }
 
    public boolean isOk() {
		try {
			// ok counts only when no error element is present; a reply holding both ok and error
			// returns false.
			if (this.doc != null && this.root != null&&this.root.getElementsByTagName("ok").getLength() > 0) {
			    return !this.hasError();
			}
		} catch (Exception e) {
			return false;
		}
		return false;
    }
    
    public boolean hasError() {
		try {
			if (this.doc != null && this.root != null && this.root.getElementsByTagName("error").getLength() > 0) {
			    return true;
			}
		} catch (Exception e) {
			Logger.debug("getErrorMessage " + e.getMessage());
			return false;
		}
		return false;
    }
    
    public boolean isChecksumOk() {
		try {
			// Only a badchecksum element makes this false; an unparsed reply or an exception
			// counts as a good checksum.
			if (this.doc != null && this.root != null && this.root.getElementsByTagName("badchecksum").getLength() > 0) {
			    return false;
			}
		} catch (Exception e) {
			Logger.debug("getErrorMessage " + e.getMessage());
			return true;
		}
		return true;
    }  
    
    public long getSize() {
    	try {
    		if (this.doc != null && this.root != null) {
    			NodeList nl = this.root.getElementsByTagName("ok");
    			if(nl.getLength()>0) {
    				Element p = (Element)nl.item(0);
        			// In DOM, a missing attribute reads as an empty string, which Long.parseLong
        			// rejects, so the catch returns 0. Only the first ok element is consulted.
        			String sizeString = p.getAttribute("size");
        			Logger.debug("size in atr" + sizeString);
    				if(sizeString==null)
    					return 0;
    				return Long.parseLong(sizeString);
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		return 0;
    	}
    	return 0;
    }
    
    public String getErrorMessage() {
		try {
			if (this.doc != null && this.root != null) {
			    NodeList nl = this.root.getElementsByTagName("error");
			    if(nl.getLength()>0) {
			    	Element p = (Element)nl.item(0);
			    	// Reads the message attribute of the first error element; an error without
			    	// that attribute gives an empty string.
			    	return p.getAttribute("message");
			    }
			}
		} catch (Exception e) {
			Logger.debug("getErrorMessage " + e.getMessage());
			return null;
		}
		return null;
    }

    public String getResponseMessage() {
		try {
			if (this.doc != null && this.root != null) {
			    NodeList nl = this.root.getElementsByTagName("response");
			    if(nl.getLength()>0) {
			    	Element p = (Element)nl.item(0);
			    	// Returns the text of the first response element, including the text of any
			    	// nested elements.
			    	return p.getTextContent();
			    }
			}
		} catch (Exception e) {
			Logger.debug("getResponseMessage " + e.getMessage());
			return null;
		}
		return null;
    }    
    
	public void consumeEntity() {
		try {
			if(this.response!=null&&this.response.getEntity()!=null) {
				// Releases the entity's remaining content; failures are logged and otherwise
				// ignored.
				this.response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			Logger.debug("JPUResponse consumeEntity: "+e.getMessage());
		}		
	}

	public String getBody() {
		// Unlike parseXml, this check is case-sensitive. A body with both tags yields only the
		// response element's text, or null when there is no such element or parsing failed. Any
		// other body is returned as read.
		if(this.body!=null&&this.body.indexOf(OPEN_TAG)>=0&&this.body.indexOf(CLOSE_TAG)>0) {
			return this.getResponseMessage();
		} else {
			return this.body;
		}
	}
	
}
