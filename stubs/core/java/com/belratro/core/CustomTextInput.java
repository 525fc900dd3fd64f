// Stand-in for the maker's com.belratro.core library (not to be had): its text field, an edit text
// wrapped in a layout. Listeners, focus and taps go to the edit text; an Enter key reaches the
// editor-action listener with actionId KeyEvent.KEYCODE_ENTER.
package com.belratro.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CustomTextInput extends FrameLayout {
    private final EditText editText;
    private TextView.OnEditorActionListener editorActionListener;
    private OnKeyListener keyListener;

    public CustomTextInput(Context context) {
        this(context, null);
    }

    public CustomTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
        editText.setHint(attributes.getText(0));
        attributes.recycle();
        editText.setOnKeyListener((view, keyCode, event) -> {
            if (keyListener != null && keyListener.onKey(this, keyCode, event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
                    && editorActionListener != null) {
                return editorActionListener.onEditorAction(editText, KeyEvent.KEYCODE_ENTER, event);
            }
            return false;
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editorActionListener = listener;
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        editText.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (editText != null) editText.setClickable(clickable);
    }

    @Override
    public void setFocusable(boolean focusable) {
        if (editText != null) editText.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if (editText != null) editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return editText.requestFocus(direction, previouslyFocusedRect);
    }
}
