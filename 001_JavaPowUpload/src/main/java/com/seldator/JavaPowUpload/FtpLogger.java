package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.ftp.IFtpLogger;

public class FtpLogger implements IFtpLogger
{
   public FtpLogger()
   {

   }

   /**
    * Forwards each FTP log line to the message pane of the instance named by uid.
    */
   public void writeStr(String uid, String str,int type /*Messages.INFO_FTP,Messages.ERROR_FTP*/)
   {
      Manager.getInstance(uid).appendEditorPaneText(str,type);
   }

}
