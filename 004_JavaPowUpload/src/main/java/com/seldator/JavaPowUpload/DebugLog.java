/*
 * Prints each message to standard output with the current local time (yyyy.MM.dd HH:mm:ss) in
 * front, but only while the public static enabled flag is true.
 */
package com.seldator.JavaPowUpload;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped messages to standard output, if debugging is enabled.
 */
public final class DebugLog {
    
    public static boolean enabled = true;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    public static void log(String msg) {
        if(enabled) {
            String stamp;
            synchronized (dateFormat) {
                stamp = dateFormat.format(new Date());
            }
            System.out.println(stamp 
                    + " : " + msg);
        }
    }
    
}
