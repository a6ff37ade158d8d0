/*
 * Declares a setter for whether touch events are intercepted.
 */
package net.zenlarel.socialdownloader.widgets.superlayout.interfaces;

public interface TouchInterceptionInterface {
    void setInterceptTouchEvents(boolean interceptTouchEvents);
}
