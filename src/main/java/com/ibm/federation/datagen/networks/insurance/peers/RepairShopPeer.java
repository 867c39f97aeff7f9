package com.ibm.federation.datagen.networks.insurance.peers;

import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The Repair Shop Peer handles methods that create files responsible for closing a repair order.
 * @see            com.ibm.federation.datagen.networks.insurance.peers
 * @see            java.lang.Object  
 */
public class RepairShopPeer{
    
    /**
     * Construct an Instance of the Repair Shop Peer.
     * @param LOGGER A Logger to log output from the Peer.
     */
    public RepairShopPeer(Logger LOGGER){
        LOGGER.info("RepairShopPeer Instance Created");
    }
	
    /**
     * createCompleteRepairOrder Method which builds a serialized completed repair order
     * @param uuid Unique Identification Number of Claim.
     * @return String representing a JSON Object.
     */
	public String createCompleteRepairOrder(String uuid){
		// The completed order carries only the claim uuid. A null uuid makes the builder throw.
		JsonObject value = Json.createObjectBuilder()
				.add("uuid", uuid)
				.build();
		return value.toString();
	}
}
