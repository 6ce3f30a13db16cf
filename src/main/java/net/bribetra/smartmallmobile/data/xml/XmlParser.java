/*
 * Parses XML from a string, a file path or a stream into XmlData, using a SAX reader driven by
 * XmlHandler. Each stream parse builds a new reader and handler, so no parse state carries over
 * between calls. Reading from a path first rewrites each line's element text: stray '<', '&' and
 * "]]>" become '?' characters of the same length, while CDATA sections and known entities are
 * kept. Parse errors, and read errors on the path route, give null instead of an exception.
 */
package net.bribetra.smartmallmobile.data.xml;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlParser {
    public final static String TAG = "XmlParser";
    
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static XmlParser mXmlParser = null;

    private XMLReader mXmlReader = null;
    private XmlHandler mXmlHandler = null;

    /**
     * Entity prefixes that replaceCoreChar keeps when they follow an '&'.
     */
    private String[] mEntities = {"&lt;", "&gt;", "&amp;", "&apos;", "&quot;", "&#xd;"};

    public static XmlParser getInstance() {
        if (mXmlParser == null) {
            mXmlParser = new XmlParser();
        }
        
        return mXmlParser;
    }
    
    private void init() {
        initXmlReader();
    }
    
    private void initXmlReader() {
        try {
            mXmlHandler = new XmlHandler();
            
            SAXParserFactory factory = SAXParserFactory.newInstance();  
            // XmlHandler names elements by localName, which only a namespace-aware parser fills.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();  
                 
            mXmlReader = parser.getXMLReader();
            // One handler receives DTD, content, entity and error callbacks, so parse errors reach
            // its error method.
            mXmlReader.setDTDHandler(mXmlHandler);
            mXmlReader.setContentHandler(mXmlHandler);
            mXmlReader.setEntityResolver(mXmlHandler);
            mXmlReader.setErrorHandler(mXmlHandler);
            // Do not resolve external entities
            mXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            mXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }  
    }
    
    /**
     * Unlike the path route, the string is parsed without the '<' and '&' rewriting.
     */
    public XmlData readXmlByString(String xmlStr) {
        XmlData data = null;

        // getBytes uses the platform default charset, while readXml reads the stream as UTF-8.
        InputStream in = new ByteArrayInputStream(xmlStr.getBytes()); 

        if (in != null) {
            data = readXml(in);
            closeStream(in, null);
        }

        
        return data;
    }
    
    public XmlData readXml(String fileName) {
        XmlData data = null;

        // Returns null when the file cannot be read or its rewritten text fails to parse.
        InputStream in = loadXmlByPath(fileName);
        if (in != null) {
            data = readXml(in);
            closeStream(in, null);
        }

        return data;
    }

    public XmlData readXml(InputStream in) {
        // Rebuilds the reader and handler, replacing those from any earlier call.
        init();
            
        XmlData data = null;
        try {
            InputSource inputSource = new InputSource(in);
            // A declared encoding on the source takes precedence over one detected from the bytes
            // or the XML declaration.
            inputSource.setEncoding("UTF-8");
            
            data = new XmlData();
            mXmlHandler.setData(data);
            mXmlReader.parse(inputSource);
        } catch (SAXParseException error) {
            Log.e(TAG, "SAXParseException = " + error.toString());
            data = null;
        } catch (Exception error) {
            Log.e(TAG, "Exception = " + error.toString());
            data = null;
        }
        
        return data;
    }
    
    /**
     * Reads the file as UTF-8 line by line, trims each line and rewrites the text after its
     * opening tags; the rebuilt content is returned as a UTF-8 stream, or null if reading fails.
     */
    private InputStream loadXmlByPath(String fileName) {
        FileInputStream fis = null;
        BufferedReader br = null;
        InputStream in = null;
        try {
            fis = new FileInputStream(new File(fileName));
            br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String line = null;
            StringBuffer content = new StringBuffer();
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.trim().length() > 0) {
                    // A line with no '>' gives start 0, which the start > 0 tests below then skip,
                    // so such lines are kept unchanged.
                    if (line.length() > (line.indexOf(">") + 1)) {
                        // The text starts after the opening tags at the head of the line, whatever
                        // their attributes, and ends at the first closing tag or the line's end.
                        // For "<a id="1"><b>x&y</b></a>" this takes "x&y".
                        int start = line.indexOf(">") + 1;
                        while (start > 0 && line.startsWith("<", start) && !line.startsWith("</", start)
                                && !line.startsWith("<![CDATA[", start)) {
                            // A '<' with no later '>' makes indexOf return -1, so start drops to 0
                            // and the line is left alone.
                            start = line.indexOf(">", start) + 1;
                        }
                        int end = line.indexOf("</", start);
                        if (end < 0) {
                            end = line.length();
                        }
                        if (start > 0 && end > start) {
                            String node = checkCoreNode(line.substring(start, end));

                            // checkCoreNode returns exactly as many characters as it receives, so
                            // splicing it over the same span leaves the closing tags in place.
                            line = line.substring(0, start) + node + line.substring(start + node.length(), line.length());
                        }
                    }   
                }
                // Every line gets "\n", blank ones included, so parse errors report the file's
                // line numbers.
                content.append(line + "\n");
            }

            in = new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        } finally {
            closeStream(fis, br);
        }

        return in;
    }  
    
    /**
     * Splits the text at each "]]>" and handles the pieces in turn, so CDATA sections survive
     * while other markup characters are blanked.
     */
    private String checkCoreNode(String node) {
        int nodelen = 0;
        StringBuffer resultMes = new StringBuffer();
        String nodeTemp = "";
        String[] cdata = node.split("]]>");
        
        for (int j = 0; j < cdata.length; j ++) {
            String replacestr = "]]>";
            // nodelen marks where this piece's trailing "]]>" ends in node; the last piece has
            // none, so its value is capped below node's length.
            nodelen = nodelen + cdata[j].length() + 3;
            if (nodelen > node.length()) {
                nodelen = node.length() - 1;
            }
            // A piece with no CDATA start is plain text: it is escaped whole, and the "]]>" after
            // it becomes "???" since it closes nothing, e.g. "a]]>b" becomes "a???b".
            if (cdata[j].indexOf("<![CDATA[") == -1) {
                if (nodelen > 0) {
                    if (node.substring(0, nodelen).endsWith("]]>")) {
                        replacestr = "???";
                    }
                }
                
                nodeTemp = replaceCoreChar(cdata[j]);
            } else {
                // Text before "<![CDATA[" is escaped, and the section is copied unchanged, keeping
                // its closing "]]>".
                nodeTemp = replaceCoreChar(cdata[j].substring(0, cdata[j].indexOf("<![CDATA[")));
                nodeTemp = nodeTemp + cdata[j].substring(cdata[j].indexOf("<![CDATA["), cdata[j].length());
            }

            resultMes.append(nodeTemp);
            resultMes.append(replacestr);
        }
        
        // The result is cut or padded with '?' to the input length because the caller splices it
        // over the same span; the cut drops the marker appended after the last piece, e.g. "a<b"
        // builds "a?b]]>" and returns "a?b".
        if (resultMes.toString().length() <= node.length()) {
            int lentemp = node.length() - resultMes.toString().length();
            for (int i = 0; i < lentemp; i ++) {
                resultMes.append("?");
            }
            return resultMes.toString();
        } else {
            return resultMes.toString().substring(0, node.length());
        }
    }
    
    /**
     * '<' always becomes '?'. '&' becomes '?' unless it starts one of the mEntities. For
     * example, "a&b&amp;" becomes "a?b&amp;".
     */
    private String replaceCoreChar(String str) {
        if (str != null && str.indexOf("<") != -1) {
            str = str.replaceAll("<", "?");
        }
        
        if (str != null && str.indexOf("&") != -1) {
            char[] chars = str.toCharArray();
            StringBuffer strTemp = new StringBuffer();
            int len = chars.length;
            boolean isreplace = true;
            for (int j = 0; j < len; j ++) {
                if ('&' == chars[j]) {
                    String strCheck = str.substring(j, len);
                    for (int k = 0; k < mEntities.length; k ++) {
                        if (strCheck.startsWith(mEntities[k])) {
                            isreplace = false;
                            break;
                        }
                    }
                    if (isreplace) {
                        chars[j] = '?';
                    } else {
                        // Resetting the flag after a kept entity makes the next '&' get checked
                        // afresh.
                        isreplace = true;
                    }
                }

                strTemp.append(chars[j]);
            }

            return strTemp.toString();
        } else {
            return str;
        }
    }    
    
    /**
     * Closes whichever argument is non-null and ignores any close error.
     */
    private void closeStream(InputStream is, BufferedReader br) {
        try {
            if (is != null) {
                is.close();
            }
            
            if (br != null) {
                br.close();
            }
        } catch (Exception e) {
        }
    }
}
