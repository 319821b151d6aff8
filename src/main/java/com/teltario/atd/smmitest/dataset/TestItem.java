/*
 * Holds one row of a test list: the item name, the button label, the icon ID, the class to open on
 * tap, the status text, and optionally a row height and pass and fail counts. Every field except
 * status is fixed at construction, and setStatus is the only way to change a row after it is
 * built. The constructors all route status through setStatus.
 */
package com.teltario.atd.smmitest.dataset;

public class TestItem {
    private final String name;
    private final String label;
    private final int imgId;
    private final int rowHeight;
    private final int passCount;
    private final int failCount;
    private final Class context;
    private String status;

    /**
     * @param name Test item name
     * @param label Button Name
     * @param imgId Button Image
     * @param context Connect to Class
     * @param status Test Result ("0" is Pass, "1" is Fail)
     */
    public TestItem(String name, String label, int imgId, Class context,
                    String status)
    {
        this.label = label;
        this.name = name;
        this.context = context;
        this.imgId = imgId;
        setStatus(status);
        // Zero here means no row height was supplied; the longer constructors take an explicit
        // height.
        this.rowHeight = 0;
        // Minus one marks the pass and fail counts as not supplied; only the eight-argument
        // constructor sets real counts.
        this.passCount = -1;
        this.failCount = -1;
    }

    public TestItem(String name, String label, int imgId, Class context,
                    String status, int rowHeight)
    {
        this.label = label;
        this.name = name;
        this.context = context;
        this.imgId = imgId;
        setStatus(status);
        this.rowHeight = rowHeight;
        this.passCount = -1;
        this.failCount = -1;
    }

    public TestItem(String name, String label, int imgId, Class context,
                    String status, int rowHeight, int passCount, int failCount)
    {
        this.name = name;
        this.label = label;
        this.context = context;
        this.imgId = imgId;
        setStatus(status);
        this.rowHeight = rowHeight;
        this.passCount = passCount;
        this.failCount = failCount;
    }

    public String getLabel(){
        return label;
    }

    public String getName() {
        return name;
    }

    public int getImgId() {
        return imgId;
    }

    public Class getContext() {
        return context;
    }

    /**
     * Besides "0" and "1", the list screen also uses "" for an item with no result yet.
     */
    public String getStatus() {
        return status;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getPassCount() {
        return passCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
