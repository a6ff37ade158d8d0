/*
 * Extends ConstraintLayout with tweaks to measuring, outline clipping and touch handling, set from
 * XML or by setters. onMeasure rewrites the incoming specs in a fixed order: a locked animation
 * size replaces them, max bounds shrink them, and a square mode copies one axis onto the other
 * before ConstraintLayout measures. setClipToOutline defers to invalidateLayoutOutline, which
 * picks an outline provider from the background and cornerRadius. Only the two-argument
 * constructor reads the SuperLayout attributes; the other constructors keep the field defaults.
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

import androidx.constraintlayout.widget.ConstraintLayout;

import net.zenlarel.socialdownloader.R;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.AnimationLockedInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.BoundedDimensionsInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.OutlineCornerRadiusInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.SquareModeInterface;
import net.zenlarel.socialdownloader.widgets.superlayout.interfaces.TouchInterceptionInterface;

public class SuperConstraintLayout extends ConstraintLayout implements AnimationLockedInterface, OutlineCornerRadiusInterface, BoundedDimensionsInterface, SquareModeInterface, TouchInterceptionInterface {

    /**
     * Radius in pixels: the provider installed by setClipToOutline uses it unclamped, while the
     * one from invalidateLayoutOutline clamps it.
     */
    private float cornerRadius = 2f;
    /**
     * -1 means unbounded; any larger value applies only when it is below the incoming size.
     */
    private int maxWidth = -1;
    /**
     * Read by onMeasure only while animationLocked is true and not in edit mode.
     */
    private int animationLockWidth = 0;
    private int maxHeight = -1;
    private int animationLockHeight = 0;
    /**
     * -1 turns squaring off; 0 to 3 pick a case in onMeasure, and any other value changes nothing.
     */
    private int squareMode = -1;
    private boolean clipToOutline;
    private boolean animationLocked;
    /**
     * Decides whether the parent may intercept: false makes each touch reaching onTouchEvent ask
     * the parent not to.
     */
    private boolean interceptTouchEvents = true;

    public SuperConstraintLayout(Context context) {
        super(context);
    }

    public SuperConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs, R.styleable.SuperLayout, 0, 0);
        try {
            clipToOutline = a.getBoolean(R.styleable.SuperLayout_clipToOutline, false);
            // The fallback radius comes from getDimensionPixelOffset, so it is a whole number of
            // pixels.
            cornerRadius = a.getDimension(R.styleable.SuperLayout_cornerRadius, this.getResources().getDimensionPixelOffset(R.dimen.radius));
            squareMode = a.getInteger(R.styleable.SuperLayout_squareMode, -1);
            maxWidth = a.getDimensionPixelSize(R.styleable.SuperLayout_maxWidth, -1);
            maxHeight = a.getDimensionPixelSize(R.styleable.SuperLayout_maxHeight, -1);
            animationLocked = a.getBoolean(R.styleable.SuperLayout_animationLocked, false);
            interceptTouchEvents = a.getBoolean(R.styleable.SuperLayout_interceptTouchEvents, true);
        } finally {
            a.recycle();
        }

        // Goes through the override so the provider check and the posted outline refresh both run.
        this.setClipToOutline(clipToOutline);
    }

    public SuperConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAnimationLocked(boolean animationLocked) {
        this.animationLocked = animationLocked;
        this.requestLayout();
    }

    @Override
    public void setAnimationLockWidthAndHeight(int animationLockWidth, int animationLockHeight) {
        this.animationLockWidth = animationLockWidth;
        this.animationLockHeight = animationLockHeight;
        // Measures at once with exact specs but requests no layout; with animationLocked false
        // these specs still pass through the max bounds and square mode.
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
        this.clipToOutline = clipToOutline;

        // The fallback provider is added only when none is set, for example after
        // invalidateLayoutOutline cleared it with clipping off.
        if (this.getOutlineProvider() == null) {
            this.setOutlineProvider(new ViewOutlineProvider() {

                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, getWidth(), getHeight(), cornerRadius);
                }

            });
        }

        // Posted so the provider choice sees the background and clip flag as they stand once
        // current work, such as the constructor, has finished.
        this.post(new Runnable() {
            @Override
            public void run() {
                invalidateLayoutOutline();
            }
        });
    }

    @Override
    public void invalidateLayoutOutline() {
        // A background supplies its own outline and cornerRadius is ignored; otherwise the radius
        // is clamped, e.g. width 100, height 40, radius 30 gives min(30, min(50, 20)) = 20, halves
        // rounded down.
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
            this.setOutlineProvider(null);
        }
    }

    @Override
    public void setMaxWidthAndHeight(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.requestLayout();
    }

    @Override
    public void setSquareMode(int squareMode) {
        this.squareMode = squareMode;
        this.requestLayout();
    }

    @Override
    public void setInterceptTouchEvents(boolean interceptTouchEvents) {
        this.interceptTouchEvents = interceptTouchEvents;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Edit mode is skipped so the layout preview shows the normal size.
        if (animationLocked && !isInEditMode()) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(animationLockWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(animationLockHeight, MeasureSpec.EXACTLY);
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only shrinks the size and keeps the mode, e.g. 400 AT_MOST with maxWidth 300 becomes 300
        // AT_MOST; an UNSPECIFIED spec carrying size 0 is left alone.
        if (maxWidth > -1 && maxWidth < width) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > -1 && maxHeight < height) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        // Whole specs are copied, mode included, e.g. in case 0 width 300 AT_MOST and height 500
        // EXACTLY both become 500 EXACTLY; on equal sizes cases 0 and 1 copy the width spec.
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
        // Runs only for events that reach this handler, so touches a child consumes never send the
        // request.
        if (this.getParent() != null) {
            this.getParent().requestDisallowInterceptTouchEvent(!interceptTouchEvents);
        }
        return super.onTouchEvent(event);
    }

}
