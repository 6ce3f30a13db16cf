/*
 * Represents one parsed element: its name, its text, its upper-cased attributes and its place in
 * the path map it shares with XmlData. The extend key is the element's dotted path and the index
 * is its position among elements with that path. Together they form the prefix of its children's
 * paths, which get uses to read children from the shared map.
 */
package net.bribetra.smartmallmobile.data.xml;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale") public class XmlElement {
    public static final String TAG = "XmlElement";

    /**
     * Zero for the first element at a path; only a nonzero index adds "[n]" to child paths.
     */
    private int mIndex = 0;
    
    private String mName = null;
    private String mValue = null;
    private String mExtendKey = null;
    
    private Map<String, ArrayList<XmlElement>> mData = null;
    private Map<String, String> mAttributes = null;
    
    public XmlElement(Map<String, ArrayList<XmlElement>> data) {
        mData = data;
    }    
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setAttributes(HashMap<String, String> attributes) {
        mAttributes = attributes;
    }
    
    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public String getAttribute(String key) {
        String value = null;
        if (key != null && mAttributes != null) {
            // The handler stores attribute names upper-cased, so the key is upper-cased to match;
            // a null key or an element with no attributes gives null.
            value = mAttributes.get(key.toUpperCase());
        }
        return value;
    }

    
    @SuppressLint("DefaultLocale") public void setValue(String value) {
        // SAX may deliver an element's text in several chunks, so each call appends; the first
        // call starts from an empty string, and an element that never gets text keeps a null
        // value.
        if (mValue == null) {
            mValue = "";
        }
        mValue += value;
    }
    
    public String getValue() {
        return mValue;
    }
    
    public void setExtendKey(String key) {
        mExtendKey = key;
    }
    
    public String getExtendKey() {
        return mExtendKey;
    }
    
    public void setIndex(int index) {
        mIndex = index;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    /**
     * Builds the child path the same way the handler does, e.g. for the second B under A (extend
     * key "A.B", index 1), get("c") reads "A.B[1].C", while the first B reads "A.B.C"; null means
     * no such child.
     */
    public List<XmlElement> get(String extendKey) {
        String key = mExtendKey;
        if (mIndex > 0) {
            key += "[" + String.valueOf(mIndex) + "]";
        }
        key = key + "." + (extendKey.toUpperCase());
        
        return mData.get(key);
    }
    
    /**
     * Logs name, attributes, extend key and index at info level, printing "[null]" for missing
     * values; the text value is not logged.
     */
    public void debugInfo() {
        Log.i(TAG, "-----------------------------------------------------");
        Log.i(TAG, "Element name: " + (mName == null ? "[null]" : mName));

        Log.i(TAG, "Element attributes list: " );
        if (mAttributes == null) {
            Log.i(TAG, "    [null]");
        } else {
            Iterator<String> iterator = mAttributes.keySet().iterator();  
            while (iterator.hasNext()) {  
                String key = iterator.next();  
                String value = mAttributes.get(key);
                if (value == null) {
                    value = "[null]";
                }
                Log.i(TAG, "    " + key + ": " + value);
            }          
        }
        
        Log.i(TAG, "Element extendKey: " + (mExtendKey == null ? "[null]" : mExtendKey));
        Log.i(TAG, "Element index: " + String.valueOf(mIndex));
        
        Log.i(TAG, "-----------------------------------------------------");
    }
}
