/*
 * Pairs a page id with its content and a state bit mask for ContentNavigator's stacks.
 */
package com.nd.commplatform.request;

import com.nd.commplatform.widget.NdFrameInnerContent;

class ContentStackEntry {
    public static final int STATE_VISIBLE = 0x0;
    public static final int STATE_HIDDEN = 0x1;
    public static final int STATE_KEEP_ALIVE = 0x2;

    protected int entryId;
    protected int state;
    protected NdFrameInnerContent content;

    /**
     * Every new entry starts as STATE_HIDDEN; ContentNavigator tests the STATE_HIDDEN and
     * STATE_KEEP_ALIVE bits of state.
     */
    public ContentStackEntry(int entryId, NdFrameInnerContent content) {
        this.entryId = entryId;
        this.content = content;
        state = STATE_HIDDEN;
    }

    public int getEntryId() {
        return entryId;
    }

    public NdFrameInnerContent getContent() {
        return content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
