package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.ExpressionField;
import com.branezo.inky_secure.Mailbox;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;

import java.util.ArrayList;

/**
 * Fragment that edits the name of a mailbox and saves or removes it. A new mailbox is the pending
 * one of UserProfile until it is saved.
 */
public class MailboxSettingsFragment extends Fragment {
    /** True while the mailbox shown is a new one. */
    public boolean newMailbox;
    /** True when the mailbox was changed outside the fields of this page. */
    public boolean changed;
    /** Search tokens a new mailbox starts with (those of the folder view it is made from). */
    public ArrayList<String> names;

    private Mailbox mailbox;
    private EditText nameEdit;
    private View removeButton;
    private MailboxSaveListener saveListener;
    private Refreshable removeListener;

    public void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    public void setSaveListener(MailboxSaveListener listener) {
        saveListener = listener;
    }

    /**
     * The listener is refreshed once the mailbox was removed.
     */
    public void setRemoveListener(Refreshable listener) {
        removeListener = listener;
    }

    public String getMailboxUuid() {
        return mailbox != null ? mailbox.uuid : null;
    }

    public void saveState(Bundle outState) {
        if (mailbox != null)
            outState.putString("MailboxUUID", mailbox.uuid);
        outState.putBoolean("NewMailbox", newMailbox);
        outState.putBoolean("Changed", changed);
        outState.putStringArrayList("Names", names);
    }

    public void restoreState(Bundle inState) {
        if (inState != null) {
            newMailbox = inState.getBoolean("NewMailbox");
            changed = inState.getBoolean("Changed");
            names = inState.getStringArrayList("Names");
            // A new mailbox is only held as UserProfile's pending mailbox.
            String uuid = inState.getString("MailboxUUID");
            if (newMailbox && UserProfile.getPendingMailbox() != null)
                mailbox = UserProfile.getPendingMailbox();
            else if (uuid != null && UserProfile.getMailboxes().containsKey(uuid))
                mailbox = UserProfile.getMailbox(uuid);
        }
    }

    /**
     * Fills the fields from the mailbox.
     */
    public void populate() {
        if (nameEdit != null && mailbox != null)
            nameEdit.setText(mailbox.viewLabel);
    }

    /**
     * Only a saved mailbox can be removed.
     */
    public void updateViews() {
        if (removeButton != null)
            removeButton.setVisibility(newMailbox ? View.GONE : View.VISIBLE);
    }

    public boolean hasUnsavedChanges() {
        return mailbox != null && (changed || newMailbox || (nameEdit != null &&
                !nameEdit.getText().toString().trim().equals(mailbox.viewLabel)));
    }

    /**
     * Saves the mailbox through the service. An empty or repeated name is refused with a toast
     * and false.
     */
    public boolean saveChanges() {
        if (mailbox == null)
            return false;

        String name = nameEdit != null ? nameEdit.getText().toString().trim() : mailbox.viewLabel;
        if (name == null || name.isEmpty()) {
            AppHelper.showToastRes(getActivity(), R.string.str_error_no_mailbox_name, true);
            return false;
        }
        for (Mailbox box : UserProfile.getMailboxes().values()) {
            if (box != mailbox && box.viewLabel.equals(name)) {
                AppHelper.showToastRes(getActivity(), R.string.str_error_duplicate_mailbox_name, true);
                return false;
            }
        }
        mailbox.viewLabel = name;
        if (newMailbox && names != null)
            for (String token : names)
                mailbox.searchTokens.add(new ExpressionField(token));

        Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.MAILBOX_FULL_UPDATE);
        if (newMailbox) {
            intent.putExtra("IsNewMailbox", true);
            UserProfile.commitPendingMailbox();
        } else
            intent.putExtra("MailboxUuid", mailbox.uuid);
        getActivity().startService(intent);

        changed = false;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mailbox_settings, container, false);
        nameEdit = (EditText) root.findViewById(R.id.mailbox_name_edit);
        removeButton = root.findViewById(R.id.mailbox_remove_button);

        root.findViewById(R.id.mailbox_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveChanges() && saveListener != null)
                    saveListener.onMailboxSaved(mailbox.uuid);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mailbox == null)
                    return;
                Intent intent = new Intent(getActivity(), InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.MAILBOX_REMOVE);
                intent.putExtra("MailboxUuid", mailbox.uuid);
                intent.putExtra("MailboxName", mailbox.viewLabel);
                getActivity().startService(intent);

                UserProfile.getMailboxes().remove(mailbox.uuid);
                mailbox = null;
                if (removeListener != null)
                    removeListener.refresh();
            }
        });

        updateViews();
        return root;
    }

    /**
     * Fills the fields after the view state is restored, so a reused fragment shows its current
     * mailbox rather than the name last typed into it.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        populate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }
}
