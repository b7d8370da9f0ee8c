/*
 * Prints messages with a timestamp to standard output while the static enabled flag is true.
 * debug, info, write and error all just call log.
 */
package com.seldator.JavaPowUpload;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger 
{
	public static boolean enabled = true;
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	public static void log(String message)
	{
		if (enabled) {
			String stamp;
			// SimpleDateFormat is not thread-safe, so the shared instance is only used inside this
			// lock.
			synchronized (dateFormat) {
				stamp = dateFormat.format(new Date());
			}
			System.out.println(stamp + " : " + message);
		}
	}

	public static void debug(String message) { log(message); }

	public static void info(String message) { log(message); }

	public static void write(String message) { log(message); }

	public static void error(String message) { log(message); }
}
