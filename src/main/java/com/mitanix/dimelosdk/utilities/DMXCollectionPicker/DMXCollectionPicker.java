/*
 * Lays out a list of DMXItem entries as rounded, bordered text chips. The chips sit in vertical
 * rows of horizontal LinearLayouts, and a chip moves to a new row when it would not fit the
 * measured width. Nothing is drawn until the first global layout pass sets mInitialized. After
 * that, drawItemView rebuilds every row from mItems whenever setItems is called or the width
 * changes. Selection is shared through mCheckedItems, keyed by item uuid: chips whose uuid is in
 * the map are drawn selected, a tap is honoured only while the map is empty, and the click
 * listener is then called after a 300 ms delay.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMXCollectionPicker extends LinearLayout {

    /**
     * Slack in dp, converted through DMXUtils.dpToPx and added to every wrap check, so a chip that
     * would nearly fill the row moves to the next one.
     */
    public final static int LAYOUT_WIDTH_OFFSET = 3;
    /**
     * Margins are in pixels. Each chip gets half of each margin on both sides, so neighbouring
     * chips end up a full margin apart. Field initialisers run after the LinearLayout super
     * constructor, so getResources and getContext are usable here.
     */
    private int mItemVerticalMargin = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_vertical_spacing);
    private int mItemHorizontalMargin = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_horizontal_spacing);
    private LayoutInflater mInflater;
    private ViewTreeObserver mViewTreeObserver;
    private boolean mInitialized;
    private List<DMXItem> mItems = new ArrayList<>();
    /**
     * Keyed by DMXItem uuid, and a non-empty map locks further taps. It is replaced by reference
     * in setCheckedItems and returned directly by getCheckedItems, so callers and this view share
     * one map.
     */
    private HashMap<String, Object> mCheckedItems = new HashMap<>();
    /**
     * Row that is currently receiving chips. It is null after clearUi, so the next addItemView
     * starts a fresh row.
     */
    private LinearLayout mRow;
    private int mWidth;
    private int textPaddingLeft = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_item_left_padding);
    private int textPaddingRight = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_item_right_padding);
    /**
     * Applied to each row rather than to this container, because setGravity below only stores it.
     */
    private int gravity = Gravity.RIGHT;
    private int borderWidth = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_border_width);
    private int borderColor = ContextCompat.getColor(getContext(), R.color.rc_quick_replies_border_color);
    private int textSize = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_text_size);
    private Typeface textFont;
    private int selectedBorderColor = ContextCompat.getColor(getContext(), R.color.rc_quick_replies_tapped_border_color);
    private int textPaddingTop = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_item_top_padding);
    private int texPaddingBottom = getResources().getDimensionPixelSize(R.dimen.rc_quick_replies_item_bottom_padding);
    private int mLayoutBackgroundColorNormal = ContextCompat.getColor(getContext(), R.color.rc_quick_Replies_background_color);
    private int mLayoutBackgroundColorPressed = ContextCompat.getColor(getContext(), R.color.rc_quick_Replies_tapped_background_color);
    private int mTextColor = ContextCompat.getColor(getContext(), R.color.rc_quick_replies_text_color);
    private int mSelectedTextColor = ContextCompat.getColor(getContext(), R.color.rc_quick_replies_tapped_text_color);
    /**
     * Corner radius in pixels for every chip background.
     */
    private int mRadius = 60;
    private OnItemClickListener mClickListener;

    public interface OnItemClickListener {
        void onClick(DMXItem item, int position);
    }

    public DMXCollectionPicker(Context context) {
        this(context, null);
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styling setters only store the value. Chips already drawn keep their old look until
     * drawItemView runs again, for example through setItems. Padding, text size and border width
     * are raw pixels here.
     */
    public void setTextPaddingLeft(int textPaddingLeft) {
        this.textPaddingLeft = textPaddingLeft;
    }

    public void setTextPaddingRight(int textPaddingRight) {
        this.textPaddingRight = textPaddingRight;
    }

    public void setTextPaddingTop(int textPaddingTop) {
        this.textPaddingTop = textPaddingTop;
    }

    public void setTexPaddingBottom(int texPaddingBottom) {
        this.texPaddingBottom = texPaddingBottom;
    }

    /**
     * Overrides LinearLayout.setGravity without calling super. The container's own gravity is left
     * unchanged, and the value only reaches rows created later in addItemView.
     */
    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public void setLayoutBackgroundColorNormal(int layoutBackgroundColorNormal) {
        mLayoutBackgroundColorNormal = layoutBackgroundColorNormal;
    }

    public void setLayoutBackgroundColorPressed(int layoutBackgroundColorPressed) {
        mLayoutBackgroundColorPressed = layoutBackgroundColorPressed;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextFont(Typeface textFont){
        this.textFont = textFont;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setSelectedBorderColor(int selectedBorderColor) {
        this.selectedBorderColor = selectedBorderColor;
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setOrientation(LinearLayout.VERTICAL);
        // Stores the default RIGHT gravity through the override above.
        setGravity(gravity);
        mViewTreeObserver = getViewTreeObserver();
        // Draws once on the first layout pass, when the view has a size. The flag stops later
        // layout passes from rebuilding the chips; redraws after that come from setItems or
        // onSizeChanged.
        mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (!mInitialized) {
                    mInitialized = true;
                    drawItemView();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The wrap check reads this width. It is zero until the first layout; a later change of
        // width wraps the chips again.
        mWidth = w;
        if (mInitialized && w != oldw) {
            // Deferred to the message queue rather than rebuilding the child views while the
            // current size change is still being handled.
            post(new Runnable() {
                @Override
                public void run() {
                    drawItemView();
                }
            });
        }
    }

    /**
     * setter function of checked items
     */
    public void setCheckedItems(HashMap<String, Object> items) {
        // Stored by reference. Passing null makes drawItemView skip the selection check.
        mCheckedItems = items;
    }

    /**
     * getter function of checked items
     */
    public HashMap<String, Object> getCheckedItems() {
        return mCheckedItems;
    }

    /**
     * draw item views
     */
    public void drawItemView() {
        // Before the first layout, mWidth is still zero. Returning here leaves the first draw to
        // the global layout listener.
        if(!mInitialized) {
            return;
        }
        clearUi();
        // Running width of the current row, starting with this view's horizontal padding.
        float chipsTotalLength = getPaddingLeft() + getPaddingRight();

        // Index of the first chip in the current row; that chip gets no side margins.
        int startInRow = 0;

        for (int i = 0; i < mItems.size(); i++) {
            final DMXItem item = mItems.get(i);

            // bind item layout params which has width and height, one set per chip
            LayoutParams chipParams = getItemLayoutParams();

            // check item that has same tag.
            if (mCheckedItems != null && mCheckedItems.containsKey(item.uuid)) {
                // The flag is only ever set to true here, so an item stays selected across redraws
                // even after its uuid leaves the map.
                item.isSelected = true;
            }
            final int position = i;

            // create item
            View itemLayout = createItemView(item);
            final TextView itemTextView = itemLayout.findViewById(R.id.item_text_view);
            itemTextView.setText(item.text);
            itemTextView.setPadding(textPaddingLeft,textPaddingTop,textPaddingRight,texPaddingBottom);
            itemTextView.setTextColor(mTextColor);
            if (textFont != null) {
                itemTextView.setTypeface(textFont);
            }
            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            itemLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while any item is checked. The first tap flips isSelected
                    // and records the item only if it became selected. The text switches to the
                    // selected colour and the background is rebuilt from the new flag either way.
                    if (mCheckedItems.size() == 0) { // if the previous item doesn't selected
                        item.isSelected = !item.isSelected;
                        if (item.isSelected) {
                            mCheckedItems.put(item.uuid, item);
                        }
                        itemTextView.setTextColor(mSelectedTextColor);
                        if (isJellyBeanAndAbove()) {
                            itemLayout.setBackground(getSelector(item));
                        } else {
                            itemLayout.setBackgroundDrawable(getSelector(item));
                        }

                        // The listener fires 300 ms later on the main thread, with the item and
                        // its index in mItems as captured when this chip was drawn.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mClickListener != null ) {
                                    mClickListener.onClick(item, position);
                                }

                            }
                        }, 300);
                    }
                }
            });

           // Width used for wrapping: the text measured with the paint configured above, plus the
           // left and right text padding.
           float chipsLength = itemTextView.getPaint().measureText(item.text) + textPaddingLeft + textPaddingRight;

            // The last chip drops its bottom margin so no extra space trails the picker.
            if (i == mItems.size() -1) {
                chipParams.bottomMargin = 0;
            }

            // Check width
            if (mWidth <= chipsTotalLength + chipsLength + DMXUtils.dpToPx(LAYOUT_WIDTH_OFFSET)) {
                // If width is reached to last item width, wrap
                chipsTotalLength = getPaddingLeft() + getPaddingRight();
                // Example with mWidth 300, zero padding, dpToPx(3) giving 3 and a margin of 10.
                // Chip 0 (width 100) fits since 103 < 300, and the total becomes 100. Chip 1
                // (width 150) fits since 253 < 300; it gets 5 px on each side and the total
                // becomes 260. Chip 2 (width 50) gives 313 >= 300, so it lands here and the total
                // restarts at 50. A chip's own margins are counted only after the test.
                startInRow = i;
                // newLine true forces a new row even when mRow exists, and this chip becomes that
                // row's first.
                addItemView(itemLayout, chipParams, true, i);
            } else {
                if (i != startInRow) {
                    // Integer halves: a margin of 11 gives 5 on each side, and the total adds 5 *
                    // 2 = 10, which matches what is actually applied.
                    chipParams.rightMargin = mItemHorizontalMargin / 2;
                    chipParams.leftMargin = mItemHorizontalMargin / 2;

                    // Edit the total length when the margin would be added.
                    chipsTotalLength += mItemHorizontalMargin / 2 * 2;
                }
                // mRow is null for the first chip after clearUi, so addItemView still opens a row
                // here.
                addItemView(itemLayout, chipParams, false, i);
            }

            // Add item length for check
            chipsTotalLength += chipsLength;
        }
    }

    private View createItemView(DMXItem item) {
        // Inflated without attaching; the chip is added to a row later by addItemView with its own
        // params.
        View view = mInflater.inflate(R.layout.mitanix_quick_replies_item, this, false);
        if (isJellyBeanAndAbove()) {
            view.setBackground(getSelector(item));
        } else {
            view.setBackgroundDrawable(getSelector(item));
        }
        return view;
    }

    /**
     * get Layout Params after bind it before add it
     */
    private LayoutParams getItemLayoutParams() {
        // Fresh params per chip, since drawItemView changes side and bottom margins chip by chip.
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.bottomMargin = mItemVerticalMargin / 2;
        params.topMargin = mItemVerticalMargin / 2;

        return params;
    }

    /**
     * Clear previous all views and cached
     */
    private void clearUi() {
        // Drops every row but leaves mItems and mCheckedItems as they are.
        removeAllViews();
        mRow = null;
    }

    private void addItemView(View itemView, LayoutParams chipParams, boolean newLine, int position) {
        LayoutParams rowParams;
        if (mRow == null || newLine) {
            mRow = new LinearLayout(getContext());
            // Rows stretch to full width, so the stored gravity decides where the chips sit within
            // each row.
            mRow.setGravity(gravity);
            mRow.setOrientation(LinearLayout.HORIZONTAL);
            rowParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            mRow.setLayoutParams(rowParams);
            addView(mRow);
        }
        mRow.addView(itemView, chipParams);
    }

    private StateListDrawable getSelector(DMXItem item) {
        return (item.isSelected)
                ? getSelectorSelected()
                : getSelectorNormal();
    }

    /**
     * set selector normal when is selected = false
     */
    @SuppressWarnings("deprecation")
    private StateListDrawable getSelectorNormal() {
        // For an unselected chip, the state_selected entry shows the pressed colours with the
        // selected border, and any other state shows the normal look. The WILD_CARD entry goes
        // last because StateListDrawable uses the first entry whose state matches.
        final StateListDrawable d = new StateListDrawable();

        GradientDrawable gradientDrawablePressed = new GradientDrawable();
        gradientDrawablePressed.setColor(mLayoutBackgroundColorPressed);
        gradientDrawablePressed.setCornerRadius(mRadius);
        gradientDrawablePressed.setStroke(borderWidth, selectedBorderColor);
        d.addState(new int[]{android.R.attr.state_selected}, gradientDrawablePressed);

        GradientDrawable gradientDrawableNormal = new GradientDrawable();
        gradientDrawableNormal.setColor(mLayoutBackgroundColorNormal);
        gradientDrawableNormal.setCornerRadius(mRadius);
        gradientDrawableNormal.setStroke(borderWidth, borderColor);
        d.addState(StateSet.WILD_CARD, gradientDrawableNormal);

        return d;
    }

    public void setSelectedTextColor(int mSelectedTextColor) {
        this.mSelectedTextColor = mSelectedTextColor;
    }

    /**
     * set selector selected when is selected = true
     */
    @SuppressWarnings("deprecation")
    private StateListDrawable getSelectorSelected() {
        // Mirror of getSelectorNormal. By default the chip shows the pressed background and the
        // selected border, while state_selected falls back to the normal look.
        final StateListDrawable d = new StateListDrawable();

        GradientDrawable gradientDrawablePressed = new GradientDrawable();
        gradientDrawablePressed.setColor(mLayoutBackgroundColorNormal);
        gradientDrawablePressed.setCornerRadius(mRadius);
        gradientDrawablePressed.setStroke(borderWidth, borderColor);

        d.addState(new int[]{android.R.attr.state_selected}, gradientDrawablePressed);

        GradientDrawable gradientDrawableNormal = new GradientDrawable();
        gradientDrawableNormal.setColor(mLayoutBackgroundColorPressed);
        gradientDrawableNormal.setCornerRadius(mRadius);
        gradientDrawableNormal.setStroke(borderWidth, selectedBorderColor);

        d.addState(StateSet.WILD_CARD, gradientDrawableNormal);
        return d;
    }

    /**
     * getter function of items
     */
    public List<DMXItem> getItems() {
        return mItems;
    }

    public void setItems(List<DMXItem> items) {
        // Keeps the caller's list by reference and redraws. Before the first layout, drawItemView
        // returns early and the list is drawn on the first layout pass.
        this.mItems = items;
        drawItemView();
    }

    /**
     * clear all data
     */
    public void clearItems() {
        // Empties the list in place, which also empties a list passed to setItems. The rows stay
        // on screen until drawItemView runs.
        mItems.clear();
    }

    /**
     * clear the checked data
     */
    public void clearCheckedItems() {
        // This also unlocks taps, since the click handler only acts while this map is empty.
        mCheckedItems.clear();
    }

    /**
     * set the vertical margin
     */
    public void setItemVerticalMargin(int margin) {
        // Takes dp and stores pixels, unlike the padding setters, which store raw pixels.
        this.mItemVerticalMargin = DMXUtils.dpToPx(margin);
    }

    /**
     * set horizontal margin
     */
    public void setItemHorizontalMargin(int margin) {
        this.mItemHorizontalMargin = DMXUtils.dpToPx(margin);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Chooses setBackground on API 16 and up, and setBackgroundDrawable below that.
     */
    private boolean isJellyBeanAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

}
