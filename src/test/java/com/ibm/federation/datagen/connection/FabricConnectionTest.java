/*
 * Points both peer and orderer at a closed loopback port and checks that, once both attempts fail,
 * sendTransactionWithAttempts throws its summary message with the last failure as cause.
 */
package com.ibm.federation.datagen.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileReader;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FabricConnectionTest {

    @Test
    void sendTransactionWithAttemptsThrowsAfterItsAttemptsWhenNothingAnswers() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port that was free a moment ago, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        // Plain grpc with no PEER_TLS_CA_CERT_FILE and a null orderer certificate, so
        // endpointProperties sets no pemFile.
        config.setProperty("PEER_URL", "grpc://localhost:" + port);
        config.setProperty("PEER_TLS_HOSTNAME_OVERRIDE", "peer");
        FabricUser user = new FabricUser("User1", "StandInMSP",
                FabricUserCredentials.loadCertFromPEM(new FileReader("stubs/crypto/user.pem")),
                FabricUserCredentials.loadPrivateKeyFromPEM(new FileReader("stubs/crypto/user-key.pem")));
        FabricConnection connection = new FabricConnection(config, user, "orderer", "grpc://localhost:" + port, null);

        Exception ex = assertThrows(Exception.class,
                () -> connection.sendTransactionWithAttempts("mychannel", "insurance", "user_create", new String[] {"{}"}, 2));
        assertEquals("Transaction user_create failed after 2 attempts", ex.getMessage());
        assertNotNull(ex.getCause());
    }
}
