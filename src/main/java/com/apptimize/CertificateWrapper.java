/*
 * Wraps the certificate so that its string form is only the subject name.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

// The signing certificate reported with a SIGNING_CERTIFICATE event.
final class CertificateWrapper {
    final X509Certificate certificate;

    CertificateWrapper(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        // X500Principal.getName gives the subject in RFC 2253 form, such as "CN=Name,O=Org".
        return certificate.getSubjectX500Principal().getName();
    }
}
