/*
 * Carries user credentials, password-change values, a session context and the device id.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    public String userName;
    public String password;
    public String oldPassword;
    public String newPassword;
    public String sessionContext;
    public String deviceId;



    @Override
    public String toString() {
        // Joins six fields with "#" in declaration order; any unset field prints as "null".
        return userName + "#" + password + "#" + oldPassword + "#" + newPassword + "#" + sessionContext + "#" + deviceId;
    }
}
