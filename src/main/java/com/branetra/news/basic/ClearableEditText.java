/*
 * Text field with a clear button, built by inflating clearable_edit_text into this view.
 * initViews, declared by the base class, binds the inner EditText and ImageView to the inherited
 * fields and wires the button to empty the text.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.branetra.news.R;

public class ClearableEditText extends BaseClearableEditText
{
    public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ClearableEditText(Context context)
    {
        super(context);
    }

    @Override
    void initViews()
    {
        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as root with attachToRoot true adds the inflated views as children of this
        // view, which is why the findViewById calls below find them.
        mInflater.inflate(R.layout.clearable_edit_text, this, true);

        mEditText = (EditText)findViewById(R.id.clearable_edit);
        mButtonClear = (ImageView)findViewById(R.id.clearable_button_clear);
        mButtonClear.setVisibility(View.INVISIBLE);
        mButtonClear.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the content is replaced by an empty string; the field itself and its focus
                // stay as they are.
                mEditText.setText("");
            }
        });

        showHideClearButton();
        mKeyboardIsOpen.set(true);

    }
}
