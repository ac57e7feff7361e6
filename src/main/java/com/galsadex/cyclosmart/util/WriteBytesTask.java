/*
 * Copies a byte slice when the task is queued, then writes it to the writer's open stream on the
 * record thread.
 */
package com.galsadex.cyclosmart.util;

import java.io.IOException;

class WriteBytesTask implements Runnable{

	final RecordFileWriter writer;
	boolean valid;
	byte[] data;
	int offset;
	int length;
	
	public WriteBytesTask(RecordFileWriter writer, byte[] data, int offset, int length){
		this.writer = writer;
		// Copying lets the caller reuse its buffer at once; a length outside 1 byte to 1 MiB marks
		// the task invalid, and run then writes nothing.
		if(length>0 && length<=1024*1024){
			this.data = new byte[length];
			System.arraycopy(data, offset, this.data, 0, length);
			this.offset = offset;
			this.length = length;
			valid = true;
		}else{
			valid = false;
		}
	}
	
	@Override
	public void run() {
		if(writer.outputStream!=null){
			if(valid){				
				try {
					// the copied buffer starts at index 0
					writer.outputStream.write(data, 0, length);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
