/*
 * Converts between strings and UDP packets in UTF-8 both ways, so text sent with toDatagram
 * decodes the same way with toString.
 */
package com.fennovel.app.modules.misc.sync;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * UDP 报文与字符串互转（UTF-8）
 */
public class Dgram {

    public static DatagramPacket toDatagram(String s, InetAddress destIA, int destPort) {
        byte[] buf = s.getBytes(Charset.forName("UTF-8"));
        return new DatagramPacket(buf, buf.length, destIA, destPort);
    }

    public static String toString(DatagramPacket p) {
        // Only the received range is decoded, not the whole backing buffer.
        return new String(p.getData(), p.getOffset(), p.getLength(), Charset.forName("UTF-8"));
    }
}
