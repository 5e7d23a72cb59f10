/*
 * An AutoCompleteTextView that never replaces its text when a suggestion is picked, and can switch
 * its adapter's dropdown list on or off.
 */
package com.branezo.inky_secure.msg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class TokenAutoComplete extends AutoCompleteTextView {

    public TokenAutoComplete(Context context) {
        super(context);
    }

    public TokenAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void replaceText(CharSequence text) {
    }

    /**
     * An AutoCompleteListAdapter must be set first; the cast and call fail otherwise.
     */
    public void setDropdownListEnabled(boolean enabled){
        AutoCompleteListAdapter adapter = (AutoCompleteListAdapter)this.getAdapter();
        adapter.setEnabled(enabled);
    }
}
