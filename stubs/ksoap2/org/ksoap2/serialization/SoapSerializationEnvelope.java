/*
 * Replacement for ksoap2-android, which no registry serves: the members that the app calls, doing
 * real SOAP 1.1 over HTTP.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** An envelope whose bodies are SoapObjects, written to and read from SOAP 1.1 XML. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first value of the response body. */
    public Object getResponse() {
        return bodyIn == null ? null : ((SoapObject) bodyIn).firstProperty();
    }

    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(ENV).append("\"><soap:Body>");
        ((SoapObject) bodyOut).write(xml, dotNet);
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    /** Reads the body's first element into bodyIn; a SOAP fault is thrown with its faultstring. */
    public void parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node n = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild();
            while (n.getNodeType() != Node.ELEMENT_NODE)
                n = n.getNextSibling();
            SoapObject body = SoapObject.read((Element) n);
            // A fault is thrown here as a plain IOException carrying its faultstring. ksoap2
            // instead stores it in bodyIn as a SoapFault, which getResponse then throws.
            if (ENV.equals(n.getNamespaceURI()) && "Fault".equals(n.getLocalName()))
                throw new IOException(body.getPropertyAsString("faultstring"));
            bodyIn = body;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
