package com.garbero.android.logic;

/**
 * <p>Interface representing the callback for ScreenShot command </p>
 */
public interface ScreenShotCallback {
    /**
     *  Called on successful ScreenShot taken
     * @param path
     *      path to the taken ScreenShot
     */
    public void screenShotTaken(String path);
}
