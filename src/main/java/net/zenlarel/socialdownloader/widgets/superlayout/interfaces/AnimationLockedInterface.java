/*
 * Declares setters for an animation-lock flag and for a width and height that go with it.
 */
package net.zenlarel.socialdownloader.widgets.superlayout.interfaces;

public interface AnimationLockedInterface {
    void setAnimationLocked(boolean animationLocked);

    void setAnimationLockWidthAndHeight(int animationLockWidth, int animationLockHeight);
}
