/*
 * Single background thread that runs queued tasks one at a time in the order they were queued, so
 * a writer's file tasks never overlap.
 */
package com.galsadex.cyclosmart.util;

import java.util.concurrent.LinkedBlockingQueue;

class RecordFileThread extends Thread{
	private volatile boolean running = false;
	private LinkedBlockingQueue<Runnable> queue;

	public RecordFileThread(){
		setName("RecordFileThread");
		running = true;
		queue = new LinkedBlockingQueue<Runnable>();
	}
	
	/**
	 * 尝试让队列尽快处理这些任务
	 */
	public synchronized void enqueue(Runnable task){
		try {
			queue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Because put and notify happen under the same monitor as the worker's empty check and
		// wait, a new task cannot arrive between that check and the wait.
		notify();
	}
	
	@Override
	public void run() {
		while(running){
			synchronized (this) {
				if(queue.isEmpty()){
					//队列为空，等待
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Runnable task = queue.poll();
			if(task!=null){
				task.run();
			}
		}
	}
}
