package com.appeaser.sublimepickerlibrary.recurrencepicker;

/**
 * Receives the chosen recurrence option key and rule string, or a cancellation.
 */
public interface RecurrenceSelectionListener {

    /**
     * Called when a recurrence has been selected.
     *
     * @param selectedKey       the key for the selected option.
     * @param recurrenceRuleStr the selected recurrence rule.
     */
    void onSelected(aa selectedKey,
                    String recurrenceRuleStr);

    /**
     * Called when the selection is cancelled.
     */
    void onCancel();
}
