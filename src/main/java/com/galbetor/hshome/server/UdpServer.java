/*
 * Receives a video over UDP in numbered base64 chunks and writes it to a file. run calls
 * startCilent, which binds one socket on port 5050 for both sending and receiving, sends a
 * LOGINVEDIO login line, then loops on receive until stop clears isListen and closes the socket. A
 * 6001 header frame carries sender fields, a chunk count and chunk 0; other frames carry
 * index%%%data. spiltStr asks again for skipped indexes with 2005 and, once every index is held in
 * bundle, joins them in order, decodes them to an mp4 and posts the path to handler.
 */
package com.galbetor.hshome.server;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.info.MessageInfo;
import com.galbetor.hshome.utils.FormatJsonImp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UdpServer implements Runnable {

    private DatagramSocket receiveSocket;
    private DatagramSocket sendSocket;
    /**
     * Volatile so that stop, called from another thread, ends the receive loop.
     */
    private volatile boolean isListen = true;
    private String strBuffer = "";
    /**
     * Next expected chunk index; inCount is the total announced by the header.
     */
    private int mCount = 0;
    private String vidId;
    private int inCount;
    private Handler handler;
    /**
     * Holds chunks keyed by their index string, and finally the "data" path; a new Bundle is made
     * on each header.
     */
    private Bundle bundle = new Bundle();
    public Context context;
    private InetAddress mInetAddress;

    public UdpServer(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void send(String cmd, MessageInfo messagInfo) {
        try {
            if (sendSocket == null) {
                sendSocket = new DatagramSocket(5050);
            }
            // Target is read from hshome.udp.server as host:port; the host is resolved once and
            // cached, while the port is parsed on each send.
            if (mInetAddress == null) {
                mInetAddress = InetAddress.getByName(System.getProperty("hshome.udp.server", "192.168.2.105:5050").split(":")[0]);
            }
            byte data[] = cmd.getBytes();
            DatagramPacket pack = new DatagramPacket(data, data.length, mInetAddress, Integer.parseInt(System.getProperty("hshome.udp.server", "192.168.2.105:5050").split(":")[1]));
            sendSocket.send(pack);
            try {
                // A 5 ms pause after each packet spaces out bursts, such as several 2005 requests
                // in a row.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (SocketException e) {
            System.out.println("连接端口失败");
        } catch (UnknownHostException e) {
            System.out.println("地址错误");
        } catch (IOException e) {
            System.out.println("发送失败");
        }
    }


    public String startCilent() {
        // 绑定端口
        try {
        	if (sendSocket == null) {
        		sendSocket = new DatagramSocket(5050);
        		// The 1 MB receive buffer is set only when startCilent is the one that creates the
        		// socket.
        		sendSocket.setReceiveBufferSize(1048576);
        	}
        	
            // Datagrams longer than 1024 bytes are cut to this size by receive.
            byte buffers[] = new byte[1024];
            // 构造一个接收数据的数据包信息对象
            DatagramPacket dataPack = new DatagramPacket(buffers, buffers.length);
        	send(DSAplication.LOGINVEDIO + " "+DSAplication.getUserInfo().getUserId(),null);

            // 判断是否装听
            while (isListen) {
               
                sendSocket.receive(dataPack);
                System.out.println("正在监听端口");
                if(dataPack.getLength() > 0) {
                    String msg = new String(dataPack.getData(), dataPack.getOffset(), dataPack.getLength());
                    if (msg.length() < 4) {
                        continue;
                    }
                    String cmdCode = msg.substring(0,4).trim();
                    // Header: 4–9 id, 10–19 name, 20–39 time, then "count###chunk0"; e.g.
                    // "3###QUJD" gives inCount 3 and chunk 0 "QUJD".
                    if(cmdCode.equals("6001")) {// 报头命令
                        if (msg.length() < 40) {
                            continue;
                        }
                         vidId = msg.substring(4,10).trim();
                        String videName = msg.substring(10,20).trim();
                        String timeVid = msg.substring(20,40).trim();
                        String content = msg.substring(40,msg.length());
                        String[] contentParts = content.split("###");
                        if (contentParts.length < 2) {
                            continue;
                        }
                         String strContent = contentParts[1];
                        try {
                            inCount = Integer.parseInt(contentParts[0].trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Reassembly state is reset before chunk 0 is stored, so a new header
                        // drops any unfinished video.
                        mCount = 0;
                        strBuffer = "";
                        bundle = new Bundle();
                         spiltStr(strContent,"0");
                    } else if(cmdCode.equals("6004")) {
                        Log.d("img", "6009:" + msg);
                    } else if(cmdCode.equals("6005")) {
                        Log.d("img", "6005:" + msg);
                    } else {
                        // Other frames start with their index, e.g. "1%%%REVG" stores "REVG" as
                        // chunk 1.
                        String[] msgParts = msg.split("%%%");
                        if (msgParts.length < 2) {
                            continue;
                        }
                        String mecStr = msgParts[1];
                        String index = msgParts[0];
                        spiltStr(mecStr,index);
                    }

                    System.out.println();
                    System.out.println("接收到的字符串" + msg.toString());
                }
            }
            // When stop closes the socket during receive, the SocketException branch returns
            // instead of this line.
            return "端口已关闭";
        } catch (SocketException e) {
            System.out.println("监听端口失败");
        	return "监听端口失败";
        } catch (IOException e) {
            System.out.println("接收失败");
        	return "接收失败";
        } finally {
            // The socket is closed on every exit, so a later send creates a new one.
            if (sendSocket != null) sendSocket.close();
        }
    }

    public void spiltStr(String content,String index) {
        int idx;
        try {
            idx = Integer.parseInt(index);
        } catch (NumberFormatException e) {
            return;
        }
        // Indexes outside 0..inCount-1 are dropped, including every frame that arrives before a
        // header, while inCount is 0.
        if (idx < 0 || idx >= inCount) {
            return;
        }
        // Requests each skipped index: with mCount 1 and idx 3 it sends 2005 plus the user id
        // followed directly by 1, then by 2.
        if(idx != mCount) {
            while(mCount < idx) {
                System.out.println("--------------------------------------------------------------------" +mCount);
                send("2005 "+DSAplication.getUserInfo().getUserId() + mCount, null);
                mCount ++;
            }
        }
        // The max keeps mCount from moving back when a late chunk fills an earlier gap.
        mCount = Math.max(mCount, idx + 1);
        bundle.putString(index,content);
        // A repeated index only overwrites its entry, so completion means inCount distinct
        // indexes, joined in order 0 to inCount-1.
        if(bundle.size() == inCount) {
            for (int i = 0; i < inCount; i++) {
                strBuffer += bundle.getString("" + i);
            }
            String imgUrl = Environment.getExternalStorageDirectory() + "/android/data/com.galbetor.hshome/"
                    + DSAplication.getUserInfo().getUserId() + "/video/"
                    + getVedioFileName();
            FormatJsonImp.getFormatJson().decoderBase64File(strBuffer, imgUrl);
            Message message = new Message();
            // The path is added to the same bundle as the chunks, so the receiver gets both.
            bundle.putString("data", imgUrl);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    public void run() {
        startCilent();
    }

    public void stop() {
        isListen = false;
        if (sendSocket != null) sendSocket.close();
    }


    /**
     * The name has one-second resolution, so two videos finished within the same second get the
     * same file name.
     */
    private String getVedioFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'VOICE'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".mp4";
    }
}
