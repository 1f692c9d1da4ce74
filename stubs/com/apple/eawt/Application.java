/*
 * Stand-in for Apple's com.apple.eawt.Application, which exists only in Apple's Java on a Mac:
 * the members eric.AppleRef calls, and quit() to deliver the application menu's Quit in tests
 * and tries. Not part of the main classes.
 */
package com.apple.eawt;

import java.util.EventObject;
import java.util.Vector;

public class Application {

    private static final Application application = new Application();
    private final Vector<ApplicationListener> listeners = new Vector<ApplicationListener>();

    public static Application getApplication() {return application;}

    public void addApplicationListener(ApplicationListener L) {listeners.add(L);}

    /** Delivers the application menu's Quit to each listener. */
    public void quit() {
        for (ApplicationListener L : listeners) L.handleQuit(new EventObject(this));
    }
}
