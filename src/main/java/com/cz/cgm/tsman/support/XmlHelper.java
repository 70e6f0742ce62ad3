/*
 * Parses XML text into a DOM document.
 */
package com.cz.cgm.tsman.support;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Malformed input throws from parse, and the broad throws Exception passes that on to the caller.
 */
public class XmlHelper {

    /**
     * Parses the text into a namespace-aware DOM document, so getLocalName() is filled.
     */
    public static Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName() returns null for elements, so callers that
        // match on local names would find nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
