package com.nd.commplatform.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text of a message. Tags are written in the text as {@code [cmdId|param|...]display text[/]},
 * e.g. "[1|10001]Tom[/] asks to be your friend. [101|1|x|10001]Accept[/]". The tag list is the
 * text split into tags; the text between them becomes plain tags (command id 0, no params).
 */
public class NdMsgContent {
	/**
	 * Group 1 is the command id, limited to 9 digits so that parseInt cannot overflow. Group 2
	 * holds the params, each led by '|' and free of '|', '[' and ']'. Group 3 is the display text,
	 * matched lazily up to the first [/], across newlines.
	 */
	private static final Pattern TAG = Pattern.compile("\\[(\\d{1,9})((?:\\|[^|\\[\\]]*)*)\\](.*?)\\[/\\]",
			Pattern.DOTALL);

	private String content;
	/**
	 * Starts empty and parseTags never returns null, so getTagList never returns null.
	 */
	private List<NdTag> tagList = new ArrayList<NdTag>();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		// The tag list is rebuilt on every set, so it always matches the content; null content
		// gives an empty list.
		this.tagList = parseTags(content);
	}

	public List<NdTag> getTagList() {
		return tagList;
	}

	private static List<NdTag> parseTags(String content) {
		List<NdTag> tags = new ArrayList<NdTag>();
		if (content == null) {
			return tags;
		}
		Matcher m = TAG.matcher(content);
		int start = 0;
		while (m.find()) {
			addText(tags, content.substring(start, m.start()));
			List<String> params = new ArrayList<String>();
			String p = m.group(2);
			if (p.length() > 0) {
				// substring(1) drops the leading '|', and limit -1 keeps empty params, so "|a||"
				// gives [a, "", ""].
				params.addAll(Arrays.asList(p.substring(1).split("\\|", -1)));
			}
			tags.add(newTag(Integer.parseInt(m.group(1)), m.group(3), params));
			start = m.end();
		}
		// This is the text after the last tag, or the whole text when there is no tag.
		addText(tags, content.substring(start));
		return tags;
	}

	private static void addText(List<NdTag> tags, String text) {
		if (text.length() > 0) {
			tags.add(newTag(0, text, new ArrayList<String>()));
		}
	}

	private static NdTag newTag(int cmdId, String displayText, List<String> params) {
		NdTag tag = new NdTag();
		tag.setCmdId(cmdId);
		tag.setDisplayText(displayText);
		tag.setParams(params);
		return tag;
	}
}
