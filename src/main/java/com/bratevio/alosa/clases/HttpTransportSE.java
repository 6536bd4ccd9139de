/*
 * A ksoap2 Transport whose three-argument call posts a ready-made XML string over HTTP and parses
 * the reply into the given envelope. The envelope is never serialized here; it only receives the
 * parsed response. Each call opens its own ServiceConnectionSE to the url given to the
 * constructor, sends the body, and reads the response or the error stream. The stream is closed
 * and the connection dropped in every case once parsing is reached.
 */
package com.bratevio.alosa.clases;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);

    }

    public void call(String soapAction, SoapEnvelope envelope, String sms)
        throws IOException, XmlPullParserException {

        // A null action is sent as a pair of double quotes, so the SOAPAction header is always
        // present.
        if (soapAction == null)
            soapAction = "\"\"";

        // The body is sms encoded with the platform default charset, and Content-Length below
        // counts these same bytes.
        byte[] requestData = sms.getBytes();

        requestDump = debug ? new String(requestData) : null;
        responseDump = null;

        ServiceConnection connection = getServiceConnection();

        connection.setRequestProperty("User-Agent", "kSOAP/2.0");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Length", "" + requestData.length);
        connection.setRequestMethod("POST");

        // Connect the HTTP conn
        connection.connect();

        OutputStream os = connection.openOutputStream();

        // send request
        os.write(requestData, 0, requestData.length);
        os.flush();
        os.close();

        InputStream is;

        // If the response stream cannot be opened, for example on an HTTP error status, the error
        // stream is parsed instead so a SOAP fault body can still be read. With no error stream,
        // the connection is closed and the original exception rethrown.
        try {
            connection.connect();
            is = connection.openInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
            if (is == null) {
                connection.disconnect();
                throw e;
            }
        }

        // With debug on, the whole reply is copied in 256-byte chunks into responseDump. Parsing
        // then reads an in-memory copy because the network stream is already used up.
        if (debug) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            while (true) {
                int rd = is.read(buf, 0, 256);
                if (rd == -1)
                    break;
                bos.write(buf, 0, rd);
            }

            bos.flush();
            buf = bos.toByteArray();
            responseDump = new String(buf);
            is.close();
            is = new ByteArrayInputStream(buf);
        }

        try {
            parseResponse(envelope, is);
        } finally {
            is.close();
            connection.disconnect();
        }
    }
    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(url);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return null;
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException {
        return null;
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public int getPort() {
        return 0;
    }
}
