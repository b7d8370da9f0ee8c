/*
 * Keeps settings as XML-format java.util.Properties exposed as a ResourceBundle, so they can be
 * read as bundle resources, changed with setProperty and written back with save.
 */
package com.seldator.JavaPowUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Class for parsing special xml files for keeping applet settings
 *
 */
public class XMLBundle extends ResourceBundle {
    private Properties props;

    /**
     * A load error is only logged. props keeps whatever was loaded, possibly nothing, and the
     * constructor does not fail.
     */
    protected XMLBundle(InputStream stream) throws IOException {
        try {
            props = new Properties();
            props.loadFromXML(stream);
        } catch (Exception ex) {
            Debug.println(ex.getMessage());
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        return props.getProperty(key);
    }

    @Override
    public Enumeration getKeys() {
        return props.propertyNames();
    }

    protected Object setProperty(String key, String value) {
        return props.setProperty(key, value);
    }

    /**
     * Unlike handleGetObject, a missing key returns an empty string, not null.
     */
    protected String getProperty(String key) {
        return props.getProperty(key, "");
    }

    /**
     * A write failure is reported through the Manager's error display rather than thrown.
     */
    protected void save(String uid, OutputStream stream) {
        try {
            props.storeToXML(stream, "Element-IT JavaPowUpload applet settings file");
        } catch (IOException ex) {
            Manager.getInstance(uid).showError("Could not save setting to local file.", -1);
        }
    }
}
