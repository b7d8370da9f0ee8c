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
			System.out.println(dateFormat.format(new Date()) + " : " + message);
		}
	}

	public static void debug(String message) { log(message); }

	public static void info(String message) { log(message); }

	public static void write(String message) { log(message); }

	public static void error(String message) { log(message); }
}
