/*
 * Sends and receives UDP datagrams through one socket bound to a local port, and sends to that
 * same port number on a named host. The constructor resolves the host and binds the socket; if
 * either step throws, the socket stays null and send and receive return at once.
 */
package com.veldelor.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * @描 述：UDP传送接收类
 */
public class UDPSendHelper {
    // 记录读取数据的长度
    public static int length = 0;
    private DatagramSocket client = null;
    private String name;
    private DatagramPacket packet = null;
    private InetAddress host = null;// 表示目的地址
    private int portSend;//本地绑定及发送的端口
    private DatagramPacket dPacket = null;
    // 用于接收网络数据的字节数组
    private byte[] recbuffer = new byte[10 * 1024];


    /**
     * 发送类构造方法
     *
     * @param name 目标IP地址
     * @param port 发送端口号
     */
    public UDPSendHelper(String name, int port) {
        try {
            this.name = name;
            this.portSend = port;
            host = InetAddress.getByName(this.name);
            // This one port serves both as the local bind port and as the destination port in
            // UDPSend.
            client = new DatagramSocket(this.portSend);
            dPacket = new DatagramPacket(recbuffer, recbuffer.length);//接受

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送方法
     *
     * @param array 发送的字节数组
     */
    public void UDPSend(byte[] array) {
        if (client == null)// 端口绑定失败，没有socket
            return;
        try {
            host = InetAddress.getByName(name);// 接受广播的ip地址
            packet = new DatagramPacket(array, array.length, host, portSend);
            client.send(packet);

            packet.getPort();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收方法，没有socket、socket已关闭或接收出错时返回null
     */
    public byte[] UDPReceive() {
        if (client == null)// 端口绑定失败，没有socket
            return null;
        try {
            // receive blocks until a datagram arrives; closing the socket through UDPClientStop
            // makes it throw, so the method returns null.
            client.receive(dPacket);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] result = null;
        if (dPacket != null) {

            length = dPacket.getLength();
            // getData returns the shared 10240-byte recbuffer itself, and the next receive
            // overwrites it. Only the first length bytes belong to this datagram, and length is
            // static, so every instance shares it.
            result = dPacket.getData();

        }
        return result;
    }

    /**
     * 停止
     */
    public void UDPClientStop() {
        if (client != null)
            client.close();

    }

}
