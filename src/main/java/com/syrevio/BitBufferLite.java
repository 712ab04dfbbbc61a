/*
 * Reads values bit by bit, most significant bit first, from a ByteBuffer. Each `getBits` call
 * pulls whole bytes from the buffer only when the bits left over from the previous call are too
 * few. Those leftover bits and their count stay in the fields between calls.
 */
package com.syrevio;

import java.nio.ByteBuffer;

public final class BitBufferLite {
    private final ByteBuffer buffer;
    private int bitOffset;
    private int pendingBits;

    public BitBufferLite(ByteBuffer buffer) {
        this.buffer = buffer;
        this.bitOffset = 0;
        this.pendingBits = 0;
    }

    public boolean getBit() {
        int value = this.getBits(1);
        return value != 0;
    }

    /**
     * `n` must be 0 to 32. Fresh example: `getBits(3)` reads 0xB5, returns 5 and keeps 0x15 with
     * an offset of 5. A following `getBits(5)` reads no byte and returns 21. The value is held in
     * a long because up to 7 leftover bits plus 32 new bits can be in play.
     */
    public int getBits(int n) {
        if(n >= 0 && n <= 32) {
            if(n == 0) {
                return 0;
            } else {
                long value = (long)this.pendingBits;

                int bitsRemaining;
                for(bitsRemaining = this.bitOffset; bitsRemaining < n; bitsRemaining += 8) {
                    value = value << 8 | (long)(this.buffer.get() & 255);
                }

                this.bitOffset = bitsRemaining - n;

                assert this.bitOffset < 8;

                int result = (int)(value >> this.bitOffset);
                this.pendingBits = (int)(value & (long)((1 << this.bitOffset) - 1));
                return result;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
}
