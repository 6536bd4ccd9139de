package com.bratevio.alosa.ws;

import com.bratevio.alosa.clases.HttpTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Sends a prebuilt SOAP 1.1 request to the fixed service endpoint.
 */
public class SOAPClient {

    private static final int ENVELOPE_VERSION = SoapEnvelope.VER11;

    private static final String URL = "https://transport.example/Siri/SiriWS.asmx?WSDL";

    /**
     * accion is the full SOAPAction (namespace plus method) and timeout is in milliseconds.
     * Any failure is printed and yields null.
     */
    public static SoapObject LLAMAR_WS(String accion,String xml,int timeout) {
        SoapObject result = null;
        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(ENVELOPE_VERSION);
        HttpTransportSE transporte = new HttpTransportSE(URL,timeout);
        transporte.debug = true;
        // Make the soap call.
        try {
            transporte.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");
            transporte.call(accion, envelope,xml);
            result = (SoapObject) envelope.getResponse();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }
}
