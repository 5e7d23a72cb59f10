package com.branezo.inky_secure;

/**
 * Where a message comes from: the protocol, the account and folder that hold it and its uid there.
 * Core sends these as "origins" (UserProfile.providers) or as a message's own "origin".
 */
public class ActionAdapter {
    public String protocol;
    public String accountUuid;
    public String folder;
    public String uid;

    public ActionAdapter(String protocol, String accountUuid, String folder, String uid) {
        this.protocol = protocol;
        this.accountUuid = accountUuid;
        this.folder = folder;
        this.uid = uid;
    }
}
