package com.branezo.inky_secure.core;

import android.content.Intent;
import android.support.v4.content.ae;

import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.msg.SerializableAccount;

import java.util.ArrayList;

/**
 * Makes UserProfile.accountUuids match the uuids of the received entries, then announces
 * ALL_TAGS_UPDATED.
 */
class Dispatcher$3 implements EntriesListener {

    final Dispatcher dispatcher;


    Dispatcher$3(Dispatcher dispatcher) {

        super();

        this.dispatcher = dispatcher;

    }


    @Override
    public void onEntriesReceived(String requestType, ArrayList<SerializableAccount> entries) {

        String currEntryGUID;

        // New uuids are appended and existing ones keep their order. An empty list adds nothing,
        // and the next pass then removes every stored uuid.
        for (SerializableAccount tempSerializableAccount : entries) {

            currEntryGUID = tempSerializableAccount.getAccount().uuid;

            if (!UserProfile.accountUuids.contains(currEntryGUID)) {

                UserProfile.accountUuids.add(currEntryGUID);

            }

        }

        // Stale uuids are collected here first because removing them inside the for-each over
        // accountUuids would break that iteration.
        ArrayList<String> staleEntries = new ArrayList<>();

        // Collect stored GUIDs that no longer appear in the received entries
        for (String storedGUID : UserProfile.accountUuids) {

            boolean isEntryValid = false;

            for (int i = 0; i < entries.size(); i++) {

                if (entries.get(i).getAccount().uuid.equals(storedGUID)) {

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

        // Sent on every call, even when the uuid list did not change.
        Intent availableEvent = new Intent("com.branezo.inky_secure.ALL_TAGS_UPDATED");

        ae.a(Dispatcher.context).a(availableEvent);

    }

}
