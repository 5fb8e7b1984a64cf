/*
 * A text field with a clear button that is shown only while the field has text, and that turns the
 * keyboard's Done action and the back key into callbacks on an OnActionListener. A subclass
 * supplies the views in initViews, and each constructor calls it. mKeyboardIsOpen follows the
 * field's focus and makes hideKeyboard act at most once per open keyboard. The editor, key and
 * focus listeners are installed only when setOnActionListener is called, so before that Done, back
 * and focus changes are not handled here.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseClearableEditText extends RelativeLayout
{
    protected LayoutInflater mInflater   = null;
    protected EditText mEditText;
    protected ImageView mButtonClear;

    protected OnActionListener mOnActionListener;
    /**
     * Set from the focus listener and cleared by hideKeyboard; hideKeyboard uses it to report
     * whether it actually closed the keyboard.
     */
    protected AtomicBoolean mKeyboardIsOpen = new AtomicBoolean(false);

    public interface OnActionListener
    {
        public void done();
        public void canceled(boolean closedKeyboard);
    }

    public BaseClearableEditText(Context context)
    {
        super(context);
        // initViews runs inside the superclass constructor, so a subclass's own instance field
        // initializers have not run yet when it is called.
        initViews();
    }

    public BaseClearableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public BaseClearableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    /***********
     * Initialize views
     */
    abstract void initViews();
    
    /**
     * Set visibility of clear field button.
     */
    void showHideClearButton()
    {
        // Each call adds one more watcher, because addTextChangedListener adds to the watchers
        // already there.
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Deleting the last character brings the length to 0 and hides the button; typing
                // one character shows it again.
                if (s.length() > 0)
                {
                    mButtonClear.setVisibility(View.VISIBLE);
                }
                else
                {
                    mButtonClear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * @param val sets whether or not the clear button will be visible
     */
    public void setClearButtonVisible(boolean val)
    {
        mButtonClear.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    public Editable getText()
    {
        return mEditText.getText();
    }
    
    /**
     * @param text sets the text inside the edittext
     */
    public void setText(String text)
    {
        mEditText.setText(text);
    }

    /**
     * @return the edittext view inside this container
     */
    public EditText getEditText()
    {
        return mEditText;
    }

    /**
     * Hide keyboard after </br>
     * Done button was pressed
     */
    public boolean hideKeyboard()
    {
        /**
         * @note otherwise we have glich - when done key is pressed - two times event
         */
        if (!mKeyboardIsOpen.get())
            return false;

        // Reached only when the flag says the keyboard is open, so a second Done event for the
        // same key press returns false without hiding again.
        InputMethodManager keyboard = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        mKeyboardIsOpen.set(false);

        return true;
    }

    /***********
     * Clear edit field
     */
    public void clear()
    {
        mEditText.setText("");
        // Setting the text to empty already fires any installed watcher; the explicit call also
        // hides the button when no watcher was added.
        mButtonClear.setVisibility(View.INVISIBLE);
    }

    /**
     * Set listeners
     */
    public void setListeners()
    {
        // Done button pressed listener
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // The listener is told about Done whether or not the keyboard was still open.
                    hideKeyboard();
                    if (mOnActionListener != null)
                        mOnActionListener.done();
                    return true;
                }
                return false;
            }
        });
        // Back button pressed listener
        mEditText.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {

                // The key action is not checked, so the down and up events of one back press both
                // get here; the first hides the keyboard and reports true, the second reports
                // false.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    boolean keybHidden = hideKeyboard();
                    if (mOnActionListener != null)
                        mOnActionListener.canceled(keybHidden);
                    return true;
                }

                return false;
            }
        });
        // Track keyboard state and refresh clear button when the field gains focus
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Gaining focus marks the keyboard open and refreshes the clear button from the
                // current text, which may have been set while the field had no focus.
                mKeyboardIsOpen.set(hasFocus);
                if (hasFocus)
                {
                    mButtonClear.setVisibility(TextUtils.isEmpty(mEditText.getText()) ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
    }

    public void setOnActionListener(OnActionListener onActionListener)
    {
        mOnActionListener = onActionListener;
        // The set* calls inside replace the previous editor, key and focus listeners, so calling
        // this again does not stack them.
        setListeners();
    }
}
