/*
 * Keeps one socket connection to the tutoring server open while a user is logged in. It turns
 * incoming command packets into UI actions: accepting, failing or ending a tutoring session, a
 * login from elsewhere, and drawing a peer's strokes on the shared sketchpad. A login thread
 * starts two loops, a receive thread and a 25-second heartbeat thread. Both loops run only while
 * the isReceive flag is set, and either one clears it when the connection fails. Network threads
 * never touch views directly. They post to receiveMsgHandler, which runs on the main thread, and
 * to errorHandler, which stops the service. Remote strokes wait in a synchronized queue until the
 * local user is not drawing. Each applied stroke is also written as a line to the session
 * recording file.
 */
package com.veldelor.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.veldelor.activity.AnswerActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.RemoteLoadDialog;
import com.veldelor.dialog.ResetConnectDialog;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.utils.FileUtil;
import com.veldelor.yiquatutor.R;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Started-only service: onBind returns null, so clients cannot bind to it. It publishes itself
 * through UserInfoApplication.connectService, and onDestroy clears that reference again.
 */
public class ConnectService extends Service{

	private String TAG = "ConnectService";
	/**
	 * Read from the tcpIp string resource in onCreate; login connects to this address on port
	 * 17777.
	 */
	private String tcpIp;//服务器IP
	/**
	 * Replaced in reset by the logged-in user's id; if that id is null the service stops instead
	 * of logging in.
	 */
	private String myId="1";//自己的id
	/**
	 * Mirrors UserInfoApplication.sendChat, so the connection outlives this service instance; a
	 * new login reuses an existing shared connection.
	 */
	private SendAndReceiveChat sendChat;//socket
	private UserInfoApplication uInfo;
	/**
	 * Loop condition for both the receive and heartbeat threads. Clearing it ends both loops after
	 * their current blocking call or sleep returns.
	 */
	private boolean isReceive = true;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {//初始化参数
		super.onCreate();
		Log.i(TAG, "------------onCreate-----------");

		tcpIp = getString(R.string.tcpIp);
		// The application object doubles as the holder of shared state such as the user id and the
		// active connection.
		uInfo = (UserInfoApplication) getApplicationContext();

		UserInfoApplication.connectService = this;

		// onCreate runs on the main thread. The Handler fields were created during construction on
		// that same thread, so their callbacks run there too.
		reset();
	}

	/**
	 * Can be called again after a disconnect to restart the login and loops. It re-arms isReceive
	 * first, because the failure paths leave it false.
	 */
	public void reset(){
		isReceive = true;
		myId= uInfo.getsUserId();//获取用户id
		if(myId!=null){
			new Thread(loginThread).start();//登录
		}else{
			ConnectService.this.stopSelf();
		}
	}


	/**
	 * Runs the blocking login off the main thread. On success it starts the receive loop and the
	 * heartbeat; on failure it posts 6, which reports the lost connection in a dialog.
	 */
	Runnable loginThread = new Runnable(){//登录
		@Override
		public void run() {
			if(UserInfoApplication.sendChat==null){
				sendChat = new SendAndReceiveChat(tcpIp,17777,myId);
				UserInfoApplication.sendChat = sendChat;
			}else{
				sendChat = UserInfoApplication.sendChat;
			}

			boolean isLogin = sendChat.login();//登陆
			if(isLogin){
				new Thread(receiveMsgThread).start();//开始接收消息
				new Thread(tcpHeart).start();
			}else{
				receiveMsgHandler.sendEmptyMessage(6);//连不上服务器
			}

		}
	};

	//接收消息
	Runnable receiveMsgThread = new Runnable() {
		@Override
		public void run() {
			// Each pass reads one fixed-size packet. The loop ends when the flag is cleared, when
			// a packet is all zero at the four checked bytes, or when reading throws.
			while(isReceive){
				try{
					Log.i(TAG, "-------------receiveMsgThread---------------等待接收文本消息--------------------------------");
	                // Re-reads the shared connection every pass, so a connection replaced
	                // elsewhere is picked up.
	                sendChat = UserInfoApplication.sendChat;
					Socket socket = sendChat.getSocket();
					socket.isBound();
					socket.isClosed();
					socket.isConnected();

					if(sendChat != null)
					{//获取全部数据
						byte[] inMsg = sendChat.receiveMsg();
						// A packet counts as data when any of bytes 0, 1, 1022 or 1023 is nonzero;
						// this indexing requires the buffer to be at least 1024 bytes long.
						if (inMsg[0]!=0||inMsg[1]!=0||inMsg[1023]!=0||inMsg[1022]!=0){//有数据传过来时
							byte[] bMyId=new byte[8];
							byte[] bid=new byte[8];
							// Header layout as read here: byte 2 holds the command, bytes 4–11
							// hold the receiver id and bytes 12–19 hold the sender id.
							System.arraycopy(inMsg, 4, bMyId, 0, 8);//0/4/8 固定
							System.arraycopy(inMsg, 12, bid, 0, 8);//0/4/8 固定
							String sMyId= String.valueOf(DataTypeChangeHelper.bytesToInt(bMyId, 0));//本人id
							String sId= String.valueOf(DataTypeChangeHelper.bytesToInt(bid, 0));//老师id
							// The byte is signed, so header values of 0x80 and above arrive
							// negative and fall to the default branch.
							int ICommand = inMsg[2];//命令类型

                            Log.i(TAG, "-----------------------------head-------------------------"+ICommand);
                            Message msg;
                            try {
                            // Branches that touch the UI only build a Message and post it to
                            // receiveMsgHandler, because this code runs on the socket thread.
                            switch (ICommand){//接收到不同的命令时处理不同的逻辑
							case 0x03://登录成功
                                Log.i(TAG, "-----------------------登录成功-------------------------");
                                break;
                            case 0x05://画笔
                                Log.i(TAG, "-----------------------画笔-------------------------");

                                //画笔ID
                                byte[] ntype = new byte[2];
                                // Pen packet layout, read from offset 28: a 2-byte stroke type,
                                // then 8-byte fields for start x/y, end x/y, color, width and text
                                // length. It also has single bytes for page (86) and the font
                                // flags (95–99), and UTF-8 text from offset 100.
                                System.arraycopy(inMsg, 28, ntype, 0, ntype.length);
                                String type = String.valueOf(DataTypeChangeHelper.byte2int(ntype));
                                //起点 X
                                byte[] nStartx=new byte[8];
                                System.arraycopy(inMsg, 30, nStartx, 0, nStartx.length);
                                String startx= String.valueOf(DataTypeChangeHelper.bytesToInt(nStartx, 0));//起点X
                                //起点 Y
                                byte[] nStarty=new byte[8];
                                System.arraycopy(inMsg, 38, nStarty, 0, nStarty.length);
                                String starty= String.valueOf(DataTypeChangeHelper.bytesToInt(nStarty, 0));//起点Y
                                //终点 X
                                byte[] nEndx=new byte[8];
                                System.arraycopy(inMsg, 46, nEndx, 0, nEndx.length);
                                String endx= String.valueOf(DataTypeChangeHelper.bytesToInt(nEndx, 0));//终点X
                                //终点Y
                                byte[] nEndy=new byte[8];
                                System.arraycopy(inMsg, 54, nEndy, 0, nEndy.length);
                                String endy= String.valueOf(DataTypeChangeHelper.bytesToInt(nEndy, 0));//终点Y
                                //画笔颜色
                                byte[] nColor=new byte[8];
                                System.arraycopy(inMsg, 62, nColor, 0, nColor.length);
                                int color= DataTypeChangeHelper.bytesToInt(nColor, 0);
                                //画笔粗细
                                byte[] nWidth=new byte[8];
                                System.arraycopy(inMsg, 78, nWidth, 0, nWidth.length);
                                int width= DataTypeChangeHelper.bytesToInt(nWidth, 0);
                                //输入文字或放大镜字体大小
                                byte[] nTextSize=new byte[8];
                                System.arraycopy(inMsg, 87, nTextSize, 0, nTextSize.length);
                                int textSize= DataTypeChangeHelper.bytesToInt(nTextSize, 0);
                                // Keeps the text copy at offset 100 inside the buffer. For
                                // example, with a 1024-byte packet any textSize above 924 is
                                // rejected. The exception is caught below, so only this packet is
                                // dropped.
                                if (textSize < 0 || textSize > inMsg.length - 100) {
                                    throw new IllegalArgumentException("textSize: " + textSize);
                                }
                                //当前页数
                                int page = inMsg[86];
                                //输入文字字号大小
                                int zitiSize = inMsg[95];
                                //字体-是否粗体
                                int cuti = inMsg[96];
                                //字体-是否斜体
                                int xieti = inMsg[97];
                                //字体-是否斜划线
                                int xiehuaxian= inMsg[98];
                                //字体-是否删除线
                                int shanchuxian = inMsg[99];
                                //输入文本文字
                                byte[] nText=new byte[textSize];
                                System.arraycopy(inMsg, 100, nText, 0, nText.length);
                                String text = new String(nText, "UTF-8");

                                msg =new Message();
                                Bundle data=new Bundle();
                                data.putString("type", type);
                                data.putString("startx", startx);
                                data.putString("starty", starty);
                                data.putString("endx", endx);
                                data.putString("endy", endy);
                                data.putInt("color", color);
                                data.putInt("width",width);
                                data.putString("text", text);
                                data.putInt("zitiSize", zitiSize);
                                data.putInt("cuti", cuti);
                                data.putInt("page", page);
                                data.putInt("xieti", xieti);
                                data.putInt("xiehuaxian", xiehuaxian);
                                data.putInt("shanchuxian", shanchuxian);
                                msg.setData(data);
                                msg.what = 0x05;
                                // Strokes are queued in arrival order rather than posted directly.
                                // Message 7 drains the queue only when the local user is not
                                // drawing, which keeps remote strokes from interleaving with a
                                // local stroke in progress.
                                paintbrush.add(msg);//按到达顺序排队，本人不在画图时画出（见 case 7）
                                receiveMsgHandler.sendEmptyMessage(7);
                                break;

							case 0x04://异地登录
                                Log.i(TAG, "-----------------------异地登录-------------------------");
                                msg=Message.obtain();
                                msg.what = 4;
                                receiveMsgHandler.sendMessage(msg);

                                // Clears the session flag at once on the socket thread, so pen
                                // messages still queued are ignored once they reach the handler.
                                AnswerActivity.isAnswer = false;
                                isReceive = false;//连接由异地登录处理关闭，不再接收
                                break;

                            case 31://接受答疑
                                // A tutoring offer that arrives while a session is already open is
                                // dropped without a reply.
                                if(AnswerActivity.isAnswer){
                                    Log.i(TAG, "-----------------------正在答疑-------------------------");
                                    break;
                                }
                                Log.i(TAG, "-----------------------接受答疑-------------------------");
                                msg=Message.obtain();
                                msg.what = 31;
                                data=new Bundle();
                                data.putString("teacherId", sId);
                                data.putString("sMyId", sMyId);
                                msg.setData(data);
                                receiveMsgHandler.sendMessage(msg);
                                break;
                            case 32://请求答疑失败
                                Log.i(TAG, "-----------------------请求答疑失败-------------------------");
                                msg=Message.obtain();
                                msg.what = 32;
                                receiveMsgHandler.sendMessage(msg);
                                break;
                            case 49://结束答疑
                                Log.i(TAG, "-----------------------结束答疑-------------------------");
                                msg = Message.obtain();
                                msg.what = 49;
                                receiveMsgHandler.sendMessage(msg);
                                break;

                            default:
                                break;
                            }
                            } catch (Exception e) {//单条命令出错时继续接收
                                e.printStackTrace();
                            }
                            continue;
						}
					}
					// Reached only when the packet carries no data; receiving stops without
					// reporting an error.
					break;//没有收到数据时停止接收
				} catch (Exception e) {//连接中断（receiveMsg返回null）
					e.printStackTrace();
					// Only the first failure while still receiving stops the service and shows the
					// reconnect dialog. A failure after the flag was cleared, for example by a
					// login from elsewhere, is silent.
					if(isReceive){
						errorHandler.sendMessage(Message.obtain());//停止本Service
						receiveMsgHandler.sendEmptyMessage(6);
					}
					isReceive = false;
				}
			}
		}
	};

    /**
     * Filled by the receive thread and drained by the main thread in case 7, hence the
     * synchronized wrapper.
     */
    private List<Message> paintbrush = Collections.synchronizedList(new ArrayList<Message>());

	/**
	 * Maps 16-bit values above 60000 to negatives by subtracting 65536, so coordinates off the top
	 * or left edge survive. For example, "65436" becomes "-100"; "60000" and below pass through
	 * unchanged. Throws NumberFormatException on non-numeric input.
	 */
	public String getNumber(String bumber) {
		String result=bumber;
		if (Integer.parseInt(bumber)>60000) {
			result=String.valueOf(Integer.parseInt(bumber)-65536);
		}

		return result;

	}

	/**
	 * Lets a background thread stop the service from the main thread. The resulting onDestroy
	 * closes the connection.
	 */
	private Handler errorHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ConnectService.this.stopSelf();
		}
	};

	private Handler receiveMsgHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle data=msg.getData();
			super.handleMessage(msg);

			// Message codes match the command bytes, plus 6 for a lost connection and 7 for
			// draining the stroke queue.
			switch (msg.what) {
			case 0x03://登录成功
				Log.i(TAG, "-----------------------登录成功-------------------------");
				break;
			case 0x06://连接异常
				Log.i(TAG, "----------------------66666666666---连接异常-------------------");
				// Closes and forgets both the local and the shared connection, so the next login
				// builds a fresh one.
				if(sendChat != null)	{
					sendChat.closeConnected();
					sendChat = null;
					UserInfoApplication.sendChat = null;
				}				
				AnswerActivity.isAnswer = false;
				try {
					if(UserInfoApplication.answerActivity!=null){
						Toast.makeText(ConnectService.this, "结束答疑", 0).show();
						UserInfoApplication.answerActivity.isOtherOut=true;
						UserInfoApplication.answerActivity.endAnswer();
						// The reconnect dialog is shown in both branches; the only difference is
						// whether an open session is ended first.
						new ResetConnectDialog(ScreenStopManager.getScreenStopManager().currentActivity(), "与服务器失去连接,点击重新连接.").show();
					}else{
						new ResetConnectDialog(ScreenStopManager.getScreenStopManager().currentActivity(), "与服务器失去连接,点击重新连接.").show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 0x04://异地登录
				Log.i(TAG, "----------------------44444444444444----------------------");
				if(sendChat != null)	{
					sendChat.closeConnected();
					sendChat = null;
					UserInfoApplication.sendChat = null;
				}				
				// A login from elsewhere closes the connection without the reconnect offer and
				// shows only the remote-login dialog.
				new RemoteLoadDialog(ScreenStopManager.getScreenStopManager()
						.currentActivity()).show();//显示异地登录
				break;
			case 7://画出排队的画笔：本人正在画图时等画完
				// While the local user draws, any pending 7 is removed and a single retry is
				// scheduled 100 ms later, so retries never pile up.
				if (SketchpadView.isDraw) {
					removeMessages(7);
					sendEmptyMessageDelayed(7, 100);
					break;
				}
				while (!paintbrush.isEmpty()) {
					// Calls this handler directly with each queued 0x05 message, so strokes are
					// drawn synchronously and in order.
					handleMessage(paintbrush.remove(0));
				}
				break;
			case 0x05://画笔
				// Strokes arriving outside a session are discarded, including those still queued
				// when the session ended.
				if (!AnswerActivity.isAnswer) {
					break;
				}
				Log.i(TAG, "-----------------------画笔-------------------------");
			
				String type =data.getString("type");
				String startx =data.getString("startx");
				String starty =data.getString("starty");
				String endx =data.getString("endx");
				String endy =data.getString("endy");
				String text =data.getString("text");
				int color =data.getInt("color");
				int width =data.getInt("width");
				int zitiSize = data.getInt("zitiSize");
                int cuti = data.getInt("cuti");
                int xieti = data.getInt("xieti");
				int page = data.getInt("page");
                int xiehuaxian = data.getInt("xiehuaxian");
                int shanchuxian = data.getInt("shanchuxian");
				
				drawing(type, startx, starty, endx, endy, width,
						color, text, zitiSize,cuti, xieti, xiehuaxian, shanchuxian,page);
				break;
			case 31://接受答疑
				// Clears the pending-request flag whether or not the teacher list screen is still
				// open.
				UserInfoApplication.isRequestAnswer = false;
				Log.i(TAG, "-----------------------接受答疑-------------------------");
				if(UserInfoApplication.myTeacherListview != null){
					final String sMyId=data.getString("sMyId");
					final String teacherId=data.getString("teacherId");
					Intent intent = new Intent();
					// Opens the session screen from the teacher list activity. This needs that
					// screen to be alive; otherwise the offer is not acknowledged.
					intent.setClass(UserInfoApplication.myTeacherListview, AnswerActivity.class);
					intent.putExtra("teacherId", teacherId);
					UserInfoApplication.myTeacherListview.startActivity(intent);
					new Thread(){
						@Override
						public void run() {
							// Echoes command 31 back with the ids swapped into place as
							// acknowledgement. The send runs on a new thread because socket writes
							// are not allowed on the main thread.
							byte[] sData = CommandHeader.GetMessageString((byte) 31,
									sMyId, Long.parseLong(teacherId),"");
							if (UserInfoApplication.sendChat != null)
								UserInfoApplication.sendChat.sendDataWrap(sData);
						};
					}.start();
				}
				break;
			case 32://请求答疑失败
				Log.i(TAG, "-----------------------请求答疑失败-------------------------");
				if(UserInfoApplication.myTeacherAdapter != null){
					// An empty message tells the teacher list adapter to refresh its state.
					UserInfoApplication.myTeacherAdapter.handler.sendMessage(Message.obtain());
				}
				UserInfoApplication.isRequestAnswer = false;
				Toast.makeText(ConnectService.this, "请求答疑失败", 0).show();
				break;
			case 49://结束答疑
				UserInfoApplication.isRequestAnswer = false;
				Log.i(TAG, "-----------------------结束答疑-------------------------");
				// Ending a session both refreshes the teacher list and closes the session screen,
				// marking the exit as caused by the other side.
				if(UserInfoApplication.myTeacherAdapter != null){
					UserInfoApplication.myTeacherAdapter.handler.sendMessage(Message.obtain());
				}			
				if(UserInfoApplication.answerActivity!=null){
					Toast.makeText(ConnectService.this, "结束答疑", 0).show();
					UserInfoApplication.answerActivity.isOtherOut=true;
					UserInfoApplication.answerActivity.endAnswer();
				}
				break;
			default:
				break;
			}
		}
	};	

	public void recordAction(String m_strokeType, String m_penSize, String m_strokeColor, String startx, String starty, String endx, String endy){
		// Writes one recording line: milliseconds since the session began, "<mid>", then "0" and
		// the stroke fields, each followed by "[]", and "<split>" at the end. For example, a line
		// stroke 1500 ms in starts with "1500<mid>0[]6[]".
		long timeMS = System.currentTimeMillis();
		String data = Long.valueOf(timeMS - AnswerActivity.beginTimeMS) + "<mid>" + "0" + "[]"
				+ m_strokeType + "[]" + m_penSize + "[]" + m_strokeColor
				+ "[]" + startx + "[]" + starty + "[]" + endx + "[]" + endy
				+ "[]" + "<split>";
		FileUtil.writeFile(AnswerActivity.recordingPath, data);
	}

	/** 擦除、拖动：回放认 4[]下标、3[]下标[]x[]y（铅笔）、2[]下标[]x[]y */
	public void recordAction(String kind, String index, String x, String y){
		// Shorter record for erase and drag actions: elapsed time, then kind, index, x and y
		// joined by "[]", with no trailing "[]" before "<split>".
		long timeMS = System.currentTimeMillis();
		String data = Long.valueOf(timeMS - AnswerActivity.beginTimeMS) + "<mid>" + kind + "[]" + index + "[]" + x + "[]" + y + "<split>";
		FileUtil.writeFile(AnswerActivity.recordingPath, data);
	}

	private void drawing(String type, String startx, String starty, String endx,
                         String endy, int penSize, int strokeColor, String text, int zitiSize,
                         int cuti, int xieti, int xiehuaxian, int shanchuxian, int page) {
		// Coordinates arrive as unsigned 16-bit values and are converted to signed here. Erase and
		// drag types also pass their stroke index through this conversion.
		startx =getNumber(startx);
		starty = getNumber(starty);
		endx = getNumber(endx);
		endy = getNumber(endy);
		
			SketchpadView sv=null;
			if(UserInfoApplication.answerActivity!=null){
				// The page number from the packet selects the sketchpad. Strokes for a page
				// without a view are not drawn.
				sv = UserInfoApplication.answerActivity.svs.get(page);
			}
			if(sv!=null){
				// Pen size and color are static fields that the local user's drawing tools share.
				// They are saved here and restored after the remote stroke, so the local pen
				// settings stay unchanged.
				int strokeType = sv.m_strokeType;
				int penSizes = SketchpadView.m_penSize;
				int strokeColors = SketchpadView.m_strokeColor;
				SketchpadView.m_penSize = penSize;
				try {
					String sColor=String.valueOf(strokeColor);
					// The color arrives as a nine-digit decimal with each channel stored plus 100.
					// For example, 355200100 gives red 255, green 100 and blue 0. A shorter number
					// throws, is logged, and leaves the local color in use.
					int red= Integer.parseInt(sColor.substring(0, 3))-100;
					int green= Integer.parseInt(sColor.substring(3, 6))-100;
					int blue= Integer.parseInt(sColor.substring(6, 9))-100;
					SketchpadView.m_strokeColor = Color.rgb(red, green, blue);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sv != null) {
					// Shape types 1, 2, 3 and 6 map to stroke types 6, 9, 7 and 15. Each one
					// presses the tool at the start point, pushes it onto the undo stack and
					// releases it at the end point, so the shape can later be undone, erased or
					// dragged by index.
					if("1".equals(type)){
						recordAction(String.valueOf(6),String.valueOf(SketchpadView.m_penSize), 
								String.valueOf(SketchpadView.m_strokeColor), startx, starty, endx, endy);					
						sv.setStrokeType(6);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));//创建直线
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);//压入
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);//画直线
					}else if("2".equals(type)){
						recordAction(String.valueOf(9),String.valueOf(SketchpadView.m_penSize), 
								String.valueOf(SketchpadView.m_strokeColor), startx, starty, endx, endy);
						sv.setStrokeType(9);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));//铅笔创建直线
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);
					}else if("3".equals(type)){
						recordAction(String.valueOf(7),String.valueOf(SketchpadView.m_penSize), 
								String.valueOf(SketchpadView.m_strokeColor), startx, starty, endx, endy);
						sv.setStrokeType(7);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));//矩形创建直线
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);
					}else if("4".equals(type)){
						//橡皮擦
						recordAction(AnswerActivity.ERASER, startx, starty, endx);
						// For an erase, startx carries the undo-stack index of the stroke to
						// remove, not a coordinate.
						sv.m_undoStack.removeDraw(Integer.parseInt(startx));
					}else if("5".equals(type)){
						//文字
						long timeMS = System.currentTimeMillis();
						// Text is recorded with stroke type 20 plus the text and its font flags,
						// in the same "[]"-separated format as shapes.
						String data = Long.valueOf(timeMS - AnswerActivity.beginTimeMS) + "<mid>" + "5" + "[]"
								+ 20 + "[]" + SketchpadView.m_penSize + "[]" + SketchpadView.m_strokeColor
								+ "[]" + startx + "[]" + starty + "[]" + endx + "[]" + endy
								+ "[]" + text + "[]" + zitiSize + "[]" + cuti + "[]" + xieti + "[]"+ xiehuaxian + "[]"+ shanchuxian + "[]" + "<split>";
						FileUtil.writeFile(AnswerActivity.recordingPath, data);
						
						// The text tool reads its content and style from these static fields when
						// it draws, so they must be set before setStrokeType and draw.
						SketchpadView.TEXT = text;
						SketchpadView.zitiSize = zitiSize;
						SketchpadView.cuti = cuti;
						SketchpadView.xieti = xieti;
						SketchpadView.xiehuaxian = xiehuaxian;
						SketchpadView.shanchuxian = shanchuxian;
						sv.setStrokeType(20);
						// A text box has no press step. It is released at the end point, and then
						// both corners are set explicitly.
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));//文字类型创建文本框
						sv.m_curTool.setStartx(Float.parseFloat(startx));
						sv.m_curTool.setStarty(Float.parseFloat(starty));
						sv.m_curTool.setEndx(Float.parseFloat(endx));
						sv.m_curTool.setEndy(Float.parseFloat(endy));
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.draw(sv.m_canvas);//绘制文字
					}else if("6".equals(type)){
						recordAction(String.valueOf(15),String.valueOf(SketchpadView.m_penSize), 
								String.valueOf(SketchpadView.m_strokeColor), startx, starty, endx, endy);
						sv.setStrokeType(15);
						sv.m_curTool.touchDown(Float.parseFloat(startx), Float.parseFloat(starty));//圆类型创建
						sv.invalidate();
						sv.m_undoStack.push(sv.m_curTool);
						sv.m_curTool.touchUp(Float.parseFloat(endx), Float.parseFloat(endy));
						sv.m_curTool.draw(sv.m_canvas);//绘制圆弧
					}else if("17".equals(type)){
						Log.i(TAG, "--------------直线拖动----------------"+ startx);
						recordAction(AnswerActivity.SELECTDRAG, startx, starty, endx);
						// For drags, startx is the stroke index and starty/endx are the new x and
						// y, matching the recording format index[]x[]y.
						sv.m_undoStack.otherDrag(Integer.parseInt(startx), Integer.parseInt(starty), Integer.parseInt(endx));
					}else if("18".equals(type)){
						recordAction(AnswerActivity.SELECTDRAG, startx, starty, endx);
						sv.m_undoStack.otherDrag(Integer.parseInt(startx), Integer.parseInt(starty), Integer.parseInt(endx));
					}else if("19".equals(type)){
						recordAction(AnswerActivity.SELECTDRAG, startx, starty, endx);
						sv.m_undoStack.otherDrag(Integer.parseInt(startx), Integer.parseInt(starty), Integer.parseInt(endx));
					}else if("21".equals(type)){
						//铅笔拖动
						Log.i(TAG, "--------------铅笔拖动----------------"+ startx);
						recordAction(AnswerActivity.SELECTDRAGPENCIL, startx, starty, endx);
						// Pencil strokes move with their own drag method and are recorded under
						// the separate pencil-drag kind.
						sv.m_undoStack.dragPencil(Integer.parseInt(startx), Integer.parseInt(starty), Integer.parseInt(endx));
					}else if("22".equals(type)){
						Log.i(TAG, "--------------文字拖动----------------"+ startx);
						recordAction(AnswerActivity.SELECTDRAG, startx, starty, endx);
						sv.m_undoStack.otherDrag(Integer.parseInt(startx), Integer.parseInt(starty), Integer.parseInt(endx));
					}else if("23".equals(type)){
						recordAction(AnswerActivity.SELECTDRAG, startx, starty, endx);
						sv.m_undoStack.otherDrag(Integer.parseInt(startx), Integer.parseInt(starty), Integer.parseInt(endx));
					}else if("24".equals(type)){
						System.out.println("-------------------翻页-------------------"+ startx);
						if(UserInfoApplication.answerActivity != null){
							// Page turn: startx carries the target page number.
							UserInfoApplication.answerActivity.page(Integer.parseInt(startx));
						}						
					}else if("25".equals(type)){
						if(UserInfoApplication.answerActivity != null){
							// Clears the page that the packet selected; the "9[]page" record is
							// written only during an active session.
							sv.clearAllStrokes();
							if(AnswerActivity.isAnswer){					
								long timeMS = System.currentTimeMillis();
								String data = Long.valueOf(timeMS - AnswerActivity.beginTimeMS) + "<mid>" + "9" + "[]"
										+ page + "<split>";
								FileUtil.writeFile(AnswerActivity.recordingPath, data);
							}	
						}					
					}
				}	
				// Redraws the view and then restores the saved tool and pen settings, on every
				// path that found a view.
				sv.invalidate();
				sv.m_strokeType = strokeType;
				SketchpadView.m_penSize = penSizes;
				SketchpadView.m_strokeColor = strokeColors;		
			}	
		}

	/**
	 * Sends a heartbeat every 25 seconds over the shared connection while receiving. If that
	 * connection is gone, or sending throws, it reports the loss once and stops both loops.
	 */
	Runnable tcpHeart = new Runnable() {	
		@Override
		public void run() {
			while(isReceive){
				try {
					Thread.sleep(25000);//25秒
					if(UserInfoApplication.sendChat!=null){
						UserInfoApplication.sendChat.sendHeartbeat();
						Log.i(TAG, "--------------heart----------------");
					}else{
						Log.e(TAG, "--------------heart-null---------------");
						// Checking the flag before reporting means that once either loop has
						// cleared it, the other one does not report again.
						if(isReceive){
							Message msg = Message.obtain();
							msg.what = 6;
							receiveMsgHandler.sendMessage(msg);
							isReceive = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(isReceive){
						// This path also stops the service, unlike the null-connection path above,
						// which only shows the reconnect dialog.
						errorHandler.sendMessage(Message.obtain());//停止本Service	
						isReceive = false;
						Message msg = Message.obtain();
						msg.what = 6;
						receiveMsgHandler.sendMessage(msg);
					}
					Log.e(TAG, "--------------heart-error---------------");
							
				}
			}			
		}		
		};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "------------onStartCommand-----------");
		// Returns the default start mode; any intent extras are ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "------------onDestroy-----------");
		// Ends both loops and drops the static reference before closing the connection, so no loop
		// starts another failure report for this instance.
		isReceive=false;
		UserInfoApplication.connectService = null;
		if(sendChat != null)	{
			sendChat.closeConnected();
			sendChat = null;
			UserInfoApplication.sendChat = null;
		}
	}

}
