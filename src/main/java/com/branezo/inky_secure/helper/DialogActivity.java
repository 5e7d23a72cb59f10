/*
 * Shows a dialog screen configured entirely by Intent extras: title, message, buttons, a "don't
 * show" checkbox, a plain or password editor and an HTML web editor. The static show methods write
 * these extras and onCreate reads them. onCreate ends by setting RESULT_CANCELED, which any exit
 * without a button press returns. A button press goes through handleSelection, which, when the web
 * editor is active, first fetches its HTML asynchronously. finishWithResult then returns RESULT_OK
 * with the button choice, the checkbox state, both editors' text and any sidecar Bundle.
 */
package com.branezo.inky_secure.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

public class DialogActivity extends AppCompatActivity {

    /**
     * Its checked state is returned by finishWithResult whether or not the checkbox row was made
     * visible.
     */
    private CheckBox dontShowBox;
    /**
     * Set only when the WebViewText extra is present. It makes handleSelection wait for the web
     * editor's HTML before finishing.
     */
    private boolean webEditorActive;
    /**
     * Copied from the SidecarData extra and returned unchanged with both the canceled and the OK
     * result, so the caller gets back the Bundle it passed.
     */
    private Bundle sidecarData;
    /**
     * Holds the web editor's initial HTML, then the edited HTML once editorListener runs, which is
     * returned as WebEditorText. It stays null when no web editor was requested.
     */
    String webText;
    EditText editor;
    WebViewEditor webEditor;
    /**
     * Remembers "Positive" or "Negative" while the HTML request is in flight, so the later
     * callback can finish with the right choice.
     */
    String pendingSelection;
    private View webContainer;
    /**
     * Only the HTML result is used. Finishing goes through runOnUiThread, so it happens on the UI
     * thread whichever thread delivers the callback.
     */
    ResultCallback editorListener = new ResultCallback() {
        @Override
        public void onResult(String result, String name, boolean isDraft, boolean allowOverwrite) {
            webText = result;
            DialogActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(pendingSelection);
                }
            });
        }
    };
    /**
     * Fills the loaded editor page with webText. onCreate assigns webText before calling
     * loadEditor, so the initial text is in place before this can run.
     */
    CompletionCallback pageLoadedListener = new CompletionCallback() {
        @Override
        public void onComplete() {
            webEditor.setInnerHtml(webText);
            webEditor.requestFocusFromTouch();
        }
    };

    /**
     * Opens the dialog with a masked text editor, stores the third string under SubContent, and
     * uses the app's cancel and default labels for the buttons. With a non-null fragment the
     * dialog is started through that fragment, so the result reaches the fragment's
     * onActivityResult instead of the activity's; every show method launches this way.
     */
    public static void showPasswordDialog(Activity activity, Fragment fragment, int requestCode, String title, String message, String oldPassword) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", oldPassword);
        intent.putExtra("NegButtonText", activity.getString(R.string.action_dialog_cancel));
        intent.putExtra("PosButtonText", activity.getString(R.string.action_default));
        intent.putExtra("ShowEditor", true);
        // onCreate checks only that PasswordEditor is present, never its value.
        intent.putExtra("PasswordEditor", true);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Works like showOptionsDialog, but marks details from boldStart to boldEnd as bold and dark
     * red. For example, "Delete 3 files" with 7 and 8 highlights "3". The range must keep 0 ≤
     * boldStart ≤ boldEnd ≤ details.length(). Otherwise setSpan throws, and onCreate's catch skips
     * the remaining setup.
     */
    public static void showBoldSubContentDialog(Activity activity, Fragment fragment, int requestCode, String title, String message, String details,
                                                int boldStart, int boldEnd, String posButtonText, String negButtonText, boolean showCheckBox, boolean showEditor) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", details);
        intent.putExtra("SubContentBoldStart", boldStart);
        intent.putExtra("SubContentBoldEnd", boldEnd);
        intent.putExtra("NegButtonText", negButtonText);
        intent.putExtra("PosButtonText", posButtonText);
        intent.putExtra("EnableDontShowBox", showCheckBox);
        intent.putExtra("ShowEditor", showEditor);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * textToEdit is added only when non-null and prefills the plain editor. It takes effect only
     * when showEditor is true, because onCreate reads EditorText inside the ShowEditor branch.
     */
    public static void showEditorDialog(Activity activity, Fragment fragment, int requestCode, String title, String message, String details, String posButtonText, String negButtonText, String textToEdit, boolean showCheckBox, boolean showEditor) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", details);
        intent.putExtra("NegButtonText", negButtonText);
        intent.putExtra("PosButtonText", posButtonText);
        intent.putExtra("EnableDontShowBox", showCheckBox);
        intent.putExtra("ShowEditor", showEditor);
        if (textToEdit != null) {
            intent.putExtra("EditorText", textToEdit);
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The basic form. Either button is hidden by a null or empty label, and the checkbox and plain
     * editor are each shown only when their flag is true.
     */
    public static void showOptionsDialog(Activity activity, Fragment fragment, int requestCode, String title, String message, String details, String posButtonText, String negButtonText, boolean showCheckBox, boolean showEditor) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", details);
        intent.putExtra("NegButtonText", negButtonText);
        intent.putExtra("PosButtonText", posButtonText);
        intent.putExtra("EnableDontShowBox", showCheckBox);
        intent.putExtra("ShowEditor", showEditor);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * sidecarData comes back under SidecarData whichever way the dialog closes, with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static void showDialogWithSidecar(Activity activity, Fragment fragment, int requestCode, String title, String message, String details, String posButtonText, String negButtonText, boolean showCheckBox, boolean showEditor, Bundle sidecarData) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", details);
        intent.putExtra("NegButtonText", negButtonText);
        intent.putExtra("PosButtonText", posButtonText);
        intent.putExtra("EnableDontShowBox", showCheckBox);
        intent.putExtra("ShowEditor", showEditor);
        intent.putExtra("SidecarData", sidecarData);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * checkboxText replaces the checkbox label only when showCheckBox is true, because onCreate
     * reads DontShowText inside the EnableDontShowBox branch.
     */
    public static void showDialogWithDontShowText(Activity activity, Fragment fragment, int requestCode, String title, String message, String details, String posButtonText, String negButtonText, boolean showCheckBox, boolean showEditor, String checkboxText) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", details);
        intent.putExtra("NegButtonText", negButtonText);
        intent.putExtra("PosButtonText", posButtonText);
        intent.putExtra("EnableDontShowBox", showCheckBox);
        intent.putExtra("ShowEditor", showEditor);
        intent.putExtra("DontShowText", checkboxText);
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * DisableAutoSuggestions is added only when isDomainOnly is true. onCreate then switches the
     * editor to a no-suggestions text input type, which matters only when showEditor is true.
     */
    public static void showDialogWithSuggestionsOption(Activity activity, Fragment fragment, int requestCode, String title, String message, String details, String posButtonText, String negButtonText, boolean showCheckBox, boolean showEditor, boolean isDomainOnly) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", message);
        intent.putExtra("SubContent", details);
        intent.putExtra("NegButtonText", negButtonText);
        intent.putExtra("PosButtonText", posButtonText);
        intent.putExtra("EnableDontShowBox", showCheckBox);
        intent.putExtra("ShowEditor", showEditor);
        if (isDomainOnly) {
            intent.putExtra("DisableAutoSuggestions", true);
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Opens the HTML web editor instead of the plain one. No ShowEditor extra is set, and the
     * presence of WebViewText alone turns the web editor on. A null editorText becomes an empty
     * string in onCreate.
     */
    public static void showWebViewDialog(Activity activity, Fragment fragment, int requestCode, String title, String subtitle, String editorText) {
        Intent intent = new Intent(activity, DialogActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Content", subtitle);
        intent.putExtra("WebViewText", editorText);
        intent.putExtra("NegButtonText", activity.getString(R.string.action_dialog_cancel));
        intent.putExtra("PosButtonText", activity.getString(R.string.action_default));
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The result is always RESULT_OK, with Selection set to the pressed button's name. Callers
     * receive Checkbox and EditText even when those views stayed hidden, and WebEditorText is null
     * when no web editor was requested.
     */
    private void finishWithResult(String selection) {
        Intent intent = new Intent();
        intent.putExtra("Selection", selection);
        intent.putExtra("Checkbox", dontShowBox.isChecked());
        intent.putExtra("EditText", editor.getText().toString());
        intent.putExtra("WebEditorText", webText);
        if (sidecarData != null) {
            intent.putExtra("SidecarData", sidecarData);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Both buttons funnel through here, so every click returns the same set of extras.
     */
    private void handleSelection(String selection) {
        if (webEditorActive) {
            // The web editor's HTML is fetched first; the result is delivered once it arrives
            pendingSelection = selection;
            webEditor.requestHtml(editorListener, true, true);
        } else {
            finishWithResult(selection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before content is set, so it comes ahead of
        // super.onCreate and setContentView. It removes the window title bar from the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.activity_dialog);

        // An exception during setup is only logged. Views configured before it keep their
        // settings, the rest of the setup is skipped, and the canceled result after the try is
        // still set.
        try {
            TextView tView = (TextView) findViewById(R.id.dialog_title);
            TextView subtitleView = (TextView) findViewById(R.id.dialog_subtitle);
            final Button posButton = (Button) findViewById(R.id.dialog_positive);
            final Button negButton = (Button) findViewById(R.id.dialog_negative);
            RelativeLayout dontShowContainer = (RelativeLayout) findViewById(R.id.dont_show_container);
            RelativeLayout editorContainer = (RelativeLayout) findViewById(R.id.editor_container);
            editor = (EditText) findViewById(R.id.dialog_editor);
            webEditor = (WebViewEditor) findViewById(R.id.webEditText);
            webContainer = findViewById(R.id.webContainer);
            dontShowBox = (CheckBox) findViewById(R.id.dont_show_box);
            TextView dontShowText = (TextView) findViewById(R.id.dont_show_text);

            tView.setText(intent.getStringExtra("Title"));
            subtitleView.setText(intent.getStringExtra("Content"));

            // A button gets its upper-cased label and click listener only when the label is
            // non-null and non-empty. A null or empty label leaves that button as the layout
            // defines it, with no listener.
            if (intent.hasExtra("PosButtonText")) {
                String buttonText = intent.getStringExtra("PosButtonText");
                if (buttonText != null && !buttonText.isEmpty()) {
                    posButton.setText(intent.getStringExtra("PosButtonText").toUpperCase());
                    posButton.setVisibility(View.VISIBLE);
                    posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleSelection("Positive");
                        }
                    });
                }
            }
            if (intent.hasExtra("NegButtonText")) {
                String buttonText = intent.getStringExtra("NegButtonText");
                if (buttonText != null && !buttonText.isEmpty()) {
                    negButton.setText(intent.getStringExtra("NegButtonText").toUpperCase());
                    negButton.setVisibility(View.VISIBLE);
                    negButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleSelection("Negative");
                        }
                    });
                }
            }

            // The checkbox row appears only when the flag is true, and its custom label is applied
            // only inside this branch.
            if (intent.hasExtra("EnableDontShowBox")) {
                if (intent.getBooleanExtra("EnableDontShowBox", false)) {
                    dontShowContainer.setVisibility(View.VISIBLE);
                    if (intent.hasExtra("DontShowText")) {
                        dontShowText.setText(intent.getStringExtra("DontShowText"));
                    }
                }
            }

            if (intent.hasExtra("ShowEditor")) {
                if (intent.getBooleanExtra("ShowEditor", false)) {
                    editorContainer.setVisibility(View.VISIBLE);
                    editor.setVisibility(View.VISIBLE);
                    // Only the presence of PasswordEditor is checked. The input type set here is
                    // replaced if DisableAutoSuggestions is true below, because the later
                    // setInputType call wins.
                    if (intent.hasExtra("PasswordEditor")) {
                        editor.setTransformationMethod(new PasswordTransformationMethod());
                        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    if (intent.hasExtra("EditorText")) {
                        editor.setText(intent.getStringExtra("EditorText"));
                    }
                    if (intent.hasExtra("DisableAutoSuggestions")) {
                        if (intent.getBooleanExtra("DisableAutoSuggestions", false)) {
                            editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        }
                    }
                    // Posted to the main looper with a 300 ms delay, so focusing and showing the
                    // soft keyboard happen after onCreate has returned.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editor.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(editor, 0);
                        }
                    }, 300);
                }
            }

            if (intent.hasExtra("SubContent")) {
                String subContent = intent.getStringExtra("SubContent");
                if (subContent != null && !subContent.isEmpty()) {
                    SpannableString spannableString = new SpannableString(subContent);
                    // Highlighting needs both extras. The getIntExtra fallbacks, 0 and the text
                    // length, apply only if a stored value isn't an int.
                    if (intent.hasExtra("SubContentBoldStart") && intent.hasExtra("SubContentBoldEnd")) {
                        int start = intent.getIntExtra("SubContentBoldStart", 0);
                        int end = intent.getIntExtra("SubContentBoldEnd", subContent.length());
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.md_red_800)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    TextView subTitleView = (TextView) findViewById(R.id.dialog_msg);
                    subTitleView.setText(spannableString);
                    subTitleView.setVisibility(View.VISIBLE);
                }
            }

            // The presence of WebViewText alone enables the web editor, regardless of ShowEditor.
            // webText is assigned before loadEditor so pageLoadedListener can insert it.
            if (intent.hasExtra("WebViewText")) {
                webText = intent.getStringExtra("WebViewText");
                if (webText == null) {
                    webText = "";
                }
                webEditor.editorUrl = "file:///android_res/raw/editor_centered.html";
                webEditor.setPageLoadedListener(pageLoadedListener);
                webEditor.loadEditor();

                editorContainer.setVisibility(View.VISIBLE);
                webEditor.setVisibility(View.VISIBLE);
                webContainer.setVisibility(View.VISIBLE);
                // From here on, both buttons route through the asynchronous HTML request in
                // handleSelection.
                webEditorActive = true;

                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webEditor.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(webEditor, 0);
                    }
                }, 300);
            }

            // This is the last setup step, so an exception earlier in the try leaves sidecarData
            // null, and then neither result carries SidecarData.
            if (intent.hasExtra("SidecarData")) {
                sidecarData = intent.getBundleExtra("SidecarData");
            }
        } catch (Exception e) {
            Log.e("DialogActivity::onCreate", e.toString());
        }
        // This default result stands until finishWithResult replaces it. Back navigation or any
        // other finish returns RESULT_CANCELED, carrying only the sidecar Bundle when one was
        // read.
        Intent result = new Intent();
        if (sidecarData != null) {
            result.putExtra("SidecarData", sidecarData);
        }
        setResult(Activity.RESULT_CANCELED, result);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counted while this dialog is visible and uncounted in onStop, which also lets the next
        // alert show.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        // Runs whenever the dialog leaves the screen, including when another activity covers it,
        // so each decrement pairs with the increment in onStart.
        super.onStop();
        InboxPage.decrementOverlayDepth();
        AppHelper.dialogShowing = false;
    }
}
