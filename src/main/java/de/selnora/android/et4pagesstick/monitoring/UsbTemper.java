/*
 * Talks to a USB temperature stick over an interface that the caller has already opened and
 * claimed. Each query sends a command and then reads fixed 8-byte reports from the interface's
 * first endpoint. Callers must set connection and intf first, because the class neither opens nor
 * releases them. queryName reads two reports (16 bytes) decoded as UTF-8, while queryTemp returns
 * one raw report for the caller to scale. Every transfer waits up to 2000 ms.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class UsbTemper {

    private final String LOG_TAG = "UsbTemper";
    private final int TIMEOUT = 2000;
    public UsbDeviceConnection connection;
    public UsbInterface intf;

    public String queryName() throws Exception {

        // send init
        int ctrlRet = sendCommand(new byte[]{});
        if(ctrlRet < 0 ) throw new Exception("ctrl failed:" + ctrlRet);
        byte[] readData = read16Bytes();
        return new String(readData, StandardCharsets.UTF_8);
    }

    public byte[] queryTemp() throws Exception {

        // send query
        int ctrlRet = sendCommand(new byte[]{});
        if(ctrlRet < 0 ) throw new Exception("ctrl failed:" + ctrlRet);
        return read8Bytes();
    }

    private int sendCommand(byte[] cmd) {

        // Commands go to endpoint 1 by bulk transfer only when that endpoint has address 2, points
        // outward and has both low attribute bits set. Otherwise a control transfer addressed to
        // interface 1 is used. Either path returns a negative value on failure, which the queries
        // turn into exceptions.
        if(intf.getEndpointCount() >= 2){
            UsbEndpoint epOut = intf.getEndpoint(1);
            if(epOut.getAddress() == 2 && epOut.getDirection() == UsbConstants.USB_DIR_OUT && ((epOut.getAttributes() & 0x3) == 0x3)){
                return connection.bulkTransfer(epOut, cmd, cmd.length, TIMEOUT);
            }
        }

        // fallback
        return connection.controlTransfer(0x21, 0x09, 0x0200, 0x01, cmd, cmd.length, TIMEOUT);
    }

    public void debugEndpoints(){
        Log.d(LOG_TAG, "endpoints: " + intf.getEndpointCount());
        for(int i = 0; i<intf.getEndpointCount(); i++){
            UsbEndpoint ep = intf.getEndpoint(i);
            String dir = "?";
            if(ep.getDirection() == UsbConstants.USB_DIR_IN) dir = "";
            if(ep.getDirection() == UsbConstants.USB_DIR_OUT) dir = "out";
            Log.d(LOG_TAG, "endpoint " + i + ": addr=" + ep.getAddress() + " dir=" + dir + " | " + ep.toString());
        }
    }


    private byte[] read8Bytes() throws Exception {
        UsbEndpoint epRead = intf.getEndpoint(0);

        byte[] readData = new byte[8];
        int readRet = connection.bulkTransfer(epRead, readData, readData.length, TIMEOUT);
        // A short read is not an error: only a negative count throws, and bytes not received stay
        // zero in the fresh buffer.
        if(readRet < 0) throw new Exception("UsbTemper read failed:" + readRet);
        return readData;
    }
    private byte[] read16Bytes() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(read8Bytes());
        baos.write(read8Bytes());
        return baos.toByteArray();
    }
    private byte[] read8BytesUntilEof(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            // Keeps reading until a read throws, e.g. on timeout, and returns every full report
            // gathered before that.
            while (true){
                byte[] readData = read8Bytes();
                baos.write(readData);
            }
        } catch (Exception e){
            // EOF
        }

        return baos.toByteArray();
    }
}
