/*
 * An edit text that copies its text into a field on every change and, when linked to a
 * TextInputLayout, clears that layout's error once the user edits. Callers must call
 * setAddTextChangedListener first; until then, and until the first edit, getValue returns null.
 */
package com.galdera.filo.activity.utility.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class EditTextWidget extends AppCompatEditText {

    private TextInputLayout parent;
    /**
     * Only the watcher updates this, so text that was set before the watcher was added, or that
     * never changes, is not captured.
     */
    String currentText;

    public EditTextWidget(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        setError(null);
    }

    public EditTextWidget(Context context) {
        super(context);
        setError(null);
    }

    public EditTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setError(null);
    }

    /**
     * Returns false for null and for "", and true for anything else, including "  ".
     */
    public boolean checkNotNullorEmpty(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public String getValue() {

        return currentText;
    }

    /**
     * Each call adds another watcher; calling it twice runs both watchers on every change.
     */
    public void setAddTextChangedListener(){

        EditTextWidget.this.addTextChangedList();

    }
    /**
     * The layout is stored before the watcher is added so that the very first change can already
     * clear its error.
     */
    public void setAddTextChangedListener(TextInputLayout parent){

        EditTextWidget.this.setTextInputLayout(parent);
        EditTextWidget.this.addTextChangedList();
    }



    private void addTextChangedList() {

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (parent != null) {
                    // Checks for both a null and an empty message before clearing, and also
                    // disables error display so the layout removes its error view.
                    if (parent.getError() != null) {
                        if (parent.getError().length() > 0) {
                            parent.setError(null);
                            parent.setErrorEnabled(false);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    public void setTextInputLayout(TextInputLayout parent) {
        this.parent = parent;

    }
}
