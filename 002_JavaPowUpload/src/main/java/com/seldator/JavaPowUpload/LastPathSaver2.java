package com.seldator.JavaPowUpload;

import java.security.PrivilegedAction;

/**
 * Helper class used to save last folder path from inside priveledged action.
 */
class LastPathSaver2 implements PrivilegedAction {
    final FileChooserPanel pathHolder;

    /**
     * Keeps the panel so its instanceName can be read later inside run.
     */
    LastPathSaver2(FileChooserPanel pathHolder) {
        this.pathHolder = pathHolder;
    }

    /**
     * Any exception is logged and dropped, so a failed save never reaches the caller; the result
     * is always null.
     */
    public Object run() {
        try {
            AppUtils.saveLastPath(pathHolder.instanceName);
        } catch (Exception e) {
            Log.log("Could not save last selected path to local file (inside priveledged action).");
        }
        return null; // nothing to return
    }
}
