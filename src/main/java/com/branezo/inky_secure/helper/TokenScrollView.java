/*
 * Lays out string tokens as inflated chip views, wrapped into horizontal rows inside one vertical
 * container, optionally followed by an auto-complete text field in the leftover space. The tokens
 * list is the source of truth. Adding or removing a token, toggling formatting, showing
 * auto-complete or gaining a first nonzero width triggers relayout, which tears down the container
 * and re-inserts each token in order, recording its row and column. Each insert measures with
 * unspecified specs and wraps when the last row's measured width plus the new view exceeds the
 * view's width. Token clicks and taps on the view go to a ProgressListener, and token set changes
 * go to a StatusListener.
 */
package com.branezo.inky_secure.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.composer.AutoCompleteList;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TokenScrollView extends ScrollView {

    /**
     * When true, formatLabel rewrites search-style tokens into readable labels; it is the only
     * field kept in the saved instance state.
     */
    private boolean formatLabels = true;
    private AutoCompleteList autoCompleteView;
    /**
     * Gets onFailure with the raw token when a token body is clicked, onSuccess when its close
     * view is clicked, and onDone when the view itself is tapped.
     */
    ProgressListener clickListener;
    /**
     * Gets onSuccess after a token is added, onFailure after one is removed, and onDone after
     * clearTokens.
     */
    private StatusListener changeListener;
    /**
     * Ordered token strings without duplicates; relayout rebuilds every token view from this list.
     */
    private ArrayList<String> tokens = new ArrayList<>();
    /**
     * Maps each placed token to its row (first) and column (second) in rowContainer so removeToken
     * can find its view; refilled by each relayout that has a width.
     */
    private LinkedHashMap<String, IntPair> tokenPositions = new LinkedHashMap<>();
    /**
     * The single child of this ScrollView, a vertical stack of horizontal rows; null until a token
     * or the auto-complete field is placed.
     */
    private LinearLayout rowContainer;
    /**
     * Set by showAutoComplete; while true, each relayout appends the auto-complete field after the
     * tokens.
     */
    private boolean autoCompleteAttached;
    /**
     * Starts at -1 so the increment before each placement gives the first view in a row column 0.
     */
    private int columnIndex = -1;
    private int rowIndex;
    /**
     * Layout inflated for each token; it must contain a TextView with id name and a view with id
     * close, which insertTokenView looks up.
     */
    private int tokenResId;
    /**
     * Stays true from ACTION_DOWN until the pointer moves too far or the hold lasts too long.
     */
    private boolean tapPending;
    private float downX;
    private float downY;

    {
        // default token layout
        tokenResId = R.layout.token_view;
    }

    public TokenScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TokenScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TokenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenScrollView(Context context) {
        super(context);
    }

    /**
     * Rebuilds the whole token layout from tokens, so recorded rows and columns match the current
     * list and the current width.
     */
    final void relayout() {
        if (rowContainer != null) {
            // The auto-complete field is detached first because a view that still has a parent
            // cannot be added to a new row later.
            if (autoCompleteView != null) {
                ViewParent vp = autoCompleteView.getParent();
                if (vp != null) {
                    ((ViewGroup) vp).removeView(autoCompleteView);
                }
            }
            removeView(rowContainer);
            rowContainer = null;
        }
        // Counters restart so recorded positions match the child indexes of the rebuilt container.
        columnIndex = -1;
        rowIndex = 0;
        // While the width is 0, no token is placed and the rebuild is retried once the view has a
        // width (onSizeChanged); retrying every frame would never end while the view is GONE.
        if (getWidth() != 0) {
            tokenPositions.clear();
            for (String token : tokens) {
                insertTokenView(token);
            }
            if (autoCompleteAttached) {
                // Converts 120 dp to pixels as the least room the field needs to stay on the last
                // row; at density 2.0 this is 240 px.
                int autoCompleteDefaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, getContext().getResources().getDisplayMetrics());
                placeAutoComplete(autoCompleteDefaultSize);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first change from zero width, such as the view turning visible from GONE,
        // triggers a rebuild; later width changes keep the existing rows. Posting runs relayout
        // after the current layout pass instead of inside it.
        if (oldw == 0 && w != 0) {
            // not laid out before, so try again now that the view has a width
            post(new Runnable() {
                @Override
                public void run() {
                    relayout();
                }
            });
        }
    }

    /**
     * Puts the field on the last row with the rest of that row's width when it fits, or else on a
     * new row with the full width. Example in a 1000 px view with a 240 px default: a 700 px row
     * gives 940, which fits, so the field gets 300 px; an 800 px row gives 1040, so a new row is
     * made and the field gets 1000 px.
     */
    private void placeAutoComplete(int autoCompleteDefaultSize) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = getWidth();
        // Creates the container when no token did, as when only the field is shown.
        if (getChildCount() == 0) {
            rowContainer = new LinearLayout(getContext());
            rowContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowContainer.setOrientation(LinearLayout.VERTICAL);
            addView(rowContainer);
            rowContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (rowContainer.getChildCount() == 0) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowContainer.addView(row);
        }
        // A row's measured width is the sum of its children at its last measure, which is why each
        // row is measured again right after a view is added.
        int currentRowWidth = ((LinearLayout) rowContainer.getChildAt(rowContainer.getChildCount() - 1)).getMeasuredWidth();
        int proposedWidth = currentRowWidth + autoCompleteDefaultSize;
        if (proposedWidth > width) {
            rowIndex++;
            columnIndex = -1;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowContainer.addView(row);
        } else {
            // fill the rest of the current row
            width -= currentRowWidth;
        }
        columnIndex++;
        LinearLayout row = (LinearLayout) rowContainer.getChildAt(rowContainer.getChildCount() - 1);
        autoCompleteView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(autoCompleteView);
        row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Inflates one token view, wires its body and close clicks, and appends it to the last row, or
     * to a new row when it would overflow the view's width. Tokens already in tokenPositions are
     * skipped.
     */
    private void insertTokenView(final String token) {
        if (tokenPositions.containsKey(token)) {
            return;
        }
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = getWidth();
        ensureRowContainer();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the XML layout params, so they are set explicitly next.
        View tokenView = inflater.inflate(tokenResId, null);
        tokenView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = (TextView) tokenView.findViewById(R.id.name);
        final String label = formatLabel(token);
        text.setText(label);
        // The raw token, not the formatted label, is the tag, so listeners receive the token
        // exactly as stored in tokens.
        tokenView.setTag(token);
        tokenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onFailure((String) v.getTag());
                }
            }
        });
        View close = tokenView.findViewById(R.id.close);
        close.setTag(token);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onSuccess((String) v.getTag());
                }
            }
        });
        // Measured with unspecified specs so getMeasuredWidth gives the token's natural width for
        // the fit test.
        tokenView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (rowContainer.getChildCount() == 0) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowContainer.addView(row);
        }
        int currentRowWidth = ((LinearLayout) rowContainer.getChildAt(rowContainer.getChildCount() - 1)).getMeasuredWidth();
        int proposedWidth = currentRowWidth + tokenView.getMeasuredWidth();
        // Example in a 1000 px view: a 620 px row plus a 300 px token gives 920 and stays on the
        // row; a 400 px token gives 1020, so rowIndex goes up and the token becomes column 0 of a
        // new row.
        if (proposedWidth > width) {
            rowIndex++;
            columnIndex = -1;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowContainer.addView(row);
        }
        columnIndex++;
        LinearLayout row = (LinearLayout) rowContainer.getChildAt(rowContainer.getChildCount() - 1);
        row.addView(tokenView);
        row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Stored so removeToken can reach this view by row and column.
        IntPair tokenViewPosition = new IntPair();
        tokenViewPosition.first = rowIndex;
        tokenViewPosition.second = columnIndex;
        tokenPositions.put(token, tokenViewPosition);
    }

    // turns search tokens such as "is:unread" or "not in:x:y" into readable labels
    private String formatLabel(String token) {
        // Matching uses a lowercased copy split on colons, so output parts are lowercase except
        // where the code capitalises them. Examples: unified:inbox gives All inboxes, unified:sent
        // gives All sent folders, in:acct:drafts gives drafts (acct), is:unread gives Unread, and
        // not has:attachment gives Has no Attachment. Unmatched tokens, or any token with
        // formatting off, come back unchanged.
        if (formatLabels) {
            boolean negate = false;
            // A leading -# means negation: -#foo becomes Not #foo.
            if (token.startsWith("-#") && token.length() > 2) {
                token = "Not " + token.substring(1);
                negate = true;
            }
            // Normalises any casing of the not prefix to Not, so later tests see not followed by
            // the prefix in the lowercased copy.
            if (token.toLowerCase().startsWith("not ") && token.length() > 4) {
                token = "Not " + token.substring(4);
                negate = true;
            }
            // Split drops trailing empty parts, so is: yields one part and fails the length check
            // below.
            String[] tokenTest = token.toLowerCase().split(":");
            if (token.contains(":") && tokenTest.length >= 2) {
                if (tokenTest[0].equals((negate ? "not " : "") + "unified")) {
                    token = (negate ? "Not any " : "All ") + tokenTest[1] + (tokenTest[1].equals("inbox") ? "es" : " folders");
                } else if (tokenTest[0].equals((negate ? "not " : "") + "in")) {
                    // Three parts mean prefix, qualifier and name; the name comes first and the
                    // qualifier goes in parentheses.
                    if (tokenTest.length == 3) {
                        token = (negate ? "Not in " : "") + tokenTest[2] + " (" + tokenTest[1] + ")";
                    } else {
                        // With two parts, Not in: is 7 characters, so not in:drafts becomes Not in
                        // drafts; without negation the token stays as given.
                        token = negate ? "Not in " + token.substring(7) : token;
                    }
                } else if (tokenTest[0].equals((negate ? "not " : "") + "is")) {
                    // Capitalises only the first letter of the value.
                    token = (negate ? "Not " : "") + tokenTest[1].substring(0, 1).toUpperCase() + tokenTest[1].substring(1);
                } else if (tokenTest[0].equals((negate ? "not " : "") + "has")) {
                    token = (negate ? "Has no " : "Has ") + tokenTest[1].substring(0, 1).toUpperCase() + tokenTest[1].substring(1);
                }
            }
        }
        return token;
    }

    /**
     * Duplicates by equals are ignored and notify nobody; otherwise the full layout is rebuilt
     * before onSuccess fires.
     */
    public void addToken(String token) {
        if (!tokens.contains(token)) {
            tokens.add(token);
            relayout();
            if (changeListener != null) {
                changeListener.onSuccess(token);
            }
        }
    }

    public AutoCompleteList getAutoCompleteTextView() {
        return autoCompleteView;
    }

    public int getTokenCount() {
        return tokens.size();
    }

    /**
     * Returns the live list, so changes made through it are not shown until the next relayout.
     */
    public ArrayList<String> getTokens() {
        return tokens;
    }

    /**
     * Only tokens with a recorded position are removed. The view is taken out by row and column,
     * then relayout rebuilds every row so later tokens close the gap, and onFailure fires.
     */
    public void removeToken(String token) {
        if (tokenPositions.containsKey(token)) {
            IntPair tokenViewPosition = tokenPositions.get(token);
            ViewGroup row = (ViewGroup) rowContainer.getChildAt(tokenViewPosition.first);
            row.removeViewAt(tokenViewPosition.second);
            tokenPositions.remove(token);
            tokens.remove(token);
            relayout();
            if (changeListener != null) {
                changeListener.onFailure(token);
            }
        }
    }

    /**
     * The field is created once and reused on later calls; each call rebuilds the layout with it
     * attached.
     */
    public void showAutoComplete() {
        if (autoCompleteView == null) {
            autoCompleteView = new AutoCompleteList(getContext());
            autoCompleteView.setTextAppearance(getContext(), R.style.TokenAutoCompleteText);
            autoCompleteView.setBackground(ContextCompat.getDrawable(getContext(), R.color.Transparent));
        }
        autoCompleteAttached = true;
        relayout();
    }

    /**
     * Rebuilding re-inflates every token, so all labels switch to the new mode at once.
     */
    public void toggleLabelFormatting() {
        formatLabels = !formatLabels;
        relayout();
    }

    /**
     * Drops all tokens and child views, including the row holding the auto-complete field, without
     * a rebuild, then fires onDone; autoCompleteAttached keeps its value.
     */
    public void clearTokens() {
        tokenPositions.clear();
        tokens.clear();
        removeAllViews();
        rowContainer = null;
        if (changeListener != null) {
            changeListener.onDone();
        }
    }

    /**
     * Overloads View.setOnClickListener with a ProgressListener for token and tap events; a plain
     * View.OnClickListener still gets performClick from taps.
     */
    public void setOnClickListener(ProgressListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnTokenChangeListener(StatusListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the SavedState built by onSaveInstanceState; the restored flag takes
        // effect at the next relayout.
        SavedState ss = (SavedState) state;
        formatLabels = ss.formatLabels;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only formatLabels is saved; the tokens are not part of this state.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.formatLabels = formatLabels;
        return ss;
    }

    // a short touch without much movement counts as a click on the view
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap is a down and an up within 1000 ms of the down, without the pointer moving more
        // than 10 precision-scaled units along either axis. A tap is reported through onDone and
        // performClick (a View.OnClickListener set on this view) and consumed, so ScrollView never
        // sees that up event.
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tapPending = true;
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A hold longer than 1000 ms cancels the tap even without movement.
            if (event.getEventTime() - event.getDownTime() > 1000) {
                tapPending = false;
            } else if (Math.abs(event.getX() - downX) * event.getXPrecision() > 10
                || Math.abs(event.getY() - downY) * event.getYPrecision() > 10) {
                // Multiplying by getXPrecision or getYPrecision scales the raw offset; with
                // precision 1.0, a 12-unit move cancels the tap and an 8-unit move does not.
                tapPending = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The time is checked again because a still finger sends no ACTION_MOVE that could
            // have cleared tapPending.
            if (tapPending && event.getEventTime() - event.getDownTime() <= 1000) {
                result = true;
                if (clickListener != null) {
                    clickListener.onDone();
                }
                performClick();
            }
        }
        // Events that are not taps fall through to ScrollView, so dragging still scrolls.
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Tokens already shown keep the old layout until the next relayout.
     */
    public void setTokenResId(int tokenResId) {
        this.tokenResId = tokenResId;
    }

    /**
     * ScrollView holds one direct child, so the container is made only when there is none;
     * insertTokenView calls this before every insert.
     */
    public void ensureRowContainer() {
        if (getChildCount() == 0) {
            rowContainer = new LinearLayout(getContext());
            rowContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowContainer.setOrientation(LinearLayout.VERTICAL);
            addView(rowContainer);
            rowContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    /**
     * Parcels the formatLabels flag as one byte after the superclass state.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = (Parcelable.Creator<SavedState>) new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean formatLabels;

        private SavedState(Parcel in) {
            super(in);
            // Reads the byte written by writeToParcel, so both must keep the same order.
            formatLabels = in.readByte() != 0;
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (formatLabels ? 1 : 0));
        }
    }
}
