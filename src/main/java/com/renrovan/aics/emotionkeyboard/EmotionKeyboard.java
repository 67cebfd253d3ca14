/*
 * Switches the bottom area between an emoji panel and the soft keyboard for one EditText. with
 * creates the helper, the setters and bind methods wire up views and listeners, and build hides
 * the panel. Every view must be set before the first click, touch or back press, since the
 * listeners use them directly. The panel's visibility is the only state the switching logic reads.
 */
package com.renrovan.aics.emotionkeyboard;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 表情面板与软键盘的切换：点表情按钮在面板和键盘之间切换，点输入框收起面板，返回键先收起面板
 */
public class EmotionKeyboard {
    private final Activity activity;
    private final InputMethodManager inputManager;
    private View emotionView;
    private View contentView;
    private EditText editText;
    private int navigationBarHeight;

    private EmotionKeyboard(Activity activity) {
        this.activity = activity;
        this.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static EmotionKeyboard with(Activity activity) {
        return new EmotionKeyboard(activity);
    }

    public EmotionKeyboard setEmotionView(View emotionView) {
        this.emotionView = emotionView;
        return this;
    }

    public EmotionKeyboard bindToContent(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public EmotionKeyboard bindToEditText(EditText editText) {
        this.editText = editText;
        // Focus is requested at bind time, so the field already holds focus when the keyboard is
        // later asked to show.
        editText.requestFocus();
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && emotionView.isShown()) {
                hideEmotionLayout(true);
            }
            // Returning false lets the EditText still handle the touch, so cursor placement and
            // its own keyboard handling go on as usual.
            return false;
        });
        return this;
    }

    public EmotionKeyboard bindToEmotionButton(View emotionButton) {
        emotionButton.setOnClickListener(v -> {
            if (emotionView.isShown()) {
                hideEmotionLayout(true);
            } else {
                showEmotionLayout();
            }
        });
        return this;
    }

    public EmotionKeyboard setNavigationBarHeight(int navigationBarHeight) {
        this.navigationBarHeight = navigationBarHeight;
        return this;
    }

    public EmotionKeyboard build() {
        emotionView.setVisibility(View.GONE);
        return this;
    }

    /**
     * 面板展开时收起面板并返回 true，返回键不再继续处理
     */
    public boolean interceptBackPress() {
        if (emotionView.isShown()) {
            hideEmotionLayout(false);
            return true;
        }
        return false;
    }

    private void showEmotionLayout() {
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Bottom padding equals navigationBarHeight, which stays 0 unless setNavigationBarHeight
        // was called.
        emotionView.setPadding(0, 0, 0, navigationBarHeight);
        emotionView.setVisibility(View.VISIBLE);
        // Asks the content view to lay out again now that the panel's visibility has changed.
        contentView.requestLayout();
    }

    /**
     * showSoftInput is true for taps on the field or the emoji button, and false for the back key,
     * which closes the panel without opening the keyboard.
     */
    private void hideEmotionLayout(boolean showSoftInput) {
        emotionView.setVisibility(View.GONE);
        contentView.requestLayout();
        if (showSoftInput) {
            editText.requestFocus();
            inputManager.showSoftInput(editText, 0);
        }
    }
}
