/*
 * Declares setting a corner radius and invalidating the layout's outline.
 */
package net.zenlarel.socialdownloader.widgets.superlayout.interfaces;

public interface OutlineCornerRadiusInterface {
    void setCornerRadius(float cornerRadius);

    void invalidateLayoutOutline();
}
