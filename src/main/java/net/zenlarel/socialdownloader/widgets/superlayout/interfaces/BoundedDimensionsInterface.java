/*
 * Declares a setter for a maximum width and height.
 */
package net.zenlarel.socialdownloader.widgets.superlayout.interfaces;

public interface BoundedDimensionsInterface {
    void setMaxWidthAndHeight(int maxWidth, int maxHeight);
}
