/*
 * Converts between Java objects and text using Jackson, and applies XSLT stylesheets to XML
 * strings. The constructor builds one XmlMapper that readPlainObjectXml and writePlainObject
 * share. readPlainObject instead creates a plain ObjectMapper on each call, so it reads JSON
 * rather than XML. Every method catches its errors, prints them, and returns null or an empty
 * string instead of throwing, so callers must test the result.
 */
package com.zalletia;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLUtils<PlainObj>  {

    private ObjectMapper objectMapper;

    private JacksonXmlModule xmlModule;

    public XMLUtils() {
        configureMappers();
    }

    private void configureMappers() {
        xmlModule = new JacksonXmlModule();
        // Wraps collection items in an enclosing element by default when writing, and expects that
        // wrapper when reading.
        xmlModule.setDefaultUseWrapper(true);

        objectMapper = new XmlMapper(xmlModule);
        // Elements with no matching property are skipped on read instead of failing the whole
        // parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, false);
        // Writes compact output, and writes objects with no serializable properties instead of
        // throwing.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    //
    // Read/write plain objects from Json and XML
    //

    public <T> T readPlainObject(String persistentData, Class<T> tClass) {
        T mResult = null;
        // This local mapper shadows the XML field, so this method parses JSON.
        ObjectMapper objectMapper = null;

        try {
            // Null or empty input returns null without parsing.
            if ((persistentData != null) && !persistentData.isEmpty()) {
                objectMapper = new ObjectMapper();
                mResult = objectMapper.readValue(persistentData, tClass);
            }
        } catch (Exception ex) {
            System.out.println("Error ReadPlainObject" + ex.toString());
        }
        return mResult;
    }

    public <T> T readPlainObjectXml(String persistentData, Class<T> tClass) {
        T mResult = null;

        try {
            if ((persistentData != null) && !persistentData.isEmpty()) {
                mResult = objectMapper.readValue(persistentData, tClass);
            }
        } catch (Exception ex) {
            System.out.println("Error ReadPlainObject " + ex.toString());
        }
        return mResult;
    }

    public String applyXslTransform( final String xsl, final String xml) {
        String result = "";

        try {
            // Both strings are turned into UTF-8 byte streams; an exception anywhere below leaves
            // result as the empty string.
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Source src = new StreamSource(is);
            InputStream isxsl = new ByteArrayInputStream(xsl.getBytes("UTF-8"));
            Source srcxsl = new StreamSource(isxsl);
            StringWriter sw = new StringWriter();

            Result streamResult = new StreamResult(sw);
            TransformerFactory tf = TransformerFactory.newInstance();
            // restrict external resource access during the transformation
            try {
                // Secure processing limits what the stylesheet may reach; if the factory rejects
                // the feature, the transform still runs without it.
                tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
            } catch (TransformerConfigurationException tce) {
                // not supported by every platform; go on without it
            }
            // The stylesheet is compiled on every call, so repeated transforms with one stylesheet
            // pay that cost each time.
            Transformer transformer = tf.newTransformer(srcxsl);
            transformer.transform(src, streamResult);
            result = sw.toString();

            is.close();
            isxsl.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String writePlainObject(PlainObj mObject) {
        String sPersistedData = "";
        try {
            // Uses the shared XML mapper; on failure the empty string is returned, which callers
            // cannot tell apart from empty output.
            sPersistedData = objectMapper.writeValueAsString(mObject);

        } catch (Exception ex) {
            System.out.println("Error WritePlainObject" + ex.toString());
        }

        return sPersistedData;
    }

}
