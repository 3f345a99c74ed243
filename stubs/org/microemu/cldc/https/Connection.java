/*
 * Stands in for the phone's https:// connection; it takes the place of MicroEmulator's class of the same
 * name on the class path. As MIDP's HttpConnection does on the phone, openInputStream gives the answer's
 * body whatever its status: MicroEmulator's own throws for 4xx and 5xx answers, whose bodies carry the
 * account service's error codes.
 */
package org.microemu.cldc.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;
import javax.net.ssl.HttpsURLConnection;

import org.microemu.cldc.CertificateImpl;
import org.microemu.cldc.SecurityInfoImpl;

public class Connection extends org.microemu.cldc.http.Connection implements HttpsConnection {

    public InputStream openInputStream() throws IOException {
        if (cn instanceof HttpURLConnection && getResponseCode() >= 400) {
            InputStream error = ((HttpURLConnection) cn).getErrorStream();
            return (error != null) ? error : new ByteArrayInputStream(new byte[0]);
        }
        return super.openInputStream();
    }

    public SecurityInfo getSecurityInfo() throws IOException {
        if (cn == null) {
            throw new IOException();
        }
        if (!connected) {
            cn.connect();
            connected = true;
        }
        HttpsURLConnection https = (HttpsURLConnection) cn;
        Certificate[] certificates = https.getServerCertificates();
        if (certificates.length == 0) {
            throw new IOException();
        }
        return new SecurityInfoImpl(https.getCipherSuite(), "TLS",
                new CertificateImpl((X509Certificate) certificates[0]));
    }

    public String getProtocol() {
        return "https";
    }

    public int getPort() {
        int port = super.getPort();
        return (port == -1) ? 443 : port;
    }
}
