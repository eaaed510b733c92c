/*
 * Indexes friend relation entries by uin in a HashMap. Adding an entry whose uin already exists
 * replaces the old entry, and the comment and update-time lookups return an empty string for
 * unknown uins.
 */
package com.nd.commplatform.request;

import java.util.Collection;
import java.util.HashMap;

/**
 * 按uin索引的好友清单实体
 */
public class FriendTable {
    private HashMap<String, FriendEntry> friends = new HashMap<String, FriendEntry>();

    public void addFriend(FriendEntry entry) {
        friends.put(entry.getUin(), entry);
    }

    public FriendEntry getFriend(String uin) {
        return friends.get(uin);
    }

    public void removeFriend(String uin) {
        friends.remove(uin);
    }

    /**
     * The array follows HashMap iteration order, not insertion order.
     */
    public FriendEntry[] getFriends() {
        Collection<FriendEntry> c = friends.values();
        FriendEntry[] array = new FriendEntry[c.size()];
        c.toArray(array);
        return array;
    }

    public String getComment(String uin) {
        FriendEntry item = friends.get(uin);
        if (item == null) return "";
        // A known uin can still yield null here, because FriendEntry does not default the comment.
        return item.getComment();
    }

    public String getUpdateTime(String uin) {
        FriendEntry item = friends.get(uin);
        if (item == null) return "";
        return item.getUpdateTime();
    }

}
