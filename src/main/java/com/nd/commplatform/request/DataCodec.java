/*
 * Static helpers: a foreground check that compares the top running task's package with the app's
 * own, a session key derived once from the platform token and cached, GZIP compression and
 * decompression of whole byte arrays that return null on I/O failure, and a reversible text
 * encoding that inverts every byte and hex-encodes the result.
 */
package com.nd.commplatform.request;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.nd.commplatform.NdCommplatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DataCodec {
    
    public static boolean isAppInForeground(Context context) {
        // The app counts as foreground only when a top activity is found and its package equals
        // this context's package; if no top activity is found, the result is false.
        ComponentName topActivityName = getTopActivity(context);
        if (null != topActivityName) {
            return topActivityName.getPackageName().equals(context.getPackageName());
        }
        return false;
    }
    
    private static ComponentName getTopActivity(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
        // The first entry of the running-task list is treated as the current foreground task.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);    
        return taskInfo != null ? taskInfo.get(0).topActivity : null;  
    }
    
    public static byte[] getSessionKey() {
        // The key is built from the token only while the shared ProtocolConstants field is null;
        // after that, every call returns the stored array.
        if(null == ProtocolConstants.sessionKey){
            byte[] token = NdCommplatform.getInstance().getToken();
            ProtocolConstants.sessionKey = HexCodec.xorString(token).payload;
        }
        
        return ProtocolConstants.sessionKey;
    }
    
    public static byte[] gzipCompress(byte[] data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data);
            gos.flush();
            // Closing the GZIP stream writes its trailer, so the buffer holds a complete stream
            // only after close; reading it earlier would give truncated data.
            gos.close();
            return bos.toByteArray();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }
    
    public static byte[] gzipDecompress(byte[] data){
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gis = new GZIPInputStream(bis);
            byte[] data2 = new byte[1024];
            int ret = 0;
            byte[] io = new byte[0];
            // Each chunk of up to 1024 bytes is appended by copying into a new array that is
            // exactly that chunk longer, so io always holds all the bytes inflated so far and
            // nothing more.
            while ( ( ret = gis.read( data2 )) != -1){
                byte[] temp = new byte[io.length + ret];
                System.arraycopy(io, 0, temp, 0, io.length);
                System.arraycopy(data2, 0, temp, io.length, ret);
                io = temp;
            }
            gis.close();
            bis.close();
            return io;
        }  catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }
    
    public static String encodeText(String text) {
        if (null == text) {
            return null;
        }
        byte[] data = text.getBytes();
        for (int i = 0; i < data.length; i ++) {
            // XOR with 255 inverts every bit, so 'A' (0x41) becomes 0xBE; decodeText applies the
            // same inversion, because -1 and 255 are the same byte value.
            data[i] = (byte) (data[i] ^ 255);
        }
        return HexUtils.bytesToHex(data);
    }
    
    public static String decodeText(String encodeText){
        byte[] data = HexUtils.hexToBytes(encodeText);
        for (int i = 0; i < data.length; i ++) {
            data[i] = (byte) (data[i] ^ -1);
        }
        return new String(data);
    }

}
