package com.ibm.federation.datagen.networks.insurance.peers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The Insurance Peer handles methods that create files that inspect and handle incoming claims.
 * @see            com.ibm.federation.datagen.networks.insurance.peers
 * @see            java.lang.Object  
 */
public class InsurancePeer{
    
    /**
     * Construct an Instance of the Insurance Peer.
     * @param LOGGER A Logger to log output from the Peer.
     */
    public InsurancePeer(Logger LOGGER){
        // Only logs; the peer keeps no state, so one instance can serve any number of contracts.
        LOGGER.info("InsurancePeer Instance Created");
    }
    
    /**
     * Create a claim description
     * @param     isTheft signifies whether the claim is to do with a theft or not.
     * @param     contractObj a JsonObject specifying an Individual Contract
     * @return    claim description.
     */
    public String createDescription(boolean isTheft, JsonObject contractObj){
        // The brand alone decides the item kind. Any brand in neither list below is described as
        // skis, so a new bike or phone brand must be added to both branches.
        String brand = contractObj.getJsonObject("item").getString("brand");
        if(isTheft){
            if(Arrays.asList("Canyon", "Centurion", "Popal", "Serious").contains(brand))
                return "Someone stole my bike!";
            if(Arrays.asList("Samsung", "Apple", "Sony", "Google").contains(brand))
                return "Someone stole my smart phone!";
            return "Someone stole my skis!";
        }else{
            if(Arrays.asList("Canyon", "Centurion", "Popal", "Serious").contains(brand))
                return "My Bike was damaged!";
            if(Arrays.asList("Samsung", "Apple", "Sony", "Google").contains(brand))
                return "My Smart Phone was damaged!";
            return "My Skis were damaged!";    
        }
    }
    
    /**
     * Output a status code of claim.
     * @param     type that specifies whether the claim is to be repaired, rejected or reimbursed.
     * @return    a status code of a claim.
     */
    public String outputStatus(String type){
        // Unknown types leave the status empty rather than failing. A null type throws when the
        // switch runs.
        String status = "";
        switch(type){
            case "Repair":
                status = "R";
                break;
            case "Reject":
                status = "J";
                break;
            case "Reimburse":
                status = "F";
                break;
        }
        return status;
    }
    
    /**
     * Compute a random reimbursable amount as a percentage of the item price.
     * @param     type that specifies whether the claim is to be repaired, rejected or reimbursed.
     * @param     contractObj a JsonObject specifying a single contract
     * @return    the reimbursable amount, 0 for any other type
     */
    public int getAmount(String type, JsonObject contractObj){
        // Repair draws 5 to 60 percent and Reimburse 80 to 100 percent, because the upper bound of
        // nextInt is exclusive. Any other type keeps 0, so the amount is 0.
        double percentage = 0.0;
        int price = contractObj.getJsonObject("item").getInt("price");
        if(type.equals("Repair"))
            percentage = ThreadLocalRandom.current().nextInt(5, 61) * 0.01;
        else if(type.equals("Reimburse"))
            percentage = ThreadLocalRandom.current().nextInt(80,101) * 0.01;
        // Rounds to the nearest whole unit. For example, price 200 at 0.37 gives 74, and price 199
        // at 0.05 gives 9.95, which becomes 10.
        return (int)Math.round(price * percentage);
    }
    
		/**
	 * Generate a random timestamp between the start and end dates of a contract
	 * @param      contractObj a JsonObject specifying a single contract
	 * @return     timestamp
	 */
    public String getDate(JsonObject contractObj){
        String startDate = contractObj.getString("start_date");
        String endDate = contractObj.getString("end_date");
			
        // The 'Z' is a quoted literal, so parsing and formatting use the default time zone, not
        // UTC. The same formatter is used for the result, so the output stays consistent with the
        // input.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar cal = Calendar.getInstance();
        Long startDateInMilliseconds = null;
        Long endDateInMilliseconds = null;
			
        try {
            cal.setTime(formatter.parse(startDate));
            startDateInMilliseconds = cal.getTimeInMillis();
            cal.setTime(formatter.parse(endDate));
            endDateInMilliseconds = cal.getTimeInMillis();
        } catch (ParseException e) {
            System.out.println("DateFormat Parse Error");
            // Exits with code 3 on any unparseable date, so the unboxing below never sees a null.
            System.exit(3);
        }
			
        // Picks a uniform instant from start inclusive to end exclusive. If end precedes start,
        // the result still lies between the two dates.
        long randomDate = (long) (startDateInMilliseconds + (Math.random() * (endDateInMilliseconds - startDateInMilliseconds)));
			
        cal.setTimeInMillis(randomDate);
        String datetime = formatter.format(cal.getTime());
        return datetime;
    }
    
    /**
     * createProcessClaim Method which builds a serialized Process Claim
     * @param     contractUuid
     * @param     uuid
     * @param     type that specifies whether the claim is to be repaired, rejected or reimbursed.
     * @param     contractObj a JsonObject specifying a single contract
     * @return    a string of a JsonObject
     */
    public String createProcessClaim(String contractUuid, String uuid, String type, JsonObject contractObj){
        // Status and reimbursable amount both come from the same type. A type outside the three
        // known ones yields status "" and amount 0.
        JsonObject value = Json.createObjectBuilder()
				.add("contract_uuid", contractUuid)
				.add("uuid", uuid)
				.add("status", outputStatus(type))
				.add("reimbursable", getAmount(type, contractObj))
                .add("username", contractObj.getString("username"))
				.build();
        return value.toString();
    }
		
    /**
     * createFileClaim Method which builds a serialized File Claim
     * @param     contractUuid
     * @param     uuid
     * @param     isTheft signifies whether the file is to do with a theft or not.
     * @param     contractObj a JsonObject specifying a single contract
     * @return    a string of a JsonObject
     */
    public String createFileClaim(String contractUuid, String uuid, boolean isTheft, JsonObject contractObj){
        // The claim date is drawn fresh on each call, so repeated calls for one contract give
        // different dates. The contract must carry start_date, end_date, item.brand and username.
        JsonObject value = Json.createObjectBuilder()
				.add("contract_uuid", contractUuid)
				.add("date", getDate(contractObj))
				.add("description", createDescription(isTheft, contractObj))
				.add("is_theft", isTheft)
				.add("uuid", uuid)
                .add("username", contractObj.getString("username"))
				.build();
        return value.toString();
    }
}
