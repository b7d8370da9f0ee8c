/*
 * Wraps a FileItem built from a DataTree node and exposes it under download-oriented accessor
 * names, each of which delegates to one superclass getter.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.items.DataTree;

public class DownloadItem extends FileItem {
    public DownloadItem(String instanceKey, DataTree fileNode){
        super(instanceKey,fileNode);
    }
    public boolean isFile(){
        return super.isFileEntry();
    }

    @Override
    public String getIdAttr(){
        return super.getIdAttr();
    }

    @Override
    public String getPath(){
        return super.getRelativePath();
    }

    public String getFullPath(){
        return super.getPath();
    }

    @Override
    public double getLength(){
        return super.getLength();
    }
    /**
     * Uses String.valueOf on the double length, so a length of 1024 is rendered as "1024.0".
     */
    public String getLengthString(){
        return String.valueOf(super.getLength());
    }

    public double getLengthDouble(){
        return super.getLength();
    }

    public String getMD5Hash(){
        return super.getHashMd5();
    }

    public String getUrl(){
        return super.getSourceUrl();
    }

    public boolean getUncompress(){
        return super.shouldUncompress();
    }

    public boolean getDelete(){
        return super.shouldDelete();
    }

    public String getFileName(){
        return super.getFilename();
    }

    public String getDescription(){
        return super.getItemDescription();
    }

    public String getThumbnailUrl(){
        return super.getThumbnailSource();
    }


}
