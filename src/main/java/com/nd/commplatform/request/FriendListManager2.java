/*
 * Coordinates loading one owner's friend list. startLoading points the FriendListManager data set
 * at the owner and restores the file cache. fetchFriends then asks the server for the relation
 * list, merges it, and fetches profiles for uins without cached data in batches of ten, one batch
 * after another. When loading ends, changed data is saved through FriendStorage and the listener
 * receives the visible friend sections. The uins list mirrors the current friend ids and is pushed
 * to FriendCache's selection whenever it changes; startLoading should come before fetchFriends so
 * the owner and cache are set.
 */
package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.request.FriendEntry;
import com.nd.commplatform.entry.NdUserInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendListManager2 {

    public static final int STATE_LOADING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    private FriendListManager dataSet = new FriendListManager(this);

    private NdCallbackListener<List<FriendEntry>> fetchListener;

    private FriendStorage storage = new FileFriendStorage();

    /**
     * Loaders are started strictly in order, and each loader's index equals its position in this
     * list.
     */
    private List<FriendBatchLoader> batches = new ArrayList<FriendListManager2.FriendBatchLoader>();

    private boolean cancelled = false;  // 在回调中判断请求是否已被cancel
    private long ownerThreadId = -1; // 调用startLoading的线程，其他线程调用release时就认为是cancel了

    /**
     * Ids of the current friends, mirrored into FriendCache's selection.
     */
    private List<String> uins = new ArrayList<String>();

    private FriendListListener listener;

    public void setListener(FriendListListener l) {
        listener = l;
    }

    public void notifyListener(int state) {
        List<FriendSection> list = getFriends();
        if (listener != null)
            listener.onFriendsLoaded(list);
    }

    public FriendListManager2() {
        dataSet = new FriendListManager(this);
    }

    /**
     * @param helpUin 切换帐号时，所属的玩家id
     */
    public void startLoading(String helpUin) {
        // Both the uins and the cache selection are cleared so the previous owner's ids do not
        // carry over.
        uins.clear();
        FriendCache.getInstance().setSelected((List<String>) null);

        cancelled = false;
        ownerThreadId = Thread.currentThread().getId();

        // The owner is switched before the cache is restored, so the restored items belong to the
        // new owner.
        dataSet.switchOwner(helpUin); // 切换帐号

        // 恢复本地缓存
        if (storage != null) {
            // A null result (no file, empty list, read error or unmounted storage) is passed to
            // setItems unchanged.
            List<FriendItem> items = storage.loadFriends(helpUin);
            dataSet.setItems(items);
        }
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // A release on the owner thread, as fetchFriends does, leaves cancelled false so the new
        // fetch still gets its callbacks; only startLoading resets the flag.
        if (Thread.currentThread().getId() != ownerThreadId) {
            cancelled = true; // 在回调中判断
        }

        // The pending server listener and every batch loader are destroyed and the batch list is
        // emptied before dataSet's own callbacks are cancelled.
        if (fetchListener != null) {
            fetchListener.destroy();
            fetchListener = null;
        }

        int size = batches.size();
        for (int i = 0; i < size; i++) {
            FriendBatchLoader loader = batches.get(i);
            loader.cancel();
        }
        batches.clear();
        dataSet.cancelCallbacks();

    }

    /**
     * 获取好友
     */
    public void fetchFriends(Context context) {
        // Any earlier fetch and its batches are dropped first, so one manager runs at most one
        // fetch at a time.
        release();

        FriendListRequest request = new FriendListRequest();
        fetchListener = new NdCallbackListener() {

            @Override
            public void callback(int reason, Object arg) {
                List<FriendEntry> list = (List<FriendEntry>) arg;
                onResult(reason, list);
            }

            public void onResult(int reason, List<FriendEntry> list) {
                // A non-zero reason or a null list counts as failure: uins are rebuilt from the
                // cached items so FriendCache keeps a selection, and finishLoading(false) notifies
                // the listener without saving.
                if (reason != 0) {
                    restoreUins();
                    finishLoading(false);
                    return;
                }

                if (list == null) {
                    restoreUins();
                    finishLoading(false);
                    return;
                }

                FriendTable friendTable = buildFriendTable(list);
                processFriends(friendTable, context);
            }

        };
        request.requestFriendList(context, fetchListener);
    }

    /**
     * 根据服务端返回的好友清单列表，构造FriendTable
     * 同时填充uins
     *
     * @param list 服务端返回的好友列表
     * @return 转换到FriendTable中
     */
    private FriendTable buildFriendTable(List<FriendEntry> list) {
        FriendTable friendTable = new FriendTable();
        // Entries with a null uin are skipped; a duplicate uin replaces the earlier table entry
        // but is added to uins again.
        for (FriendEntry f : list) {
            String uin = f.getUin();
            if (uin == null) continue;
            uins.add(uin);

            friendTable.addFriend(toFriendEntry(f));
        }

        FriendCache.getInstance().setSelected(uins); // 放入内存缓存
        return friendTable;
    }

    /**
     * Appends the uin of every cached item to uins without clearing it first.
     */
    private void restoreUins() {
        List<FriendItem> items = dataSet.getItems();
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                uins.add(items.get(i).getUin());
            }
        }
        FriendCache.getInstance().setSelected(uins);

    }

    /**
     * 将BaseFriendInfo转换成FriendEntry
     *
     * @return 转换结果
     */
    private static FriendEntry toFriendEntry(FriendEntry f) {
        // Each entry is copied, so the table holds its own objects rather than the server list's.
        FriendEntry entry = new FriendEntry();
        entry.setUin(f.getUin());
        entry.setComment(f.getComment());
        entry.setUpdateTime(f.getUpdateTime());
        return entry;
    }

    private void processFriends(FriendTable friendTable, Context context) {
        List<String> noCacheList = new ArrayList<String>();
        // mergeFromServer fills noCacheList with the uins that still need profiles, and its
        // boolean result is what finishLoading uses to decide whether to save.
        boolean changed = dataSet.mergeFromServer(friendTable, noCacheList);
        if (noCacheList.size() > 0) {
            //有没有缓存的uin，就需要下载信息
            startBatches(noCacheList, context);
        } else {
            finishLoading(changed);
        }
    }

    private void startBatches(List<String> noCacheList, Context context) {
        // 拆分成10个一个包进行获取
        int total = noCacheList.size();
        int BATCH_SIZE = 10; // 每一批最多大小
        // Ceiling division: for 23 uins, 23 / 10 = 2 with remainder 3, giving 3 batches over
        // [0,10), [10,20) and [20,23).
        int pageSize = total / BATCH_SIZE;
        if (total % BATCH_SIZE != 0) pageSize++;

        for (int i = 0; i < pageSize; i++) {
            int start = i * BATCH_SIZE;
            int end = start + BATCH_SIZE;
            if (end > total) end = total;

            List<String> subUins = new ArrayList<String>();
            for (int j = start; j < end; j++) {
                subUins.add(noCacheList.get(j));
            }
            batches.add(new FriendBatchLoader(i, subUins, context));
        }
        // Only the first batch starts here; each loader starts the next one when it succeeds.
        loadBatch(0);
    }

    /**
     * Returns true only when index is past the last batch, after clearing the list, which tells
     * the caller that every batch is done.
     */
    private boolean loadBatch(int index) {
        if (index < batches.size()) {
            FriendBatchLoader loader = batches.get(index);
            loader.load();
            return false;
        } else {
            batches.clear();
            return true;
        }
    }

    private void finishLoading(boolean changed) {
        if (cancelled) { // 已被cancel则不再处理
            return;
        }

        // Data is saved only when it changed, but the listener is notified in either case.
        if (changed)
            saveFriends();
        notifyListener(STATE_FAILED);
    }

    /**
     * 将缓存暂存到本地
     */
    private void saveFriends() {
        String helpUin = dataSet.getOwner();
        if (storage != null)
            storage.saveFriends(helpUin, dataSet.getItems());
    }

    //------------------好友列表的修改-------------------------

    public void addFriend(String uin, Context context) {
        // Duplicates are not checked, so adding an existing uin lists it twice.
        uins.add(uin);
        FriendCache.getInstance().setSelected(uins);
        dataSet.addFriend(uin, context);
    }

    public void refreshFriend(String uin, Context context) {
        dataSet.refreshFriend(uin, context);
    }

    public void removeFriend(String uin) {
        // List.remove(Object) drops only the first matching occurrence.
        uins.remove(uin);
        FriendCache.getInstance().setSelected(uins);
        dataSet.removeFriend(uin);
    }

    public void setComment(String uin, String comment) {
        dataSet.updateRemark(uin, comment);
    }

    //--------------------获取好友列表------------------------

    public List<FriendSection> getFriends() {
        if (dataSet != null)
            return dataSet.getVisibleFriends();
        else
            return new ArrayList<FriendSection>();
    }

    //--------------------Batch Loader----------------------

    class FriendBatchLoader extends NdCallbackListener {

        private int index = 0;
        private List<String> uins;
        private Context context;

        /**
         * One retry budget covers every failure kind for this batch: the first request plus five
         * retries, so the sixth failure gives retryCount 6 > 5 and ends loading with
         * finishLoading(false).
         */
        private int retryCount = 0;
        private static final int MAX_RETRY = 5;

        public FriendBatchLoader(int index, List<String> uins, Context context) {
            this.index = index;
            this.uins = uins;
            this.context = context;
        }

        @Override
        public void callback(int reason, Object arg) {
            List<NdUserInfo> list = (List<NdUserInfo>) arg;
            onLoaded(reason, list);
        }

        public void cancel() {
            destroy();
        }

        /**
         * The request is sent with the current uins, which after a partial response hold only the
         * ones still missing.
         */
        public void load() {
            // 发送获取批量请求
            BatchGetUserInfoRequest request = new BatchGetUserInfoRequest();
            request.requestUserInfo(
                    uins, // 需要获取用户资料的uin
                    true,
                    true,
                    true,
                    context,
                    this // 监听器
            );
        }

        public void onLoaded(int reason, List<NdUserInfo> list) {
            if (cancelled) { // 判断请求是否被cancel
                return;
            }

            if (reason != 0) {
                retryCount++;
                if (retryCount > MAX_RETRY)
                    finishLoading(false);
                else {
                    loadBatch(index);
                }
                return;
            }

            if (list == null) {
                retryCount++;
                if (retryCount > MAX_RETRY)
                    finishLoading(false);
                else {
                    loadBatch(index);
                }
                return;
            }

            // 修改缓存，同时修改界面
            dataSet.updateUsers(list);

            //有可能用户在下载过程中被删除而服务端未维护一致性
            int tempSize = uins.size();
            int listSize = list.size();

            // When the count differs, the uins that came back are removed, and the remaining ones
            // are retried under the same index while the budget lasts. The short-circuit means
            // retryCount grows only when some uins are still missing; otherwise loading moves on
            // to the next batch.
            if (tempSize != listSize) {
                List<String> tempUins = new ArrayList<String>();
                for (int i = 0; i < listSize; i++) {
                    tempUins.add(list.get(i).getUin());
                }
                uins.removeAll(tempUins);
                if (uins.size() > 0 && ++retryCount <= MAX_RETRY) {
                    if (loadBatch(index)) {
                        finishLoading(true);
                    }
                    return;
                }
            }

            // Moving past the last batch ends loading with changed set to true, because profiles
            // were updated.
            if (loadBatch(index + 1)) {
                finishLoading(true);
            }
        }

    }

    //----------------------------------------------------

    public interface FriendListListener {

        /**
         * Called with the visible friend sections whenever loading finishes, whether it succeeded
         * or failed.
         */
        public void onFriendsLoaded(List<FriendSection> friends);
    }
}
