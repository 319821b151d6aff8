/*
 * Stores one key's attributes as string name/value pairs in insertion order, with getters that
 * look up fixed names. Code, KeyX and KeyY are parsed to int, so a missing or non-numeric entry
 * throws NumberFormatException; the other getters return the raw string, or null when the entry is
 * absent.
 */
package com.teltario.atd.obj;

import java.util.LinkedHashMap;

public class OBJ_KEYPAD_KEY {
	private LinkedHashMap<String, String> KeyInfoMap = new LinkedHashMap<String, String>();

	public void addKeyInfoToMap(String key, String value) {
		KeyInfoMap.put(key, value);
	}

	public LinkedHashMap<String, String> getKeyInfoMap() {
		return KeyInfoMap;
	}

	public String getDisable() {
		return KeyInfoMap.get("Disable");
	}

	public String getLabel() {
		return KeyInfoMap.get("Label");
	}

	public int getCode() {
		// Called by OBJ_KEYPAD_INFO.addKeyToMap to get the map key, so "Code" must be added before
		// the key is put in a keypad.
		return Integer.parseInt(KeyInfoMap.get("Code"));
	}

	public int getKeyX() {
		return Integer.parseInt(KeyInfoMap.get("KeyX"));
	}

	public int getKeyY() {
		return Integer.parseInt(KeyInfoMap.get("KeyY"));
	}

	public String getLabelSize() {
		return KeyInfoMap.get("LabelSize");
	}

	public String getKeyWidth() {
		return KeyInfoMap.get("KeyWidth");
	}

	public String getKeyHeight() {
		return KeyInfoMap.get("KeyHeight");
	}

}
