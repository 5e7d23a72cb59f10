/*
 * Holds flags and login strings for one profile beside a UserProfile reference fixed by the
 * constructor.
 */
package com.branezo.inky_secure;

public class ProfileState {
    final UserProfile profile;
    
    public boolean isVisible;
    public boolean isDefault;
    public boolean isEnabled;
    public boolean isLocked;
    public String userName;
    public String hostName;
    public String token;

    public ProfileState(UserProfile profile) {
        this.profile = profile;
    }
}
