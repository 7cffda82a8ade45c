/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio inside the space the
 * parent offers. The constructor reads attributes once: they choose whether width, height or both
 * drive the size, and they can name an ancestor whose size, scaled by the width and height ratios,
 * further limits that space. onMeasure first takes the spec sizes minus padding and narrows them
 * by that ancestor if it finds it. It then scales the drawable's intrinsic size and hands exact
 * specs to the ImageView measure. With no drawable, an unknown intrinsic size or no adjust flag,
 * it measures as a plain ImageView.
 */
package com.syvitix.music.inna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustByWidth;
    private final boolean adjustByHeight;
    /**
     * Multipliers applied to the ancestor's width and height before they limit the space; both
     * default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int relativeToId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // The adjust attribute holds flags: 1 = adjust by width, 2 = adjust by height
        adjustByWidth = (attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        // An adjust value of 3 sets both flags, so both dimensions are derived from the drawable.
        adjustByHeight = (attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // NO_ID means no ancestor cap. An ancestor id with both ratios at 1 also skips the cap.
        relativeToId = attrArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        // Returns the TypedArray to the system; nothing may be read from attrArray after this.
        attrArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //Constraints
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        //Padding
        int paddingXNeeded = this.getPaddingLeft() + this.getPaddingRight();
        int paddingYNeeded = this.getPaddingTop() + this.getPaddingBottom();
        
        //Constraint
        double constraintWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingXNeeded;
        double constraintHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingYNeeded;
        
        if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            View parent = null;
            // Walks up the parent chain until it finds the named ancestor or reaches a parent that
            // is not a View. parent holds the last View seen so the update step can ask it for its
            // own parent.
            for (ViewParent next = this.getParent(); next instanceof View; next = parent.getParent())
            {
                parent = (View) next;
                if (parent.getId() == relativeToId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // A fixed size in the layout params wins over the measured size.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to the
                        // ancestor's last measured size.
                        double parentWidth = (params.width > 0) ? params.width : parent.getMeasuredWidth();
                        double parentHeight = (params.height > 0) ? params.height : parent.getMeasuredHeight();
                        
                        double parentWidthMinusPadding = parentWidth * widthRatio - paddingXNeeded;
                        double parentHeightMinusPadding = parentHeight * heightRatio - paddingYNeeded;
                        
                        // The ancestor can only shrink the constraint, and only when its scaled
                        // size leaves positive room. For example, an ancestor 1000 wide with
                        // widthRatio 0.5 and 20 padding gives 480, which replaces a constraint of
                        // 600 but not one of 400.
                        if (parentWidthMinusPadding > 0 && constraintWidth > parentWidthMinusPadding)
                        {
                            constraintWidth = parentWidthMinusPadding;
                        }
                        if (parentHeightMinusPadding > 0 && constraintHeight > parentHeightMinusPadding)
                        {
                            constraintHeight = parentHeightMinusPadding;
                        }
                    }
                    // Stops at the first ancestor with the id, even when that ancestor has no
                    // layout params.
                    break;
                }
            }
        }
        
        Drawable drawable = this.getDrawable();
        
        if (drawable != null)
        {
            if (adjustByWidth && adjustByHeight)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0)
                {
                    // Scale factors that fit the drawable into the constraint; Math.abs keeps each
                    // factor non-negative.
                    double widthRatio = Math.abs(constraintWidth / drawableWidth);
                    double heightRatio = Math.abs(constraintHeight / drawableHeight);
                    // The smaller factor makes the image fit both ways. A 480x300 constraint with
                    // a 200x100 drawable gives factors 2.4 and 3, so 2.4 is used and the content
                    // is 480x240 before padding is added back.
                    double ratio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel for positive
                    // values.
                    int calculateWidth = (int) (drawableWidth * ratio + 0.5) + paddingXNeeded;
                    int calculateHeight = (int) (drawableHeight * ratio + 0.5) + paddingYNeeded;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(calculateWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(calculateHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    //unknown size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustByWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0)
                {
                    // Keeps the parent's width spec and derives an exact height from the
                    // drawable's height-to-width ratio; 480 wide with a 200x100 drawable gives 240
                    // plus vertical padding.
                    int calculateHeight = (int) (constraintWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5) + paddingYNeeded;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(calculateHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    //unknown size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustByHeight)
            {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0)
                {
                    // Derives an exact width from the height; 300 high with a 200x100 drawable
                    // gives 600 plus horizontal padding. This replaces the parent's width spec
                    // outright, so the result can exceed it.
                    int calculateWidth = (int) (constraintHeight * drawable.getIntrinsicWidth() / drawableHeight + 0.5) + paddingXNeeded;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(calculateWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    //unknown size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                //No scaling at all
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            //no image
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
