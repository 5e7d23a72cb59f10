/*
 * Per-account container: two identities, folders keyed by full name, a sorted view of those
 * folders, and the certificate and login check result for each server protocol. getFolder creates
 * folders on demand. sortFolders rebuilds folderEntries from folders, so it has to run again after
 * folders change. The three status methods scan statuses, a HashMap, so when several protocols
 * report problems, the one picked depends on the map's iteration order, not on insertion order.
 */
package com.branezo.inky_secure;

import android.util.Log;

import com.branezo.inky_secure.settings.CertificateCheckResult;
import com.branezo.inky_secure.settings.CertificateInfo;
import com.branezo.inky_secure.settings.ServerProtocol;
import com.branezo.inky_secure.settings.VerificationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FolderManager {
    final UserProfile profile;
    public String accountName;
    public AccountIdentity primaryIdentity;
    public AccountIdentity secondaryIdentity;
    public Hashtable<String, FolderItem> folders;
    /**
     * Snapshot of the folders' entries, sorted by sortPriority; only sortFolders fills it.
     */
    public ArrayList<Map.Entry<String, FolderItem>> folderEntries;
    public ArrayList<String> folderNames;
    public String label;
    public int unreadCount;
    public int count;
    public int totalCount;
    public int sortOrder;
    public boolean visible;
    public boolean expanded;
    public boolean enabled;
    public boolean selectable;
    public long lastFetchTime;
    public long lastUpdateTime;
    public boolean pinned;
    public int sortPriority;
    public boolean dirty;
    /**
     * Latest check result per server protocol; an empty map makes getOverallStatus return WAITING.
     */
    public HashMap<ServerProtocol, CertificateCheckResult> statuses;

    public FolderManager(UserProfile profile, String accountName) {
        this.profile = profile;
        this.primaryIdentity = new AccountIdentity(profile);
        this.secondaryIdentity = new AccountIdentity(profile);
        this.folders = new Hashtable<String, FolderItem>();
        this.folderEntries = new ArrayList<Map.Entry<String, FolderItem>>();
        this.folderNames = new ArrayList<String>();
        this.statuses = new HashMap<ServerProtocol, CertificateCheckResult>();
        this.accountName = accountName;
    }

    /**
     * Creates and stores an empty FolderItem on first request, so this never returns null.
     * Hashtable rejects null keys, so a null name throws NullPointerException.
     */
    public FolderItem getFolder(String fullName) {
        if (!this.folders.containsKey(fullName)) {
            FolderItem item = new FolderItem();
            this.folders.put(fullName, item);
        }
        return this.folders.get(fullName);
    }

    /**
     * Returns the keys by descending value. For example, {a=5, b=9, c=5} gives b first, then a and
     * c in the map's own iteration order, because the sort is stable.
     */
    public ArrayList<String> sortKeysByValue(Map<String, Long> unsorted) {
        List<Map.Entry<String, Long>> entries = new LinkedList<Map.Entry<String, Long>>(unsorted.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> lhs, Map.Entry<String, Long> rhs) {
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });

        ArrayList<String> result = new ArrayList<String>();
        for (Map.Entry<String, Long> each : entries) {
            result.add(each.getKey());
        }
        return result;
    }

    /**
     * Every folder whose sortPriority is exactly 100 is renumbered 101, 102 and so on by lowercase
     * trimmed name. Then all entries are sorted by ascending sortPriority. For example, Inbox at 1
     * with "Work" and "bills" at 100 ends up as Inbox, bills (101), Work (102).
     */
    public void sortFolders() {
        try {
            this.folderEntries = new ArrayList<Map.Entry<String, FolderItem>>(folders.entrySet());
            int index = 101;
            TreeMap<String, Map.Entry<String, FolderItem>> specialFolders =
                    new TreeMap<String, Map.Entry<String, FolderItem>>();
            for (Map.Entry<String, FolderItem> entry : folderEntries) {
                if (entry.getValue().sortPriority == 100) {
                    specialFolders.put(entry.getValue().name.toLowerCase().trim(), entry);
                }
            }

            // Folders with the default priority are ordered by name after it
            for (Map.Entry<String, FolderItem> entry : specialFolders.values()) {
                entry.getValue().sortPriority = index;
                index++;
            }

            Collections.sort(this.folderEntries, new Comparator<Map.Entry<String,FolderItem>>() {
                public int compare(Map.Entry<String, FolderItem> lhs, Map.Entry<String, FolderItem> rhs) {
                return lhs.getValue().sortPriority - rhs.getValue().sortPriority;
                }
            });
        }
        catch (Exception ex) {
            // A failure is only logged, and folderEntries keeps whatever order it had reached. A
            // folder with a null name fails before any renumbering and leaves the unsorted
            // snapshot.
            Log.e("sortFolders", ex.toString());
        }
    }

    /**
     * Returns the first non-GOOD state met while iterating, GOOD when every entry is GOOD, and
     * WAITING when there are no entries.
     */
    public VerificationState getOverallStatus() {
        for (Map.Entry<ServerProtocol, CertificateCheckResult> status: statuses.entrySet()) {
            VerificationState state = status.getValue().state;
            if (state != VerificationState.GOOD) return state;
        }
        return statuses.isEmpty() ? VerificationState.WAITING : VerificationState.GOOD;
    }

    /**
     * Builds text for the first entry whose state has a case below; GOOD and any other unlisted
     * state yield nothing, and the scan moves on. Each message comes from a string resource
     * formatted with the protocol name and the result's description. If no entry produced text, or
     * the text is only whitespace, the unknown-status string is returned.
     */
    public String getStatusMessage() {
        String message = "";
        for (Map.Entry<ServerProtocol, CertificateCheckResult> status: statuses.entrySet()) {
            VerificationState state = status.getValue().state;
            switch (state) {
                case UNKNOWN:
                    message = UserProfile.appContext.getString(R.string.status_unknown);
                    break;
                case DISABLED:
                    message = UserProfile.appContext.getString(R.string.status_disabled,
                            status.getKey().toString(), status.getValue().description);
                    break;
                case DEFERRED:
                    message = UserProfile.appContext.getString(R.string.status_deferred);
                    break;
                case AUTH_PROBLEM:
                    // With messages, the advice text comes first, then each message on its own
                    // line, then the suggested action. Without messages, the short auth problem
                    // text is used.
                    if (status.getValue().messages.size() > 0) {
                        message = UserProfile.appContext.getString(
                            R.string.sasl_advice, status.getKey().toString(), status.getValue().description);
                        for (String msg: status.getValue().messages) {
                            message = message + msg + "\n";
                        }
                        message += UserProfile.appContext.getString(R.string.sasl_suggested_action);
                    }
                    else {
                        message = UserProfile.appContext.getString(R.string.status_auth_problem,
                                status.getKey().toString(), status.getValue().description);
                    }
                    break;
                case AUTH_FAIL:
                    message = UserProfile.appContext.getString(R.string.status_auth_fail,
                            status.getKey().toString(), status.getValue().description);
                    break;
                case POLICY_VIOLATION:
                    CertificateCheckResult result = status.getValue();
                    String check = "";
                    for (String msg: result.messages) {
                        if (!"".equals(check)) msg = msg + "\n\n";
                        check = check + msg;
                    }
                    message = UserProfile.appContext.getString(R.string.cert_security_check,
                            status.getKey(), result.description, check);
                    break;
                case GENERAL_FAIL:
                    message = UserProfile.appContext.getString(R.string.status_general_fail,
                            status.getKey().toString(), status.getValue().description);
                    break;
                case CERT_FAIL:
                    CertificateCheckResult certResult = status.getValue();
                    String certCheck = "";
                    for (String msg: certResult.messages) {
                        if (!"".equals(certCheck)) msg = msg + "\n\n";
                        certCheck = certCheck + msg;
                    }
                    // A CERT_FAIL result must carry a non-null certificate, because its toString
                    // is part of the message.
                    message = UserProfile.appContext.getString(R.string.cert_check_msg,
                            status.getKey().toString(), certResult.description,
                            certResult.certificate.toString(), certCheck);
                    break;
                default:
                    break;
            }
            if (!message.isEmpty()) break;
        }

        if (message.trim().length() == 0) {
            message = UserProfile.appContext.getString(R.string.status_unknown);
        }
        return message;
    }

    /**
     * Returns the certificate of the first CERT_FAIL entry met, or null when no entry is in
     * CERT_FAIL.
     */
    public CertificateInfo getCertFailure() {
        for (Map.Entry<ServerProtocol, CertificateCheckResult> status: statuses.entrySet()) {
            if (status.getValue().state == VerificationState.CERT_FAIL) {
                return status.getValue().certificate;
            }
        }
        return null;
    }
}
