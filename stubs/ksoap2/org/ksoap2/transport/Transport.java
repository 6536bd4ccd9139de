// Stand-in for kSOAP2's Transport (see org.ksoap2.SoapEnvelope): the fields and members that
// com.bratevio.alosa.clases.HttpTransportSE uses or overrides.
package org.ksoap2.transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Unlike kSOAP2's Transport, it has no two-argument call, and parseResponse takes the platform's
 * XmlPullParserFactory parser where kSOAP2 builds a KXmlParser.
 */
public abstract class Transport {
    protected String url;
    protected int timeout;
    protected String xmlVersionTag = "";
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /** Reads the reply with the platform's XmlPullParser into the envelope. */
    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(is, null);
        envelope.parse(parser);
        is.close();
    }

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException;

    public abstract List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException;

    public abstract ServiceConnection getServiceConnection() throws IOException;

    public abstract String getHost();

    public abstract String getPath();

    public abstract int getPort();
}
