/*
 * Discovers a device on the local network. The thread broadcasts one probe datagram to HOST:PORT,
 * blocks for a single reply and parses that reply as JSON. The sender address, FTP port, optional
 * RTSP and fir ports, and photo and video directories go to the handler as a Bundle in message
 * 108. A bad reply or a constructor failure instead sends message 101 with the error text. The
 * caller constructs it with a Handler, calls start, and may call stopListen to close the socket.
 */
package com.fennovel.app.modules.misc.sync;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fennovel.app.GlobalData;
import com.fennovel.app.common.OperateLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPClient extends Thread {

    private static final String TAG = "BLE";
    /**
     * DatagramPacket cuts any reply longer than 1000 bytes to fit this buffer.
     */
    private byte[] buf = new byte[1000];
    private DatagramPacket dp = new DatagramPacket(buf, buf.length);
    private DatagramSocket socket;
    private InetAddress hostAddress;
    /** 记录仪的UDP地址和端口（广播） */
    public static String HOST = "255.255.255.255";
    public static int PORT = 1712;
    private Handler mHandler;

    /**
     * On failure the error is sent to the handler as message 101, and the socket or host address
     * may stay null.
     */
    public UDPClient(Handler handler) {
        try {
            mHandler = handler;
            socket = new DatagramSocket();
            hostAddress = InetAddress.getByName(HOST);
        } catch (UnknownHostException e) {
            log("Cannot find host");
            OperateLog.i(String.valueOf(this.getClass()), "Cannot find host");
            mHandler.obtainMessage(101, e.getMessage()).sendToTarget();
            return;
        } catch (SocketException e) {
            log("Can't open socket");
            OperateLog.i(String.valueOf(this.getClass()), "Can't open socket");
            mHandler.obtainMessage(101, e.getMessage()).sendToTarget();
            return;
        }
        log("UDP starting");
        OperateLog.i(String.valueOf(this.getClass()), "UDP starting");
    }

    @Override
    public void run() {
        try {
            log("UDP send run");
            OperateLog.i(String.valueOf(this.getClass()), "UDP send run");
            // Sends exactly one probe and reads one reply, with no retry.
            socket.send(Dgram.toDatagram("jimi", hostAddress, PORT));
            // Blocks until a reply arrives. Calling stopListen closes the socket, which makes this
            // throw, and the empty IOException branch then ends the thread without sending any
            // message.
            socket.receive(dp);
            String responsePacket = Dgram.toString(dp);
            OperateLog.i(String.valueOf(this.getClass()),hostAddress + "UDP read =" + responsePacket);
            log(hostAddress + "UDP read =" + responsePacket);

            try {
                JSONObject jsonObject = new JSONObject(responsePacket);
                // The port field is required: if it is missing, getString throws and the JSON
                // branch sends message 101.
                String responsePort = jsonObject.getString("port");

                String rtspPort = "0";
                String firPort = "0";
                String photosDir = "";
                String videoDir = "";
                // Stays 0 when the reply has no version, and that disables both optional ports
                // below.
                int version = 0;

                if (jsonObject.has("version")) {
                    version = jsonObject.getInt("version");
                }

                // The optional ports are gated by version: rtsp_port is honoured from version 8
                // and fir_port from version 9. For example, version 8 with both keys sets rtspPort
                // and has_support_rtsp_port to true, but leaves firPort at "0" and
                // has_support_fir_port false.
                if (jsonObject.has("fir_port") && version > 8) {
                    firPort = jsonObject.getString("fir_port");
                    GlobalData.has_support_fir_port = true;
                } else {
                    GlobalData.has_support_fir_port = false;

                }

                if (jsonObject.has("rtsp_port") && version > 7) {
                    rtspPort = jsonObject.getString("rtsp_port");
                    GlobalData.has_support_rtsp_port = true;
                } else {
                    GlobalData.has_support_rtsp_port = false;
                }
                if (jsonObject.has("photo_dirs")) {
                    photosDir = jsonObject.getString("photo_dirs");
                }
                if (jsonObject.has("video_dirs")) {
                    videoDir = jsonObject.getString("video_dirs");
                }

                // InetAddress.toString puts a slash before the literal address when no host name
                // is known, and substring(1) drops it.
                String responseIp = dp.getAddress().toString().substring(1);
                Log.e("test", responseIp + "**" + dp.getAddress());
                OperateLog.i(String.valueOf(this.getClass()), responseIp + "**" + dp.getAddress());

                Bundle bundle = new Bundle();
                bundle.putString("ip", responseIp);
                bundle.putString("port", responsePort);
                bundle.putString("rtsp_port", rtspPort);
                bundle.putString("fir_port", firPort);
                bundle.putString("photo_dirs", photosDir);
                bundle.putString("video_dirs", videoDir);
                mHandler.obtainMessage(108, bundle).sendToTarget();
            } catch (JSONException e) {
                mHandler.obtainMessage(101, e.getMessage()).sendToTarget();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Closing the socket unblocks a pending receive in run.
     */
    public void stopListen() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void log(String msg) {
        Log.e(TAG, this.toString() + "=>" + msg);
    }

    private void logE(String msg) {
        Log.e(TAG, this.toString() + "=>" + msg);
    }
}
