/*
 * Adds to RecyclerView the same measuring pipeline, outline handling and parent-intercept control
 * as SuperConstraintLayout, backed by the same SuperLayout attributes. onMeasure rewrites the
 * specs in order (animation lock, then max bounds, then square mode) before RecyclerView measures.
 * The attribute constructor installs a plain rounded provider after setClipToOutline has posted
 * invalidateLayoutOutline, so that posted call decides the provider that lasts. The one- and
 * three-argument constructors read no attributes and leave the field defaults.
 */
package net.zenlarel.socialdownloader.widgets.superlayout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import net.zenlarel.socialdownloader.R;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.AnimationLockedInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.BoundedDimensionsInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.OutlineCornerRadiusInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.SquareModeInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.TouchInterceptionInterface;

public class SuperRecyclerView extends RecyclerView implements AnimationLockedInterface, OutlineCornerRadiusInterface, BoundedDimensionsInterface, SquareModeInterface, TouchInterceptionInterface {

    /**
     * 2f applies only when a constructor without attribute parsing is used.
     */
    private float cornerRadius = 2f;
    private int maxWidth = -1;
    private int animationLockWidth = 0;
    /**
     * -1 leaves the height unbounded.
     */
    private int maxHeight = -1;
    private int animationLockHeight = 0;
    /**
     * -1 skips the square switch entirely.
     */
    private int squareMode = -1;
    private boolean clipToOutline;
    private boolean animationLocked;
    private boolean interceptTouchEvents = true;

    public SuperRecyclerView(Context context) {
        super(context);
    }

    public SuperRecyclerView(Context context, @Nullable AttributeSet attr) {
        super(context, attr);

        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attr, R.styleable.SuperLayout, 0, 0);
        try {
            clipToOutline = a.getBoolean(R.styleable.SuperLayout_clipToOutline, false);
            // Unlike SuperConstraintLayout, the fallback uses getDimension, so a fractional pixel
            // radius is kept.
            cornerRadius = a.getDimension(R.styleable.SuperLayout_cornerRadius, this.getResources().getDimension(R.dimen.radius));
            squareMode = a.getInteger(R.styleable.SuperLayout_squareMode, -1);
            maxWidth = a.getDimensionPixelSize(R.styleable.SuperLayout_maxWidth, -1);
            maxHeight = a.getDimensionPixelSize(R.styleable.SuperLayout_maxHeight, -1);
            animationLocked = a.getBoolean(R.styleable.SuperLayout_animationLocked, false);
            interceptTouchEvents = a.getBoolean(R.styleable.SuperLayout_interceptTouchEvents, true);
        } finally {
            // The finally block recycles the TypedArray even if a lookup throws.
            a.recycle();
        }

        this.setClipToOutline(clipToOutline);

        // Set unconditionally and unclamped; the refresh posted just before runs later and
        // replaces it with a clamped, background or null provider.
        this.setOutlineProvider(
                new ViewOutlineProvider() {

                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, getWidth(), getHeight(), cornerRadius);
                    }

                }
        );
    }

    @Override
    public void setAnimationLocked(boolean animationLocked) {
        this.animationLocked = animationLocked;
        // The next measure pass swaps the locked size in or drops it.
        this.requestLayout();
    }

    @Override
    public void setAnimationLockWidthAndHeight(int animationLockWidth, int animationLockHeight) {
        this.animationLockWidth = animationLockWidth;
        this.animationLockHeight = animationLockHeight;
        // Measures immediately; without animationLocked, the exact specs still go through bounds
        // and squaring.
        this.measure(
                MeasureSpec.makeMeasureSpec(animationLockWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(animationLockHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        this.invalidateLayoutOutline();
    }

    @Override
    public void setClipToOutline(boolean clipToOutline) {
        super.setClipToOutline(clipToOutline);
        // No fallback provider is installed here; the outline until the posted refresh is whatever
        // provider is current.
        this.clipToOutline = clipToOutline;

        this.post(new Runnable() {
            @Override
            public void run() {
                invalidateLayoutOutline();
            }
        });
    }

    @Override
    public void invalidateLayoutOutline() {
        // With clipping on, a background wins; e.g. a 60 by 60 view with radius 40 and no
        // background clips at min(40, 30) = 30.
        if (clipToOutline) {
            this.setOutlineProvider(
                    this.getBackground() == null ?
                            new ViewOutlineProvider() {

                                @Override
                                public void getOutline(View view, Outline outline) {
                                    outline.setRoundRect(0, 0, getWidth(), getHeight(), Math.min(cornerRadius, Math.min(getWidth() / 2, getHeight() / 2)));
                                }

                            } : ViewOutlineProvider.BACKGROUND
            );
        } else {
            // Clears the outline so nothing is clipped.
            this.setOutlineProvider(null);
        }
    }

    @Override
    public void setMaxWidthAndHeight(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // -1 on either side removes that bound.
        this.requestLayout();
    }

    @Override
    public void setSquareMode(int squareMode) {
        this.squareMode = squareMode;
        this.requestLayout();
    }

    @Override
    public void setInterceptTouchEvents(boolean interceptTouchEvents) {
        // Read on the next touch that reaches onTouchEvent; no layout is requested.
        this.interceptTouchEvents = interceptTouchEvents;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (animationLocked && !isInEditMode()) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(animationLockWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(animationLockHeight, MeasureSpec.EXACTLY);
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Applied after the animation lock, so a lock of 300 wide with maxWidth 250 measures at
        // 250 EXACTLY.
        if (maxWidth > -1 && maxWidth < width) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > -1 && maxHeight < height) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        // The chosen spec, mode and size, is copied; case 1 with width 200 EXACTLY and height 500
        // AT_MOST gives both 200 EXACTLY.
        if (squareMode > -1) {
            switch (squareMode) {
                // both sides take the larger size
                case 0:
                    if (MeasureSpec.getSize(heightMeasureSpec) <= MeasureSpec.getSize(widthMeasureSpec)) {
                        heightMeasureSpec = widthMeasureSpec;
                    } else {
                        widthMeasureSpec = heightMeasureSpec;
                    }
                    break;
                // both sides take the smaller size
                case 1:
                    if (MeasureSpec.getSize(heightMeasureSpec) >= MeasureSpec.getSize(widthMeasureSpec)) {
                        heightMeasureSpec = widthMeasureSpec;
                    } else {
                        widthMeasureSpec = heightMeasureSpec;
                    }
                    break;
                // height follows width
                case 2:
                    heightMeasureSpec = widthMeasureSpec;
                    break;
                // width follows height
                case 3:
                    widthMeasureSpec = heightMeasureSpec;
                    break;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Sent on each event that reaches this handler, true releasing and false blocking parent
        // interception of the rest of the gesture.
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(!interceptTouchEvents);
        }
        return super.onTouchEvent(event);
    }

}
