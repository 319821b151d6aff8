/*
 * Key record whose attributes live in a string map under names such as Label, Code and Disable.
 * Getters return null for an absent key, and sizes stay strings that callers must parse. ButtonID
 * is 0 until set.
 */
package com.teltario.atd.smmitest.dataset;

import java.util.LinkedHashMap;

public class OBJ_KEYBOARD_KEY {
    private LinkedHashMap<String, String> KeyInfoMap;
    private int ButtonID;
    public OBJ_KEYBOARD_KEY() {
        KeyInfoMap = new LinkedHashMap<String, String>();
        ButtonID = 0;
    }

    public void addKeyInfoToMap(String key, String value){KeyInfoMap.put(key, value);}
    public LinkedHashMap<String, String> getKeyInfoMap(){ return KeyInfoMap; }
    public String getDisable(){ return KeyInfoMap.get("Disable"); }
    public String getLabel(){ return KeyInfoMap.get("Label"); }
    public String getCode(){ return KeyInfoMap.get("Code"); }
    public String getKeyWidth(){ return KeyInfoMap.get("KeyWidth"); }
    public String getKeyHeight(){ return KeyInfoMap.get("KeyHeight"); }
    public String getLabelSize(){ return KeyInfoMap.get("LabelSize"); }

    public void setButtonID(int id){ButtonID = id;}
    public int getButtonID(){return ButtonID;}
}
