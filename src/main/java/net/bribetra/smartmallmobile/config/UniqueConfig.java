/*
 * Keeps the stored key, user name, password and load-session flag in the "unique_key" preference
 * file, with an in-memory copy of each. The constructor loads all four once. Each save method
 * updates its field and writes through to preferences at once, so the getters never touch storage.
 * Two instances do not see each other's later saves, because each holds its own copy.
 */
package net.bribetra.smartmallmobile.config;

import android.content.Context;
import android.content.SharedPreferences;

import net.bribetra.smartmallmobile.data.preferences.PreferencesBase;

public class UniqueConfig {
    private String mUnique;
    private String mUsername;
    private String mPassword;
    private String mLoadSession;
    private UniqueKeyPreferences mUniquePref;

    /**
     * The literal starting values are overwritten by the preference reads just below. Those reads
     * have matching defaults: "" for the three strings and "0" for the load session.
     */
    public UniqueConfig(Context context) {
        mUnique = "";
        mUsername = "";
        mPassword = "";
        mLoadSession = "0";

        mUniquePref = new UniqueKeyPreferences(context, "unique_key");

        mUnique = mUniquePref.getKey();
        mUsername = mUniquePref.getUserName();
        mPassword = mUniquePref.getPassword();
        mLoadSession = mUniquePref.getLoadSession();
    }

    public String getKey() {
        return mUnique;
    }

    public String getUserName() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getLoadSession() {
        return mLoadSession;
    }

    /**
     * Field and file are updated together, so getKey and any UniqueConfig built later return the
     * same value.
     */
    public void saveKey(String Key) {
        mUnique = Key;
        mUniquePref.saveKey(Key);
    }

    public void saveUserName(String Username) {
        mUsername = Username;
        mUniquePref.saveUserName(Username);
    }

    public void saveLoadSession(String LoadSession) {
        mLoadSession = LoadSession;
        mUniquePref.saveLoadSession(LoadSession);
    }

    public void savePassword(String Password) {
        mPassword = Password;
        mUniquePref.savePassword(Password);
    }

    /**
     * Each save opens its own editor and commits synchronously, so saving all four values costs
     * four separate disk writes.
     */
    private class UniqueKeyPreferences extends PreferencesBase {
        private static final String UNIQUE_KEY = "unique_key";
        private static final String PASSWORD = "passeord";
        private static final String USERNAME = "username";
        private static final String LOADSESSION = "loadsession";

        public UniqueKeyPreferences(Context context, String name) {
            super(context, name);

        }

        public void saveKey(String key) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(UNIQUE_KEY, key);
            // 保存操作也需要进行提交
            editor.commit();

        }

        public void saveUserName(String username) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(USERNAME, username);
            // 保存操作也需要进行提交
            editor.commit();

        }

        public void savePassword(String password) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(PASSWORD, password);
            // 保存操作也需要进行提交
            editor.commit();

        }

        public void saveLoadSession(String LoadSession) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(LOADSESSION, LoadSession);
            // 保存操作也需要进行提交
            editor.commit();

        }

        public String getKey() {
            return getPreferences().getString(UNIQUE_KEY, "");
        }

        public String getUserName() {
            return getPreferences().getString(USERNAME, "");
        }

        public String getPassword() {
            return getPreferences().getString(PASSWORD, "");
        }

        /**
         * Defaults to "0" rather than "" when nothing has been stored yet.
         */
        public String getLoadSession() {
            return getPreferences().getString(LOADSESSION, "0");
        }
    }
}
