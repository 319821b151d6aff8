/*
 * Immutable record of a name, label, description and screen height, all fixed by the constructor
 * and exposed only through getters; it stores values and has no behavior of its own.
 */
package com.teltario.atd.smmitest.dataset;

public class AboutItem {

    private final String name;
    private final String label;
    private final String description;
    private final int screenHeight;

    public AboutItem(String name, String label, String description, int screenHeight)
    {
        this.name = name;
        this.label = label;
        this.description = description;
        this.screenHeight = screenHeight;
    }

    public String getName(){return this.name ;}
    public String getLabel(){return this.label;}
    public String getDescription(){return this.description;}
    public int getScreenHeight() { return this.screenHeight; }
}
