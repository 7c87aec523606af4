/*
 * Maps an XML document whose root element is annotationlist to a list of Annotation objects read
 * by Jackson.
 */
package com.zalletia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "annotationlist")
public class AnnotationList {
    /**
     * Because wrapping is off, each annotation element sits directly under the root.
     */
    @JacksonXmlElementWrapper(localName = "annotation", useWrapping = false)
    @JacksonXmlProperty(localName = "annotation")
    private List<Annotation> annotations;

    public List<Annotation> getAnnotations() {
        return annotations;
    }
}
