/*
 * Per-account identity record: display name, signature, alias addresses and default signing,
 * encryption and sync flags, bound to the profile that both the superclass and owner receive.
 */
package com.branezo.inky_secure;

import java.util.ArrayList;

public class AccountIdentity extends ProfileState {
    final UserProfile owner;
    public ArrayList<AliasAddressInfo> aliases = new ArrayList<AliasAddressInfo>();
    public String name;
    public String signature;
    public boolean hasKeys;
    public boolean signByDefault;
    public boolean encryptByDefault;
    public boolean syncEnabled;
    public boolean wasUpdated;

    public AccountIdentity(UserProfile profile) {
        super(profile);
        owner = profile;
    }
}
