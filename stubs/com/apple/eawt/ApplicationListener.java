/*
 * Stand-in for Apple's com.apple.eawt.ApplicationListener (see Application): only the Quit that
 * eric.AppleRef handles.
 */
package com.apple.eawt;

import java.util.EventObject;

/**
 * Apple's interface has more handlers than Quit; this stub has only Quit.
 */
public interface ApplicationListener {
    void handleQuit(EventObject event);
}
