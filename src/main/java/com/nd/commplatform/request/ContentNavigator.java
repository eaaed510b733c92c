/*
 * Keeps one stack of ContentStackEntry pages per group id and drives what the platform panel
 * shows. A group gets its own stack only through registerGroup; for any other id, getStack falls
 * back to a shared defaultStack. The navigation methods act on the stack of currentGroup and call
 * onVisibilityChange on pages they cover or remove. They hand the page to show to showEntry, which
 * posts the panel update 10 ms later and sets the bottom bar from the stack depth. New entries
 * come from ContentFactory.createWrapper, and destroy tears the state down and finishes the
 * activity.
 */
package com.nd.commplatform.request;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.nd.commplatform.widget.NdFrameInnerContent;
import com.nd.commplatform.widget.NdPlatformPanelHelper;

import java.util.HashMap;
import java.util.Stack;

public class ContentNavigator {
    protected Activity activity;
    protected NdPlatformPanelHelper panelHelper;
    /**
     * Maps a group id to the entry id that setCurrentGroup shows when that group's stack is empty;
     * only registerGroup fills it.
     */
    protected HashMap<Integer, Integer> groupDefaults;
    protected HashMap<Integer, Stack<ContentStackEntry>> groupStacks;

    /**
     * Starts at -1. With -1 and a bottom bar present, showEntry hides the bar instead of
     * refreshing its selection.
     */
    protected int currentGroup = -1;
    protected Stack<ContentStackEntry> defaultStack;

    public ContentNavigator(Activity activity, NdPlatformPanelHelper panelHelper) {
        this.activity = activity;
        this.panelHelper = panelHelper;

        groupDefaults = new HashMap<Integer, Integer>();
        groupStacks = new HashMap<Integer, Stack<ContentStackEntry>>();
        defaultStack = new Stack<ContentStackEntry>();
    }

    public NdPlatformPanelHelper getPanelHelper() {
        return panelHelper;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Does not read configuration. It passes the current group's top page through recreateIfNeeded
     * and shows it only when a new entry took its place, with visible false and no previous id. An
     * empty stack does nothing.
     */
    public void onConfigurationChanged(Configuration configuration) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack || stack.size() <= 0) {
            return;
        }
        final ContentStackEntry entry = stack.peek();
        ContentStackEntry newEntry = recreateIfNeeded(entry);
        if (newEntry != entry) {
            showEntry(newEntry, -1, false, 0);
        }
    }

    /**
     * 切换方向或从后台恢复时，可以调用此函数刷新布局
     */    
    public void refresh(boolean enableRelayout) {
        onConfigurationChanged(null);
    }

    /**
     * Registering a group again replaces its default and gives it a new empty stack, dropping any
     * pages it held without visibility callbacks.
     */
    public void registerGroup(int groupId, int defaultEntryId) {
        groupDefaults.put(Integer.valueOf(groupId), Integer.valueOf(defaultEntryId));
        groupStacks.put(Integer.valueOf(groupId), new Stack<ContentStackEntry>());
    }

    /**
     * Compares content by reference and counts from the bottom, so the first page is 0; returns -1
     * when absent or after destroy.
     */
    public int indexOfContent(final NdFrameInnerContent content) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return -1;
        }

        for (int index = 0; index < stack.size(); ++index) {
            ContentStackEntry entry = stack.elementAt(index);
            if (entry.content == content) {
                return index;
            }
        }

        return -1;
    }

    public NdFrameInnerContent getTopContent() {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack || stack.isEmpty()) {
            return null;
        }

        return stack.peek().getContent();
    }

    /**
     * Scans from the bottom, so when an id occurs twice the older, lower entry is returned.
     */
    public ContentStackEntry findEntry(int entryId) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return null;
        }

        final int count = stack.size();
        for (int index = 0; index < count; ++index) {
            if (stack.elementAt(index).getEntryId() == entryId) {
                return stack.elementAt(index);
            }
        }

        return null;
    }

    public ContentStackEntry removeEntry(int entryId) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return null;
        }

        // Removing the top goes through popContent(false), so the uncovered page is shown too; a
        // lower entry is just cut out, with no visibility callback and no redraw.
        if (!stack.isEmpty() && stack.peek().getEntryId() == entryId) {
            ContentStackEntry result = stack.peek();
            popContent(false);
            return result;
        }

        final int count = stack.size();
        for (int index = 0; index < count; ++index) {
            if (stack.elementAt(index).getEntryId() == entryId) {
                return stack.remove(index);
            }
        }

        return null;
    }

    /**
     * Keeps the top entry and any other entry sharing its id, and removes all the rest. Walking
     * from the end downward keeps the indices still to visit valid as items go. Example: ids [1,
     * 1004, 3, 1004] end as [1004, 1004]. Nothing is redrawn and no page gets onVisibilityChange.
     */
    public void removeAboveTop() {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return;
        }

        if (stack.size() <= 1) {
            return;
        }

        ContentStackEntry entry = stack.peek();
        for (int i = stack.size() - 1; i >= 0; --i) {
            if (stack.elementAt(i).getEntryId() != entry.getEntryId()) {
                stack.remove(i);
            }
        }
    }

    /**
     * 清空新分组内容并立即跳转到新分组的某项
     * @param group 新分组id
     * @param id 新分组内页面id
     */
    public void switchGroup(int group, int id) {
        // Unlike setCurrentGroup, this always discards the target group's pages, even when that
        // group is already current.
        currentGroup = group;
        showOnly(id);
    }

    /**
     * 仅切换分组，根据需要显示的是已在堆栈内页面或新分组默认页
     * @param group 新分组id
     */
    public void setCurrentGroup(int group) {
        final int oldGroup = currentGroup;
        currentGroup = group;
        if (oldGroup == group) {
            return;
        }

        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if ( null != stack && !stack.isEmpty()) {
            final ContentStackEntry entry = recreateIfNeeded(stack.peek());
            showEntry(entry, -1, false, 0);
        } else {
            // If the group has no registered default, nothing is shown.
            Integer defaultId = groupDefaults.get(Integer.valueOf(group));
            if (null != defaultId) {
                showOnly(defaultId);
            }
        }
    }

    /**
     * @return 当前分组id
     */
    public int getCurrentGroup() {
        return currentGroup;
    }

    public void showOnly(int id) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return;
        }

        // The entry is created before the stack is emptied, so a null from createEntry leaves the
        // pages untouched.
        ContentStackEntry entry = createEntry(id);
        if (null == entry) {
            return;
        }

        // Pops from the top down and calls onVisibilityChange(1) on each page, so lastId ends as
        // the bottom page's id and showEntry receives that as the previous id. Example: [1, 1004]
        // pops 1004 then 1, so lastId is 1.
        int lastId = -1;
        while (!stack.isEmpty()) {
            ContentStackEntry popEntry = stack.pop();
            lastId = popEntry.getEntryId();
            NdFrameInnerContent content = popEntry.getContent();
            content.onVisibilityChange(1);
        }

        stack.clear();
        stack.push(entry);
        showEntry(entry, lastId, true, 0);
    }

    public void showContent(int id) {
        showContentById(id, true);
    }

    /**
     * 切换分组并根据需要显示某页
     * @param id 要显示的页面id
     */
    public void switchGroupAndShow(int group, int id, boolean cacheCurrent) {
        currentGroup = group;
        showContentById(id, cacheCurrent);
    }

    /**
     * Puts id on top of the current stack. With cacheCurrent true, the page underneath stays in
     * the stack and gets onVisibilityChange(0); with false it is popped and gets 1, as removed
     * pages do elsewhere. An id not yet in the stack gets a fresh entry pushed. A found entry with
     * STATE_HIDDEN set gets a fresh entry pushed above it. A found entry already on top is rebuilt
     * only with STATE_KEEP_ALIVE set. A found entry lower down is moved to the top.
     */
    public void showContentById(int id, boolean cacheCurrent) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return;
        }

        int lastId = -1;
        ContentStackEntry showEntry = findEntry(id);
        if (null == showEntry) {
            ContentStackEntry newEntry = createEntry(id);
            if (null == newEntry) {
                return;
            }

            if (!stack.isEmpty()) {
                ContentStackEntry chosen = cacheCurrent ? stack.peek() : stack.pop();
                lastId = chosen.getEntryId();
                chosen.getContent().onVisibilityChange(cacheCurrent ? 0 : 1);
            }

            stack.push(newEntry);
            showEntry(newEntry, lastId, true, 0);
        } else {
            // The constructor sets STATE_HIDDEN, so unless setState cleared that bit, a found
            // entry takes this path and the stack gains a second entry with the same id.
            if (0 != (showEntry.getState() & 1)) {
                ContentStackEntry chosen = cacheCurrent ? stack.peek() : stack.pop();
                lastId = chosen.getEntryId();
                chosen.getContent().onVisibilityChange(cacheCurrent ? 0 : 1);
                ContentStackEntry newEntry = createEntry(id);
                stack.push(newEntry);
                showEntry(newEntry, lastId, true, 0);
            } else {
                // Already on top and without STATE_KEEP_ALIVE, nothing happens at all, not even a
                // redraw.
                if (id == stack.peek().getEntryId()) {
                    if (0 != (showEntry.getState() & 2)) {
                        ContentStackEntry newEntry = createEntry(id);
                        ContentStackEntry oldEntry = stack.pop();
                        oldEntry.getContent().onVisibilityChange(1);
                        stack.push(newEntry);
                        showEntry(newEntry, -1, true, 0);
                    }
                } else {
                    // removeEntry cuts the lower entry out without callbacks before it is pushed
                    // back on top. When it had STATE_KEEP_ALIVE, a fresh entry replaces it; that
                    // entry holds only STATE_HIDDEN, so the visible flag passed below is false.
                    showEntry = removeEntry(id);
                    if (0 != (showEntry.getState() & 2)) {
                        showEntry = createEntry(id);
                    }
    
                    if (!stack.isEmpty()) {
                        ContentStackEntry chosen = cacheCurrent ? stack.peek() : stack.pop();
                        lastId = chosen.getEntryId();
                        chosen.getContent().onVisibilityChange(cacheCurrent ? 0 : 1);
                    }
    
                    stack.push(showEntry);
                    showEntry(showEntry, lastId, 
                            (0 != (showEntry.getState() & 2)), 0);
                }
            }
        }
    }

    public void goBack() {
        popContent(true);
    }

    /**
     * With one page or none, cacheCurrent true (as goBack passes) ends the screen through destroy,
     * while false changes nothing. Otherwise the top is popped and gets onVisibilityChange(1), and
     * the uncovered page is shown with the popped id as the previous id.
     */
    public void popContent(boolean cacheCurrent) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return;
        }

        if (stack.size() <= 1) {
            if (cacheCurrent) {
                destroy();
            }
            return;
        }

        ContentStackEntry oldEntry = stack.pop();
        int oldId = oldEntry.getEntryId();

        oldEntry.getContent().onVisibilityChange(1);
        
        boolean keepAlive = false;
        ContentStackEntry entry = stack.peek();
        // With STATE_KEEP_ALIVE, the uncovered page is rebuilt from its id and shown with visible
        // true. The new entry starts with STATE_HIDDEN only, so the bit does not carry over.
        if (0 != (entry.getState() & 2)) {
            keepAlive = true;
            stack.pop();
            stack.push(createEntry(entry.getEntryId()));
            entry = stack.peek();
        }
        entry = recreateIfNeeded(entry);
        showEntry(entry, oldId, keepAlive, 0);
    }

    /**
     * Pops until an entry with id is on top, calling onVisibilityChange(1) on each popped page.
     * oldId keeps the first top id seen. Example: [1, 1004, 1006] with id 1004 pops 1006 and shows
     * 1004 with previous id 1006. If id is not in the stack, every page is popped and showOnly(id)
     * builds a fresh one.
     */
    public void popUntil(int id) {
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack) {
            return;
        }

        int oldId = -1;
        while (!stack.isEmpty()) {
            ContentStackEntry entry = stack.peek();
            oldId = (oldId == -1) ? entry.getEntryId() : oldId;
            if (entry.getEntryId() == id) {
                break;
            }
            ContentStackEntry oldEntry = stack.pop();
            oldEntry.getContent().onVisibilityChange(1);
        }

        if (stack.isEmpty()) {
            showOnly(id);
            return;
        }

        boolean keepAlive = false;
        ContentStackEntry entry = stack.peek();
        if (0 != (entry.getState() & 2)) {
            keepAlive = true;
            stack.pop();
            stack.push(createEntry(entry.getEntryId()));
            entry = stack.peek();
        }
        entry = recreateIfNeeded(entry);
        showEntry(entry, oldId, keepAlive, 0);
    }

    /**
     * Makes the group current again and goes back to its first page, which is shown again. A
     * group with no pages shows nothing.
     */
    public void restoreContent(int group) {
        currentGroup = group;
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (null == stack || stack.isEmpty()) {
            return;
        }
        // popUntil stops at the highest entry with that id, so if the first page's id also occurs
        // higher up, the unwinding ends there.
        popUntil(stack.firstElement().getEntryId());
    }

    public void closeContent(int id) {
        // Compares the page id with the current group id. When they differ, the pages above the
        // one with this page id are closed and that page is shown again.
        if (id == currentGroup) {
            // goBack on the last page calls destroy.
            goBack();
        } else {
            Stack<ContentStackEntry> stack = getStack(currentGroup);
            if (null == stack || 0 == stack.size()) {
                return;
            }

            popUntil(id);
        }

    }

    /**
     * Nulls the maps and the default stack, after which getStack returns null and every navigation
     * method returns early. Payment state is reset, the router lets go of this host (no platform
     * window is open) and the activity is finished last.
     */
    public void destroy() {
        // Only the top page gets onVisibilityChange(1) before the stacks are dropped; lower pages
        // get no callback.
        Stack<ContentStackEntry> stack = getStack(currentGroup);
        if (stack!=null && !stack.isEmpty()) {
            ContentStackEntry entry = stack.peek();
            entry.getContent().onVisibilityChange(1);
        }
        if (groupDefaults!=null) {
            groupDefaults.clear();
        }
        groupDefaults = null;
        if (groupStacks!=null) {
            groupStacks.clear();
        }
        // A runnable that showEntry has already queued finds getStack null after this point and
        // stops before the bottom bar step.
        groupStacks = null;
        if (defaultStack!=null) {
            defaultStack.clear();
        }
        defaultStack = null;
        exitIfNeeded();
        PayAfterRechargeState.reset();
        ActivityRouter.setHost(null);
        activity.finish();
    }

    /**
     * Acts only when VirtualPayState has a pending value under 1 equal to 0. It then shows the
     * welcome-or-login toast unless 3 is pending, always discards 3, and starts the message
     * service.
     */
    private void exitIfNeeded() {
        if (VirtualPayState.hasPending(1)
                && VirtualPayState.getPendingValue(1) == 0) {
            if (!VirtualPayState.hasPending(3)) {
                ToastHelper.showWelcomeOrLogin(getActivity());
            }
            VirtualPayState.discardPending(3);
            PlatformFacade.getInstance().startMessageService();
        }
    }

    /**
     * Checks the router activity, panel view and entry, then posts the panel update on the content
     * view 10 ms later. The runnable checks the router activity again and reads currentGroup and
     * the stack when it runs, not when it was posted, so the bottom bar reflects changes made in
     * between. The bar selection is refreshed when the stack holds at most one page and the group
     * id is 0 or more, or when getBottomBar is null; otherwise the bar is hidden.
     */
    protected void showEntry(final ContentStackEntry entry, final int previousId,
            final boolean visible, int showAnimation) {
        if (ActivityRouter.getActivity() == null) {
            return;
        }
        if (null == panelHelper || null == panelHelper.getContentView()) {
            return;
        }
        if (null == entry || null == entry.getContent()) {
            return;
        }
        panelHelper.getContentView().postDelayed(new Runnable() {
            public void run() {
                if (ActivityRouter.getActivity() == null) {
                    return;
                }
                panelHelper.showContent(entry.getContent(), visible, previousId);
                Stack<ContentStackEntry> stack = getStack(currentGroup);
                if (null == stack) {
                    return;
                }
                if ((stack.size() <= 1 && currentGroup >= 0)
                        || null == panelHelper.getBottomBar()) {
                    panelHelper.refreshBottomBarSelection(currentGroup);
                } else {
                    panelHelper.getBottomBar().setVisibility(View.GONE);
                }
            }
        }, 10);
    }

    /**
     * Any id that registerGroup never saw, including the initial -1, resolves to the shared
     * defaultStack.
     */
    protected Stack<ContentStackEntry> getStack(int groupId) {
        if (groupStacks == null) {
            return defaultStack;
        }
        Stack<ContentStackEntry> result = groupStacks.get(Integer.valueOf(groupId));
        return (null == result) ? defaultStack : result;
    }

    /**
     * The entry holds the wrapper from ContentFactory.createWrapper and starts with STATE_HIDDEN
     * from the ContentStackEntry constructor.
     */
    protected ContentStackEntry createEntry(int id) {
        NdFrameInnerContent content = ContentFactory.createWrapper(activity, id);
        if (null == content) {
            return null;
        }
        return new ContentStackEntry(id, content);
    }

    /**
     * 根据屏幕方向重绘窗口容器
     */
    private ContentStackEntry recreateIfNeeded(ContentStackEntry entry) {
        // A content for which canGoBack returns true is always cloned. Otherwise it is rebuilt
        // through selectPage(0) only when isPortrait XOR getCancelable is true. Example: portrait
        // with cancelable false triggers a rebuild, while portrait with cancelable true returns
        // the entry unchanged.
        ContentStackEntry result = entry;
        NdFrameInnerContent clone = null;
        boolean isPortrait = ActivityRouter.isPortrait();
        if (entry.getContent().canGoBack()) {
            clone = entry.content.cloneContent();
            clone.onContentShown();
            clone.setId(entry.content.getId());
            clone.setCancelable2(isPortrait);
            // Only a clone that is a different object replaces the entry, at the same index and
            // with the same state. If the entry is not in the current stack, the original entry is
            // returned.
            if (clone != entry.content) {
                Stack<ContentStackEntry> stack = getStack(currentGroup);
                final int index = stack.indexOf(entry);
                if (-1 != index) {
                    stack.remove(index);
                    result = new ContentStackEntry(entry.entryId, clone);
                    result.state = entry.state;
                    stack.add(index, result);
                }
            }
        }
        else if (isPortrait ^ entry.content.getCancelable()) {
            // In this branch onContentShown runs on the old content before selectPage, whereas the
            // branch above calls it on the clone.
            entry.content.onContentShown();
            clone = entry.content.selectPage(0);
            clone.setId(entry.content.getId());
            clone.setCancelable2(isPortrait);
            if (clone != entry.content) {
                Stack<ContentStackEntry> stack = getStack(currentGroup);
                final int index = stack.indexOf(entry);
                if (-1 != index) {
                    stack.remove(index);
                    result = new ContentStackEntry(entry.entryId, clone);
                    result.state = entry.state;
                    stack.add(index, result);
                }
            }
        }

        return result;
    }
}
