/*
 * Declares a setter for an integer square mode.
 */
package net.zenlarel.socialdownloader.widgets.superlayout.interfaces;

public interface SquareModeInterface {
    void setSquareMode(int squareMode);
}
