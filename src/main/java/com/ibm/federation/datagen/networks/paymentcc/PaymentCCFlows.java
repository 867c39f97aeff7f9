/*
 * Builds randomized sequences of payment operations for test data. Each sequence is an ordered
 * list of (operation name, string-array payload) pairs, and every payload comes from a single
 * shared PaymentPeer. Each flow method asks the peer for account payloads, takes the account ID
 * from index 4, and uses it to build credit and transfer payloads. It returns the steps in the
 * order they must be applied. generateFlows picks a flow kind at random on each iteration and
 * sorts the results into four lists, one per kind.
 */
package com.ibm.federation.datagen.networks.paymentcc;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

public class PaymentCCFlows {

    /**
     * One peer serves all flows built by this instance, so its record of issued UUIDs keeps
     * account IDs distinct across every generated flow.
     */
    private PaymentPeer paymentPeer;

    public PaymentCCFlows(Logger LOGGER) {
        this.paymentPeer = new PaymentPeer(LOGGER);
    }

    /**
     * nextInt's upper bound is exclusive, so the +1 makes 50000 itself possible: the result is a
     * decimal string from 0 to 50000 inclusive.
     */
    public String getRandomCredit(){
        return Integer.toString(ThreadLocalRandom.current().nextInt(0, 50000 + 1));
    }

    /**
     * The shortest flow: a single createAccount step with a freshly generated account.
     */
    public List<Map.Entry<String,String[]>> oneAccountPaymentValidFlow(){


        String[] createAccount1Payload = this.paymentPeer.createAccount();

        List<Map.Entry<String,String[]>> entries = new ArrayList<>();


        entries.add(new AbstractMap.SimpleEntry<>("createAccount", createAccount1Payload));

        return entries;

    }

    /**
     * Creates one account, then credits it with a random amount. The credit payload reuses the new
     * account's ID, so the credit must follow the create.
     */
    public List<Map.Entry<String,String[]>> oneAccountCreditPaymentValidFlow(){


        String[] createAccount1Payload = this.paymentPeer.createAccount();
        // index 4 of the create payload holds the account ID
        String account1ID = createAccount1Payload[4];
        String creditAccount1Balance = getRandomCredit();
        String[] creditAccount1Payload = this.paymentPeer.creditAccount(account1ID,creditAccount1Balance);

        List<Map.Entry<String,String[]>> entries = new ArrayList<>();

        entries.add(new AbstractMap.SimpleEntry<>("createAccount", createAccount1Payload));
        entries.add(new AbstractMap.SimpleEntry<>("creditAccount", creditAccount1Payload));

        return entries;

    }

    /**
     * Creates two accounts, credits both, then transfers from the first to the second an amount
     * that never exceeds what the first account was credited.
     */
    public List<Map.Entry<String,String[]>> fullPaymentValidFlow(){


        String[] createAccount1Payload = this.paymentPeer.createAccount();
        String[] createAccount2Payload = this.paymentPeer.createAccount();

        String account1ID = createAccount1Payload[4];
        String account2ID = createAccount2Payload[4];

        String creditAccount1Balance = getRandomCredit();
        String creditAccount2Balance = getRandomCredit();

        String[] creditAccount1Payload = this.paymentPeer.creditAccount(account1ID, creditAccount1Balance);
        String[] creditAccount2Payload = this.paymentPeer.creditAccount(account2ID, creditAccount2Balance);

        // transfer at most the amount credited to the first account
        int transferBound = Integer.parseInt(creditAccount1Balance) + 1;
        // The bound is exclusive, so the amount ranges from 0 up to the full credit. For example,
        // a credit of "300" gives a bound of 301 and an amount from 0 to 300. The opening balance
        // is not counted, and it is never negative, so the transfer always fits the first
        // account's funds.
        String transferBalance = Integer.toString(ThreadLocalRandom.current().nextInt(0, transferBound));

        String[] transferFundsPayload = this.paymentPeer.transferFunds(account1ID,account2ID,transferBalance);

        List<Map.Entry<String,String[]>> entries = new ArrayList<>();

        // Entries are added in dependency order: both creates, then both credits, then the
        // transfer that needs the funded accounts.
        entries.add(new AbstractMap.SimpleEntry<>("createAccount", createAccount1Payload));
        entries.add(new AbstractMap.SimpleEntry<>("createAccount", createAccount2Payload));
        entries.add(new AbstractMap.SimpleEntry<>("creditAccount", creditAccount1Payload));
        entries.add(new AbstractMap.SimpleEntry<>("creditAccount", creditAccount2Payload));
        entries.add(new AbstractMap.SimpleEntry<>("transferFunds", transferFundsPayload));


        return entries;

    }


    /**
     * Same steps as the valid full flow, except the transfer asks for more than the first account
     * can hold after its opening balance and credit.
     */
    public List<Map.Entry<String,String[]>> fullPaymentInvalidFlow(){

        List<Map.Entry<String,String[]>> entries = new ArrayList<>();

        // Index 5 of this payload is the opening balance, which the transfer amount below depends
        // on.
        String[] createAccount1Payload = this.paymentPeer.createAccount();
        String[] createAccount2Payload = this.paymentPeer.createAccount();
        String account1ID = createAccount1Payload[4];
        String account2ID = createAccount2Payload[4];
        String creditAccount1Balance = getRandomCredit();
        String creditAccount2Balance = getRandomCredit();

        String[] creditAccount1Payload = this.paymentPeer.creditAccount(account1ID,creditAccount1Balance);
        String[] creditAccount2Payload = this.paymentPeer.creditAccount(account2ID,creditAccount2Balance);


        // transfer one more than the first account holds: its opening balance plus its credit
        String transferBalance = Integer.toString(Integer.parseInt(createAccount1Payload[5]) + Integer.parseInt(creditAccount1Balance) + 1);
        // Example: an opening balance of "200" and a credit of "300" yield a transfer of "501".
        String[] transferFundsPayload = this.paymentPeer.transferFunds(account1ID,account2ID,transferBalance);


        entries.add(new AbstractMap.SimpleEntry<>("createAccount", createAccount1Payload));
        entries.add(new AbstractMap.SimpleEntry<>("createAccount", createAccount2Payload));
        entries.add(new AbstractMap.SimpleEntry<>("creditAccount", creditAccount1Payload));
        entries.add(new AbstractMap.SimpleEntry<>("creditAccount", creditAccount2Payload));
        entries.add(new AbstractMap.SimpleEntry<>("transferFunds", transferFundsPayload));

        return entries;

    }

    /**
     * Runs numberOfFlows random picks and returns four lists, one per flow kind. Zero or a
     * negative count gives four empty lists.
     */
    public List<List<List<Map.Entry<String, String[]>>>> generateFlows(Logger LOGGER, int numberOfFlows) throws  Exception{

        List<List<Map.Entry<String,String[]>>> oneAccountPaymentValidFlows = new ArrayList<>();
        List<List<Map.Entry<String,String[]>>> oneAccountCreditPaymentValidFlows = new ArrayList<>();
        List<List<Map.Entry<String,String[]>>> fullPaymentValidFlows = new ArrayList<>();
        List<List<Map.Entry<String,String[]>>> fullPaymentInvalidFlows = new ArrayList<>();


        for (int i = 0; i < numberOfFlows; i++) {
            // The draw is a number from 0 to 5. Cases 2, 3 and 4 all build a full valid flow, so
            // that kind is picked with probability 3/6. Each of the other three kinds is picked
            // with probability 1/6.
            int randomFlow = ThreadLocalRandom.current().nextInt(0, 6);

            switch (randomFlow){
                case 0:
                    oneAccountPaymentValidFlows.add(oneAccountPaymentValidFlow());
                    break;
                case 1:
                    oneAccountCreditPaymentValidFlows.add(oneAccountCreditPaymentValidFlow());
                    break;
                case 2:
                    fullPaymentValidFlows.add(fullPaymentValidFlow());
                    break;
                case 3:
                    fullPaymentValidFlows.add(fullPaymentValidFlow());
                    break;
                case 4:
                    fullPaymentValidFlows.add(fullPaymentValidFlow());
                    break;
                case 5:
                    fullPaymentInvalidFlows.add(fullPaymentInvalidFlow());
                    break;
                default:
                    LOGGER.severe("flow value not in domain");
                    System.exit(0);
                    break;
            }
        }

        // Position in the result identifies the kind: 0 create-only, 1 create plus credit, 2 full
        // valid, 3 full invalid.
        List<List<List<Map.Entry<String,String[]>>>> flows = new ArrayList<>();
        flows.add(oneAccountPaymentValidFlows);
        flows.add(oneAccountCreditPaymentValidFlows);
        flows.add(fullPaymentValidFlows);
        flows.add(fullPaymentInvalidFlows);

        return flows;
    }

}
