/*
 * Holds a keypad layout: a width, height and label size shared by all keys, plus the keys
 * themselves mapped by numeric code in insertion order.
 */
package com.teltario.atd.obj;

import java.util.LinkedHashMap;

public class OBJ_KEYPAD_INFO {
	private int AllKeyWidth = 0;
	private int AllKeyHeight = 0;
	private int AllLabelSize = 0;
	private LinkedHashMap<Integer, OBJ_KEYPAD_KEY> mKeypadMap = new LinkedHashMap<Integer, OBJ_KEYPAD_KEY>();

	public void addKeyToMap(OBJ_KEYPAD_KEY pKey) {
		// The key's "Code" entry must already be set, since getCode parses it; a second key with
		// the same code replaces the first but keeps its original position.
		mKeypadMap.put(pKey.getCode(), pKey);
	}

	public LinkedHashMap<Integer, OBJ_KEYPAD_KEY> getKeypadMap() {
		return mKeypadMap;
	}

	public void setAllKeyWidth(int width) {
		AllKeyWidth = width;
	}

	public int getAllKeyWidth() {
		return AllKeyWidth;
	}

	public void setAllKeyHeight(int height) {
		AllKeyHeight = height;
	}

	public int getAllKeyHeight() {
		return AllKeyHeight;
	}

	public void setAllLabelSize(int size) {
		AllLabelSize = size;
	}

	public int getAllLabelSize() {
		return AllLabelSize;
	}
}
