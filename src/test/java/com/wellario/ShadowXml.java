/*
 * Routes android.util.Xml.parse through the JDK's namespace-aware SAX parser, which calls the
 * app's ContentHandler as the device parser would. The encoding argument is ignored; the parser
 * works it out from the bytes. A configuration failure is rethrown as SAXException, the type
 * callers already handle.
 */
package com.wellario;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Robolectric has no native Expat for android.util.Xml.parse: the JDK's SAX parser does the device's part. */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            // With namespace awareness the handler receives the uri and localName arguments filled
            // in, as on a device.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(in));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
