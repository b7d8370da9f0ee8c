package com.seldator.JavaPowUpload;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * Used for parameters language recognition.<br>
 * Keep parameters loaded from bundles<br>
 * provides getting capabilities.<br>
 */
public class Messages {
	/**
	 * Looked up through the class loader with the default locale when the object is created, so a
	 * missing bundle fails the constructor.
	 */
	private String BUNDLE_NAME =  "com.seldator.JavaPowUpload.Messages"; //$NON-NLS-1$
	private ResourceBundle RESOURCE_BUNDLE_EXTERNAL; //resource bundle, takes precedence over default bundle 
	private ResourceBundle RESOURCE_BUNDLE_EXTERNAL2; //resource bundle 2, takes precedence over bundle 1 and default 
	private XMLBundle RESOURCE_BUNDLE_LOCAL; //resource bundle - local parameters bundle
	private ResourceBundle RESOURCE_BUNDLE= //resource bundle - main used bundle, the default one
	ResourceBundle.getBundle(BUNDLE_NAME); 
	private Hashtable runtimeParams=new Hashtable(); //holds parameters values defined by a program
	private String uid;
	/** 
	 * Attach a uid
	 * @param uid - Component unique identifier
	 */
	protected Messages(String uid){
		RESOURCE_BUNDLE_EXTERNAL2 = null;
		this.uid=uid;
	}
	/**
	 * Clear parameters defined by application
	 */
	protected void clearRuntimeParams(){
		runtimeParams.clear();
	}
	/**
	 * Set external bundle, used after the second external bundle
	 * @param bundl - ResourceBundle to set as external
	 */
	protected void setExternalBundle(ResourceBundle bundl){
		RESOURCE_BUNDLE_EXTERNAL=bundl;
	}
	/**
	 * Set the second external bundle, the highest priority one
	 * @param bundl - bundle to set
	 */
	protected void setExternalBundle2(ResourceBundle bundl){
		RESOURCE_BUNDLE_EXTERNAL2=bundl;
	}
	/**
	 * Set local parameters bundle
	 * @param bundl - ResourceBundleXML to set as lcoal
	 */
	protected void setLocalBundle(XMLBundle bundl){
		RESOURCE_BUNDLE_LOCAL=bundl;
	}
	/**
	 * Get this component bundle name
	 * @return - bundle name
	 */
	protected String getBundleName(){
		return BUNDLE_NAME;
	}
	//the normal used function for getting a parameter
	/**
	 * Get parameter value
	 * @param key - parameter name
	 * @return - parameter value
	 */
	protected String getString(String key) {
		// A runtime value wins over every bundle; only a null or absent runtime entry falls
		// through.
		if(getRuntimeParam(key)==null) 
			return getNotRuntimeParam(key);
		else 
			return getRuntimeParam(key);
	}
	/**
	 * Set program parameter, definded by program at runtime
	 * @param key - parameter name
	 * @param val - parameter value to set
	 */
	protected void setString(String key, String val){
		runtimeParams.put(key, val);
	}
	/**
	 * Get program parameter, definded by program at runtime
	 * @param key -  parameter name
	 * @return - parameter value stored (or null if none exists)
	 */
	protected String getRuntimeParam(String key){
		return (String)runtimeParams.get(key);
	}
	/**
	 * Get program parameter, definded by program at runtime
	 * @param key -  parameter name
	 * @return - parameter value stored (or false if none exists)
	 */
	protected boolean getRuntimeParamBool(String key){
		try{
			// Anything other than "true" (any case), including a missing key, yields false.
			return Boolean.valueOf((String)runtimeParams.get(key));
		}catch(Exception e){
			return false;
		}
	}
	/**
	 * Get locel parameter value
	 * @param key -  parameter name
	 * @return - parameter value stored (or null if none found)
	 */
	protected String getLocalParam(String key){
		// Needs setLocalBundle to have been called first; otherwise this dereferences null.
		return RESOURCE_BUNDLE_LOCAL.getProperty(key);
	}
	/**
	 * Get runtime parameter value
	 * @param key -  parameter name
	 * @return - parameter value stored (or 0 if none found)
	 */
	protected long getRuntimeParamLong(String key){
		try{
			// Missing or non-numeric values read as 0, so 0 cannot be told apart from absent.
			return Long.parseLong((String)runtimeParams.get(key));
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Get local parameter value
	 * @param key -  parameter name
	 * @return - parameter value stored (or 0 if none found)
	 */
	protected long getLocalParamLong(String key){
		try{
			return Long.parseLong(getLocalParam(key));
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * Get local parameter value
	 * @param key -  parameter name
	 * @return - parameter value stored (or false if none found)
	 */
	protected boolean getLocalParamBool(String key){
		return Boolean.valueOf(RESOURCE_BUNDLE_LOCAL.getProperty(key));
	}
	/**
	 * Set local parameter value
	 * @param key -  parameter name
	 * @param val -  parameter value to set
	 */
	protected void setLocalString(String key, String val){
		if(RESOURCE_BUNDLE_LOCAL!=null){
			RESOURCE_BUNDLE_LOCAL.setProperty(key,val); 
		}
	}
	/**
	 * Get values, function is used when program runtime parameters
	 * are absent or set to null 
	 * @param key -  parameter name
	 * @return - parameter value from the bundles
	 */
	protected String getNotRuntimeParam(String key){
		// Lookup order is bundle 2, then bundle 1, then the default bundle. A key found nowhere
		// comes back as "!key!", for example "!Common.LoginDialog.Ok!".
		if(RESOURCE_BUNDLE_EXTERNAL2!=null){
			try{
				return RESOURCE_BUNDLE_EXTERNAL2.getString(key);
			}catch(Exception ex){
				try{
					// Catches any Exception, so a null bundle 1 also falls through to the default
					// bundle.
					return RESOURCE_BUNDLE_EXTERNAL.getString(key);
				}catch(Exception e){
					try { 
						//Get default 
						return RESOURCE_BUNDLE.getString(key); 
					} catch (MissingResourceException e1) { 
						//and if none... 
						return '!' + key + '!'; 
					} 
				}
			}
		}else if(RESOURCE_BUNDLE_EXTERNAL!=null){
			try{
				return RESOURCE_BUNDLE_EXTERNAL.getString(key);
			}catch(Exception e){
				try { 
					//Get default 
					return RESOURCE_BUNDLE.getString(key); 
				} catch (MissingResourceException e1) { 
					//and if none.. 
					return '!' + key + '!'; 
				} 
			}
		}else if(RESOURCE_BUNDLE!=null){
			try { 
				return RESOURCE_BUNDLE.getString(key); 
			} catch (MissingResourceException e) { 
				return '!' + key + '!'; 
			} 
		}
		// Reached only when no bundle at all is set.
		return null;
	}
	/**
	 * Save local bundle
	 * @param out - output stream to use
	 */
	protected void saveLocalBundle(OutputStream out){
		RESOURCE_BUNDLE_LOCAL.save(uid, out);
	}
}
