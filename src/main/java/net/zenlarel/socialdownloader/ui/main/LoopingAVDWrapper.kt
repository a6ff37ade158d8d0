/*
 * Keeps an animated vector drawable replaying in a loop between start() and stop(). The end
 * callback registered at construction restarts the animation while the looping flag is set.
 */
package net.zenlarel.socialdownloader.ui.main

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import net.zenlarel.socialdownloader.Tools

class LoopingAVDWrapper(context: Context, @DrawableRes id: Int) {
    /**
     * create returns null when the resource can't be loaded as an animated vector, and the
     * non-null assertion then throws at construction.
     */
    val drawable: AnimatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(context, id)!!
    private var looping = false

    init {
        drawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(ended: Drawable?) {
                // The restart is posted rather than done inside the callback; the flag is read
                // when the post runs, so a stop() that lands first prevents the restart.
                Tools.UI_THREAD.post {
                    if (looping) drawable.start()
                }
            }
        })
    }

    fun start() {
        looping = true
        drawable.start()
    }

    fun stop() {
        looping = false
        drawable.stop()
    }
}
