/*
 * Writes the Manager's messages properties to the given file path from inside a PrivilegedAction,
 * so the save can run under AccessController.doPrivileged.
 */
package com.seldator.JavaPowUpload;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

/**
 * Helper class. It is used to execute the privileged save of property files.
 *
 */
final class ConfigSaveAction implements PrivilegedAction
{
    // config manager
    private Manager manager;

    // path to config file
    private final String fileName;

    /**
     * Constructor.
     */
    ConfigSaveAction(Manager manager, String fileName)
    {
        this.manager = manager;
        this.fileName = fileName;
    }

    /* (non-Javadoc)
     * @see java.security.PrivilegedAction#run()
     */
    public Object run()
    {
        // save config
        try
        {
            // If the path cannot be opened for writing, the stack trace is printed and nothing is
            // thrown to the caller.
            this.manager.messages.save(new FileOutputStream(this.fileName));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        // The action has no result; run always returns null.
        return null;
    }
}
