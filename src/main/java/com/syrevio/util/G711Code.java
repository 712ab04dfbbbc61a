/*
 * Converts between 16-bit linear PCM and 8-bit G.711 A-law codes. Encoding finds the magnitude's
 * segment from the segmentEnd thresholds, packs a 3-bit segment with a 4-bit mantissa, and XORs a
 * mask that sets the sign bit and inverts alternate bits. Decoding reverses this and rebuilds a
 * value near the midpoint of each step.
 */
package com.syrevio.util;

public class G711Code {

    /**
     * These are the inclusive upper bounds of the eight magnitude segments, each one twice as wide
     * as the one before.
     */
    static short[] segmentEnd = {(short) 0xFF, (short) 0x1FF,(short) 0x3FF, (short) 0x7FF, (short) 0xFFF, (short) 0x1FFF,(short) 0x3FFF,(short) 0x7FFF};

    /**
     * Returns the first index whose bound is at least val, or size when val is above every bound.
     */
    static short findSegment(short val, short[] seg, short size){
        short i;

        for (i = 0; i < size; i++) {
            if (val <= seg[i]){
                return i;
            }
        }
        return (size);
    }

    /**
     * Negative samples map to -x-1, so -32768 becomes 32767. Example: 1000 falls in segment 2, so
     * the code is 0x20 | ((1000>>5)&0xF) = 0x2F, which XOR 0xD5 gives 0xFA.
     */
    static byte linearToAlaw(short pcm_val) {
        short mask;
        short seg;
        char aval;

        if (pcm_val >= 0){
            mask = 0xD5;
        }else {
            mask = 0x55;
            pcm_val = (short) (-pcm_val - 1);
            if (pcm_val < 0){
                pcm_val = 32767;
            }
        }

        seg = findSegment(pcm_val, segmentEnd, (short)8);
        if (seg >= 8){
            return (byte) (0x7F ^ mask);
        }else {
            aval = (char) ((char)seg << 4);
            if (seg < 2) {
                aval |= (pcm_val >> 4) & 0xF;
            }else {
                aval |= (pcm_val >> (seg + 3)) & 0xF;
            }
            return (byte) (aval ^ mask);
        }
    }


    /**
     * Both arrays must hold at least size entries, with one code produced per sample.
     */
    public static void G711aEncoder(short pcmBuffer[], byte alawBuffer[], int size) {
        for (int i = 0; i < size; i++){
            alawBuffer[i] = linearToAlaw(pcmBuffer[i]);
        }
    }

    public static void G711aDecoder(short pcmBuffer[], byte alawBuffer[], int size) {
        for (int i = 0; i < size; i++){
            pcmBuffer[i] = alawToLinear(alawBuffer[i]);
        }
    }

    /**
     * Example: 0xFA XOR 0x55 gives 0xAF, so the mantissa is 15 and the segment is 2. That makes
     * (0xF0 + 0x108) << 1 = 1008, and it stays positive because bit 7 is set.
     */
    static short alawToLinear(byte a_val) {
        short t;
        short seg;

        a_val ^= 0x55;

        t = (short) ((a_val & 0xF) << 4);
        seg = (short) ((a_val & 0x70) >> 4);
        switch(seg){
        case 0:
            t += 8;
            break;
        case 1:
            t += 0x108;
            break;
        default:
            t += 0x108;
            t <<= seg -1;
            break;
        }
        return ((a_val & 0x80) != 0 ? t : (short)-t);
    }
}
