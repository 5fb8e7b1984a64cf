/*
 * Sends each of Xml's three public parse overloads, for a String, a Reader and an InputStream with
 * an encoding, through one private method. That method builds a fresh JDK SAX reader per call and
 * feeds the caller's ContentHandler.
 */
package com.branetra.news;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Host part, not a test: Robolectric lacks the platform's native Expat library, on which
 * {@link Xml}'s SAX parse methods run (android.sax, the e-paper's book list). This shadow, named in
 * robolectric.properties, parses with the JDK's namespace-aware SAX parser instead, as Expat does
 * on a device.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        // The string is read through a StringReader, so it needs no encoding.
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Xml.Encoding constant names use underscores where the charset names use hyphens, so
        // UTF_8 becomes "UTF-8" and ISO_8859_1 becomes "ISO-8859-1".
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
        try {
            // newDefaultInstance takes the JDK's built-in parser factory, whatever other SAX
            // implementation is on the test classpath.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            // With namespaces on, the handler gets the namespace URI and local name in
            // startElement, which android.sax element matching relies on.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (ParserConfigurationException | IOException e) {
            // Setup and read failures both arrive as SAXException, so the Reader and stream
            // overloads never actually throw IOException.
            throw new SAXException(e);
        }
    }
}
