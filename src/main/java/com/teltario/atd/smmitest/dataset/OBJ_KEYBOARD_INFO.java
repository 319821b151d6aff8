/*
 * Mutable keyboard description with a layout id and key width, key height and label size values,
 * all starting at zero. It also holds a row list kept in insertion order and a row under test that
 * starts null.
 */
package com.teltario.atd.smmitest.dataset;

import java.util.LinkedList;

public class OBJ_KEYBOARD_INFO {
    private int LayoutID;
    private int AllKeyWidth;
    private int AllKeyHeight;
    private int AllLabelSize;
    private LinkedList<OBJ_KEYBOARD_ROW> AllRowList;
    private OBJ_KEYBOARD_ROW TestingRow;

    public OBJ_KEYBOARD_INFO(){
        LayoutID = 0;
        AllKeyWidth = 0;
        AllKeyHeight = 0;
        AllLabelSize = 0;
        AllRowList = new LinkedList<OBJ_KEYBOARD_ROW>();
        TestingRow = null;
    }

    public void addRowToList(OBJ_KEYBOARD_ROW tmpRow){AllRowList.add(tmpRow);}
    /**
     * Returns the live list, so callers' changes affect this object directly.
     */
    public LinkedList<OBJ_KEYBOARD_ROW> getAllRowList(){ return AllRowList;}

    public void setLayoutID(int id){LayoutID = id;}
    public int getLayoutID(){return LayoutID;}

    public void setAllKeyWidth(int w){AllKeyWidth = w;}
    public int getAllKeyWidth(){return AllKeyWidth;}

    public void setAllKeyHeight(int h){AllKeyHeight = h;}
    public int getAllKeyHeight(){return AllKeyHeight;}

    public void setAllLabelSize(int size){AllLabelSize = size;}
    public int getAllLabelSize(){return AllLabelSize;}

    /**
     * The setter does not check that the row is in AllRowList.
     */
    public void setTestingRow(OBJ_KEYBOARD_ROW kb_row){TestingRow = kb_row;}
    public OBJ_KEYBOARD_ROW getTestingRow(){return TestingRow;}

}
