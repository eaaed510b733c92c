/*
 * Converts text to the first pinyin letter of each Chinese character and leaves other characters
 * as they are. On the first lookup, two tables are loaded from the entries py.txt and code.txt of
 * a zip stored as a raw resource. pinyinTable holds the syllables, and codeTable holds pairs of
 * syllable index and character. Each character is found by binary search in codeTable and mapped
 * to the uppercased first letter of its syllable.
 */
package com.nd.commplatform.request;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PinyinConverter {

    private static final String TAG = "GB2Alpha";

    public static String getInitialsUpper(Context context, String input) {
        // Null or empty input gives an empty string; each character is looked up alone and
        // uppercased, so n characters in give n characters out.
        if (input != null && !"".equals(input)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < input.length(); i++) {
                String singleInitials = getInitials(context, input.substring(i,
                        i + 1));
                sb.append(singleInitials.toUpperCase());
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Input must not be null; characters missing from the table keep their original case here.
     */
    public static String getInitials(Context context, String input) {
        int len = input.length();
        if (len == 0) {
            return input;
        } else if (len == 1) {
            return getCharInitial(context, input.charAt(0));
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                sb.append(getCharInitial(context, input.charAt(i)));
            }
            return sb.toString();
        }
    }

    private static String getCharInitial(Context context, char chinese) {
        // Tables load once; a failed load leaves empty arrays, which are non-null, so loading is
        // not retried and every character comes back unchanged.
        if (pinyinTable == null || codeTable == null) {
        	initTables(context);
        }

            // search from code table
            int index = 0;
            int high = codeTable.length - 1;
            int low = 0;
            // Binary search on column 1 needs codeTable sorted ascending by character; column 0 is
            // the index into pinyinTable.
            while (low <= high) {
                index = (low + high) / 2;
                if (codeTable[index][1] > chinese) {
                    high = index - 1;
                } else if (codeTable[index][1] < chinese) {
                    low = index + 1;
                } else {
                    break;
                }
            }
            // With an empty table high starts at -1, the loop never runs and index 0 fails the
            // length test, so the character itself is returned; after a miss, index is the last
            // probe and the equality test rejects it.
            if ((index < codeTable.length)
                    && (codeTable[index][1] == chinese)) {
            	
            	// returns 1 char
            	return pinyinTable[codeTable[index][0]].substring(0, 1).toUpperCase();
            } else {
                return  "" + chinese;
            }
    }

    private static void initTables(Context context) {
        pinyinTable = loadPinyinTable(context);
        if (pinyinTable == null) {
            pinyinTable = new String[0];
        }
        codeTable = loadCodeTable(context);
        if (codeTable == null) {
            codeTable = new char[0][0];
        }
    }

    private static String [] pinyinTable = null;
    private static char [][] codeTable = null;
	
	 private static String[] loadPinyinTable(Context context) {
	        String contents = null;
	        try {
				contents = readZipEntry(context, "py.txt", "US-ASCII");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (null == contents) {
			    return null;
			}
			
			// Syllables are split on single spaces, so a syllable's position here is the index
			// stored in codeTable column 0.
			pinyinTable = contents.split(" ");
	    	
	        return pinyinTable;
    }
    
    private static char [][] loadCodeTable(Context context) {
	        String contents = null;
	        try {
				contents = readZipEntry(context, "code.txt", "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		    if (null == contents) {
		        return null;
		    }
			
		    String[] pair = contents.split(" ");
		    // Tokens alternate decimal index and character; e.g. 5 tokens give 2 rows and the
		    // fifth is dropped, and a non-numeric index token throws NumberFormatException.
		    char [][] result = new char [pair.length / 2][2];
		    
		    for (int i = 0; i < result.length; i ++) {
		    	result[i][0] = (char) Integer.parseInt(pair[2 * i]);
		    	result[i][1] = pair[2 * i + 1].charAt(0);
		    }
		    
		    codeTable = result;
		    
		    return codeTable;
	}

    private static String readZipEntry(Context context, String targetName, String encode) throws IOException {
        // Each call reopens the raw resource and scans entries from the start until the name
        // matches; returns null when no entry has that name.
        InputStream fin = context.getResources().openRawResource(AppResources.RawResources.pinyin);
        ZipInputStream zin = new ZipInputStream(fin);
        byte[] buffer = null;
        ZipEntry ze = null;
        while (null != (ze = zin.getNextEntry())) {
            if (ze.getName().equals(targetName)) {
                buffer = readStreamBytes(zin);
                break;
            }
        }
        zin.close();
        fin.close();
        if (null == buffer) {
            return null;
        }
        
        return new String(buffer, encode);
    }
    
    private static byte[] readStreamBytes(InputStream in) throws IOException {
        // Reads to the end of the current zip entry, since ZipInputStream.read returns -1 there,
        // collecting into a stream that starts at 20 KiB and grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(20 * 1024);
        byte[] buf = new byte[20 * 1024];
        while (true) {
            int len = in.read(buf);
            if (len < 0) {
                break;
            }
            bos.write(buf, 0, len);
        }
        buf = bos.toByteArray();
        bos.close();
        return buf;
    }

    private static final int[] GB_CODE_BOUNDARIES = {
    	45217, 45253,
    	45761, 46318,
    	46826, 47010,
    	47297, 47614,
    	48119, 48119,
    	49062, 49324,
    	49896, 50371,
    	50614, 50622,
    	50906, 51387,
    	51446, 52218,
    	52698, 52698,
    	52698, 52980,
    	53689, 54481		// 26
    };
}
