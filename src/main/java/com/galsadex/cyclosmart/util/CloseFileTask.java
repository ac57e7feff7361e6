/*
 * Flushes and closes a writer's output stream on the record thread, then clears its stream and
 * path even if closing fails.
 */
package com.galsadex.cyclosmart.util;

import java.io.IOException;

class CloseFileTask implements Runnable{
	final RecordFileWriter writer;

	boolean removeFile = false;
	
	public CloseFileTask(RecordFileWriter writer, boolean removeFile){
		this.writer = writer;
		this.removeFile = removeFile;
	}
	
	@Override
	public void run() {
		if(writer.outputStream!=null){
			try {
				writer.logDebug("close");
				writer.outputStream.flush();
				writer.outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(removeFile && writer.filePath!=null){
					writer.logDebug("remove");
				}
				// After this, any write task still queued sees a null stream and skips.
				writer.outputStream = null;
				writer.filePath = null;
			}
		}
	}

}
