package com.minelin.ru.host;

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

/**
 * Robolectric shadow of android.util.Xml: on a device Xml.parse runs the native Expat parser,
 * which the host does not have. This one parses with the JDK's SAX parser, namespace-aware so
 * that android.sax matches elements by their local names. Named in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            InputSource source = new InputSource(in);
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
