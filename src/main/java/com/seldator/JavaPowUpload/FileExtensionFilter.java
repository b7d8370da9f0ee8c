package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
* A file filter that uses the file's extension, size and name to
* determine if the file should be accepted. The extension
* matching is not case sensitive.
*/
public class FileExtensionFilter extends FileFilter{
    /** Stores all of the file extensions, in lower-case text */
	private Hashtable extensions = null;    
    /** Stores an array of the accepted file extensions, as given */
    private String[] extensionArray = null;
    /** The filter's description */
    private String description =null;
    /** Cache of the filter's description plus the extension list in parentheses */
    private String cachedDescription = null;
    /** Flag indicating if the extension list is shown in the description */
    private boolean acceptsDirectories = true;
    /**
     * A negative maxSize disables the size limit.
     */
    private long maxSize = -1;
    private String sessionKey; //pownuploader sesion key
    private String excludedList="";    
    private String nameRegex=null;
    /**
     * Creates a file filter.
     */
    public FileExtensionFilter(String sessionKey) {
    	this.sessionKey=sessionKey;
    	extensions = new Hashtable();
    }
    /**
     * Creates a file filter that accepts the file file type that has<br/>
     * one of the given extension.
     * @param sessionKey pownuploader session key
     * @param filters An array of extensions, for example, <code>{"jpg", "tif"}</code>.
     * Note that the 'dot' should not be included in the extension.
     */
    public FileExtensionFilter(String sessionKey, String[] filters, String description) {
        this(sessionKey);
        this.extensionArray = filters;
        
        int nFilters = filters.length;
        
        for (int i = 0; i<nFilters; i++) {
            addExtension(filters[i].trim());
        }
         
        if(description!=null){ setDescription(description); }        
    }
    public FileExtensionFilter(String sessionKey, String[] filters, String description,long maxSize) {
    	this(sessionKey, filters, description);
    	this.maxSize = maxSize;
    }
    public FileExtensionFilter(String sessionKey, String[] filters,String description,long maxSize, String nameStrRegEx) {
    	this(sessionKey, filters, description, maxSize);
    	this.nameRegex=nameStrRegEx;
    }
    public FileExtensionFilter(String sessionKey, String[] filters, String description,long maxSize, String nameStrRegEx, String excluded) {    	
    	this(sessionKey, filters, description, maxSize, nameStrRegEx);
        this.excludedList=excluded;
        if(this.excludedList!=null){ 
        	// The exclude list is wrapped in commas so lookups match whole entries, e.g.
        	// ",exe,bat," matches ",exe," but not ",ex,".
        	if(!this.excludedList.startsWith(",")){this.excludedList=","+this.excludedList;}
        	if(!this.excludedList.endsWith(",")){this.excludedList=this.excludedList+",";}
        }    	        
    }
    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     * 
     * @see #getExtension
     */
    public boolean accept(File f) {
    	try{    	
    		if (f == null) return false;
    		// File size and directory checks go through privileged ActionTask calls (9 and 6).
    		long fSize=(Long)AccessController.doPrivileged(new ActionTask(sessionKey,9,new Object[]{f}));//file size
    		boolean isFolder=(Boolean)AccessController.doPrivileged(new ActionTask(sessionKey,6,new Object[]{f}));//is directory
    		// Directories are always accepted, whatever the size, extension or name rules.
    		if(isFolder){return true;} //we allow dirs to be added
    		if(maxSize>=0 && fSize>maxSize){return false;}    			    		
    		String extension = getExtension(f);    	
    		if(excludedList!=null && extension!=null){
    			// Exclusion is checked before the allow list, so an excluded extension loses even
    			// with "*" set; the match is exact-case against the lowercased extension.
    			if(excludedList.indexOf(","+extension+",")>=0){return false;} //file extension is in exclude list
    		}    	       		    		
    		// Accepted only if "*" is listed, the extension is listed, or a file with no extension
    		// meets the "without_extension" key; when a regex is set the name must also match it.
    		if ( !( (extensions.get("*") != null) || (extension != null && extensions.get(extension) != null) || (extension == null && extensions.get("without_extension")!= null) )
	    		||
	    		(nameRegex!=null?nameRegex==null || !f.getName().matches(nameRegex):false) //should match regex expression
	    		){
    			return false;
    		}
    		return true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}  
    	return false;
    }
    //custom function which can be used to clasify files
    //return int value specifies this
    //-1 for null, folders and files accepted by the extension rules, or when no extensions are set
    // 0 for files over the size limit
    // 1 for files rejected by the extension rules
    public int classify(File f){
    	try{    	    		 	
    		if (f == null) return -1;
    		long fSize=(Long)AccessController.doPrivileged(new ActionTask(sessionKey,9,new Object[]{f}));//file size
    		boolean isFolder=(Boolean)AccessController.doPrivileged(new ActionTask(sessionKey,6,new Object[]{f}));//is directory
    		if(isFolder){return -1;} //folder
    		if(maxSize>=0 && fSize>maxSize){return 0;} //too large
    		String extension = getExtension(f);
    		if(excludedList!=null && extension!=null){
    			if(excludedList.indexOf(","+extension+",")>=0){return 1;} //file extension is in exclude list
    		}    	       		    		
    		// An empty extension set counts as no restriction here, unlike accept, which rejects
    		// everything then.
    		if ( !( (extensions.get("*") != null) || (extension != null && extensions.get(extension) != null) || (extension == null && extensions.get("without_extension")!= null) ) ){
    			if(extensions.size()>0){
    				return 1;  //extension not in the list
    			}else{
    				return -1; //no extensions set
    			}    			
    		}
    		// A regex mismatch still returns -1, so classify only reports size and extension
    		// problems.
    		if( (nameRegex!=null?nameRegex==null || !f.getName().matches(nameRegex):false) //should match regex expression
    		){
    			return -1;
    		}
    		return -1;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return -1;
    }

    /**
     * Return the extension portion of the file's name .
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
    public String getExtension(File f) {
    	try{	
    		if(f==null)return null;
    		String filename = (String)AccessController.doPrivileged(new ActionTask(sessionKey,10,new Object[]{f}));//file name
    		// A leading dot or trailing dot gives no extension, e.g. ".profile" and "name." both
    		// return null, while "a.TXT" returns "txt".
    		int i = filename.lastIndexOf('.');

    		if(i>0 && i<filename.length()-1) {
    			return filename.substring(i+1).toLowerCase();
    		};
    	
    		return null;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }

    /**
     * Adds a filetype "dot" extension to filter against.
     *
     * Note that the "." before the extension is not needed. 
     * 
     */
    public void addExtension(String extension) {
    	if (extensions == null) {
    		extensions = new Hashtable(5);    
    	}
    	// Keys are stored lowercased; the value is only a presence marker.
    	extensions.put(extension.toLowerCase(), this); 
    	cachedDescription = null;
    }

    /**
     * Returns the human readable description of this filter. For
     * example: "JPEG and GIF Image Files (.jpg, .gif)"
     *
     * @see FileFilter#getDescription() 
     */
    public String getDescription() {
    	try{
    		if(cachedDescription == null) {
    			// acceptsDirectories is never changed from true, so the extension list is always
    			// appended to the description.
    			if(description==null || acceptsDirectories()) {
    				cachedDescription=description==null ? "(" : description+" (";
    				// build description
    				if(extensionArray!=null) {
    					cachedDescription+= "." + extensionArray[0];
    					for(int i=1; i<extensionArray.length; i++) {
    						// At most five extensions are listed, e.g. seven extensions give ".a,
    						// .b, .c, .d, .e, ...".
    						if(i>=5){		//limit the number of extensions visibles
    							cachedDescription+=", ...";
    							break;
    						}
    						cachedDescription+=", ." + extensionArray[i];
    					}
    				} 
    				cachedDescription+= ")";
    			} else {
    				cachedDescription=description;
    			} 
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return cachedDescription;
    }
    public void setDescription(String description) {
    	this.description = description;
    	cachedDescription = null;
     }           
    public boolean acceptsDirectories(){ return acceptsDirectories; }
}
