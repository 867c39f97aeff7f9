/*
 * Runs GenerateTransactions.main end to end against one FabricStandIn shared by the class, giving
 * each test its own channel so the recorded calls never mix. startStandIn runs first and writes a
 * copy of stubs/network.properties whose PEER_URL and ORDERER_URL point at the ports the servers
 * actually bound, and every run passes that copy with -c. Each recorded call is a list of
 * chaincode name, function name and then the arguments. The tests check the order of function
 * names, the ids linking a flow's calls, and a ledger height of one block per call plus the config
 * block.
 */
package com.ibm.federation.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.federation.datagen.stubs.FabricStandIn;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's main against the Fabric stand-in and reads what reached each channel's ledger.
 */
class GenerateTransactionsTest {
    /**
     * One insurance flow as functions() prints it: user, contract and claim, then one of four
     * endings. The trailing space matches the space after every name, so "user_create
     * contract_create claim_file theft_claim_process claim_process " is one match.
     */
    private static final Pattern INSURANCE_FLOW = Pattern.compile(
            "user_create contract_create claim_file (claim_process|claim_process repair_order_complete"
            + "|theft_claim_process|theft_claim_process claim_process) ");
    /**
     * A whole run of payment flows back to back, each a createAccount followed by nothing, by one
     * creditAccount, or by a second createAccount, two credits and transferFunds.
     */
    private static final Pattern PAYMENT_FLOWS = Pattern.compile(
            "(createAccount (creditAccount |createAccount creditAccount creditAccount transferFunds )?)+");

    @TempDir
    static File dir;
    private static FabricStandIn standIn;
    private static String config;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the operating system choose free ports, which getPeerPort and getOrdererPort
        // read back below.
        standIn = new FabricStandIn(0, 0, new File("stubs/crypto"));
        Properties properties = new Properties();
        try (FileReader reader = new FileReader("stubs/network.properties")) {
            properties.load(reader);
        }
        properties.setProperty("PEER_URL", "grpcs://localhost:" + standIn.getPeerPort());
        properties.setProperty("ORDERER_URL", "grpcs://localhost:" + standIn.getOrdererPort());
        config = new File(dir, "network.properties").getPath();
        try (Writer writer = new FileWriter(config)) {
            properties.store(writer, null);
        }
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** Runs main on a channel of its own and returns the calls ordered on it. */
    private static List<List<String>> run(String channelName, String... args) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList("-c", config, "-n", channelName));
        arguments.addAll(Arrays.asList(args));
        GenerateTransactions.main(arguments.toArray(new String[0]));
        // getCalls creates the channel's ledger on first use, so a channel nothing reached gives
        // an empty list, not null.
        return standIn.getCalls(channelName);
    }

    private static long height(String channelName) throws Exception {
        GenerateTransactionsBase base = new GenerateTransactionsBase();
        base.createConnection(config);
        // The height counts block 0, the config block, so n ordered calls give n + 1.
        return base.getConnection().getLedgerInfo(channelName).getHeight();
    }

    private static String functions(List<List<String>> calls) {
        StringBuilder functions = new StringBuilder();
        for (List<String> call : calls)
            functions.append(call.get(1)).append(' ');
        return functions.toString();
    }

    private static JsonObject payload(List<String> call) {
        // Insurance calls carry one argument, a JSON object, so a call is exactly chaincode,
        // function and that JSON text.
        assertEquals(3, call.size());
        return Json.createReader(new StringReader(call.get(2))).readObject();
    }

    @Test
    void insuranceSequentialSendsEachFlowInStepOrder() throws Exception {
        List<List<String>> calls = run("insurance-seq", "-p", "insurancecc", "-d", "insurance", "-f", "12", "seed-sequential");

        // Repeating the whole flow pattern requires flows to arrive complete and one after
        // another, with no steps of two flows interleaved.
        assertTrue(Pattern.matches("(" + INSURANCE_FLOW.pattern() + ")+", functions(calls)), functions(calls));
        assertEquals(12, calls.stream().filter(call -> call.get(1).equals("user_create")).count());
        for (List<String> call : calls) {
            assertEquals("insurancecc", call.get(0));
            if (call.get(1).equals("contract_create"))
                assertFalse(payload(call).getString("password").isEmpty());
        }
        assertEquals(1 + calls.size(), height("insurance-seq"));
    }

    @Test
    void insuranceConcurrentKeepsEachFlowsStepOrder() throws Exception {
        List<List<String>> calls = run("insurance-conc", "-p", "insurancecc", "-d", "insurance", "-f", "12", "seed-concurrent", "-t", "4");

        // each flow's calls, found by its user name and the contract and claim ids tied to it
        Map<String, String> owners = new LinkedHashMap<>();
        // Flows interleave here, so each call's flow is found from its payload: a username names
        // the owner, otherwise contract_uuid, or failing that uuid, is looked up in owners. This
        // needs each flow's contract_create and claim_file ordered before the steps naming their
        // ids.
        Map<String, StringBuilder> flows = new LinkedHashMap<>();
        for (List<String> call : calls) {
            JsonObject payload = payload(call);
            String owner = payload.containsKey("username") ? payload.getString("username")
                    : owners.get(payload.containsKey("contract_uuid") ? payload.getString("contract_uuid") : payload.getString("uuid"));
            // A later claim_process or theft_claim_process finds its flow by contract_uuid, and
            // repair_order_complete by the claim's uuid.
            if (call.get(1).equals("contract_create") || call.get(1).equals("claim_file"))
                owners.put(payload.getString("uuid"), owner);
            flows.computeIfAbsent(owner, key -> new StringBuilder()).append(call.get(1)).append(' ');
        }
        assertEquals(12, flows.size());
        for (StringBuilder flow : flows.values())
            assertTrue(INSURANCE_FLOW.matcher(flow).matches(), flow.toString());
        assertEquals(1 + calls.size(), height("insurance-conc"));
    }

    @Test
    void paymentccSendsAccountFlowsWithTheirAccounts() throws Exception {
        List<List<String>> calls = run("payment", "-p", "paymentcc", "-d", "paymentcc", "-f", "12", "seed-sequential");

        assertTrue(PAYMENT_FLOWS.matcher(functions(calls)).matches(), functions(calls));
        List<String> accounts = new ArrayList<>();
        // Index 6 is createAccount's fifth argument, the new account id; every other call must
        // name, at index 2, an account created earlier in this run.
        for (List<String> call : calls) {
            if (call.get(1).equals("createAccount"))
                accounts.add(call.get(6));
            else
                assertTrue(accounts.contains(call.get(2)), call.toString());
        }
        assertEquals(1 + calls.size(), height("payment"));
    }

    @Test
    void marblebankConnectsAndSendsNothing() throws Exception {
        assertTrue(run("marbles", "-p", "marbles", "-d", "marblebank", "-f", "5", "seed-sequential").isEmpty());
        // Nothing is sent, yet the channel exists with its config block alone, so the height is 1.
        assertEquals(1, height("marbles"));
    }
}
