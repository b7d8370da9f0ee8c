package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * Helper class used to save last folder path from inside priveledged action.
 */
class LastPathSaver2 implements PrivilegedAction {
    final FileChooserPanel pathHolder;
    final String instanceName;

    /**
     * Keeps the panel and takes its instanceName for run.
     */
    LastPathSaver2(FileChooserPanel pathHolder) {
        this.pathHolder = pathHolder;
        this.instanceName = pathHolder.instanceName;
    }

    /**
     * Saves for the given instance key when there is no panel (folder-tree selection).
     */
    LastPathSaver2(String instanceName) {
        this.pathHolder = null;
        this.instanceName = instanceName;
    }

    /**
     * Any exception is logged and dropped, so a failed save never reaches the caller; the result
     * is always null.
     */
    public Object run() {
        try {
            AppUtils.saveLastPath(instanceName);
        } catch (Exception e) {
            Logger.log("Could not save last selected path to local file (inside priveledged action).");
        }
        return null; // nothing to return
    }
}
