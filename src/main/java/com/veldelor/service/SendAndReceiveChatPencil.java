/*
 * Holds one TCP connection whose incoming frames are 5000 bytes. The constructor connects, login
 * sends a 0x01 command frame, and receiveMsg blocks until a full 5000-byte frame arrives.
 * sendImgMsg splits a file into 0x11 frames that end at byte 1022 and then sends a closing frame.
 * The heartbeat is zero-padded to 5000 bytes, the same size receiveMsg reads. A failed connect
 * leaves socket null, and each method then returns false, null or nothing.
 */
package com.veldelor.service;

import android.util.Log;

import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * 发送消息，接收消息
 */
public class SendAndReceiveChatPencil {
	/**
	 * Null when the constructor's connect failed; every method checks it before any I/O.
	 */
	private Socket socket = null;
	/**
	 * Kept by receiveMsg so that closeConnected can close it along with the socket.
	 */
	private InputStream in = null;
	private String myId;
	private SendAndReceiveChatPencil sendChat;

	/**
	 * 初始化构建tcp连接
	 * 
	 * @param ip
	 *            ip地址
	 * @param port
	 *            端口
	 * @param myId
	 *            用户ID
	 */
	public SendAndReceiveChatPencil(String ip, int port, String myId) {
		this.myId = myId;
		try {
			Log.i("SendChat", "-------------------------------建立连接--------------------------------------------");
			// Connect failures are only logged; login returning false or getSocket returning null
			// is how callers see them.
			socket = new Socket(ip, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * tcp登陆
	 */
	public boolean login() {
		boolean loginTrue = false;
		byte[] message;
		if (socket != null) {
			message = CommandHeader.GetMessageString((byte) 0x01, myId, 0L, "");
			try {
				DataOutputStream dout = new DataOutputStream(
						socket.getOutputStream());
				dout.write(message);
				// Set only after the write succeeds; no reply from the server is read.
				loginTrue = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loginTrue;
	}

	/**
	 * 接收消息（读满一帧5000字节），连接断开或出错时返回null
	 */
	public byte[] receiveMsg() {
		byte inMsg[] = null;
		if (socket == null)
			return null;
		inMsg = new byte[5000];

		try {
			in = socket.getInputStream();
			int img_byte_count;
			img_byte_count = 5000;
			int sum = 0;
			// Reads are repeated because one read can return fewer bytes; if the stream ends
			// before 5000 bytes the partial frame is dropped and null is returned.
			while (sum >= 0 && sum < img_byte_count) {// 进行分包
				int n = in.read(inMsg, sum, img_byte_count - sum);
				if (n < 0)
					return null;
				sum += n;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return inMsg;
	}

	/**
	 * 发送图片
	 * 
	 * @param in
	 * @param path
	 * @param mmyId
	 * @param mid
	 */
	public boolean sendImgMsg(InputStream in, String path, String mmyId, int mid) {
		if (socket == null)
			return false;
		if (in == null)
			return false;

		File file = new File(path);
		int sum2 = 0;
		if (file.length() / 100000 == 0) {
		}
		System.out.println("------------tcp发送图片-----------------file.length---------------------------------"
				+ file.length());
		int dotIndex = path.lastIndexOf(".");
		String filetype = dotIndex < 0 ? "" : path.substring(dotIndex, path.length());
		
		byte[] message = CommandHeader.GetMessageString((byte) 0x11, mmyId,
				mid, "");
		byte endMsg[] = new byte[1024];

		byte[] bfileType = null;
		int offset = 29;// 文件类型的开始位置
		try {
			bfileType = filetype.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Bytes 21 to 28 get the extension's byte length in the reverse order of longToByteArray's
		// array, byte 20 is 0 for data, and the extension text starts at 29.
		byte bfileTypeLen[] = DataTypeChangeHelper.longToByteArray(bfileType.length);

		message[20 + 0] = 0;
		message[20 + 1] = bfileTypeLen[7];
		message[20 + 2] = bfileTypeLen[6];
		message[20 + 3] = bfileTypeLen[5];
		message[20 + 4] = bfileTypeLen[4];
		message[20 + 5] = bfileTypeLen[3];
		message[20 + 6] = bfileTypeLen[2];
		message[20 + 7] = bfileTypeLen[1];
		message[20 + 8] = bfileTypeLen[0];
		System.arraycopy(bfileType, 0, message, offset, bfileType.length);
		// The header is copied into endMsg now, before payload overwrites message, so the closing
		// frame keeps a clean header.
		System.arraycopy(message, 0, endMsg, 0, message.length);

		int packetLength = 1024 - 2;
		try {
			// Payload fills up to byte 1022: with ".png" (4 bytes) it starts at 33 and takes 1022
			// - 29 - 4 = 989 bytes per frame, so message must be at least 1022 bytes long.
			int img_byte_count = packetLength - offset - bfileType.length;
			OutputStream out = socket.getOutputStream();
			byte[] buffer = new byte[img_byte_count];
			int length;
			while ((length = in.read(buffer)) != -1 ) {
				sum2++;
				try {
					// Pauses 5 ms before each frame; an interrupt is logged and the loop goes on.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				 System.out.println("------------------发送图片----------------------"+sum2);
				// Clears the bytes past a short read so the last frame carries zeros, not the
				// previous chunk's data; a 1000-byte file gives reads of 989 and 11, and the
				// second frame has 978 zero bytes.
				Arrays.fill(buffer, length, img_byte_count, (byte) 0);// 最后一包只有length字节
				System.arraycopy(buffer, 0, message, offset + bfileType.length, img_byte_count);
				out.write(message);
			}
			endMsg[2] = 0x11;// 图片
			// Byte 20 = 1 marks the closing frame; data frames have 0 there.
			endMsg[20] = 1;
			out.write(endMsg);//最后一包数据，告诉对方，发完了
			System.out.println("---------img---------------sum2-------------------------->"+sum2);
			// The input stream is not closed here, so the caller still owns it and must close it.
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 关闭，结束通信
	 */
	public void closeConnected() {
		if (socket == null)
			return;

		try {
			if (in != null)
				in.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送心跳包
	 * 
	 * @throws IOException
	 */
	public void sendHeartbeat() throws IOException {
		byte[] newMsg;
		byte[] message;
		newMsg = new byte[5000];
		// tcp发送心跳包
		message = CommandHeader.GetMessageString((byte) 0x00, myId, 0L, "");
		DataOutputStream dout;

		if (socket != null) {
			dout = new DataOutputStream(socket.getOutputStream());
			// Pads the header to 5000 bytes with trailing zeros, so the frame has the same size
			// receiveMsg reads.
			System.arraycopy(message, 0, newMsg, 0, message.length);
			dout.write(newMsg);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Sends the bytes unframed and unpadded; write errors are logged and not reported back.
	 */
	public void sendDataWrap(byte[] data) {
		if (socket == null)
			return;
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
