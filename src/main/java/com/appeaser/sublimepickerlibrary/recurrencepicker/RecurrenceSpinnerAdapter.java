/*
 * Supplies the rows of the recurrence end spinner and builds their collapsed text from localized
 * format strings. Drop-down rows show each item's full text. The collapsed view at position 1
 * shows the text before "%s" in the end-date string. At position 2 it shows the text before "%d"
 * in the end-count plural, and the text after "%d" goes into the creator's postEndCountView. The
 * constructor decides once whether these strings can be split; if not, the simple layout shows the
 * creator's labels and hides postEndCountView. The adapter reads and writes the creator's
 * endSpinner, model, postEndCountView and hidePostEndCount.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.R;

import java.util.ArrayList;

class RecurrenceSpinnerAdapter extends ArrayAdapter<CharSequence> {

    private LayoutInflater inflater;

    private int itemLayoutRes;
    private int dropDownLayoutRes;
    private int textViewId;

    private ArrayList<CharSequence> items;
    private String endDateText;
    /**
     * Set once in the constructor and read by getView for positions 1 and 2.
     */
    private boolean useSimpleLayout;

    /**
     * Literal format specifiers searched for in the resource strings, not used for formatting.
     */
    final String intPlaceholder;
    final String stringPlaceholder;

    final RecurrenceOptionCreator optionCreator;

    public RecurrenceSpinnerAdapter(RecurrenceOptionCreator _optionCreator,
                                    Context context,
                                    ArrayList<CharSequence> items,
                                    int itemLayoutRes,
                                    int textViewId,
                                    int dropDownLayoutRes) {
        super(context, itemLayoutRes, items);

        optionCreator = _optionCreator;
        stringPlaceholder = "%s";
        intPlaceholder = "%d";

        this.inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.itemLayoutRes = itemLayoutRes;
        this.textViewId = textViewId;
        this.dropDownLayoutRes = dropDownLayoutRes;
        this.items = items;

        endDateText = _optionCreator.getResources().
                getString(R.string.recurrence_end_date);

        if(endDateText.indexOf(stringPlaceholder) <= 0) {
            // The placeholder is missing or leads the string, so the
            // recurrence_end_date string can't be split into 2 non empty strings.
            useSimpleLayout = true;
        } else {
            // Only the quantity-1 form is checked here; other plural forms reaching getView are
            // still guarded by its index == 0 check.
            String countText = _optionCreator.getResources().
                    getQuantityString(R.plurals.recurrence_end_count, 1);
            if(countText.indexOf(intPlaceholder) <= 0) {
                // The placeholder is missing or leads the string, so the
                // recurrence_end_count string can't be split into 2 non empty strings.
                useSimpleLayout = true;
            }
        }

        // This sets the creator's endSpinner layout, so endSpinner must already exist when the
        // adapter is constructed.
        if(useSimpleLayout) {
            // Let the end spinner take the remaining width of its row.
            optionCreator.endSpinner
                    .setLayoutParams(new TableLayout.LayoutParams(0, TableLayout
                            .LayoutParams.WRAP_CONTENT, 1 /* float weight */));
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one and inflates a new one only when convertView is
        // null.
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(dropDownLayoutRes, parent, false);
        }

        TextView txtView = (TextView) rowView.findViewById(textViewId);
        txtView.setText(items.get(position));

        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(itemLayoutRes, parent, false);
        }
        TextView txtView = (TextView) rowView.findViewById(textViewId);

        int index = -1;
        switch (position) {

            case 0:
                txtView.setText(items.get(position));
                break;

            case 1:
                String datePartOfString;

                // Recurrence_end_date = "End %s" -> "End"
                index = endDateText.indexOf(stringPlaceholder);

                // If the placeholder is absent, the text view is not updated.
                if(index != -1) {
                    datePartOfString = endDateText;

                    if(useSimpleLayout || index == 0) {
                        // Nothing precedes the placeholder, or the simple
                        // layout is in use: show the label instead.
                        datePartOfString = optionCreator.endDateLabel;
                    } else {
                        datePartOfString = datePartOfString.substring(0, index).trim();
                    }

                    txtView.setText(datePartOfString);
                }
                break;

            case 2:
                // The plural form is chosen from the current end count, so the words around the
                // number agree with it.
                int count = optionCreator.model.endCount;
                String countString = optionCreator.resources
                        .getQuantityString(R.plurals.recurrence_end_count, count);
                index = countString.indexOf(intPlaceholder);

                if (index != -1) {

                    if(useSimpleLayout || index == 0) {
                        // Nothing precedes the placeholder, or the simple
                        // layout is in use: show the label instead.
                        txtView.setText(optionCreator.endCountLabel);

                        optionCreator.postEndCountView.setVisibility(View.GONE);
                        // Records on the creator that the trailing count text is hidden in this
                        // layout.
                        optionCreator.hidePostEndCount = true;
                    } else {
                        String afterPluralPart =
                                // Get the string that comes after "%d" i.e recurrence_end_count string
                                // Ex: recurrence_end_count = "After %d occurences" -> "occurences"
                                countString.substring(index + intPlaceholder.length(), countString.length()).trim();

                        optionCreator.postEndCountView.setText(afterPluralPart);

                        // The trailing text becomes visible only when the model's end value is 2;
                        // otherwise its visibility is left as it was.
                        if (optionCreator.model.end == 2) {
                            optionCreator.postEndCountView.setVisibility(View.VISIBLE);
                        }

                        String t;

                        // Creates "After [Count]" string
                        // basically includes all text upto and including ONE space
                        // before %d
                        if (countString.charAt(index - 1) == ' ') {
                            t = countString.substring(0, index - 1);
                        } else {
                            t = countString.substring(0, index);
                        }

                        txtView.setText(t.trim());
                    }
                }
                break;

            default:
                // Positions above 2 return no view.
                rowView = null;
                break;
        }
        return rowView;
    }
}
