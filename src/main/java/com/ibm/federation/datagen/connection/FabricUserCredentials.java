package com.ibm.federation.datagen.connection;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.hyperledger.fabric.sdk.Enrollment;

/**
 * The enrollment of a user: the private key that signs and the PEM certificate that goes with it.
 */
public class FabricUserCredentials implements Enrollment {
    private PrivateKey key;
    private String cert;

    public FabricUserCredentials(PrivateKey key, String cert) {
        this.key = key;
        this.cert = cert;
    }

    @Override
    public PrivateKey getKey() {
        return this.key;
    }

    @Override
    public String getCert() {
        return this.cert;
    }

    /**
     * Reads a PEM certificate and closes the reader.
     * @param reader The PEM text of the certificate.
     * @return The certificate as PEM text.
     */
    public static String loadCertFromPEM(Reader reader) throws IOException {
        try (Reader in = reader) {
            return CharStreams.toString(in);
        }
    }

    /**
     * Reads a PEM private key, PKCS#8 ("PRIVATE KEY") or SEC1 ("EC PRIVATE KEY"), and closes the
     * reader.
     * @param reader The PEM text of the key.
     * @return The private key.
     * @throws IOException when the text holds no private key.
     */
    public static PrivateKey loadPrivateKeyFromPEM(Reader reader) throws IOException {
        try (PEMParser parser = new PEMParser(reader)) {
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (pem instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) pem);
            } else if (pem instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
            }
            throw new IOException("No PEM private key found");
        }
    }
}
