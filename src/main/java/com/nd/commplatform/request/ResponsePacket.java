/*
 * Parses a response packet made of a 32-byte header and a body. The constructor splits the bytes
 * and reads the encrypt type, status code, serial, hash offset and a four-character checksum from
 * the header. It marks the packet valid when that checksum matches four characters of the body's
 * MD5 hex taken at the hash offset. getBody reverses the encoding on each call, and getJson caches
 * the parsed object that getString and getJsonArray read.
 */
package com.nd.commplatform.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponsePacket {
    /**
     * Header layout: byte 0 encrypt type, 1-2 status code, 3-6 serial, 7 hash offset, 8-11
     * checksum characters.
     */
    private byte[] header = new byte[32];
    /**
     * Stays null when fewer than 32 bytes were received. It is stored in its encoded form.
     */
    private byte[] body = null;
    private byte encryptType;
    private short statusCode;
    private int serial;
    private String message;
    private byte hashOffset;
    /**
     * False until verifyChecksum finds a match, and stays false when the packet was too short to
     * parse.
     */
    private boolean valid;
    private JSONObject json = null;

    public ResponsePacket(byte[] packet, int dataSize) {
        this.parse(packet, dataSize);
    }

    /**
     * Decodes on every call with the same type codes the request side uses: 0 returns the body, 1
     * gunzips, 2 decrypts with the session key, and 3 decrypts and then gunzips. An unknown type
     * or any failure returns the stored encoded bytes.
     */
    public byte[] getBody() {
        if (body == null || body.length == 0) {
            return body;
        }

        if (this.encryptType == 0) {
            return body;
        }

        try {
            if (this.encryptType == 1) {
                return DataCodec.gzipDecompress(body);
            }

            AesCipher cipher = new AesCipher(DataCodec.getSessionKey());
            if (this.encryptType == 2) {
                return cipher.decrypt(body);
            } else if (this.encryptType == 3) {
                return DataCodec.gzipDecompress(cipher.decrypt(body));
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    public String getBodyString() {
        try {
            byte[] bytes = this.getBody();
            if (bytes == null || bytes.length == 0) {
                return null;
            }

            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parsed once and cached. A body that is missing, empty or not a JSON object leaves the cache
     * null, so a later call tries the parse again.
     */
    public JSONObject getJson() {
        if (json != null) {
            return json;
        }

        String text = this.getBodyString();
        if (text == null) {
            return null;
        }

        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getText() {
        String result = this.getBodyString();
        if (result == null) {
            return null;
        } else {
            return result;
        }
    }

    public String getString(String key) {
        try {
            if (this.json == null) {
                this.getJson();
            }

            if (this.json == null || this.json.isNull(key)) {
                return null;
            }

            return this.json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when there is no JSON, the key is missing or its value is JSON null. A value
     * that is not an array throws JSONException, which is printed and gives null.
     */
    public JSONArray getJsonArray(String key) {
        try {
            if (this.json == null) {
                this.getJson();
            }

            if (this.json == null || this.json.isNull(key)) {
                return null;
            }

            return this.json.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public byte getEncryptType() {
        return this.encryptType;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public int getSerial() {
        return this.serial;
    }

    public String getMessage() {
        return this.message;
    }

    public byte getHashOffset() {
        return this.hashOffset;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Example: a dataSize of 100 gives a 68-byte body copied from offset 32. Below 32 bytes
     * nothing is read, so every field keeps its default and valid stays false.
     */
    private void parse(byte[] packet, int dataSize) {
        if (dataSize < 32) {
            return;
        }
        body = new byte[dataSize - 32];
        // 0-31字节为32个字节的包头
        System.arraycopy(packet, 0, this.header, 0, 32);
        // 响应体
        System.arraycopy(packet, 32, body, 0, dataSize - 32);

        this.readEncryptType();
        this.readStatusCode();
        this.readSerial();
        this.readHashOffset();
        this.verifyChecksum();
    }

    private void readEncryptType() {
        this.encryptType = this.header[0];
    }

    private void readStatusCode() {
        byte[] codeBytes = new byte[2];
        System.arraycopy(this.header, 1, codeBytes, 0, 2);
        this.statusCode = ByteUtil.readLittleEndianShort(codeBytes);
    }

    private void readSerial() {
        byte[] serail = new byte[4];
        System.arraycopy(this.header, 3, serail, 0, 4);
        this.serial = ByteUtil.readLittleEndianInt(serail);
    }

    private void readHashOffset() {
        this.hashOffset = this.header[7];
    }

    private void verifyChecksum() {
        // An empty body is marked valid at once, but the checksum is still computed and compared
        // afterwards.
        if (body == null || body.length == 0) {
            valid = true;
        }

        String checksum = this.computeChecksum();

        byte[] keyFragmentBytes = new byte[4];
        keyFragmentBytes[0] = this.header[8];
        keyFragmentBytes[1] = this.header[9];
        keyFragmentBytes[2] = this.header[10];
        keyFragmentBytes[3] = this.header[11];

        // The four header bytes are read as text in the default charset and compared with the
        // computed substring, ignoring case.
        if (new String(keyFragmentBytes).equalsIgnoreCase(checksum)) {
            this.valid = true;
        }
    }

    /**
     * Example: a hash offset of 5 takes characters 5-8 of the 32-character MD5 hex of the
     * still-encoded body, so the checksum covers the bytes as received.
     */
    private String computeChecksum() {
        return HexUtils.bytesToHex(ByteTransform.md5(this.body)).substring(this.hashOffset,
                this.hashOffset + 4);
    }

}
