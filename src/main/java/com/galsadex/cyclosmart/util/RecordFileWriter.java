/*
 * Writes recorded bytes to a fixed direction.mp3 file on external storage by queuing open, write
 * and close tasks on one shared background thread. Each call returns at once, and the tasks run in
 * queue order, so a caller must call open before write and call close last. The tasks read and
 * replace this writer's stream and path fields.
 */
package com.galsadex.cyclosmart.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordFileWriter {
	FileOutputStream outputStream = null;
	/**absolute path */
	String filePath = null;	
	private static RecordFileThread writerThread;
	/**
	 * Zero-length array used only as the monitor that guards creating the thread.
	 */
	private static byte[] lock = new byte[0];
	
	public static String getDirectionFilePath(){
		File SDCardDir = Environment.getExternalStorageDirectory();
		String album_name = "CycloSmart";	
		return SDCardDir.toString()+"/"+album_name+"/direction.mp3";
	}
	
	private static RecordFileThread getWriterThread(){
		// Starts the thread lazily, only once, and every writer shares it.
		synchronized(lock){
			if(writerThread == null){
				writerThread = new RecordFileThread();
				writerThread.start();
			}
		}
		return writerThread;
	}
	
	static String prepareRecordFile()
	{
		String recordFilePath = null;
 
		File SDCardDir = Environment.getExternalStorageDirectory();
		String album_name = "CycloSmart";
		String recordDirPath = SDCardDir.toString() + "/" + album_name;
		File recordDir = new File(recordDirPath);
		// Returns null if the folder cannot be made or the file cannot be created.
		if (recordDir.exists() || recordDir.mkdirs())
		{
			recordFilePath = recordDirPath + "/direction.mp3";
			File recordFile = new File(recordFilePath);
			try
			{
				if (!recordFile.exists()) recordFile.createNewFile();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		return recordFilePath;
	}
	
	public void open(){
		getWriterThread().enqueue(new CreateFileTask(this));
	}
	
	void logDebug(String msg){
		Log.v("RecordFileWriter", "+++++++++++++++++"+msg);
	}
	
	public void close(boolean removeFile){
		getWriterThread().enqueue(new CloseFileTask(this, removeFile));
	}
	
	public void write(byte[] data, int offset, int length){
		getWriterThread().enqueue(new WriteBytesTask(this, data, offset, length));
	}
}
