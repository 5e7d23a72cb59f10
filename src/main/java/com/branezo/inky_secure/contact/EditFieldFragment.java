/*
 * A fragment that shows one titled contact field, either as read-only text with tappable links or
 * as an edit box. Values come in through bind, setTitle or setValue, and onCreateView copies them
 * into the views and picks the keyboard from the ContactType. The save icon toggles edit mode
 * through toggleEditing, which reports back to the FieldListener with onSave or onEmpty. The
 * cancel icon leaves edit mode without saving, and the edit icon reports onEmpty directly. When
 * allowEmpty is set, the end of a custom transition animation also toggles edit mode unless the
 * fragment is paused.
 */
package com.branezo.inky_secure.contact;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.R;

public class EditFieldFragment extends Fragment {
    private String value;
    private String title;
    /**
     * Current mode; it starts false, so the first toggle opens the editor.
     */
    private boolean editing;
    private ContactType type;
    private TextView valueView;
    private EditText editView;
    private TextView titleView;
    /**
     * Must be set through bind before any icon is tapped or an edit ends, because every report
     * goes through it.
     */
    FieldListener listener;
    private ImageView editIcon;
    private ImageView saveIcon;
    private ImageView cancelIcon;
    /**
     * True between onPause and onResume; the animation-end handler checks it so no toggle happens
     * while paused.
     */
    boolean paused;
    /**
     * When true, leaving edit mode with an empty box reports onEmpty instead of saving, and
     * animation ends toggle edit mode.
     */
    boolean allowEmpty;

    /**
     * Flips the mode and swaps the icons: the save icon shows a save image while editing and an
     * edit image otherwise, and the cancel icon is visible only while editing. Leaving with an
     * empty box and allowEmpty set reports onEmpty and skips both saving and hiding the keyboard.
     * Otherwise save=true copies the box into the shown text and calls onSave with the title and
     * value, and save=false (cancel) keeps the old text.
     */
    private void toggleEditing(boolean save) {
        editing = !editing;
        saveIcon.setImageResource(editing ? R.drawable.ic_menu_save :
        R.drawable.ic_edit);
        cancelIcon.setVisibility(editing ? View.VISIBLE : View.GONE);
        editIcon.setVisibility(editing ? View.GONE : View.VISIBLE);
        valueView.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
        editView.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(!editing) {
            if(allowEmpty && editView.getText().length()==0) {
                listener.onEmpty(this);
            } else {
                if(save) {
                    valueView.setText(editView.getText().toString());
                    listener.onSave(this, titleView.getText().toString(), valueView.getText().toString());
                    valueView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
            }
        } else {
            // The editor is seeded from the displayed text, which setValue and earlier saves keep
            // current, so every edit starts from what the user sees.
            editView.setText(valueView.getText());
            editView.requestFocusFromTouch();
            imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
       }
    }

    /**
     * Only stores values; views are not refreshed, so later calls don't change an existing view
     * (setTitle and setValue do).
     */
    public void bind(ContactType type, String title, String value, boolean allowEmpty, FieldListener listener) {
        this.type=type;
        this.title=title;
        this.value=value;
        this.listener = listener;
        this.allowEmpty=allowEmpty;
    }

    public void setTitle(String title) {
        this.title=title;
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Before onCreateView (a row added but not yet shown) only the value is stored; onCreateView
     * shows it.
     */
    public void setValue(String value) {
        this.value=value;
        if (valueView == null) return;
        valueView.setText(value);
        valueView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no custom animation was requested, so the default behaviour
        // applies.
        if (nextAnim== 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

        final Animation cur = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (cur == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
        cur.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
               // Runs for any custom animation this fragment plays, whether entering or leaving.
               // From view mode, toggleEditing(false) opens the editor.
               if (allowEmpty && !paused) toggleEditing(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return cur;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment manager adds
        // the returned view.
        View rootView = inflater.inflate(R.layout.fragment_edit_field, null);

        titleView = (TextView)rootView.findViewById(R.id.status_task_field);
        titleView.setText(title);

        valueView = (TextView)rootView.findViewById(R.id.status_value_field);
        valueView.setText(value);
        valueView.setMovementMethod(LinkMovementMethod.getInstance());

        editView = (EditText)rootView.findViewById(R.id.status_edit_field);
        editView.setText(value);
        // Email and phone fields get matching keyboards, and phone fields also get live number
        // formatting; other types keep the layout's input type.
        if (type== ContactType.EMAIL) {
            editView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            editView.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        } else if (type== ContactType.PHONE) {
            editView.setInputType(InputType.TYPE_CLASS_PHONE);
            editView.setRawInputType(InputType.TYPE_CLASS_PHONE);
            editView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        editIcon = (ImageView)rootView.findViewById(R.id.btn_edit);
        editIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not toggle editing; it only reports onEmpty for this field and leaves the
                // rest to the listener.
                listener.onEmpty(EditFieldFragment.this);
            }
        });
        saveIcon = (ImageView)rootView.findViewById(R.id.btn_save);
        saveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditing(true);
            }
        });
        // This icon cancels: toggleEditing(false) leaves edit mode without copying the box into
        // the shown value.
        cancelIcon = (ImageView)rootView.findViewById(R.id.btn_update);
        cancelIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused=true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused=false;
    }
}
