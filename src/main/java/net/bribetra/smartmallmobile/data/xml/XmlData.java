/*
 * Holds the result of one parse: a map from each element's upper-cased dotted path to the elements
 * found at that path, in the order they closed. Elements made by newElement share this map, so
 * their lookups read the same data.
 */
package net.bribetra.smartmallmobile.data.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlData implements Serializable {
    public static final String TAG = "XmlData";

    private static final long serialVersionUID = 1L;
    
    private Map<String, ArrayList<XmlElement>> mData = null;
    
    public XmlData() {
        mData = new HashMap<String, ArrayList<XmlElement>>();
    }
    
    public Map<String, ArrayList<XmlElement>> getData() {
        return mData;
    }
    
    public XmlElement newElement() {
        return new XmlElement(mData);
    }
    
    public List<XmlElement> get(String extendKey) {
        // Paths are stored upper-cased, so the key is upper-cased before the lookup; an unknown
        // path returns null.
        return mData.get(extendKey.toUpperCase());
    }
}
