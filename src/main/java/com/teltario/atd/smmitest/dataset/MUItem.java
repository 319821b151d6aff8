/*
 * Immutable record of a name, title, image id, an associated Class and a row height, all fixed by
 * the constructor and read only through getters.
 */
package com.teltario.atd.smmitest.dataset;

public class MUItem {

    private final String title;
    private final int imgId;
    private final Class context;
    private final int rowHeight;
    private final String name;

    public MUItem(String name, String title, int imgId, Class context, int rowHeight){
        this.title = title;
        this.imgId = imgId;
        this.context = context;
        this.rowHeight = rowHeight;
        this.name = name;
    }

    public String getTitle(){return this.title;}
    public int getImgId(){return this.imgId;}
    public Class getContext(){return this.context;}
    public int getRowHeight(){return this.rowHeight;}
    public String getName(){return this.name;}
}
