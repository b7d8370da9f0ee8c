/*
 * Background task that loads the owner panel's data into a fresh XML tree and then has the panel
 * build its tree view. When the page parameter Folder_0 or File_0 is set, the data comes from the
 * owner's buildXmlStream. Otherwise, or when that stream is null, it is fetched from
 * Download.DataURL. If the root is still its own root and its type is not download, an empty tree
 * stream is parsed instead. The owner's loading flags and manager are set before any work starts.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.xml.DataNode;
import com.seldator.JavaPowUpload.xml.XmlTreeHandler;
import com.seldator.JavaPowUpload.utils.TextStreamReader;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * loads data in background
 *
 */
class DataLoader implements Runnable {
  final ListAreaPanel owner;
  
  DataLoader(ListAreaPanel owner) {
    this.owner=owner;
  }

  public void run() {    
    owner.loading=true;
    owner.loaded=false;
    owner.manager=Manager.getInstance(owner.managerId);
    
    String urlName=owner.manager.getParam("Download.DataURL");        
    if(!owner.manager.getParam("Folder_0").equals(AppUtils.NONE) || !owner.manager.getParam("File_0").equals(AppUtils.NONE)) {
        Logger.log("init() loading data from html page parameters.");
    }else {
    	Logger.log("init() loading data from "+urlName);
    }
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance ();            	
      factory.setValidating(false);
      // External entities and external DTDs are turned off, so parsing the received XML does not
      // fetch further documents.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser ();
      
      // A new root is made on every run and the handler writes into it, so a reload replaces
      // earlier data instead of adding to it.
      owner.xmlRoot=new DataNode(null,null,null);      
      
      XmlTreeHandler handler = new XmlTreeHandler (owner.xmlRoot);
      ByteArrayInputStream in=null;
      // if the initial data is passed from the html page (files collected via HTML form by the user)
      if(!owner.manager.getParam("Folder_0").equals(AppUtils.NONE) || !owner.manager.getParam("File_0").equals(AppUtils.NONE)) {
        in=owner.buildXmlStream(false);
        if(in!=null) {
          parser.parse (in,handler);
        }else Logger.log("Failed load data from html page parameters. Try to load from"+urlName);
      }
      
      // && binds tighter than ||, so the URL is tried when both parameters are NONE or when the
      // parameter stream could not be built.
      if(owner.manager.getParam("Folder_0").equals(AppUtils.NONE) && owner.manager.getParam("File_0").equals(AppUtils.NONE) || in==null) {
        try {
          if(urlName!=null && !urlName.equals(AppUtils.NONE) && !urlName.equals("")) {
            
            // A relative data URL name is resolved against the code base.
            URL codeBase=owner.manager.getCodeBase();
            URL url=new URL(codeBase,urlName);
            URLConnection urlConnection = url.openConnection();                      
            // The request carries the page address as Referer and the manager's user agent. When
            // cookies are enabled for this manager, it also sends the cookie for this URL, and
            // caching is off so each load reads fresh data.
            urlConnection.setRequestProperty("Referer",owner.manager.getDocumentBase().toString()); 
            urlConnection.setRequestProperty("User-Agent",AppUtils.getUserAgent(owner.managerId));
            if(AppUtils.useCookies(owner.managerId))urlConnection.setRequestProperty("Cookie",AppUtils.getCookie(owner.managerId,url));  
            urlConnection.setUseCaches(false);                            
            TextStreamReader data=new TextStreamReader(urlConnection.getInputStream(), "UTF-8");
            Logger.log(data.readAll());
            parser.parse(data,handler);
            data.close();
          }else {
            System.err.println(owner.manager.getParam("ErrorMessage.NoDataURLSpecified"));
          }
        }catch(Exception e) {
          e.printStackTrace();
          // The URL name goes through escapeReplacement because replaceAll treats $ and \ in a
          // replacement string specially.
          owner.manager.showError(owner.manager.getParam("ErrorMessage.CouldNotLoadData").replaceAll("#DATAURL#",AppUtils.escapeReplacement(urlName)),-1);
        }
      }
      // An identity check: the handler left the root in place and did not give it the download
      // type, so buildXmlStream(true) supplies an empty tree.
      if(owner.xmlRoot.getRoot()==owner.xmlRoot && !owner.xmlRoot.getType().equals("download")) {
    	in=owner.buildXmlStream(true);
        if(in!=null) {
          parser.parse (in,handler);          
        }else Logger.log("Failed to create empty tree.");
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }    
    // Reached after any caught exception, so the panel builds its tree and the event is fired once
    // per run.
    owner.generateTree();    
    owner.manager.getEventDispatcher().fireEvent(9,null);
  }
  
}
