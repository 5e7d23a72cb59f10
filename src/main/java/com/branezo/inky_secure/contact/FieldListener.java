/*
 * Callbacks EditFieldFragment uses to report a saved field or an emptied one.
 */
package com.branezo.inky_secure.contact;

public interface FieldListener {
    void onEmpty(EditFieldFragment field);
    void onSave(EditFieldFragment field, String title, String value);
}
