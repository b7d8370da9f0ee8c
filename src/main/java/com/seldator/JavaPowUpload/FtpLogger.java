/*
 * Forwards each FTP command sent and each reply received to the Manager log for this instance's
 * uid, marking commands with type 0 and replies with type 1.
 */
package com.seldator.JavaPowUpload;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

public class FtpLogger implements ProtocolCommandListener
{
   private String uid;

   public FtpLogger(String uid)
   {
      this.uid = uid;
   }

   public void protocolCommandSent(ProtocolCommandEvent event)
   {
      writeStr(uid, event.getMessage(), 0);
   }

   public void protocolReplyReceived(ProtocolCommandEvent event)
   {
      writeStr(uid, event.getMessage(), 1);
   }

   /**
    * Looks up the Manager on every call, so the logger works only while an instance exists for
    * that uid.
    */
   public void writeStr(String uid, String str,int type /*Messages.INFO_FTP,Messages.ERROR_FTP*/)
   {
      Manager.getInstance(uid).appendLogMessage(str,type);
   }

}
