package com.ibm.federation.datagen.networks.insurance.peers;

import com.ibm.federation.datagen.networks.insurance.items.Contracts;
import com.ibm.federation.datagen.networks.insurance.items.Product;
import com.ibm.federation.datagen.networks.insurance.items.Products;
import com.ibm.federation.datagen.networks.insurance.items.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The Shop Peer handles methods that create files for individual contracts, shopping activity.
 * @see            com.ibm.federation.datagen.networks.insurance.peers
 * @see            java.lang.Object  
 */

public class ShopPeer {
	
    private Contracts contracts;
    private Products products;
		
    private String startDate;
    private String endDate;
		
    private List<String> firstNames;
    private List<String> lastNames;	
		
    private List<String> emailExtensions;
		
    /**
     * Construct an Instance of the Shop Peer.
     * @param LOGGER A Logger to log output from the Peer.
     */
    public ShopPeer(Logger LOGGER){
        LOGGER.info("ShopPeer Instance Created");
        this.contracts = new Contracts();
        this.products = new Products();
			
        // These defaults apply until the setters replace them. Both strings must parse with the
        // pattern in getDates, or the process exits with code 3.
        this.startDate = "2018-10-1T09:00:00.000Z";
        this.endDate = "2018-12-31T17:00:00.000Z";
			
        this.firstNames = parseNames("/com/ibm/federation/datagen/firstnames.txt");
        this.lastNames = parseNames("/com/ibm/federation/datagen/lastnames.txt");
			
        this.emailExtensions = Arrays.asList("@gmail.com", "@yahoo.com", "@outlook.com", "@icloud.com");	
    }
		
    /**
     * getContracts gets the contracts associated with shop peer 
     * @return The Contracts of the shop peer
     *
     */
    public Contracts getContracts(){
        return this.contracts;
    }
		
    /**
     * getProducts gets the products associated with shop peer 
     * @return The Products of the shop peer
     *
     */
    public Products getProducts(){
        return this.products;
    }
		
    /**
     * setStartDate Sets the start date of the policy
     * @param startDate The date from where policy becomes valid
     */
    public void setStartDate(String startDate){
        // Not validated here. A bad value only surfaces on the next getDates call.
        this.startDate = startDate;
    }
		
    /**
     * setEndDate Sets the end date of the policy
     * @param endDate The date from where policy becomes invalid
     */
    public void setEndDate(String endDate){
        this.endDate = endDate;
    }
		
    /**
     * Generates ISO 8601 Datetime Strings
     * @return A List of ISO8601 formatted date strings
     */
    public List<String> getDates(){
        // The 'Z' is a quoted literal, so these times are read and written in the default time
        // zone.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar cal = Calendar.getInstance();
        Long startDateInMilliseconds = null;
        Long endDateInMilliseconds = null;
			
        try {
            cal.setTime(formatter.parse(startDate));
            startDateInMilliseconds = cal.getTimeInMillis();
            cal.setTime(formatter.parse(endDate));
            endDateInMilliseconds = cal.getTimeInMillis();
        } catch (ParseException ex) {
            System.err.println("DateFormat Parse Error " + ex.getMessage());
            System.exit(3);
        }
        // Two independent uniform draws within the range. A contract can last anywhere from zero
        // to the full range.
        long randomStartDate = (long) (startDateInMilliseconds + (Math.random() * (endDateInMilliseconds - startDateInMilliseconds)));
        long randomEndDate = (long) (startDateInMilliseconds + (Math.random() * (endDateInMilliseconds - startDateInMilliseconds)));
        cal.setTimeInMillis(randomStartDate);
			
        String datetime = formatter.format(cal.getTime());
			
        cal.setTimeInMillis(randomEndDate);
			
        // Orders the two draws so that index 0 is never later than index 1. createContract relies
        // on this for start and end.
        return (randomStartDate > randomEndDate) ? 
				       Arrays.asList(formatter.format(cal.getTime()), datetime) : 
                       Arrays.asList(datetime, formatter.format(cal.getTime()));
    }
		
    /**
     * Parses the first and last names from textfiles to a list
     * @param resourcePath The respective path of the text file for given names.
     * @return A List of Strings which represents all names.
     */
    public List<String> parseNames(String resourcePath){
        List<String> names = new ArrayList<>();
        try{
            // A missing resource gives a null stream. The resulting exception is caught below and
            // ends the process with code 1. Every line, including a blank one, becomes a name.
            InputStream stream = ShopPeer.class.getResourceAsStream(resourcePath);
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                names.add(line);
            }
            br.close();
        } catch(Exception ex){
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        return names;
    }
		
    /**
     * getRandomElement gets a random element from a list of strings.
     * @param nameList A list of strings.
     * @return A randomly chosen element of the list.
     */
    public String getRandomElement(List<String> nameList){
        // An empty list throws, because nextInt(0) rejects a zero bound.
        return nameList.get(new Random().nextInt(nameList.size()));
    }
		
    /**
     * getProduct Returns a product from arrays of typed products.
     * @return Product Object
     */
    public Product getProduct(){
        // Picks bike, ski or smartphone with equal odds of one third each.
        int productType = ThreadLocalRandom.current().nextInt(0, 3);
        Product product;
        switch (productType){
            case 0:
                product = this.products.getBike();
                break;
            case 1:
                product = this.products.getSki();
                break;
            default:
                product = this.products.getSmartPhone();
                break;
        }
        return product;
    }
		
    /**
     * generatePassword builds a random password
     * @return A word followed by a number from 10 to 100.
     */
    public String generatePassword(){
        //Get Random String Prefix
        int passwordType = ThreadLocalRandom.current().nextInt(0, 5);
        String password = "";
        switch (passwordType){
        case 0:
            password = "test";
            break;
        case 1:
            password = "demo";
            break;
        case 2:
            password = "pass";
            break;
        case 3:
            password = "secret";
            break;
        default:
            password = "qwerty";
            break;
        }
        //Add Random Suffix
        password += ThreadLocalRandom.current().nextInt(10, 101);
        return password;
    }
		
    /**
     * Method for creating a HashMap containing User Objects
     * @param numUsers The number of required usernames to be generated
     * @return A HashMap containing Username String as a key and a User Object as a value.
     */
     public HashMap<String, User> createUsers(int numUsers){
        HashMap<String, User> users = new HashMap<>();
			
        // Repeats until numUsers distinct usernames exist, and zero or a negative count returns an
        // empty map. There are at most first names × last names × 100 × 4 distinct usernames, so a
        // larger count never finishes.
        while(users.size() < numUsers){
            String randomFirstName = getRandomElement(this.firstNames);
            String randomLastName = getRandomElement(this.lastNames);
				
            String userName =   randomFirstName.toLowerCase()           + "-" + 
                                randomLastName.toLowerCase()            + "-" + 
                                ThreadLocalRandom.current().nextInt(1, 101) +
                                getRandomElement(this.emailExtensions);
			
            User user = new User(generatePassword(), randomFirstName, randomLastName, userName); 
				
            // On a username collision, the user already stored is kept and the new draw is
            // dropped.
            if(!users.containsKey(userName))
                users.put(userName, user);
        }
			
        return users;
    }
    
    /**
     * Method for creating a Single, random user
     * @return A randomly generated User Object
     */
    public User getRandomUser(){  
        String randomFirstName = getRandomElement(this.firstNames);
        String randomLastName = getRandomElement(this.lastNames);

        // No check against users already created, so this can repeat a username from createUsers.
        String userName =   randomFirstName.toLowerCase()           + "-" +
                            randomLastName.toLowerCase()            + "-" +
                            ThreadLocalRandom.current().nextInt(1, 101) +
                            getRandomElement(this.emailExtensions);

        return new User(generatePassword(), randomFirstName, randomLastName, userName);
    }
    
    /**
     * Generates an ArraList containing Users.
     * @param users A Hash Map Containing User Objects
     * @return A ArrayList of Serialized Users
     */
    public ArrayList<String> generateUsers(HashMap<String, User> users){
        ArrayList<String> user_creates = new ArrayList<>();
			
        // HashMap iteration order is unspecified, so the output order need not match insertion.
        // Only the username is serialized.
        for(String key : users.keySet()){
            JsonObject value = Json.createObjectBuilder()
      	                .add("username", key)
      		            .build();
            user_creates.add(value.toString());
        }
        return user_creates;
    }
    
    /**
     * getContractUUID returns a contract type uuid based upon the type of the product.
     * @param productType the string specifying the Type of product.
     * @return A String Representation to a Contract UUID
     */
    public String getContractUUID(String productType){
        // An unrecognised product type yields an empty contract type uuid rather than an error.
        String uid = "";
        switch(productType){
        case "Bike":
            uid = this.contracts.getRandomBikeContractUUID();
            break;
        case "SmartPhone":
            uid = this.contracts.getRandomSmartPhoneContractUUID();
            break;
        case "Ski":
            uid = this.contracts.getRandomSkiContractUUID();
            break;
        }
        return uid;
    }
		
    /**
     * createUser Builds Serialized JsonObject for a User
     * @param username the username for descibing a user.
     * @return String which represents a serialized json object for a User.
     */
    public String createUser(String username){
        JsonObject value = Json.createObjectBuilder()
      	                    .add("username", username)
      				.build();
        return value.toString();
    }
		
    /**
     * createContract Method for creating an Contract
			 * 
     * @param   username The username of the contract holder
     * @param   userDetails The password, first name and last name of the user, in that order
     * @param uuid Unique Identification Number as a String Representation
     * @return Returns a JsonObject describing the Contract.
     */
    public JsonObject createContract(String username, List<String> userDetails, String uuid){
			
        Product product = getProduct();
        // Index 0 is the start date and index 1 the end date; getDates guarantees start is not
        // after end.
        List<String> dates = getDates();
			
        // userDetails needs at least three entries in the order password, first name, last name.
        // Fewer entries throw IndexOutOfBoundsException.
        JsonObject value = Json.createObjectBuilder()
      	                    .add("contract_type_uuid", this.getContractUUID(product.getType()))
      	                    .add("username", username)
      		            .add("password", userDetails.get(0))
      		            .add("first_name", userDetails.get(1))
      		            .add("last_name", userDetails.get(2))
      		            .add("item", Json.createObjectBuilder()
      					    .add("id", product.getID())
                                            .add("brand", product.getBrand())
                                            .add("model", product.getModel())
                                            .add("price", product.getPrice())
                                            .add("serial_no", product.getSerialNumber()))
      		            .add("start_date", dates.get(0))
                        .add("end_date", dates.get(1))
                        .add("uuid", uuid)
      		        .build();
        return value;
    }

}
