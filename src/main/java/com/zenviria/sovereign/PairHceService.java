package com.zenviria.sovereign;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * Sender side of the pairing exchange: the partner phone selects the pairing AID
 * and reads the waiting payload out in chunks.
 *
 * Replies:
 *  - SELECT:    90 00
 *  - GET BLOCK: [01 if more follows, 00 on the last chunk] [chunk data] 90 00
 *  - 6A 82      no payload waiting, or the page is past its end
 *  - 6F 00      anything else
 */
public class PairHceService extends HostApduService {

    /** Bytes of payload per GET BLOCK reply. */
    static final int CHUNK = 200;

    static final byte[] SW_OK = {(byte) 0x90, 0x00};
    static final byte[] SW_NOT_FOUND = {(byte) 0x6A, (byte) 0x82};
    static final byte[] SW_ERROR = {(byte) 0x6F, 0x00};

    /** What the partner gets back. Null means there is nothing to send. */
    volatile static byte[] outgoing = null;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (apdu == null || apdu.length < 4) return SW_ERROR;

        // SELECT by AID.
        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            return SW_OK;
        }

        // GET BLOCK, INS 0xCA. P1 is the page number, each page CHUNK bytes.
        if (apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xCA) {
            byte[] data = outgoing;
            if (data == null) return SW_NOT_FOUND;

            // P1 is read unsigned, so pages run 0 to 255 and each starts CHUNK bytes after the
            // last. For example, page 2 starts at byte 400.
            int start = (apdu[2] & 0xFF) * CHUNK;
            // A start exactly at the end is allowed and yields an empty last chunk. For example, a
            // 400-byte payload read at page 2 gives 00 90 00. Only a page strictly past the end
            // gets 6A 82.
            if (start > data.length) return SW_NOT_FOUND;

            int end = Math.min(data.length, start + CHUNK);
            boolean more = end < data.length;
            // The 3 extra bytes are the leading more/last flag and the trailing status word.
            byte[] reply = new byte[end - start + 3];
            reply[0] = (byte) (more ? 0x01 : 0x00);
            System.arraycopy(data, start, reply, 1, end - start);
            reply[reply.length - 2] = (byte) 0x90;
            reply[reply.length - 1] = (byte) 0x00;
            return reply;
        }

        return SW_ERROR;
    }

    @Override
    public void onDeactivated(int reason) {
    }
}
