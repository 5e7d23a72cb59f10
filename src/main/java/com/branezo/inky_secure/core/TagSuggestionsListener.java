package com.branezo.inky_secure.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.msg.SerializableAccount;

import java.util.ArrayList;

/**
 * Makes UserProfile.accountUuids match the tag texts of the received entries, then announces
 * ALL_TAGS_UPDATED.
 */
class TagSuggestionsListener implements EntriesListener {

    final Dispatcher dispatcher;


    TagSuggestionsListener(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void onEntriesReceived(String requestType, ArrayList<SerializableAccount> entries) {

        String currEntryGUID;

        // New texts are appended and existing ones keep their order. An empty list adds nothing,
        // and the next pass then removes every stored text.
        for (SerializableAccount tempSerializableAccount : entries) {

            currEntryGUID = tempSerializableAccount.getAccount().text;

            if (!UserProfile.accountUuids.contains(currEntryGUID)) {

                UserProfile.accountUuids.add(currEntryGUID);

            }

        }

        // Stale texts are collected here first because removing them inside the for-each over
        // accountUuids would break that iteration.
        ArrayList<String> staleEntries = new ArrayList<>();

        // Collect stored GUIDs that no longer appear in the received entries
        for (String storedGUID : UserProfile.accountUuids) {

            boolean isEntryValid = false;

            for (int i = 0; i < entries.size(); i++) {

                if (entries.get(i).getAccount().text.equals(storedGUID)) {

                    isEntryValid = true;
                    break;

                }

            }

            if (!isEntryValid) {

                staleEntries.add(storedGUID);
            }
        }


        for (String staleGUID : staleEntries) {

            UserProfile.accountUuids.remove(staleGUID);
        }

        // Sent on every call, even when the list did not change.
        Intent availableEvent = new Intent("com.branezo.inky_secure.ALL_TAGS_UPDATED");

        LocalBroadcastManager.getInstance(Dispatcher.context).sendBroadcast(availableEvent);

    }

}
