/*
 * Receives SAX callbacks and fills an XmlData with one XmlElement per element, filed under its
 * dotted path. The element being read is held in a field and its open ancestors on a stack:
 * startElement pushes the parent and derives the child's path from it, and endElement files the
 * finished element and pops the parent back. setData must be called before parsing, and
 * startDocument must run first because it creates the stack.
 */
package net.bribetra.smartmallmobile.data.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {
    public static final String TAG = "XmlHandler";

    private XmlData mData = null;
    /**
     * Open ancestors of the current element, innermost on top; null outside a document.
     */
    private Stack<XmlElement> mElements = null;

    private XmlElement mCurrentElement = null;
 
    public XmlHandler() {
        super();
    }
   
    public void setData(XmlData data) {
        mData = data;
    }
    
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        mElements = new Stack<XmlElement>();
    }
    
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        mElements = null;
        mCurrentElement = null;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String extendKey = "";
        
        // The root has no parent, so its path is just its upper-cased name; a child's path is the
        // parent's path, "[n]" when the parent index n is nonzero, ".", then its own name, e.g.
        // "A.B[1].C" under the second B.
        if (mCurrentElement != null) {
            extendKey = mCurrentElement.getExtendKey();
            if (mCurrentElement.getIndex() == 0) {
                extendKey += ".";
            } else {
                extendKey += "[" + String.valueOf(mCurrentElement.getIndex()) + "]" + ".";
            }

            mElements.push(mCurrentElement);
        }
        
        mCurrentElement = mData.newElement();
        mCurrentElement.setName(localName);
        mCurrentElement.setExtendKey(extendKey + localName.toUpperCase());

        // The index equals how many elements with this path have already closed, so repeated
        // siblings get 0, 1, 2 and so on.
        ArrayList<XmlElement> elements = mData.getData().get(mCurrentElement.getExtendKey());
        if (elements != null) {
            mCurrentElement.setIndex(elements.size());
        }

        // The map is created only at the first attribute, so an element without attributes keeps a
        // null map.
        for (int i = 0;i < attributes.getLength();i ++) {
            if (i == 0) {
                mCurrentElement.setAttributes(new HashMap<String, String>());
            }
            mCurrentElement.getAttributes().put(attributes.getLocalName(i).toUpperCase(), attributes.getValue(i));
        }
    }
        
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String key = mCurrentElement.getExtendKey();
        
        // Index 0 starts a new list under the path; a nonzero index means an earlier element at
        // this path already closed and created the list, so this one is appended.
        if (mCurrentElement.getIndex() == 0) {
            ArrayList<XmlElement> elements = new ArrayList<XmlElement>();
            elements.add(mCurrentElement);
            
            mData.getData().put(key, elements);
        } else {
            ArrayList<XmlElement> elements = mData.getData().get(key);
            elements.add(mCurrentElement);
        }
        
        // Closing the root leaves the stack empty, so the root stays current until endDocument
        // clears it.
        if (!mElements.isEmpty()) {
            mCurrentElement = mElements.pop();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text, including whitespace between tags, goes to the innermost open element.
        mCurrentElement.setValue(String.valueOf(ch, start, length));
    }    
    
   @Override
    public void error(SAXParseException e) throws SAXException {
        // DefaultHandler.error does nothing, so a recoverable error is only printed and parsing
        // continues.
        super.error(e);
        e.printStackTrace();
    }
}
