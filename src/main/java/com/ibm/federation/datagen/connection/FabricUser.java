package com.ibm.federation.datagen.connection;

import java.security.PrivateKey;
import java.util.Collections;
import java.util.Set;

import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;

/**
 * The user that signs every proposal and transaction: a name, the MSP id of its organization and
 * its enrollment.
 */
public class FabricUser implements User {
    private String name;
    private String mspId;
    private Enrollment enrollment;

    /**
     * @param name The user name (USER_NAME).
     * @param mspId The MSP id of the user's organization (MSP_ID).
     * @param cert The PEM certificate of the user.
     * @param key The private key of the user.
     */
    public FabricUser(String name, String mspId, String cert, PrivateKey key) {
        this.name = name;
        this.mspId = mspId;
        this.enrollment = new FabricUserCredentials(key, cert);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Set<String> getRoles() {
        return Collections.emptySet();
    }

    @Override
    public String getAccount() {
        return null;
    }

    @Override
    public String getAffiliation() {
        return null;
    }

    @Override
    public Enrollment getEnrollment() {
        return this.enrollment;
    }

    @Override
    public String getMspId() {
        return this.mspId;
    }
}
