package com.nd.commplatform.request;

import android.content.Context;

import com.nd.commplatform.entry.NdSysMsgInfo;
import com.nd.commplatform.entry.NdTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a system message info. It contains
 * <ul>
 * <li> the text joined from the display texts of the tags, and
 * <li> the list of actions built from the action tags.
 * </ul>
 */
public class MessageModel {
	private String text;
	private List<TagAction> actions;
	private NdSysMsgInfo info;
	private Context context;

	public MessageModel(NdSysMsgInfo info, Context context) {
		this.info = info;
		this.context = context;

		rebuild();
	}

	public String getAppName2() {
		return info.getAppInfo().getAppName();
	}

	public Context getContext() {
		return this.context;
	}

	public boolean isStatusSet() {
		return this.info.isStatus();
	}

	public String getSendTime() {
		return this.info.getSendTime();
	}

	public void markDone() {
		this.info.setStatus(true);
	}

	public String getAppId2() {
		return String.valueOf(info.getAppInfo().getAppId());
	}

	public String getCheckSum2() {
		return info.getAppInfo().getCheckSum();
	}

	public void setCheckSum2(String checkSum) {
		info.getAppInfo().setCheckSum(checkSum);
	}

	/**
	 * Rebuilds the text and the actions from the tags, unless the text is
	 * already set.
	 */
	public void rebuild() {
		// Actions are cleared even when the text is kept, so a model with text set has no actions
		// until setContent2 clears the text.
		if (null != this.actions) {
			this.actions.clear();
		}
		// Tags without display text add nothing, yet action tags among them still get actions.
		if (null == this.text) {
			List<NdTag> tags = info.getMsgContent().getTagList();
			StringBuilder sb = new StringBuilder();
			int size = tags.size();
			for (int i = 0; i < size; ++i) {
				NdTag tag = tags.get(i);
				sb.append(tag.getDisplayText());
				TagAction e = MessageModel.createAction(this, tag);
				if (e == null) {
					continue;
				}
				if (null == actions) {
					actions = new ArrayList<TagAction>();
				}
				actions.add(e);
			}
			// The text always ends non-null; an empty tag list gives "", and the action list stays
			// null.
			if (sb.length() > 0) {
				this.text = sb.toString();
			}

			if (null == this.text)
				this.text = "";
		}
	}

	/**
	 * @return {@link #text}
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * @return {@link #actions}
	 */
	public List<TagAction> getActions() {
		return actions;
	}

	/**
	 * @return Original tags bundled with the message info.
	 */
	public List<NdTag> getTags() {
		return info.getMsgContent().getTagList();
	}

	/**
	 * @return <code>true</code> if there are <code>actions</code>.
	 */
	public boolean hasActions() {
		if (null == actions) {
			return false;
		}
		return actions.size() > 0;
	}

	/**
	 * Creates the action for the given tag by its command id, or returns
	 * <code>null</code> if the tag is no action.
	 */
	private static TagAction createAction(MessageModel model, NdTag tag) {
		if (!tag.isAction())
			return null;

		TagAction action = null;
		switch (tag.getCmdId()) {
		case 1:
			action = new CopyAction(model, tag);
			break;
		case 2:
			action = new DialAction(model, tag);
			break;
		case 4:
			action = new LinkAction(model, tag);
			break;
		case 101:
			List<String> params = tag.getParams();
			// A 101 tag without params gets no action; a non-numeric first param makes parseInt
			// throw.
			if (params.size() <= 0)
				break;
			int code = Integer.parseInt(params.get(0));
			// Any first param other than 1 or 2 gets no action.
			if (code == 1) {
				action = new ConfirmAction(model, tag);
			} else if (code == 2) {
				action = new PayAction(model, tag);
			}
			break;
		case 102:
			action = new RechargeAction(model, tag);
			break;
		case 103:
			action = new ComposeAction(model, tag);
			break;
		default:
			break;
		}

		return action;
	}

	public void setContent2(String content) {
		// The text is cleared first because rebuild keeps text that is already set.
		this.text = null;
		info.getMsgContent().setContent(content);
		this.rebuild();
	}
}
