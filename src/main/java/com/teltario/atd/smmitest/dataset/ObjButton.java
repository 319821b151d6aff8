package com.teltario.atd.smmitest.dataset;

/**
 * Immutable menu button data: label, button and text heights, screen height and the Activity class
 * a click opens.
 */
public class ObjButton {
    private final String name;
    private final int btnHeight;
    private final int txtHeight;
    private final int screenHeight;
    /**
     * Holds a Class to launch, not a Context instance.
     */
    private final Class context;

    /**
     * @param name The testbutton name
     * @param btnHeight The testbutton height
     * @param txtHeight The text height
     * @param screenHeight Screen Height
     * @param context call which Activity when click testbutton
     */
    public ObjButton(String name, int btnHeight, int txtHeight, int screenHeight, Class context)
    {
        this.name = name;
        this.btnHeight = btnHeight;
        this.txtHeight = txtHeight;
        this.screenHeight = screenHeight;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public int getBtnHeight() {
        return btnHeight;
    }

    public int getTxtHeight() {
        return txtHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Class getContext() {
        return context;
    }
}
