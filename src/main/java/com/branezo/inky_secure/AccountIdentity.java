package com.branezo.inky_secure;

import java.util.ArrayList;

public class AccountIdentity extends ProfileState {
    final UserProfile owner;
    public ArrayList<UserProfile$AliasAddressInfo> aliases = new ArrayList<UserProfile$AliasAddressInfo>();
    public String address;
    public String displayName;
    public boolean primary;
    public boolean enabled;
    public boolean verified;
    public boolean syncEnabled;

    /**
     * owner holds the same profile that is handed to the ProfileState constructor.
     */
    public AccountIdentity(UserProfile profile) {
        super(profile);
        owner = profile;
    }
}
