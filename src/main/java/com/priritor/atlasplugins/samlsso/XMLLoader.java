package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the XML the add-on wrote before its configuration was JSON (stored XML configurations and
 * XML support information). The classes are read by their JAXB annotations; elements the class
 * does not know are skipped.
 */
public final class XMLLoader {

    /**
     * One shared mapper, configured once in createMapper and never changed afterwards. A
     * configured Jackson mapper can be used from several threads.
     */
    private static final XmlMapper XML_MAPPER = createMapper();

    private XMLLoader() {
    }

    private static XmlMapper createMapper() {
        XmlMapper xmlMapper = new XmlMapper();
        // Without this module, JAXB names such as @XmlElement are ignored and fields map by bean
        // property names.
        xmlMapper.registerModule(new JaxbAnnotationModule());
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return xmlMapper;
    }

    public static <T> T load(String xml, Class<T> clazz) throws XMLLoadFailedException {
        try {
            return XML_MAPPER.readValue(xml, clazz);
        } catch (IOException e) {
            // Jackson's parse and mapping errors are IOExceptions, so they are wrapped here too.
            // Runtime exceptions pass through.
            throw new XMLLoadFailedException("Reading " + clazz.getSimpleName() + " from XML failed: " + e.getMessage(), e);
        }
    }

    public static <T> T load(InputStream xml, Class<T> clazz) throws XMLLoadFailedException {
        try {
            return XML_MAPPER.readValue(xml, clazz);
        } catch (IOException e) {
            throw new XMLLoadFailedException("Reading " + clazz.getSimpleName() + " from XML failed: " + e.getMessage(), e);
        }
    }

    /**
     * The XML is no well-formed document of the expected class.
     */
    public static class XMLLoadFailedException extends Exception {

        public XMLLoadFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public XMLLoadFailedException(String message) {
            super(message);
        }
    }
}
