/*
 * Checks that createConnection rejects any path not ending in lower-case .properties, here a .cfg
 * name, an upper-case .PROPERTIES and a bare name, each with the message ".properties file
 * required".
 */
package com.ibm.federation.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class GenerateTransactionsBaseTest {

    @Test
    void createConnectionRefusesAFileNotEndingInProperties() {
        for (String name : new String[] {"stubs/network.cfg", "stubs/network.PROPERTIES", "stubs/network"}) {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                    () -> new GenerateTransactionsBase().createConnection(name));
            assertEquals(".properties file required", ex.getMessage());
        }
    }
}
