/*
 * Loads and saves one owner's friend items, keyed by the owner's UIN.
 */
package com.nd.commplatform.request;

import java.util.List;

public interface FriendStorage {
    public List<FriendItem> loadFriends(String ownerUin);

    public void saveFriends(String ownerUin, List<FriendItem> items);
}
