/*
 * Builds fixed 1024-byte command packets: bytes 0 and 1 hold 0xFF, byte 2 holds a command byte
 * from the constants below, byte 3 holds a zero opcode, bytes 4–11 hold the sender id, and from
 * byte 12 onward the packet carries a login name or a peer id, depending on the command.
 * GetMessageString is the only method. It turns each id into eight bytes through
 * DataTypeChangeHelper.longToByteArray and writes them in the reverse of that array's order. Any
 * byte it does not set stays zero, since Java zero-fills a new array.
 */
package com.veldelor.common;

public class CommandHeader {
	/**
	 * Each constant is the value GetMessageString puts in byte 2, and it decides how the bytes
	 * from 12 onward are filled.
	 */
	public static final byte HEARTBEAT = 0x00;		//心跳
	public static final byte LOGIN = 0x01;			//登录
	public static final byte LOGOFF = 0x02;			//下线
	public static final byte LOGINSUCCESS = 0x03;	//登录成功
	public static final byte LODING = 0x04;			//加载
	public static final byte PAINTBRUSH = 0x05;		//画笔
	public static final byte CONNERROR = 0x06;		//连接失败
	public static final byte PENCIL = 0x10;			//铅笔
	public static final byte IMGTO = 0x11;			//显示图片给对方
	public static final byte SPEECH = 0x16;			//语音
	public static final byte REQUESTANSWER = 0x1E;	//请求答疑
	public static final byte ACCEPTANSWER = 0x1F;	//接受答疑
	public static final byte REQUESTANSWERFAIL	= 0x20;	//请求答疑失败
	public static final byte ANSWERID = 0x22;  //返回答疑id
	public static final byte ENDANSWER = 0x31;	//结束答疑
	/**
	 * 按命令组装1024字节的消息
	 * @param bCommand 命令
	 * @param sUserid 用户id
	 * @param nCompanyId 对方id
	 * @param msg 未使用
	 * @return
	 */
	public static final byte[] GetMessageString(byte bCommand, String sUserid, long nCompanyId, String msg) {
		// The buffer is 1024 bytes for every command; the space no command uses stays as zero
		// padding.
		byte[] message = new byte[1024];
		message[0] = (byte)0xFF;	//基头
		message[1] = (byte)0xFF;	//基头
		message[2] = bCommand;		//命令
		message[3] = 0x00;			//操作码
		long luserid = 0l;
		// A null user id is encoded as 0; a non-numeric string makes Long.parseLong throw
		// NumberFormatException, so no packet is built.
		if (sUserid != null) luserid = Long.parseLong(sUserid);
		byte[] bUserId = DataTypeChangeHelper.longToByteArray(luserid);
		// Bytes 4–11 take helper index 7 first and index 0 last, so the id appears in the reverse
		// of longToByteArray's order; the peer id in bytes 12–19 is reversed the same way.
		message[4] = bUserId[7];	//用户id
		message[5] = bUserId[6];
		message[6] = bUserId[5];
		message[7] = bUserId[4];
		message[8] = bUserId[3];
		message[9] = bUserId[2];
		message[10] = bUserId[1];
		message[11] = bUserId[0];
		byte[] bCompanyId;
		// Commands with no case here (HEARTBEAT, LOGOFF, LOGINSUCCESS, LODING, CONNERROR) carry
		// only the header and the user id, and bytes 12 onward stay zero.
		switch (bCommand) {
		case LOGIN :
			String username = "test";
			// getBytes uses the platform default charset; the name's bytes start at offset 12, and
			// nothing in the packet records their length.
			byte[] bUsername = username.getBytes();
			for (int i = 0; i < bUsername.length; i++) {
				message[i + 12] = bUsername[i];
			}
			break;
		
		case PAINTBRUSH : 
			// Every peer-addressed command, this one and all the cases below, writes nCompanyId
			// into bytes 12–19 in the same reversed order, so in the packet only the command byte
			// tells them apart.
			bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
			break;
		case PENCIL : 
			bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
			break;
		case IMGTO:
			bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
			break;
		case REQUESTANSWER : 
			bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
			break;
		case ACCEPTANSWER : 
			bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
			break;
		case REQUESTANSWERFAIL :
			bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
			message[12] = bCompanyId[7];
			message[13] = bCompanyId[6];
			message[14] = bCompanyId[5];
			message[15] = bCompanyId[4];
			message[16] = bCompanyId[3];
			message[17] = bCompanyId[2];
			message[18] = bCompanyId[1];
			message[19] = bCompanyId[0];
			break;
			case ANSWERID :
				bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
				message[12] = bCompanyId[7];
				message[13] = bCompanyId[6];
				message[14] = bCompanyId[5];
				message[15] = bCompanyId[4];
				message[16] = bCompanyId[3];
				message[17] = bCompanyId[2];
				message[18] = bCompanyId[1];
				message[19] = bCompanyId[0];
			break;
			case SPEECH :
				bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
				message[12] = bCompanyId[7];
				message[13] = bCompanyId[6];
				message[14] = bCompanyId[5];
				message[15] = bCompanyId[4];
				message[16] = bCompanyId[3];
				message[17] = bCompanyId[2];
				message[18] = bCompanyId[1];
				message[19] = bCompanyId[0];
			break;
			case ENDANSWER :
				bCompanyId = DataTypeChangeHelper.longToByteArray(nCompanyId);
				message[12] = bCompanyId[7];
				message[13] = bCompanyId[6];
				message[14] = bCompanyId[5];
				message[15] = bCompanyId[4];
				message[16] = bCompanyId[3];
				message[17] = bCompanyId[2];
				message[18] = bCompanyId[1];
				message[19] = bCompanyId[0];
				break;
		}
		// The last two bytes are written as zero, the same value the new array already holds.
		message[1022] = 0;
		message[1023] = 0;
		
		return message;
	}
}
