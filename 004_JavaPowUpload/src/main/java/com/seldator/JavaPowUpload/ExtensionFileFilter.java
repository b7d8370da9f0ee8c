/*
 * Decides which files a file chooser shows. Directories always pass and files above maxSize fail.
 * Other files pass when their lowercased extension is in extensionMap, when the map holds "*", or
 * when they have no extension and the map holds "without_extension". In each of these cases the
 * name must also match nameRegex when one is set. File size, directory state and name come from
 * privileged ManagerActionRunner calls. The constructor chain fills the map, the description, the
 * size limit and the pattern in that order, and getDescription builds its label lazily and caches
 * it.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter that accepts directories and the files whose extension,
 * size and name match the configured limits. Case of extensions is ignored.
 */
public final class ExtensionFileFilter extends FileFilter {
    /**
     * Keys are the trimmed, lowercased extensions; the value is the filter itself and serves only
     * as a non-null marker for lookups.
     */
    private Hashtable extensionMap = null; //map for speedy lookup
	private String[] extensions = null; //used to build the description
    private String description = null;
    private String cachedDescription = null;
    private boolean appendExtensions = true;
    /**
     * A negative value disables the size limit; zero admits only empty files.
     */
    private long maxSize = -1;
	private String nameRegex = null;
	private String instanceId = null;


    private ExtensionFileFilter(String id) {
		this.instanceId = id;
        this.extensionMap = new Hashtable();
    }

    /**
     * Creates a file filter that accepts files with the given extensions.
     */
    private ExtensionFileFilter(String id, String[] fileTypes, String description) {
        this(id);
		ExtensionFileFilter filter = this;
		extensions = fileTypes;
		int i = 0;
		for(i=0; i < fileTypes.length; i++){
			String extension = fileTypes[i].trim();
			if(filter.extensionMap == null){
				filter.extensionMap = new Hashtable(5);
            }
			// Entries are stored lowercased, and accept lowercases the file's extension too, so
			// matching ignores case; a duplicate extension just overwrites its entry.
			filter.extensionMap.put(extension.toLowerCase(), filter);
			filter.cachedDescription = null;
        }

		if(description != null){
			filter.description = description;
			filter.cachedDescription = null;
        }
    }

	private ExtensionFileFilter(String id, String[] fileTypes, String description, long size) {
    	this(id, fileTypes, description);
    	this.maxSize = size;
    }

    /**
     * Creates a file filter from the given extensions and description,
     * limited to files up to the given size whose names match the pattern.
     */
    public ExtensionFileFilter(String id, String[] fileTypes, String description, long size, String pattern) {
        this(id, fileTypes, description, size);
		this.nameRegex = pattern;
    }



    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     */
    public final boolean accept(File f) {
        if(f != null) {
			long fileSize =0;
			fileSize = ((Long) AccessController.doPrivileged(new ManagerActionRunner(this.instanceId, 9, new Object[]{f}))).longValue();
			boolean isDir = false;

			isDir = ((Boolean) AccessController.doPrivileged(new ManagerActionRunner(this.instanceId, 6, new Object[]{f}))).booleanValue();
            if(isDir) return true;
            if(maxSize >= 0 && fileSize > maxSize) return false;
			String extension = null;
			String fileName = (String) AccessController.doPrivileged(new ManagerActionRunner(this.instanceId, 10, new Object[]{f}));
			// A dot at index 0 or as the last character yields no extension, so ".profile" and
			// "notes." count as extensionless, while "a.TXT" gives "txt".
			int dotIndex = fileName.lastIndexOf('.');
			if(dotIndex > 0 && dotIndex < fileName.length() - 1){
				extension = fileName.substring(dotIndex + 1).toLowerCase();
			}

			if((extensionMap.get("*") !=null) || ((extension != null) && (extensionMap.get(extension) != null)) || ((extension == null) && (extensionMap.get("without_extension")!= null))){
				if(nameRegex == null || (nameRegex != null && f.getName().matches(nameRegex))){
					return true;
				}else{
					return false;
                }
            };
        };
        return false;
    }


    public final String getDescription() {
        if(cachedDescription == null) {
            if(description != null && !appendExtensions){
				cachedDescription = description;
            }else{

				cachedDescription = (description==null) ? "(" : description + " (";
				// build the description from the extension list
				if(extensions != null) {
                    // At most five extensions are listed. Description "Images" with jpg, png, gif,
                    // bmp, tif, psd gives "Images (.jpg, .png, .gif, .bmp, .tif, ...)", because
                    // the loop appends ", ..." and stops when i reaches 5.
                    cachedDescription += ("." + extensions[0]);
					int i = 1;
					for(i=1; i<extensions.length; i++){
						if(i>=5){
							cachedDescription +=(", ...");
							break;
                        }
						cachedDescription +=(", ."+extensions[i]);
                    };
                };
				cachedDescription += ")";
			};
        };
        return cachedDescription;
    }
}
