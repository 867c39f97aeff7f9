/*
 * Creates an object whose only action is to log an informational message when it is constructed.
 */
package com.ibm.federation.datagen.networks.marblebank;

import java.util.logging.Logger;

public class MarbleBankFlows {

    public MarbleBankFlows(Logger LOGGER) {
        LOGGER.info("In Progress");
    }

}
