/*
 * Builds the settings start page and fills its account list from UserProfile when the view is
 * created and again on each resume, so account changes made elsewhere show on return. Clicks are
 * forwarded to the listener given through setListener. With no listener, the account rows and the
 * general row do nothing, while the password row starts ChangePasswordPage by itself.
 */
package com.branezo.inky_secure.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.ChangePasswordPage;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Settings start page: one row per account, which opens that account's settings through
 * SettingsListener.onItemSelected, the general settings row (onDismiss), and the login password.
 */
public class SettingsFragment extends Fragment
{
    /**
     * May be null; every use checks it first.
     */
    private SettingsListener listener;
    private LinearLayout accountList;

    public void setListener(SettingsListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        accountList = (LinearLayout) rootView.findViewById(R.id.settings_account_list);
        rootView.findViewById(R.id.settings_general_row).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                    listener.onDismiss();
            }
        });
        rootView.findViewById(R.id.settings_password_row).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getActivity(), ChangePasswordPage.class));
            }
        });
        refreshAccounts();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshAccounts();
    }

    /**
     * Rebuilds the account rows from UserProfile, in the drawer's order (sortPriority).
     */
    public void refreshAccounts()
    {
        // Before onCreateView, accountList is null, and once detached, getActivity is null; either
        // case skips the rebuild.
        if(accountList == null || getActivity() == null)
            return;
        // Clearing first keeps the two calls, from onCreateView and then onResume, from doubling
        // the rows.
        accountList.removeAllViews();
        ArrayList<FolderManager> accounts = new ArrayList<FolderManager>(UserProfile.getAccounts().values());
        // Ascending sortPriority: priorities 2, 0, 1 produce rows in the order 0, 1, 2.
        Collections.sort(accounts, new Comparator<FolderManager>()
        {
            @Override
            public int compare(FolderManager lhs, FolderManager rhs)
            {
                return lhs.sortPriority - rhs.sortPriority;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The account is final so each row's click handler captures its own account and reports
        // that accountName.
        for(final FolderManager account : accounts)
        {
            // Inflated with accountList as parent for layout params but not attached; addView at
            // the end of the loop attaches it.
            View row = inflater.inflate(R.layout.nav_list_item, accountList, false);
            ImageView icon = (ImageView) row.findViewById(R.id.nav_item_icon);
            // A zero totalCount leaves the layout's own icon in place.
            if(account.totalCount != 0)
                icon.setImageResource(account.totalCount);
            icon.setColorFilter(account.sortOrder);
            ((TextView) row.findViewById(R.id.nav_item_title)).setText(account.label);
            // The status part of the shared row layout is hidden on this page.
            row.findViewById(R.id.nav_item_status).setVisibility(View.GONE);
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener != null)
                        listener.onItemSelected(account.accountName);
                }
            });
            accountList.addView(row);
        }
    }
}
