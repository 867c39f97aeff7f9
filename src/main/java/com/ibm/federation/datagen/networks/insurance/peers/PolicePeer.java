package com.ibm.federation.datagen.networks.insurance.peers;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The Police Peer handles methods that create files that inspect and handle incoming theft claims.
 * @see            com.ibm.federation.datagen.networks.insurance.peers
 * @see            java.lang.Object
 */
public class PolicePeer{
    
    /**
     * 36 symbols over 5 positions give 36^5 = 60,466,176 possible references.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private HashSet<String> fileReferences;
    private Random rng;
    
    /**
     * Construct an Instance of the Police Peer.
     * @param LOGGER A Logger to log output from the Peer.
     */
    public PolicePeer(Logger LOGGER){
        LOGGER.info("PolicePeer Instance Created");
        fileReferences = new HashSet<>();
        rng = new SecureRandom();
    }
    
    /**
     * getFileReferences returns all file references in the class
     * @return A HashSet of unique file references
     */
    public HashSet<String> getFileReferences(){
        // Returns the live set, not a copy. Callers that add or remove entries change what
        // getFileReference treats as taken.
        return this.fileReferences;
    }
    
    /**
     * Create a new random file reference string
     * @return a random 5 character alphanumeric String
     */
    public String generateFileReference(){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 5; i++) 
            sb.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
        return sb.toString();
    }
    
    /**
     * getFileReference Returns a unique file reference, which is created if neccessary
     * @return A unique file reference
     */
    public String getFileReference(){
        // Redraws until the reference is unused, so the loop slows as the set fills. Once all
        // 60,466,176 references are taken, it never returns.
        String fileReference = generateFileReference();
        while(this.fileReferences.contains(fileReference))
            fileReference = generateFileReference();
        this.fileReferences.add(fileReference);
        return fileReference;
    }
	
    /**
     * Builds a serialized process theft claim within the Police Peer
     * @param uuid Unique Identification String of the claim
     * @param contractUuid Unique Identification of a contract
     * @param isTheft Signifies whether the claim is a theft claim
     * @return A serialized Json Object describing the Claim
     */
    public String createProcessTheftClaim(String uuid, String contractUuid, boolean isTheft){
        // A new reference is consumed on every call, even when isTheft is false.
        JsonObject value = Json.createObjectBuilder()
      	                    .add("uuid", uuid)
                    .add("contract_uuid", contractUuid)
      	                    .add("is_theft", isTheft)
                    .add("file_reference", getFileReference())
				.build();
        return value.toString();
    }
}
