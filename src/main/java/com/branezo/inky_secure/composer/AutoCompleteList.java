/*
 * Auto-complete text field whose suggestion picks never overwrite the typed text, plus a switch
 * for the suggestion filter.
 */
package com.branezo.inky_secure.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteList extends AutoCompleteTextView {

  public AutoCompleteList(Context context) {
    super(context);
  }

  public AutoCompleteList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoCompleteList(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Left empty so choosing a suggestion leaves the field's text as typed.
   */
  @Override
  protected void replaceText(CharSequence text) {
    // do nothing.
  }

  public void setDropdownListEnabled (boolean enabled)
  {
    // Assumes the adapter is a SuggestionAdapter; any other adapter throws ClassCastException.
    SuggestionAdapter adp = (SuggestionAdapter) getAdapter();
    adp.setFilterEnabled (enabled);
  }
}
