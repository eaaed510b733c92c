/*
 * Persists one owner's friend list as a JSON document on external storage, in a file named by the
 * owner UIN under a fixed friend directory. loadFriends reads the whole file and parses its
 * "friend" array into FriendItem objects, each carrying a FriendSection; it deletes the file if
 * reading or parsing throws. saveFriends writes the items back using the same short keys,
 * replacing the old file. deleteStaleFiles sweeps the directory and removes files that are too old
 * or empty. Each public operation first checks that external storage is mounted and otherwise does
 * nothing, or returns null for a load.
 */
package com.nd.commplatform.request;

import android.os.Environment;

import com.nd.commplatform.entry.NdSex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileFriendStorage implements FriendStorage {
    private static final String FRIEND_DIR_PATH = "ndcommplatform/friend";

    /**
     * 从文件中读取好友列表，在发生异常时返回null。
     * 如果目录不存在，执行创建；文件不存在时返回null。
     *
     * @param ownerUin 好友列表的拥有者UIN
     * @return 保存在文件中的好友列表，读取失败返回null
     */
    public List<FriendItem> loadFriends(String ownerUin) {
        // 创建目录
        if (!isStorageMounted()) return null;
        File friendDir = new File(getFriendDir());
        // The directory is created even on a load so that later saves and sweeps find it; the
        // result of mkdirs is not checked.
        if (!friendDir.exists()) friendDir.mkdirs();

        // 读取文件
        String fileName = getFriendFile(ownerUin);
        File file = new File(fileName);
        if (!file.exists()) return null; // 文件不存在，返回null

        FileReader reader = null;
        // The file is read in 1024-char chunks, and only the count actually read is appended, so a
        // short final chunk adds no stale characters.
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();

        List<FriendItem> items = null;
        try {
            reader = new FileReader(fileName);
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            reader.close();
            String str = sb.toString();

            // parseFriends returns null for an empty array, so callers get null for a missing
            // file, an empty list and a failed read alike.
            items = parseFriends(str);
        } catch (Exception e) {
            // Any failure (IO, malformed JSON, missing "friend" key, wrong type) deletes the file,
            // so the next load returns null instead of failing the same way again.
            file.delete(); // 删除文件
            e.printStackTrace();
        }
        return items;
    }

    private static List<FriendItem> parseFriends(String friendStr) throws JSONException {
        JSONObject obj = new JSONObject(friendStr);
        // get throws JSONException if the key is absent, and the cast throws ClassCastException if
        // the value is not an array; loadFriends catches both.
        JSONArray array = (JSONArray) obj.get("friend");

        List<FriendItem> items = null;

        int size = array.length();
        for (int i = 0; i < size; i++) {
            JSONObject fObj = array.getJSONObject(i);

            FriendItem item = new FriendItem();
            // A missing "tm" gives an empty name, while every other absent key leaves its field
            // null.
            String name = fObj.optString("tm", null);
            if (name == null) name = "";
            item.setName(name);
            // The "un" value is stored both on the item and on its info.
            item.setUin(fObj.optString("un", null));

            FriendSection info = new FriendSection();
            info.setBornDay(fObj.optString("bd", null));
            info.setBornMonth(fObj.optString("bm", null));
            info.setBornYear(fObj.optString("by", null));
            info.setCheckSum(fObj.optString("cs", null));
            info.setCity(fObj.optString("ct", null));
            info.setEmotion(fObj.optString("em", null));
            info.setNickName(fObj.optString("nn", null));
            info.setPoint(fObj.optString("pt", null));
            info.setProvince(fObj.optString("pv", null));
            String sx = fObj.optString("sx", null);
            // "0" maps to Female and "1" to Male; any other value, including the "2" written by
            // saveFriends or a missing key, maps to NdSex.NULL.
            if ("0".equals(sx))
                info.setSex(NdSex.Female);
            else if ("1".equals(sx))
                info.setSex(NdSex.Male);
            else
                info.setSex(NdSex.NULL);
            info.setTrueName(fObj.optString("tn", null));
            info.setUin(fObj.optString("un", null));

            item.setInfo(info);

            //只要有一个好友，就新建一个list；若没有好友则返回null
            if (items == null) {
                items = new ArrayList<FriendItem>();
            }
            items.add(item);
        }
        return items;
    }

    /**
     * items must not be null, because its size is read without a check.
     */
    public void saveFriends(String ownerUin, List<FriendItem> items) {
        if (!isStorageMounted()) return; // 未加载存储器

        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();

        int size = items.size();
        for (int i = 0; i < size; i++) {
            try {
                FriendItem item = items.get(i);
                FriendSection info = item.getInfo();
                // Items without info are left out of the written file.
                if (info == null) continue;

                JSONObject fObj = new JSONObject();
                // In org.json, putting a null value drops the key, and optString turns the missing
                // key back into null on load.
                fObj.put("tm", item.getName());
                fObj.put("bd", info.getBornDay());
                fObj.put("bm", info.getBornMonth());
                fObj.put("by", info.getBornYear());
                fObj.put("cs", info.getCheckSum());
                fObj.put("ct", info.getCity());
                fObj.put("em", info.getEmotion());
                fObj.put("nn", info.getNickName());
                fObj.put("pt", info.getPoint());
                fObj.put("pv", info.getProvince());
                String sx;
                // Sex codes mirror parseFriends: Female becomes "0", Male "1" and anything else
                // "2".
                if (info.getSex() == NdSex.Female)
                    sx = "0";
                else if (info.getSex() == NdSex.Male)
                    sx = "1";
                else
                    sx = "2";
                fObj.put("sx", sx);
                fObj.put("tn", info.getTrueName());
                fObj.put("un", info.getUin());
                array.put(i, fObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            obj.put("friend", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String friendDir = getFriendDir();
        // The directory may have been removed since the last load, so it is created again before
        // writing.
        new File(friendDir).mkdirs();

        String fileName = getFriendFile(ownerUin);
        File file = new File(fileName);
        // The old file is removed before writing, so if the write below throws there is no earlier
        // copy left for the next load.
        file.delete(); // 删除文件

        FileWriter writer = null;
        try {
            // The whole document is written in a single call; an IOException is only logged, and
            // the caller is not told.
            writer = new FileWriter(fileName);
            writer.write(obj.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //------------------缓存文件的删除-----------------------

    /**
     * 检测存储卡是否被载入
     *
     * @return 如果存储卡已经被载入，返回true，否则false
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only is treated as not
        // mounted.
        String string = Environment.getExternalStorageState();
        if (!string.equals(Environment.MEDIA_MOUNTED))
            return false;
        return true;
    }

    private static String getFriendDir() {
        // An empty path falls back to "/sdcard". The result always ends with a separator, e.g.
        // "/sdcard/ndcommplatform/friend/", so getFriendFile can append the UIN directly.
        String filePath = Environment.getExternalStorageDirectory().getPath();
        if (filePath == null || filePath.equals("")) {
            filePath = "/sdcard";
        }
        final StringBuilder b = new StringBuilder(filePath);
        b.append(File.separator);
        b.append("ndcommplatform");
        b.append(File.separator);
        b.append("friend");
        b.append(File.separator);
        return b.toString();
    }

    /**
     * The owner UIN is used as the file name unchanged, e.g. "12345" gives ".../friend/12345".
     */
    private static String getFriendFile(String ownerUin) {
        String friendDir = getFriendDir();
        StringBuilder b = new StringBuilder(friendDir);
        b.append(ownerUin);
        return b.toString();
    }

    public static void deleteStaleFiles() {
        if (!isStorageMounted()) return; // 未加载存储器

        String fileBase = getFriendDir();
        File dirFile = new File(fileBase);
        String[] names = dirFile.list();
        // list returns null when the directory is missing or unreadable, and then there is nothing
        // to sweep.
        if (names == null) return;

        for (String fileName : names) {
            deleteIfStale(fileBase, fileName);
        }
    }

    private static boolean deleteIfStale(String fileBase, String fileName) {
        // One day is 86,400,000 ms, which fits in an int.
        final int DAY = 1000 * 60 * 60 * 24;
        final int MAX_DAYS = 15;

        final StringBuilder b = new StringBuilder(fileBase);
        b.append(fileName);
        String filePath = b.toString();
        try {
            File file = new File(filePath);
            // A file that has already disappeared counts as removed.
            if (!file.exists()) {
                // 文件不存在
                return true;
            }

            // Subdirectories are never removed.
            if (file.isDirectory()) {
                return false;
            }
            // 文件更新时间距离现在已经过了多久？是否超过上限？
            long lastModify = file.lastModified();
            long now = System.currentTimeMillis();
            // Integer division counts only whole days, so a file 15.9 days old gives 15 and stays,
            // while one 16 days old gives 16 > 15 and is deleted. The now > lastModify test skips
            // files whose timestamps lie in the future.
            if (now > lastModify && (now - lastModify) / DAY > MAX_DAYS) {
                //删除超过了最大缓存期的文件
                file.delete();
                return true;
            }

            // Empty files are deleted whatever their age.
            if (file.length() <= 0) {
                file.delete();
                return true;
            }
        } catch (Exception e) {
            // Errors such as a SecurityException report false; deleteStaleFiles ignores the result
            // either way.
            return false;
        }
        return false;
    }

}
