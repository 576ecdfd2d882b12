/*
 * Replacement for ksoap2-android, which no registry serves: the members that the app calls, doing
 * real SOAP 1.1 over HTTP.
 */
package org.ksoap2;

/** A SOAP envelope: the body that goes out and the body that came back. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    /**
     * The version is ignored here. In ksoap2 it selects the envelope's namespaces.
     */
    public SoapEnvelope(int version) {
    }
}
