/*
 * Opens the recording file on the record thread and gives its stream and path to the writer, where
 * later write and close tasks read them.
 */
package com.galsadex.cyclosmart.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class CreateFileTask implements Runnable{

	final RecordFileWriter writer;
	
	
	CreateFileTask(RecordFileWriter writer){
		this.writer = writer;
	}
	
	@Override
	public void run() {
		String recordFilePath = RecordFileWriter.prepareRecordFile();
		writer.logDebug("create file:"+recordFilePath);
		if(recordFilePath!=null){
			writer.filePath = recordFilePath;
			try {
				// Passing false truncates any earlier recording instead of appending.
				writer.outputStream = new FileOutputStream(recordFilePath, false); 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
