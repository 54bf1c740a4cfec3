/*
 * Decodes queued Speex packets on a worker thread. putData copies each packet of at most 20 bytes
 * into a bounded queue, and run takes packets oldest first and decodes each into 160 samples. The
 * samples go to the answer activity's audio track when it exists, and to a SpeexWriter running on
 * its own thread. setRecording(true) must be called before run starts, or the loop exits at once;
 * setRecording(false) ends the loop and stops the writer.
 */
package com.galranex.speex.encode;

import android.util.Log;

import com.galranex.writer.speex.SpeexWriter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.utils.DataChange;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexDecodeThread implements Runnable{

    private volatile boolean isRecording;
    /**
     * Guards queue insertion, removal with decoding, and the recording flag.
     */
    private final Object mutex = new Object();
    private Speex speex = new Speex();
    private byte[] stb;
    private short[] processedData = new short[20];
    List<ReadData> list =null;
	private String fileName;
	public SpeexDecodeThread(String fileName){
		super();
        this.speex.init();
        list = Collections.synchronizedList(new LinkedList<ReadData>());
        this.fileName = fileName;
	}
    @Override
    public void run() {
    	SpeexWriter fileWriter = new SpeexWriter(fileName);
    	Thread writerThread = new Thread(fileWriter);
    	fileWriter.setRecording(true);
    	writerThread.start();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        while (isRecording()) {
            // When the queue is empty, sleeps 20 ms instead of spinning.
            if(list.size()==0){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }else if(list.size()>0){
                int getSize;
            	synchronized (mutex) {
            		ReadData rawdata = list.remove(0);
            		// Each packet decodes into a fresh 160-sample frame, and stb keeps its bytes
            		// for the file write below.
            		short[] lin = new short[160];
                    getSize = speex.decode(rawdata.ready, lin, rawdata.size);
                    stb = DataChange.shortsToBytes(lin);
                    if(UserInfoApplication.answerActivity!=null&&UserInfoApplication.answerActivity.audioTrack!=null){
            			UserInfoApplication.answerActivity.audioTrack.write(stb,0,stb.length);
                     }
				}

                // Only frames with a positive decode result are saved to the file, though they
                // were already played.
                if (getSize > 0) {
                	if(stb!=null)
                	fileWriter.putData(stb, stb.length);

                    processedData = new short[20];
                }
            }
        }
    	
    	fileWriter.setRecording(false);
    	
    }
    
    public void putData(byte[] data,int size){
    	// Caps the queue at 10 packets; further packets are logged and dropped.
    	if(list.size()<10){
	    	ReadData rd = new ReadData();
	    	// Rejects null data and sizes outside 0 to 20 or beyond data's length, so the copy
	    	// into the 20-byte buffer cannot overflow.
	    	if (data == null || size < 0 || size > rd.ready.length || size > data.length) {
	    		Log.e("speex", "voice packet size out of range: " + size);
	    		return;
	    	}
	    	synchronized (mutex) {
	            rd.size =size;
	            System.arraycopy(data, 0, rd.ready, 0, size);
				list.add(rd);
			}
    	}else{
    		Log.e("speex", "抛掉接收语音");
    	}
    } 
	
    class ReadData{
    	/**
    	 * Fixed 20-byte buffer; size records how many bytes are valid.
    	 */
    	private byte[] ready = new byte[20];
    	private int size;
    }
    
    public void setRecording(boolean isRecording) {
        synchronized (mutex) {
            this.isRecording = isRecording;
        }
    }

    public boolean isRecording() {
        synchronized (mutex) {
            return isRecording;
        }
    }
}
