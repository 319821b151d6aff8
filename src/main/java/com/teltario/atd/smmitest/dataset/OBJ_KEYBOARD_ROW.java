/*
 * Holds one keyboard row as a node in a tree: string attributes go into an insertion-ordered map,
 * and nested rows and keys go into child lists that callers fill through the add methods. The
 * Orientation, KeyWidth and KeyHeight getters read fixed map keys and return null when that
 * attribute was never added. The getters hand out the live map and lists, so changes made by
 * callers show up in this row.
 */
package com.teltario.atd.smmitest.dataset;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class OBJ_KEYBOARD_ROW{
    private LinkedHashMap<String,String> RowInfoMap;
    private LinkedList<OBJ_KEYBOARD_ROW> ChildRowList;
    private LinkedList<OBJ_KEYBOARD_KEY> ChildKeyList;
    /**
     * Starts at 0 and keeps that value until setLayoutID is called; TestingKey likewise stays null
     * until setTestingKey.
     */
    private int LayoutID;
    private OBJ_KEYBOARD_KEY TestingKey;

    public OBJ_KEYBOARD_ROW() {
        RowInfoMap = new LinkedHashMap<String,String>();
        ChildRowList = new LinkedList<OBJ_KEYBOARD_ROW>();
        ChildKeyList = new LinkedList<OBJ_KEYBOARD_KEY>();
        LayoutID = 0;
        TestingKey = null;
    }

    public void addRowInfoToMap(String key, String value) {
        RowInfoMap.put(key, value);
    }

    public LinkedHashMap<String,String> getRowInfoMap() {
        return RowInfoMap;
    }

    public void addChildRowToList(OBJ_KEYBOARD_ROW tmpRow) {
        ChildRowList.add(tmpRow);
    }

    public LinkedList<OBJ_KEYBOARD_ROW> getChildRowList() {
        return ChildRowList;
    }

    public void addChildKeyToList(OBJ_KEYBOARD_KEY tmpKey) {
        ChildKeyList.add(tmpKey);
    }

    public LinkedList<OBJ_KEYBOARD_KEY> getChildKeyList() {
        return ChildKeyList;
    }

    /**
     * The keys are case-sensitive, so a row whose attribute was added as "orientation" reads back
     * null here.
     */
    public String getOrientation() {
        return RowInfoMap.get("Orientation");
    }

    public String getKeyWidth() {
        return RowInfoMap.get("KeyWidth");
    }

    public String getKeyHeight() {
        return RowInfoMap.get("KeyHeight");
    }

    public void setLayoutID(int id) {
        LayoutID = id;
    }

    public int getLayoutID() {
        return LayoutID;
    }

    public void setTestingKey(OBJ_KEYBOARD_KEY kb_key) {
        TestingKey = kb_key;
    }

    public OBJ_KEYBOARD_KEY getTestingKey() {
        return TestingKey;
    }
}
