/*
 * Static key-value store over the app's default SharedPreferences, with an in-memory HashMap cache
 * in front of it. initPrefs must run before any getter or setter, because both use the
 * SharedPreferences and editor it creates. Each getter checks the cache first, then the stored
 * value; when the stored type doesn't match, it retries by reading the value as a string and
 * parsing it. Values found in storage are mostly cached for later reads. setPref always updates
 * the cache and writes to storage only when persist is true, and enum or other object keys become
 * strings through toString.
 */
package com.dalvavan.android.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Prefs {

    /**
     * Keys whose toString gives the stored preference name, so an enum constant and its string
     * reach the same entry.
     */
    public enum KEYS {
        PUSH_NOTIFICATION_TEXT("pushnotificationtext"),
        APP_HAS_REMOTE_CONFIG("AppHasRemoteConfig"),
        ENABLE_DEV_MODE("EnableDevMode"),
        ENABLE_ANALYTICS("EnableAnalytics"),
        REMIND_USER_DATE("RemindUserDate"),
        REMIND_VERSION_GREATER_THAN("RemindVersionGreaterThan"),
        COMPLETED_ONBOARDING("CompletedOnboarding"),
        BASE_ACTIVITY_AFTER_WELCOME_SCREEN("baseactivityafterwelcomescreen"),
        OPEN_THIS_NID_ON_LAUNCH("openthisnidonlaunch"),
        ;

        final String key;
        KEYS(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Sentinel default that marks a key whose stored value couldn't be read as a string, so that
     * case can be told apart from real stored strings.
     */
    private static final String STRING_VALUE_NOT_FOUND = "Kim was here! value that will never ever occur hopefully";
    private static SharedPreferences mSharedPreferences = null;
    private static SharedPreferences.Editor mSharedPreferencesEditor = null;
    private static final Object synchObj = new Object();

    private static Prefs mInstance = null;
    /**
     * Cache shared by all getters and setters. It holds values read from storage and also values
     * set with persist false.
     */
    private static HashMap<String,Object> mPrefValues = new HashMap<>();
    /**
     * Stored values equal to these sentinels are treated as absent; for example, a stored
     * Integer.MIN_VALUE makes getInt return the default.
     */
    private static final Long LONG_VALUE_NOT_FOUND = Long.MIN_VALUE;
    private static final Integer INTEGER_VALUE_NOT_FOUND = Integer.MIN_VALUE;
    private static final Boolean BOOLEAN_VALUE_NOT_FOUND = false;


    public static void initPrefs(Application application) {
        // Repeat calls are ignored, so the first Application passed wins.
        if (Prefs.mInstance == null) {
            Prefs.mInstance = new Prefs();
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
            mSharedPreferencesEditor = mSharedPreferences.edit();
        }
    }

    public static void clear() {
        // Removes only the KEYS entries; prefs written under plain string keys stay.
        KEYS[] pref_keys = KEYS.values();
        for (KEYS pref_key : pref_keys) {
            Prefs.removePref(pref_key);
        }
    }

    public static boolean hasRemoteConfig() {
       return Prefs.getBoolean(KEYS.APP_HAS_REMOTE_CONFIG, false);
    }

    //=============== get string value =====================//

    public static String getString(Object objKey) {
        return getString(objKey.toString(), null);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(Object objKey, String defaultValue) {
        return getString(objKey.toString(), defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        L.p("In getString for key:" + key);

        if (mPrefValues.containsKey(key)) {
            // cached value
            Object val = mPrefValues.get(key);
            // A cached non-string, such as Integer 7 stored by setPref, is returned as "7".
            if (val instanceof String) {
                defaultValue = (String)val;
            } else {
                defaultValue = String.valueOf(val);
            }
        } else if (mSharedPreferences.contains(key)) {
            String val = STRING_VALUE_NOT_FOUND;

            try {
                // getString throws ClassCastException when the key holds another type. The
                // sentinel then stays, and the default is returned without caching.
                val = mSharedPreferences.getString(key, STRING_VALUE_NOT_FOUND);
            } catch (ClassCastException cce) {
                // ignore
            }

            if (!STRING_VALUE_NOT_FOUND.equals(val)) {
                mPrefValues.put(key, val);
                defaultValue = val;
            }

        }

        return defaultValue;
    }

    //================ get integer value ====================//
    public static Integer getInt(Object objKey) {
        return getInt(objKey.toString(), null);
    }

    public static Integer getInt(String key) {
        return getInt(key, null);
    }

    public static Integer getInt(Object objKey, Integer defaultValue) {
        return getInt(objKey.toString(), defaultValue);

    }

    public static Integer getInt(String key, Integer defaultValue) {

        if (mPrefValues.containsKey(key)) {
            Object val = mPrefValues.get(key);
            if (val instanceof Integer) {
                defaultValue = (Integer)val;
            } else {
                // a cheap try ...
                try {
                    // A cached "42" string parses to 42; text that doesn't parse keeps the
                    // default.
                    defaultValue = Integer.parseInt(val.toString());
                } catch (NumberFormatException ignore) {
                    // stay on default value
                }
            }
        } else if (mSharedPreferences.contains(key)) {
            Integer val;
            String sval;

            try {
                // A value stored as a string makes getInt throw, which moves on to the string
                // parse below.
                val = mSharedPreferences.getInt(key, INTEGER_VALUE_NOT_FOUND);
                if (!INTEGER_VALUE_NOT_FOUND.equals(val)) {
                    defaultValue = val;
                    mPrefValues.put(key, val);
                }
            } catch (Exception ex) {

                try {

                    sval = mSharedPreferences.getString(key, STRING_VALUE_NOT_FOUND);

                    if (!STRING_VALUE_NOT_FOUND.equals(sval) && Strings.isNotEmpty(sval)) {
                        try {
                            val = Integer.valueOf(sval);
                            defaultValue = val;
                            mPrefValues.put(key, val);
                        } catch (NumberFormatException nfe) {
                            // stay on default value
                        }
                    }

                } catch (Exception er) {

                    // Reached when the string read also fails, for example for a stored long. The
                    // cast keeps the low 32 bits, so 4294967297 becomes 1, and this result is not
                    // cached. A stored -1 also counts as absent here.
                    long lval = mSharedPreferences.getLong(key, -1);
                    if (-1 != lval) {
                        defaultValue = (int)lval;
                    }
                }

            }

        }

        return defaultValue;
    }


    // ================ get boolean value ==================//
    public static Boolean getBoolean(Object objKey) {
        return getBoolean(objKey.toString(), BOOLEAN_VALUE_NOT_FOUND);
    }

    public static Boolean getBoolean(Object objKey, Boolean defaultValue) {
        return getBoolean(objKey.toString(), defaultValue);
    }

    public static Boolean getBoolean(String key) {
        return getBoolean(key, BOOLEAN_VALUE_NOT_FOUND);
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        L.p("In getBoolean for key:" + key);

        if (mPrefValues.containsKey(key)) {
            Object val = mPrefValues.get(key);
            if (val instanceof Boolean) {
                defaultValue = (Boolean)val;
            } else {
                // A cached non-Boolean is parsed as text: "true" in any case gives true, and
                // anything else gives false.
                defaultValue = Boolean.parseBoolean((String)val);
            }

        } else if (mSharedPreferences.contains(key)) {
            Boolean val;
            String sval;

            try {
                if (mSharedPreferences.contains(key)) {
                    // getBoolean throws if the key holds another type, and the catch retries the
                    // value as a string.
                    val = mSharedPreferences.getBoolean(key, BOOLEAN_VALUE_NOT_FOUND);
                    mPrefValues.put(key, val);
                    defaultValue = val;
                }

            } catch (Exception ex) {
                // go try to read it as a string ...

                sval = mSharedPreferences.getString(key, STRING_VALUE_NOT_FOUND);

                if (!STRING_VALUE_NOT_FOUND.equals(sval) && Strings.isNotEmpty(sval)) {
                    // Boolean.valueOf gives true only for "true" ignoring case, so "yes" reads as
                    // false and is cached that way.
                    defaultValue = Boolean.valueOf(sval);
                    mPrefValues.put(key, defaultValue);
                }
            }
        }

        return defaultValue;
    }

    //=============== get long value ====================//
    public static Long getLong(Object objKey, Long defaultValue) {
        return getLong(objKey.toString(), defaultValue);
    }

    public static Long getLong(String key, Long defaultValue) {

        L.p("In getLong for key: " + key);

        Long val, sval;
        String str;

        if (mPrefValues.containsKey(key)) {
            Object obv = mPrefValues.get(key);
            if (obv instanceof Long) {
                defaultValue = (Long)obv;
            } else {
                try {
                    // A cached string such as "1500" parses to 1500L; unparsable text keeps the
                    // default.
                    defaultValue =  Long.parseLong((String)obv);
                } catch (NumberFormatException nfe) {
                    // stay on the default value
                }
            }
        } else if (mSharedPreferences.contains(key)) {
            try {
                // A stored Long.MIN_VALUE is treated as absent; a string-typed value makes getLong
                // throw and is parsed below.
                val = mSharedPreferences.getLong(key, LONG_VALUE_NOT_FOUND);
                if (!LONG_VALUE_NOT_FOUND.equals(val)) {
                    mPrefValues.put(key, val);
                    defaultValue = val;
                }
            } catch (Exception ex) {
                // give it a try as a string ..
                str = mSharedPreferences.getString(key, STRING_VALUE_NOT_FOUND);
                if (!STRING_VALUE_NOT_FOUND.equals(str) && Strings.isNotEmpty(str)) {
                    try {
                        sval = Long.valueOf(str);
                        mPrefValues.put(key, sval);
                        defaultValue = sval;
                    } catch (NumberFormatException nfe) {
                        // stay on the default value
                    }
                }
            }
        }

        return defaultValue;
    }

    // set pref

    public static void setPref(Object objKey, Object objValue, boolean persist) {
        // if an enum is passed convert to string ala 'key' value
        setPref(objKey.toString(), objValue, persist);
    }

    /**
     * Writes are serialized on synchObj. Each supported type goes to the matching editor put, and
     * apply writes asynchronously.
     */
    public static void setPref(String key, Object objValue, boolean persist) {
        synchronized (synchObj) {
            L.p("Saving pref " + key + " with value " + objValue);

            if (objValue instanceof String){
                if (persist)
                    mSharedPreferencesEditor.putString(key,(String)objValue);
            } else if (objValue instanceof Boolean) {
                if (persist)
                    mSharedPreferencesEditor.putBoolean(key,(Boolean)objValue);
            } else if (objValue instanceof Integer){
                if (persist)
                    mSharedPreferencesEditor.putInt(key,(Integer)objValue);
            } else if (objValue instanceof Float){
                if (persist)
                    mSharedPreferencesEditor.putFloat(key,(Float)objValue);
            } else if (objValue instanceof Long) {
                if (persist)
                    mSharedPreferencesEditor.putLong(key,(Long)objValue);
            } else if (objValue instanceof Double) {
                // Doubles are persisted as their long truncation, so 3.9 becomes 3, and the cache
                // gets that Long so getLong sees the same value. With persist false, the Double
                // itself is cached.
                if (persist) {
                    long lval = ((Double)objValue).longValue();
                    objValue = lval;
                    mSharedPreferencesEditor.putLong(key, lval);
                }
            } else {
                // An unsupported type is still cached below, so it is readable in memory but never
                // written to storage.
                L.p("Could not save pref " + key + " with value " + objValue);
            }

            mPrefValues.put(key,objValue);

            // The editor is shared, so apply also writes any puts still pending on it.
            mSharedPreferencesEditor.apply();
        }
    }

    public static void removePref(String key) {
        mPrefValues.remove(key);
        mSharedPreferencesEditor.remove(key);
        // Unlike setPref, removal uses commit, which writes synchronously before returning.
        mSharedPreferencesEditor.commit();
    }

    public static void setPref(String key, Object objValue) {
        setPref(key,objValue,true);
    }

    public static void setPref(Object objKey, Object objValue) {
        setPref(objKey.toString(),objValue);
    }

    public static void removePref(Object objKey) {
        Prefs.removePref(objKey.toString());
    }

}
