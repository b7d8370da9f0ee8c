/*
 * Resource bundle backed by a Properties object that is loaded from an XML properties stream. Keys
 * can be read, changed and removed at run time, and the whole set can be written back as XML
 * through save. If the stream is null or fails to load, the error is only logged and the bundle
 * starts empty.
 */
package com.seldator.JavaPowUpload.xml;

import com.seldator.JavaPowUpload.AppUtils;
import com.seldator.JavaPowUpload.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public class XmlResourceBundle extends ResourceBundle {

  private Properties settings;

  public XmlResourceBundle(InputStream is) {
    try {
      settings = new Properties();
      if (is != null) {
        settings.loadFromXML(is);
      }
    } catch (Exception e) {
      Logger.log(e.getMessage());
    }
  }

  @Override
  protected Object handleGetObject(String key) {
    // A missing key gives null here, which makes ResourceBundle.getObject throw
    // MissingResourceException unless a parent bundle supplies the key.
    return settings.getProperty(key);
  }

  @Override
  public Enumeration getKeys() {
    return settings.propertyNames();
  }

  public Object setValue(String key, String value) {
    // Returns the value the key held before, or null if it was new.
    return settings.setProperty(key, value);
  }

  public void removeValue(String key) {
    settings.remove(key);
  }

  public String getValue(String key) {
    // Unlike getString on the bundle, a missing key gives AppUtils.DEFAULT_VALUE and not an
    // exception.
    return settings.getProperty(key, AppUtils.DEFAULT_VALUE);
  }

  /**
   * The first parameter is not used. The stream is closed after the store, whether or not it
   * succeeds, and a failure is only logged.
   */
  public void save(String defaultHomeFileLocation, OutputStream fos) {
    try {
      // storeToXML writes UTF-8 and puts the given text into the file as its comment.
      settings.storeToXML(fos, "ExampleSoft JavaPowUpload applet settings file");
    } catch (IOException e) {
      Logger.log("Could not save setting to local file.");
    } finally {
      try {
        fos.close();
      } catch (IOException e) {
        Logger.log("Could not save setting to local file.");
      }
    }
  }
}
