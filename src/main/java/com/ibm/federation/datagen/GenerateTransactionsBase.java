/*
 * Builds the Fabric user and connection from a .properties file and holds them for subclasses.
 * createConnection checks the extension, resolves the path to an absolute file, loads the
 * properties, reads the user's PEM certificate and private key, and passes the orderer settings
 * together with the whole property set to FabricConnection. getUser and getConnection return null
 * until createConnection has run.
 */
package com.ibm.federation.datagen;

import com.google.common.io.Files;
import com.ibm.federation.datagen.connection.FabricConnection;
import com.ibm.federation.datagen.connection.FabricUser;
import com.ibm.federation.datagen.connection.FabricUserCredentials;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class GenerateTransactionsBase {
    private FabricUser user;
    private FabricConnection connection;
    private File configFile;

    public FabricUser getUser() {
        return this.user;
    }
    
    public FabricConnection getConnection() {
        return this.connection;
    }

    public String getConfigFilePath() {
        // Throws NullPointerException if called before createConnection has set configFile.
        return configFile.getAbsolutePath();
    }

    public void createConnection(String filePath) throws Exception {
        // The extension test is case-sensitive: "seed.properties" passes, while "seed.PROPERTIES"
        // or "seed.txt" is rejected with IllegalArgumentException.
        if (!(Files.getFileExtension(filePath).equals("properties")))
            throw new IllegalArgumentException(".properties file required");

        try  {
            configFile = new File(filePath).getAbsoluteFile();
        } catch (SecurityException | NullPointerException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        Properties config = new Properties();
        try (FileReader configReader = new FileReader(this.configFile)) {
            config.load(configReader);
        }

        // An absent USER_CERT or USER_KEY key gives new File(null) below, which throws
        // NullPointerException.
        String userName = (String) config.get("USER_NAME");
        String orgMspId = (String) config.get("MSP_ID");  
        File userCert = new File((String) config.get("USER_CERT")); 
        File userKey = new File((String) config.get("USER_KEY"));

        FileReader certReader = new FileReader(userCert); 
        FileReader pKeyReader = new FileReader(userKey);

        String ordererName = (String) config.get("ORDERER_TLS_HOSTNAME_OVERRIDE");
        String ordererURL = (String) config.get("ORDERER_URL");
        String ordererCert = (String) config.get("ORDERER_TLS_CA_CERT_FILE");
        
        //load parameters inside the client to connect to a channel, pass through FabricConnection.java 
        user = new FabricUser(userName, orgMspId, FabricUserCredentials.loadCertFromPEM(certReader), FabricUserCredentials.loadPrivateKeyFromPEM(pKeyReader));
        connection= new FabricConnection(config, user, ordererName, ordererURL, ordererCert);        
        
        // TODO: proper config error handling
        if (connection == null) {
            System.err.println("CONNECTION COULD NOT BE ESTABLISHED");
            System.exit(210);
        }    
    }
}
