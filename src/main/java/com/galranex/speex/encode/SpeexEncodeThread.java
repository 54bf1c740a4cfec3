/*
 * Takes 160-sample PCM frames from a capture thread, encodes them with Speex on its own thread,
 * and sends each encoded frame over UDP behind a 28-byte command header. It also passes each
 * frame's samples to a SpeexWriter running on a second thread. putData queues frames into a
 * synchronized list that holds at most 10; run drains that list until setRecording(false), then
 * stops the writer. The mutex guards the queue, the codec buffers and the recording flag.
 * setRecording(true) must come before run starts, or the loop sees false and exits at once.
 */
package com.galranex.speex.encode;

import android.util.Log;

import com.galranex.writer.speex.SpeexWriter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.utils.DataChange;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexEncodeThread implements Runnable{

    private volatile boolean isRecording;
    private final Object mutex = new Object();
    private Speex speex = new Speex();
    /**
     * Receives the encoded bytes of one frame and is replaced by a fresh 20-byte array after each
     * successful encode.
     */
    private byte[] processedData = new byte[20];
    private byte[] stb = new byte[2];
    List<ReadData> list =null;
	private String fileName;
	public SpeexEncodeThread(String fileName,String myId, int myteacherId){
		super();
        this.speex.init();
        list = Collections.synchronizedList(new LinkedList<ReadData>());
        this.fileName = fileName;
        this.myId = myId;
        this.teacherId=myteacherId;
	}
    @Override
    public void run() {
    	SpeexWriter fileWriter = new SpeexWriter(fileName);
    	Thread writerThread = new Thread(fileWriter);
    	fileWriter.setRecording(true);
    	writerThread.start();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        // An empty queue is polled every 20 ms rather than waited on.
        while (isRecording()) {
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
                    // stb holds the raw input samples as bytes, not the encoder output; these are
                    // what the file writer gets below.
                    stb = DataChange.shortsToBytes(rawdata.ready);
                    // The return value is the encoded byte count; zero or less means the frame is
                    // neither sent nor written.
                    getSize = speex.encode(rawdata.ready, 0, processedData, rawdata.size);
                    if (getSize > 0) {
                   	byte[] message ;
                    	 message=CommandHeader.GetMessageString((byte)0x16,myId,teacherId,"");
                    	// 28-byte header; bytes 20..27 carry the payload length
                    	byte[] bDataLen = DataTypeChangeHelper.longToByteArray(getSize);
                         // The bytes of bDataLen are copied in reverse index order, so bDataLen[7]
                         // lands first at position 20.
                         message[20] = bDataLen[7];
                         message[21] = bDataLen[6];
                         message[22] = bDataLen[5];
                         message[23] = bDataLen[4];
                         message[24] = bDataLen[3];
                         message[25] = bDataLen[2];
                         message[26] = bDataLen[1];
                         message[27] = bDataLen[0];
                     // The buffer is sized as header plus getSize plus 2; for getSize 20 that is
                     // 50 bytes, and 20 bytes of processedData are copied in after the 28-byte
                     // header.
                     byte[] msg = new byte[getSize+28+2];
                    System.arraycopy(message, 0, msg, 0, 28);
                   
                        System.arraycopy(processedData, 0, msg, 28, processedData.length);
                        
                        // The frame is sent only while the answer activity and its UDP sender
                        // exist; otherwise it is skipped here but still written to the file.
                        if(UserInfoApplication.answerActivity!=null&&UserInfoApplication.answerActivity.udpSend!=null)
							UserInfoApplication.answerActivity.udpSend.UDPSend(msg);
                    }
				}

                if (getSize > 0) {
                    // Runs after the lock is released, so the file writer is not called while
                    // mutex is held.
                    fileWriter.putData(stb, stb.length);
                    processedData = new byte[20];
                }
            }
        }
    	
    	fileWriter.setRecording(false);
    	
    }
    
    public void putData(short[] data,int size){
    	// When 10 frames are already queued, the new frame is dropped and logged; size must not
    	// exceed 160, the length of ReadData.ready.
    	if(list.size()<10){
	    	ReadData rd = new ReadData();
	    	synchronized (mutex) {
	            rd.size =size;
	            System.arraycopy(data, 0, rd.ready, 0, size);
				list.add(rd);
			}
    	}else{
    		Log.e("speex", "抛掉发送语音");
    	}
    } 
	private String myId;
	private int teacherId;
    class ReadData{
    	/**
    	 * Fixed 160-sample frame; size records how many of those samples are valid.
    	 */
    	private short[] ready = new short[160];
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
