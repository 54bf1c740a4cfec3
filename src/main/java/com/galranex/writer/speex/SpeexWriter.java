/*
 * Collects byte chunks from a producer and appends them to a file on a separate thread. The caller
 * sets recording to true, starts run, feeds chunks with putData, then sets recording to false. run
 * keeps writing until the flag is off and the queue is empty, then closes the file.
 */
package com.galranex.writer.speex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 录音期间把收到的数据（PCM）原样追加写入文件；setRecording(false) 后写完剩余数据并关闭文件
 */
public class SpeexWriter implements Runnable {
	private volatile boolean isRecording;
	private List<byte[]> list = Collections.synchronizedList(new LinkedList<byte[]>());
	private String fileName;

	public SpeexWriter(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void run() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName, true);
			// If the flag is still false and the queue is empty when run starts, the loop exits at
			// once, so setRecording(true) must come first. After recording stops, chunks still
			// queued are written before the loop ends.
			while (isRecording || !list.isEmpty()) {
				if (list.isEmpty()) {
					// While the queue is empty, it polls every 20 ms instead of blocking.
					Thread.sleep(20);
				} else {
					out.write(list.remove(0));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void putData(byte[] data, int size) {
		// Only the first size bytes are copied, so the caller may reuse its buffer right away.
		byte[] buf = new byte[size];
		System.arraycopy(data, 0, buf, 0, size);
		list.add(buf);
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
}
