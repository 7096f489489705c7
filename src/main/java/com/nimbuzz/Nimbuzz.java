/*
 * The MIDlet: the program's start. It creates the controller, which puts the canvas on the display
 * and shows the language choice on the first start, and it ends the program.
 */
package com.nimbuzz;

import javax.microedition.midlet.MIDlet;

import unnamed.MainController;

public class Nimbuzz extends MIDlet {

    private static Nimbuzz instance;

    private MainController controller;

    public Nimbuzz() {
        instance = this;
        controller = new MainController(this);
    }

    protected void startApp() {
        controller.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        controller.cancelTimer();
    }

    public static void exitApplication() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Called when the connection notice of the second transport is cancelled: the sign-in is
     * given up, as when the first connection notice is cancelled.
     */
    public static void cancelSignIn() {
        instance.controller.onDialogCancelled(1);
    }

    /**
     * The extra main-menu rows (invite friends, extras): the messenger.extras setting, off unless
     * it is "true".
     */
    public static boolean hasExtraFeatures() {
        return "true".equals(System.getProperty("messenger.extras"));
    }

    /**
     * Ends the program once the log-off notice is closed.
     */
    public static void shutdown() {
        exitApplication();
    }

    /**
     * Logs off, then closes the exiting notice, whose listener ends the program (shutdown).
     */
    public static void startShutdown() {
        MainController controller = MainController.getInstance();
        controller.logOff();
        controller.onCancelKey(0);
    }

    public static String getVersion() {
        return instance.getAppProperty("MIDlet-Version");
    }

    public static String getPlatformName() {
        return System.getProperty("microedition.profiles");
    }

    public static String getDeviceName() {
        return System.getProperty("microedition.platform");
    }
}
