/*
 * Debug logging that prefixes each message with the caller name and thread name, then sends it to
 * logcat or appends it to a log file on external storage. Both switches are false and this class
 * never sets them, so log and logCaller output nothing as the code stands.
 */
package com.galsadex.cyclosmart.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Logger {
	private static boolean enabled = false;
	private static boolean logToFile = false;
	private static String tag = "CycloSmart";
	
	public static void logCaller(String msg)
	{
		// Index 0 is logCaller itself, so index 1 is the method that called it.
		StackTraceElement[] element = new Exception().getStackTrace();
		log(element[1].getMethodName(), msg);
	}
	
	public static void writeToFile(String tag, String msg)
    {    
        // Creates the folder if it is missing; mkdir makes only this one level.
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/CycloSmart");
        if(!dir.exists())
        {
            dir.mkdir();
        }
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/CycloSmart/CycloSmart.log");
        if(!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {           
            // Append mode keeps earlier entries, and the stream is closed even if the write fails.
            FileOutputStream fOut = new FileOutputStream(file, true);
            byte[] b = msg.getBytes();
            try
            {
                fOut.write(b);
            }
            finally
            {
                fOut.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
	
	public static void log(String caller, String msg)
	{
		if(enabled)
		{
			if(logToFile)
			{
				writeToFile(tag,formatMessage(caller,msg));
			}
			else
			{
				Log.v(tag,formatMessage(caller,msg));
			}
		}
	}
	
	private static String formatMessage(String caller, String msg)
	{
		String message = caller;
		if(message == null) message = "";
		// Pads the caller name to 20 characters and then cuts it to exactly 20, so "run" gets 17
		// trailing spaces and longer names are truncated.
		for(int i = message.length(); i < 20;i++) message += " ";		
		message = message.substring(0, 20);
		message += " --- ";
		message += "[";
		message += Thread.currentThread().getName();
		message += "] " + msg + "\n";
		
		return message;
	}
}
