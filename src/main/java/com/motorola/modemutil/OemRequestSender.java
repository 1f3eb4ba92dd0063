/*
 * Packs device rotation and WiFi connection status into raw byte requests and passes them to the
 * default phone's invokeOemRilRequestRaw. A rotation request is an 18-byte little-endian header,
 * written by OemRilCdmaHookHeader, followed by a 4-byte angle. A WiFi request is a fixed 8-byte
 * prefix plus one status byte. Replies go to mMsgHandler, and a send is skipped when no phone can
 * be obtained.
 */
package com.motorola.modemutil;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OemRequestSender {

    /**
     * The total WiFi request size is the 8 bytes of UNSOL_COMMON_DATA plus one status byte.
     */
    private static int UNSOL_OEM_DATASIZE = 9;
    private static final byte[] UNSOL_COMMON_DATA = new byte[] {
            0, 9, // Length of OEM RIL Request + header
            0, (byte)0xa0,
            0, 0, 0, 1 // Unknown byte array
    };

    private OemRilCdmaHookHeader mHdr = new OemRilCdmaHookHeader(null);
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // TODO handle the response
        }
    };

    /**
     * Returns null instead of letting a RuntimeException from PhoneFactory escape, so both senders
     * simply skip the request.
     */
    private Phone getPhone() {
        Phone ph = null;
        try {
            ph = PhoneFactory.getDefaultPhone();
        } catch (RuntimeException e) {
            Log.e("MotoUtils", "Runtime error.");
        }
        return ph;
    }

    public void sendOrientationData(int rotation) {
        if (mMsgHandler == null) {
            Log.e("MotoUtils", "Message Handler is not allocated.");
            return;
        }

        // The same code serves as the reply message code and as the header event ID in
        // getRequestBytes.
        Message msg = mMsgHandler.obtainMessage(33554459);
        byte[] data = getRequestBytes(rotation);
        if (data == null || msg == null) return;
        Phone ph = getPhone();
        if (ph != null) {
            ph.invokeOemRilRequestRaw(data, msg);
        }
    }

    private byte[] getRequestBytes(int rotation) {
        byte[] rst = null;
        // 22 bytes is an 18-byte header plus a 4-byte rotation, and writeHeader stores 18 + 4 = 22
        // as the length, so the two sizes must change together. For example, rotation 90 ends the
        // array with 5A 00 00 00.
        ByteBuffer buf = ByteBuffer.allocate(22);
        if (buf != null && mHdr != null) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            mHdr.writeHeader(buf, 33554459, 4);
            buf.putInt(rotation);
            rst = buf.array();
        }
        return rst;
    }

    public void sendWiFiStatus(boolean connected) {
        if (mMsgHandler == null) {
            Log.e("MotoUtils", "Message Handler is not allocated.");
            return;
        }

        Message msg = mMsgHandler.obtainMessage(1);
        ByteBuffer buf = ByteBuffer.allocate(UNSOL_OEM_DATASIZE);
        // Connected is sent as 0 and disconnected as 1. Only single bytes are put, so the buffer's
        // byte order does not matter.
        byte b = connected? (byte)0 : (byte)1;
        if (buf != null && msg != null) {
            buf.put(UNSOL_COMMON_DATA);
            buf.put(b);
            Phone ph = getPhone();
            if (ph != null) {
                // While the phone still needs OTA provisioning, the status is logged and dropped,
                // not queued.
                if (ph.needsOtaServiceProvisioning()) {
                    Log.w("MotoUtils", "Not OTA provisioned yet. Do not send WiFi state.");
                } else {
                    ph.invokeOemRilRequestRaw(buf.array(), msg);
                }
            }
        }
    }

    private class OemRilCdmaHookHeader {
        private OEM_RIL_CDMA_Errno error = OEM_RIL_CDMA_Errno.OEM_RIL_CDMA_SUCCESS;
        private byte[] spcLockCode = {0, 0, 0, 0, 0, 0};

        public OemRilCdmaHookHeader(byte[] code) {
            if (code != null) {
                spcLockCode = code;
            }
        }

        /**
         * Writes the event ID, the total length (18 + dataSize), the error code and the lock-code
         * bytes. With the default six-byte code this is 4 + 4 + 4 + 6 = 18 bytes, which is the
         * size the length field assumes. The error code is always SUCCESS (0), because nothing
         * here changes it.
         */
        public void writeHeader(ByteBuffer buf, int eventID, int dataSize) {
            buf.putInt(eventID);
            // 18-byte header precedes the payload
            buf.putInt(18 + dataSize);
            buf.putInt(error.toInt());
            for (byte b : spcLockCode) {
                buf.put(b);
            }
        }
    }

    public enum OEM_RIL_CDMA_Errno {
        OEM_RIL_CDMA_SUCCESS(0),
        OEM_RIL_CDMA_RADIO_NOT_AVAILABLE(1),
        OEM_RIL_CDMA_NAM_READ_WRITE_FAILURE(2),
        OEM_RIL_CDMA_NAM_PASSWORD_INCORRECT(3),
        OEM_RIL_CDMA_NAM_ACCESS_COUNTER_EXCEEDED(4),
        OEM_RIL_CDMA_GENERIC_FAILURE(5);

        private final int id;
        public int toInt() { return id; }

        private OEM_RIL_CDMA_Errno(int id) {
            this.id = id;
        }
    }
}
