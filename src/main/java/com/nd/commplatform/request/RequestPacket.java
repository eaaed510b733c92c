/*
 * Builds request packets as a 64-byte header optionally followed by a body. encodeParams and
 * encodeJson serialise their input to UTF-8 JSON, and encrypt transforms those bytes according to
 * cryptType. buildPacket fills the header with the session id, command, crypt type, version, a
 * random offset, four characters of the body's MD5 hex taken at that offset, and a signature. The
 * header is one buffer owned by the object and reused by every call.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCommplatform;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPacket {
    /**
     * Layout: bytes 0-31 session id, 32-33 command, 34 crypt type, 35-36 version, 37 offset, 38-41
     * MD5 fragment, 42-45 signature; 46-63 are never written. Each buildPacket call rewrites this
     * same array and returns it, and bytes a call does not write keep their earlier values.
     */
    private byte[] buffer = new byte[64];
    private short version;
    /**
     * 0 sends the body as it is, 1 gzips it, 2 encrypts it with the session key, and 3 gzips it
     * and then encrypts it.
     */
    private byte cryptType = 0;
    private Context context;

    public RequestPacket(byte cryptType, short version, Context context) {
        this.cryptType = cryptType;
        this.version = version;
        this.context = context;
    }

    /**
     * A null or empty map, or a failed serialisation, gives a header alone with no MD5 fragment
     * written. Otherwise the header is followed by the transformed JSON bytes.
     */
    public byte[] encodeParams(HashMap<String, String> params) {
        byte[] encryptedBytes = null;
        byte[] clearBytes = this.mapToJsonBytes(params);
        if (clearBytes != null) {
            encryptedBytes = this.encrypt(clearBytes);
        }

        byte[] header;
        // An empty transformed body gets a header without a fragment; appending its zero bytes
        // below then only copies the header.
        if (encryptedBytes != null && encryptedBytes.length > 0) {
            header = this.buildPacket(ByteTransform.md5Hex(encryptedBytes));
        } else {
            header = this.encodeEmpty();
        }
        if (encryptedBytes == null)
            return header;
        // Copying into a new array detaches the result from the shared buffer, unlike the
        // header-only return above.
        byte[] data = new byte[header.length + encryptedBytes.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(encryptedBytes, 0, data, header.length, encryptedBytes.length);
        return data;
    }

    /**
     * A null object or failed UTF-8 encoding gives a header-only packet.
     */
    public byte[] encodeJson(JSONObject json) {
        if (json == null) {
            return this.encodeEmpty();
        }
        String text = json.toString();
        byte[] bytes = null;
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (bytes == null) {
            return this.encodeEmpty();
        }
        return this.encodeBytes(bytes);
    }

    public byte[] encodeEmpty() {
        return this.buildPacket((String) null);
    }

    /**
     * Unlike encodeParams, this computes the MD5 and builds the header without first checking
     * whether the transformed body is empty.
     */
    public byte[] encodeBytes(byte[] body) {
        byte[] encryptedBody = this.encrypt(body);
        String md5 = ByteTransform.md5Hex(encryptedBody);
        byte[] header = this.buildPacket(md5);
        if (encryptedBody == null) {
            return header;
        }
        byte[] data = new byte[header.length + encryptedBody.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(encryptedBody, 0, data, header.length, encryptedBody.length);
        return data;
    }

    private byte[] mapToJsonBytes(HashMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }

        try {
            JSONObject rootJson = new JSONObject();

            for (Map.Entry<String, String> item : params.entrySet()) {
                rootJson.put(item.getKey(), item.getValue());
            }

            String temp = rootJson.toString();

            if (temp.length() <= 0) {
                return null;
            }

            byte[] clearBytes = null;
            clearBytes = temp.getBytes("utf-8");

            return clearBytes;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from the gzip or cipher step is printed and the untouched body is returned,
     * while the header still carries the requested crypt type. An unknown type also passes the
     * body through.
     */
    public byte[] encrypt(byte[] body) {

        if (this.cryptType == 0) {
            return body;
        }

        try {
            // The cipher is built from the session key before the type is checked, so type 1 also
            // goes through this step.
            AesCipher cipher = new AesCipher(DataCodec.getSessionKey());

            if (this.cryptType == 1) {
                return DataCodec.gzipCompress(body);
            } else if (this.cryptType == 2) {
                return cipher.encrypt(body);
            } else if (this.cryptType == 3) {
                return cipher.encrypt(DataCodec.gzipCompress(body));
            } else {
                return body;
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

    /**
     * Writes every field in place into the shared buffer. When md5 is null, bytes 38-41 are not
     * touched.
     */
    public byte[] buildPacket(String md5) {
        this.writeSessionId(NdCommplatform.getInstance().getSessionId());
        this.writeCommand((short) 1);
        this.writeFlag(this.cryptType);
        this.writeSequence(this.version);
        int index = this.randomOffset();
        this.writeKeyFragment(md5, index);
        this.writeSignature();

        return buffer;
    }

    /**
     * Copies the default-charset bytes of the id from offset 0. Bytes past its length are not
     * cleared, and a null id leaves the region as it was.
     */
    private void writeSessionId(String id) {
        if (id != null) {
            byte[] idBytes = id.getBytes();
            System.arraycopy(idBytes, 0, buffer, 0, idBytes.length);
        }
    }

    private void writeCommand(short cmd) {
        byte[] cmdBytes = ByteUtil.toLittleEndianBytes(cmd);
        this.buffer[32] = cmdBytes[0];
        this.buffer[33] = cmdBytes[1];
    }

    private void writeFlag(byte flag) {
        // A flag of -1 leaves byte 34 as it was.
        if (flag == -1) {
            return;
        }

        this.buffer[34] = flag;
    }

    private void writeSequence(short sequence) {
        byte[] seqBytes = ByteUtil.toLittleEndianBytes(sequence);
        this.buffer[35] = seqBytes[0];
        this.buffer[36] = seqBytes[1];
    }

    private int randomOffset() {
        // Math.random() returns a value in [0,1), so the offset is 0 to 28, and offset + 4 never
        // passes the 32 characters of an MD5 hex string. Example: 28 takes characters 28-31.
        int index = (int) ((Math.random() * 29));
        this.buffer[37] = (byte) index;
        return index;
    }

    private void writeKeyFragment(String md5, int index) {
        if (md5 == null) {
            return;
        }

        // A string too short for the fragment leaves bytes 38-41 unchanged.
        if (md5.length() >= index + 4) {
            String fragment = md5.substring(index, index + 4);
            byte[] fragmentBytes = fragment.getBytes();
            System.arraycopy(fragmentBytes, 0, buffer, 38, 4);
        }
    }

    private void writeSignature() {
        byte[] signatListBtyes = ByteUtil.toLittleEndianBytes(ProtocolConstants.SIGNATURE);
        this.buffer[42] = signatListBtyes[0];
        this.buffer[43] = signatListBtyes[1];
        this.buffer[44] = signatListBtyes[2];
        this.buffer[45] = signatListBtyes[3];
    }

}
