/*
 * Replacement for ksoap2-android, which no registry serves: the members that the app calls, doing
 * real SOAP 1.1 over HTTP.
 */
package org.ksoap2.serialization;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.LinkedHashMap;
import java.util.Map;

/** A SOAP method call or response: its element's namespace and name, and its named values. */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // A second value under the same name replaces the first here. ksoap2 keeps both as
        // separate properties.
        properties.put(name, value);
        return this;
    }

    public String getPropertyAsString(String name) {
        if (!properties.containsKey(name))
            throw new RuntimeException("illegal property: " + name);
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    Object firstProperty() {
        return properties.isEmpty() ? null : properties.values().iterator().next();
    }

    /** With dotNet the values share the method's namespace, as .NET services expect. */
    void write(StringBuilder xml, boolean dotNet) {
        String tag = dotNet ? name : "n0:" + name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(namespace)).append("\">");
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>');
            if (property.getValue() != null)
                xml.append(escape(property.getValue().toString()));
            xml.append("</").append(property.getKey()).append('>');
        }
        xml.append("</").append(tag).append('>');
    }

    static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                object.addProperty(n.getLocalName(), n.getTextContent());
        return object;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
