/*
 * Produces string-array payloads for account creation, crediting and fund transfer. Accounts get
 * random names, emails, UUID account IDs and opening balances. Name lists are read from classpath
 * text resources at construction. A set of issued UUIDs lives as long as the instance, so one peer
 * never hands out the same account ID twice.
 */
package com.ibm.federation.datagen.networks.paymentcc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

public class PaymentPeer {

    /**
     * Grows by one entry for every generated account and is never cleared.
     */
    private HashSet<UUID> accountIDSet;
    private List<String> firstNames;
    private List<String> lastNames;
    private List<String> emailExtensions;


    public PaymentPeer() {
        this.accountIDSet = new HashSet<>();
        // A missing or unreadable resource makes parseNames end the process with status 1.
        this.firstNames = parseNames("/com/ibm/federation/datagen/firstnames.txt");
        this.lastNames = parseNames("/com/ibm/federation/datagen/lastnames.txt");
        this.emailExtensions = Arrays.asList("@gmail.com", "@yahoo.com", "@outlook.com", "@icloud.com");
    }

    public PaymentPeer(Logger LOGGER) {
        this();
        LOGGER.info("PaymentPeer Instance Created");

    }

    public HashSet<UUID> getAccountIDSet() {
        return accountIDSet;
    }

    /**
     * Redraws on a collision with any UUID already issued by this peer, then records the new UUID
     * before returning it.
     */
    public String getAccountUUID(){
        // draw until the UUID has not been handed out before
        UUID uuid = UUID.randomUUID();
        while (accountIDSet.contains(uuid)){
            uuid = UUID.randomUUID();
        }
        accountIDSet.add(uuid);

        return uuid.toString();

    }


    public List<String> getFirstNames() {
        return firstNames;
    }

    public List<String> getLastName() {
        return lastNames;
    }

    /**
     * Every line becomes one list entry, blank lines included.
     */
    public List<String> parseNames(String resourcePath) {
        List<String> names = new ArrayList<>();
        try {
            InputStream stream = PaymentPeer.class.getResourceAsStream(resourcePath);
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line;
            while ((line = br.readLine()) != null) {
                names.add(line);
            }
            br.close();
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        return names;
    }

    /**
     * An empty list makes nextInt(0) throw IllegalArgumentException.
     */
    public String getRandomElement(List<String> nameList) {
        return nameList.get(new Random().nextInt(nameList.size()));
    }

    /**
     * Opening balances range from 0 to 5000 inclusive.
     */
    public String generateRandomBalance(){
        return Integer.toString(ThreadLocalRandom.current().nextInt(0, 5000 + 1));
    }

    public String[] createAccount() {

        String randomFirstName = getRandomElement(this.firstNames);
        String randomLastName = getRandomElement(this.lastNames);
        // The suffix ranges from 1 to 100, so owner IDs can repeat between accounts; only the UUID
        // at index 4 is unique.
        int randomNumber = ThreadLocalRandom.current().nextInt(1, 100 + 1);
        // For example, "First", "Last" and 7 give "first-last-7", and the email becomes
        // "first-last-7" plus one of the four domains.
        String ownerID = randomFirstName.toLowerCase() + "-" + randomLastName.toLowerCase() + "-" + randomNumber;
        String email = randomFirstName.toLowerCase() + "-" + randomLastName.toLowerCase() + "-" + randomNumber + getRandomElement(this.emailExtensions);
        // Field order is fixed: ownerID, email, first name, last name, account ID, opening
        // balance. Callers read indexes 4 and 5.
        String[] createAccountPayload = {ownerID, email, randomFirstName, randomLastName, getAccountUUID(), generateRandomBalance()};
        return createAccountPayload;
    }

    /**
     * Packs [accountID, amount] with no validation of either value.
     */
    public String[] creditAccount(String accountID, String balance){
        String[] creditAccountPayload = {accountID, balance};
        return creditAccountPayload;
    }

    /**
     * Packs [source account, destination account, amount]; the amount is not checked against any
     * balance.
     */
    public String[] transferFunds(String accountIDFrom,String accountIDTo, String transferAmount){
        String[] transferFundsPayload = {accountIDFrom, accountIDTo, transferAmount};
        return transferFundsPayload;
    }

}
