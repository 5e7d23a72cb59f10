/*
 * Shows one contact from ContactPool, chosen by contactId, with an editable name, a postal address
 * block, and lists of email and phone rows held as EditFieldFragment children. fragmentRows maps
 * each row fragment to a ContactRow that names the VCard item it edits, so onSave and onEmpty can
 * change that item and push the change with ContactPool.sendContactUpdate. updateFromContacts
 * rebuilds the rows and fields from the pool. It runs from reloadContact after the view is built,
 * after a custom animation ends, and when ContactUpdateReceiver hears a contact-info broadcast;
 * that receiver is registered in onResume and unregistered in onPause. Edits and deletions are
 * also reported to the hosting activity through ContactUpdateListener.
 */
package com.branezo.inky_secure.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactFragment extends Fragment implements FieldListener{
    /**
     * True while the name field is in edit mode; only toggleNameEdit flips it.
     */
    private boolean nameEditing;
    /**
     * True while the address fields are in edit mode; only toggleDetailsEdit flips it.
     */
    private boolean detailsEditing;

    /**
     * Shared by both add buttons, since AddClickListener tells them apart by view id.
     */
    View.OnClickListener addClickListener = new AddClickListener(this);

    /**
     * Insertion-ordered, so updateFromContacts walks rows in the order they were added and matches
     * them to the contact's lists by position. Putting an existing key again keeps its place. The
     * map is cleared in onDestroyView.
     */
    private LinkedHashMap<EditFieldFragment, ContactRow> fragmentRows =
            new LinkedHashMap<EditFieldFragment, ContactRow>();

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach the fragment only
     * while it is resumed.
     */
    private BroadcastReceiver updateReceiver = new ContactUpdateReceiver(this);
    private ImageView nameToggleIcon;
    private ImageView nameEditButton;
    private ImageView detailsEditButton;
    private ImageView detailsCancelButton;
    /**
     * Background of the city field as inflated. It is reused to make every field look like plain
     * text when edit mode ends.
     */
    private Drawable defaultBackground;

    /**
     * Cached pool entry for contactId; it may be null. setContactId, onCreateView and
     * updateFromContacts refresh it.
     */
    private VCard contact;
    /**
     * Package-visible so AvatarApplyRunnable can set the loaded bitmap.
     */
    ImageView avatar;
    private EditText nameField;
    private EditText  line1Field;
    private EditText line2Field;
    private EditText line3Field;
    private EditText cityField;
    private EditText stateField;
    private EditText zipField;
    private EditText countryField;

    /**
     * ID of the shown contact in ContactPool; it is saved under "CID" in onSaveInstanceState.
     */
    int contactId;

    /**
     * Request code passed to the delete confirmation dialog and checked again in onActivityResult.
     */
    int requestCode = 1;

    Toolbar.OnMenuItemClickListener menuListener = new ToolbarMenuListener(this);
    /**
     * Set in onPause and cleared in onResume. It stops reloads from onCreateView and from the
     * animation listener.
     */
    boolean paused;

    /**
     * Adds one email row bound to the given entry, in its own committed transaction. The row is
     * recorded in fragmentRows so its save and empty callbacks find the entry. It passes true as
     * bind's fourth argument, while rows built by updateFromContacts pass false.
     */
    void addEmailFragment(VCardUrl email) {
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();

        // Set animations for bringing in and sending out fragments
        transaction.setCustomAnimations(R.anim.down_from_top, R.anim.up_from_bottom);

        EditFieldFragment frag = new EditFieldFragment();
        frag.bind(ContactType.EMAIL, VCard.toLabel(email.type), email.address, true, this);
        fragmentRows.put(frag, new ContactRow(this, ContactType.EMAIL, email));

        transaction.add(R.id.email_box, frag);
        transaction.commit();
    }

    /**
     * Same as addEmailFragment, but for a phone entry placed in the phone box.
     */
    void addPhoneFragment(VCardPhone phone) {
        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();

        // Set animations for bringing in and sending out fragments
        transaction.setCustomAnimations(R.anim.down_from_top, R.anim.up_from_bottom);

        EditFieldFragment frag = new EditFieldFragment();
        frag.bind(ContactType.PHONE, VCard.toPhoneLabel(phone.type), phone.number, true, this);
        fragmentRows.put(frag, new ContactRow(this, ContactType.PHONE, phone));

        transaction.add(R.id.phone_box, frag);
        transaction.commit();
    }

    /**
     * Asks InkyInterfaceService to delete the given contact IDs, then notifies the hosting
     * activity for each ID right away without waiting for the service.
     */
    void deleteContacts(ArrayList<Integer> cids) {
        Intent i =
                new Intent(getActivity(),  InkyInterfaceService.class);
        i.putExtra("CoreRequestType", ServiceRequest.DELETE_CONTACTS);
        i.putExtra("CIDs", cids);
        getActivity().startService(i);

        for(Integer cid : cids)
            contactListener.onContactDeleted(cid);
    }

    void toggleDetailsEdit(boolean commit) {
        detailsEditing = !detailsEditing;

        if(detailsEditing) {
            detailsEditButton.setImageResource(R.drawable.ic_action_check);

            // The extra lines may have been hidden by updateClearButtons while they were empty.
            line2Field.setVisibility(View.VISIBLE);
            line3Field.setVisibility(View.VISIBLE);

            // Make the textboxes look like text entry fields
            line1Field.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
            line2Field.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
            line3Field.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
            cityField.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
            stateField.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
            zipField.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));
            countryField.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));

            // Focus on the first address line
            line1Field.requestFocusFromTouch();

            // Open the keyboard for the first address line
            InputMethodManager iMgr =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            iMgr.showSoftInput(line1Field, InputMethodManager.SHOW_IMPLICIT);
        } else {
            detailsEditButton.setImageResource(R.drawable.ic_action_edit);

            // Hide the extra address lines when they are empty
            updateClearButtons();

            // Make the textboxes look like text labels

            line1Field.setBackgroundDrawable(defaultBackground);
            line1Field.setBackgroundDrawable(defaultBackground);
            line2Field.setBackgroundDrawable(defaultBackground);
            line3Field.setBackgroundDrawable(defaultBackground);
            cityField.setBackgroundDrawable(defaultBackground);
            stateField.setBackgroundDrawable(defaultBackground);
            zipField.setBackgroundDrawable(defaultBackground);
            countryField.setBackgroundDrawable(defaultBackground);
            countryField.setBackgroundDrawable(defaultBackground);

            // Fire any pending relayouts
            line1Field.requestLayout();
            line2Field.requestLayout();
            line3Field.requestLayout();
            cityField.requestLayout();
            stateField.requestLayout();
            zipField.requestLayout();
            countryField.requestLayout();
        }

        // Enabled state follows the mode, so the fields accept input only while editing.
        line1Field.setEnabled(detailsEditing);
        line2Field.setEnabled(detailsEditing);
        line3Field.setEnabled(detailsEditing);
        cityField.setEnabled(detailsEditing);
        stateField.setEnabled(detailsEditing);
        zipField.setEnabled(detailsEditing);
        countryField.setEnabled(detailsEditing);

        if(!detailsEditing) {
            // Save the updated info to the contacts
            if(commit) {
                // The update is sent to the pool inside saveAddressToContact before the listener
                // hears of it.
                saveAddressToContact();
                contactListener.onContactUpdated(contactId);
            } else {
                // fillDetailFields overwrites only the fields whose value in the contact is
                // non-null.
                fillDetailFields();
            }
        }

        // Toggle cancel button visibility
        detailsCancelButton.setVisibility(detailsEditing?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Same pattern as toggleDetailsEdit, applied to the name. Entering edit mode shows the save
     * icon and the keyboard. Leaving it either stores the text as both fullName and label and
     * sends the update (commit true), or puts fullName back into the field (commit false).
     */
    final void toggleNameEdit(boolean commit) {
        nameEditing = !nameEditing;

        if(nameEditing) {
            nameToggleIcon.setImageResource(R.drawable.ic_action_save);

            // Make the name field look like a text entry field
            nameField.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_edit_text_material));

            // focus on the name field
            nameField.requestFocusFromTouch();

            // Open the keyboard for the name field
            InputMethodManager iMgr =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            iMgr.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
        } else {
            nameToggleIcon.setImageResource(R.drawable.ic_action_edit);

            // Make the name field look like a text label
            nameField.setBackgroundDrawable(defaultBackground);
        }

        // set editability of name field
        nameField.setEnabled(nameEditing);

        // Enable or hide the cancel button
        nameEditButton.setVisibility(nameEditing?View.VISIBLE:View.GONE);

        if(!nameEditing) {
            // Reads the pool again instead of the cached contact field.
            VCard contact = ContactPool.getContact(contactId);
            if(contact == null)
                Log.e("ContactFragment::updateAddressFromContacts",
                        "NULL contact for CID: " + contactId);

            else if(commit) {
                // label is kept equal to the name; the delete prompt in ToolbarMenuListener shows
                // label.
                contact.fullName = nameField.getText().toString();
                contact.label = contact.fullName;
                ContactPool.sendContactUpdate(contactId);
                contactListener.onContactUpdated(contactId);
            } else {
                nameField.setText(contact.fullName);
            }
        }
    }

    private void updateClearButtons() {
        line2Field.setVisibility(line2Field.getText().length() > 0 ? View.VISIBLE : View.GONE);
        line3Field.setVisibility(line3Field.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Syncs the rows with the contact in one transaction. Existing rows are reused by position,
     * surplus rows are removed, and missing ones are added. For example, with 3 email rows and 2
     * URLs, rows 1 and 2 get new titles, values and items, and row 3 is removed. With 1 row and 3
     * URLs, the row is reused and 2 are added.
     */
    final void updateFromContacts() {
        // Refreshes the cached contact, which fillDetailFields, requestAvatar and updateAvatar
        // read afterwards.
        contact = ContactPool.getContact(contactId);
        if(contact == null) {
            Log.e("ContactFragment::updateFromContacts",
                    "NULL contact for ID: " + contactId);
            return;
        }

        // Set the name
        nameField.setText(contact.fullName);

        // The keys are copied first, so the loops below can remove entries from fragmentRows and
        // add new ones without iterating over the map at the same time.
        ArrayList<EditFieldFragment> phoneFrags = new ArrayList<EditFieldFragment>();
        ArrayList<EditFieldFragment> emailFrags = new ArrayList<EditFieldFragment>();

        for(Map.Entry<EditFieldFragment, ContactRow> e : fragmentRows.entrySet()) {
            if(e.getValue().kind == ContactType.EMAIL)
                emailFrags.add(e.getKey());

            else if(e.getValue().kind == ContactType.PHONE)
                phoneFrags.add(e.getKey());
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        int index = 0;
        for(EditFieldFragment frag : emailFrags) {
            if(index < contact.urls.size()) {
                frag.setTitle(VCard.toLabel(contact.urls.get(index).type));
                frag.setValue(contact.urls.get(index).address);
                // Points the row at the item now at this index, so later saves and deletes edit
                // that item.
                fragmentRows.put(frag, new ContactRow(this, ContactType.EMAIL, contact.urls.get(index)));
            } else {
                ft.remove(frag);
                fragmentRows.remove(frag);
            }

            index++;
        }

        // index starts from the count of existing email rows, so only entries beyond them get new
        // rows.
        for(; index < contact.urls.size(); index++) {
            VCardUrl email = contact.urls.get(index);
            EditFieldFragment frag = new EditFieldFragment();
            frag.bind(ContactType.EMAIL, VCard.toLabel(email.type), email.address, false, this);
            fragmentRows.put(frag, new ContactRow(this, ContactType.EMAIL, email));
            ft.add(R.id.email_box, frag);
        }

        index = 0;
        // Phone rows are synced the same way as the email rows above, with index restarted at 0.
        for(EditFieldFragment frag : phoneFrags) {
            if(index < contact.phones.size()) {
                frag.setTitle(VCard.toPhoneLabel(contact.phones.get(index).type));
                frag.setValue(contact.phones.get(index).number);
                fragmentRows.put(frag, new ContactRow(this, ContactType.PHONE, contact.phones.get(index)));
            } else {
                ft.remove(frag);
                fragmentRows.remove(frag);
            }

            index++;
        }

        for(; index < contact.phones.size(); index++) {
            VCardPhone phone = contact.phones.get(index);
            EditFieldFragment frag = new EditFieldFragment();
            frag.bind(ContactType.PHONE, VCard.toPhoneLabel(phone.type), phone.number, false, this);
            fragmentRows.put(frag, new ContactRow(this, ContactType.PHONE, phone));
            ft.add(R.id.phone_box, frag);
        }

        // A single commit applies every add and remove queued above.
        ft.commit();

        fillDetailFields();

        // If the avatar loader returns a bitmap for the first email entry's label, that bitmap is
        // shown immediately; otherwise the avatar view is left unchanged.
        if(contact.urls.size() > 0) {
            Bitmap avatarBmp = UserProfile.avatarLoader.getBitmap(contact.urls.get(0).label);
            if(avatarBmp != null) {
                avatar.setImageBitmap(avatarBmp);
                avatar.invalidate();
            }
        }
    }

    /**
     * Copies the cached contact's three street lines, city, region, zip and country into the text
     * fields, skipping null values, then hides empty extra lines.
     */
    private void fillDetailFields() {
        if(contact == null) {
            Log.e("ContactFragment::updateAddressFromContacts", "NULL contact for CID: " + contactId);
            return;
        }

        // Set the text of the details fields
        if(contact.street[0] != null)
            line1Field.setText(contact.street[0]);

        if(contact.street[1] != null)
            line2Field.setText(contact.street[1]);

        if(contact.street[2] != null)
            line3Field.setText(contact.street[2]);

        if(contact.city != null)
            cityField.setText(contact.city);

        if(contact.region != null)
            stateField.setText(contact.region);

        if(contact.zip != null)
            zipField.setText(contact.zip);

        if(contact.country != null)
            countryField.setText(contact.country);

        // Hide empty extra address lines
        // Do this after setting the field content
        updateClearButtons();
    }

    /**
     * Writes all seven address fields into the cached contact, including empty strings, then sends
     * the update to the pool.
     */
    private void saveAddressToContact() {
        if(contact == null) {
            Log.e("ContactFragment::updateContactFromAddress", "NULL contact for CID: " + contactId);
            return;
        }

        contact.street[0] = line1Field.getText().toString();
        contact.street[1] = line2Field.getText().toString();
        contact.street[2] = line3Field.getText().toString();

        contact.city = cityField.getText().toString();
        contact.region = stateField.getText().toString();
        contact.zip = zipField.getText().toString();
        contact.country = countryField.getText().toString();

        ContactPool.sendContactUpdate(contactId);
    }

    /**
     * Returns true only when it has asked InkyInterfaceService for the sender profile of the
     * contact's first email address. That happens when that entry has no label yet. It returns
     * false when there is no contact, no email, or a label is already set, so
     * ContactUpdateReceiver then calls updateAvatar directly.
     */
    final boolean requestAvatar() {
        if(contact == null) {
            Log.e("ContactFragment::requestAvatar", "NULL contact for ID: " + contactId);
        } else {
            if(contact.urls.size() == 0)
                return false;

            if(contact.urls.get(0).label != null)
                return false;

            Intent i =
                    new Intent(getActivity(), InkyInterfaceService.class);
            i.putExtra("CoreRequestType", ServiceRequest.GET_SENDER_PROFILE);
            i.putExtra("UUID", contact.uuid);
            i.putExtra("EmailAddress", contact.urls.get(0).address);
            getActivity().startService(i);
            return true;
        }

        return false;
    }

    /**
     * If the first email entry has a non-empty label, loads the avatar with that ID and applies it
     * later through AvatarLoadedCallback. Otherwise it picks a drawable from the first letter of
     * the lower-cased, trimmed full name: "Ann" looks up ic_avatar_character_a_icon. It falls back
     * to the generic icon when the name is blank or no such resource exists, and tints the result
     * translucent white.
     */
    final void updateAvatar() {
        if(contact == null) {
            Log.e("ContactFragment::updateAvatar", "NULL contact for ID: " + contactId);
        } else {
            String avatarId = null;
            if(contact.urls.size() > 0)
                avatarId = contact.urls.get(0).label;

            if(avatarId != null && !avatarId.isEmpty()) {
                // Bound to the calling thread's looper, so the callback's post lands back on this
                // thread.
                Handler handler = new Handler();
                UserProfile.avatarLoader.loadBitmap(avatarId,
                        new AvatarLoadedCallback(this, handler));
            } else {
                String sub = contact.fullName.toLowerCase().trim();

                if(sub.length() == 0)
                    avatar.setImageResource(R.drawable.ic_avatar_icon);
                else {
                    String uri =
                            "com.branezo.inky_secure:drawable/ic_avatar_character_" +
                                    sub.substring(0, 1) + "_icon";

                    // getIdentifier returns 0 when the resource does not exist, which selects the
                    // fallback icon.
                    int id = getResources().getIdentifier(uri, null, null);
                    if(id != 0) {
                        avatar.setImageResource(id);
                    } else {
                        avatar.setImageResource(R.drawable.ic_avatar_icon);
                    }
                }

                avatar.setColorFilter(getResources().getColor(R.color.translucentWhite));
            }
        }
    }

    public int getContactId() {
        return contactId;
    }

    /**
     * Stores the ID even if the pool has no such contact, and caches the pool entry. When
     * nameField is already set, meaning a view has been built, the screen is reloaded at once.
     */
    public void setContactId(int cid) {
        contactId = cid;

        contact = ContactPool.getContact(contactId);
        if(contact == null)
            Log.e("ContactFragment::updateFromContacts", "NULL contact for ID: " + contactId);
        else {
            // already showing, at least
            if(nameField != null)
                reloadContact();
        }
    }

    /**
     * Called when a row is emptied. It removes the row's item from the contact's email or phone
     * list, removes the row fragment and its map entry, and sends the update. An unknown fragment
     * or a missing contact is only logged.
     */
    @Override
    public void onEmpty(EditFieldFragment frag) {
        ContactRow row = fragmentRows.get(frag);
        if(row == null) {
            Log.e("ContactFragment::OnDelete", "Received fragment not in map");
            return;
        }

        VCard contact = ContactPool.getContact(contactId);
        if(contact == null) {
            Log.e("ContactFragment::OnDelete", "Contact no longer valid for " + contactId);
            return;
        }

        switch(row.kind) {
            case EMAIL:
                // List.remove(Object) removes the first element equal to the row's item, so the
                // row must still refer to an item in that list.
                contact.urls.remove(row.item);
                break;
            case PHONE:
                contact.phones.remove(row.item);
                break;
        }

        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();

        transaction.remove(frag);
        transaction.commit();

        fragmentRows.remove(frag);

        ContactPool.sendContactUpdate(contactId);
    }

    /**
     * Writes the edited text and the type parsed from the label into the row's item in place, then
     * sends the update. The pool lookup only confirms that the contact still exists.
     */
    @Override
    public void onSave(EditFieldFragment frag, String fieldLabel, String fieldText) {
        ContactRow row = fragmentRows.get(frag);
        if(row == null) {
            Log.e("ContactFragment::OnModified", "Received fragment not in map");
            return;
        }

        VCard contact = ContactPool.getContact(contactId);
        if(contact == null) {
            Log.e("ContactFragment::OnModified", "Contact no longer valid for " + contactId);
            return;
        }

        switch(row.kind) {
            case EMAIL:
                ((VCardUrl)row.item).address = fieldText;
                ((VCardUrl)row.item).type = VCard.parseAddressType(fieldLabel);
                break;
            case PHONE:
                ((VCardPhone)row.item).number = fieldText;
                ((VCardPhone)row.item).type = VCard.parsePhoneType(fieldLabel);
                break;
        }

        ContactPool.sendContactUpdate(contactId);
    }

    /**
     * Does nothing when no contact is cached. Otherwise it refreshes the screen from the pool, and
     * if the contact is not marked loaded, asks ContactPool for its info.
     */
    public void reloadContact() {
        if(contact != null) {
            updateFromContacts();
            if(!contact.loaded) {
                ArrayList<Integer> cids = new ArrayList<Integer>(1);
                cids.add(contactId);
                ContactPool.requestContactInfo(cids);
            }
        }
    }

    /**
     * Uses the secondary toolbar in dual-pane mode and the primary toolbar otherwise. It replaces
     * the toolbar's menu with the contact menu, routes item clicks to ToolbarMenuListener, and
     * sets ContactListFragment.suppressSearch to true.
     */
    public void configureToolbar() {
        ContactListFragment.suppressSearch = true;

        Toolbar toolbar;
        if(InboxPage.isDualPane())
            toolbar = InboxPage.getSecondaryToolbar();
        else
            toolbar = InboxPage.getPrimaryToolbar();

        if(toolbar != null) {
            Menu menu = toolbar.getMenu();

            if(menu != null)
                menu.clear();
            toolbar.inflateMenu(R.menu.menu_contact_bar);

            toolbar.setOnMenuItemClickListener(menuListener);
        }
    }

    /**
     * Handles the delete confirmation dialog. When the result is OK, the request code matches and
     * Selection is "Positive", this contact is deleted. A ticked checkbox sets
     * ContactListFragment.initialized, so ToolbarMenuListener later deletes without asking.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            String result = data.getStringExtra("Selection");

            if("Positive".equals(result)) {
                if(data.getBooleanExtra("Checkbox", false))
                    ContactListFragment.initialized = true;

                ArrayList<Integer> contactIds =
                        new ArrayList<Integer>(1);

                contactIds.add(contactId);
                deleteContacts(contactIds);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set in onAttach; receives the update and delete notices.
     */
    private ContactUpdateListener contactListener;
    /**
     * The hosting activity must implement ContactUpdateListener; otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            contactListener = (ContactUpdateListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Have an option menu with actions
        setHasOptionsMenu(true);
    }

    /**
     * For a custom transition animation, attaches AnimationEndListener so the contact is reloaded
     * when the animation ends. When nextAnim is 0 or loading yields null, the default animation is
     * used and no reload hook is added.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        if (nextAnim == 0) {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim == null) {
                anim = super.onCreateAnimation(transit, enter, nextAnim);
            } else {
                // Reload the contact after the animation is complete
                anim.setAnimationListener(new AnimationEndListener(this));
            }
        }

        return anim;
    }

    /**
     * Restores contactId from saved state and drops stale row fragments. It then inflates the
     * layout, wires each button to its listener, caches the fields, and reloads the contact unless
     * the fragment is paused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInst) {
        // Restore the id of the shown contact
        if(savedInst != null && savedInst.containsKey("CID")) {
            contactId = savedInst.getInt("CID");

            contact = ContactPool.getContact(contactId);
            if(contact == null)
                Log.e("ContactFragment::onCreateView", "NULL Contact for ID: " + contactId);
        }

        // Runs before any rows are built. Leftover EditFieldFragments in the email or phone boxes
        // that fragmentRows does not know, such as ones the FragmentManager re-created, are
        // removed so they are not shown twice.
        removeUnboundRows();

        View v = inflater.inflate(R.layout.contact_fragment, null);

        ImageView addEmail = (ImageView)v.findViewById(R.id.add_email_button);
        addEmail.setOnClickListener(addClickListener);

        ImageView addPhone = (ImageView)v.findViewById(R.id.add_phone_button);
        addPhone.setOnClickListener(addClickListener);

        nameToggleIcon =
                (ImageView) v.findViewById(R.id.name_toggle_icon);
        nameToggleIcon.setOnClickListener(
                new NameSaveClickListener(this));

        nameEditButton =
                (ImageView) v.findViewById(R.id.name_cancel_button);
        nameEditButton.setOnClickListener(
                new NameCancelClickListener(this));

        detailsEditButton =
                (ImageView) v.findViewById(R.id.details_toggle_icon);
        detailsEditButton.setOnClickListener(
                new DetailsSaveClickListener(this));

        detailsCancelButton =
                (ImageView) v.findViewById(R.id.details_cancel_button);
        detailsCancelButton.setOnClickListener(
                new DetailsCancelClickListener(this));

        avatar = (ImageView) v.findViewById(R.id.contact_avatar);
        nameField = (EditText) v.findViewById(R.id.name_field);

        line1Field = (EditText) v.findViewById(R.id.line1_field);
        line2Field = (EditText) v.findViewById(R.id.line2_field);
        line3Field = (EditText) v.findViewById(R.id.line3_field);

        cityField = (EditText) v.findViewById(R.id.city_field);
        stateField = (EditText) v.findViewById(R.id.state_field);
        zipField = (EditText) v.findViewById(R.id.zip_field);
        countryField = (EditText) v.findViewById(R.id.country_field);

        // Captured before any edit mode changes a background, so it holds the layout's plain look.
        defaultBackground = cityField.getBackground();

        if(!paused)
            reloadContact();

        return v;
    }

    /**
     * Queues in one transaction the removal of every EditFieldFragment in the activity's manager
     * that sits in the email or phone box and is missing from fragmentRows. A null fragment list
     * means there is nothing to remove.
     */
    private void removeUnboundRows() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> frags = fm.getFragments();
        if(frags == null)
            return;

        FragmentTransaction ft = fm.beginTransaction();
        for(Fragment f : frags) {
            if(f instanceof EditFieldFragment && !fragmentRows.containsKey(f)
                    && (f.getId() == R.id.email_box || f.getId() == R.id.phone_box))
                ft.remove(f);
        }
        ft.commit();
    }

    /**
     * Forgets all rows. Row fragments still held by the manager are later dropped by
     * removeUnboundRows when the view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        fragmentRows.clear();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks reloads triggered by animation ends while paused.
        paused = true;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Sets up the toolbar and starts listening for contact-info and sender-profile broadcasts
     * while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        configureToolbar();

        paused = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.CONTACT_INFO_UPDATED");
        filter.addAction("com.branezo.inky_secure.SENDER_PROFILE_RDVD");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key that onCreateView reads back.
        outState.putInt("CID", contactId);
    }
}
