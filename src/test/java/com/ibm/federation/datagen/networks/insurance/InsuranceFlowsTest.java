/*
 * Calls generateFlows for 120 flows and checks six groups in a fixed order, each flow a list of
 * (function, arguments) steps. STEPS and STATUS give per group index the expected step names and
 * claim_process status. Each flow's contract, claim and later steps must share ids and user name,
 * and the generator must have recorded those ids.
 */
package com.ibm.federation.datagen.networks.insurance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class InsuranceFlowsTest {
  private static final Logger LOGGER = Logger.getLogger(InsuranceFlowsTest.class.getName());

  /**
   * steps() copies this prefix, since a list from Arrays.asList is fixed-size and addAll on it
   * would throw.
   */
  private static final List<String> CLAIM = Arrays.asList("user_create", "contract_create", "claim_file");

  private static List<String> steps(String... more) {
    List<String> steps = new ArrayList<>(CLAIM);
    steps.addAll(Arrays.asList(more));
    return steps;
  }

  /** The step names of each group, in the order generateFlows returns the groups. */
  private static final List<List<String>> STEPS = Arrays.asList(
      steps("claim_process"),
      steps("claim_process", "repair_order_complete"),
      steps("claim_process"),
      steps("theft_claim_process", "claim_process"),
      steps("theft_claim_process"),
      steps("theft_claim_process", "claim_process"));

  /** The claim_process status of each group: reimburse, repair, reject. */
  private static final List<String> STATUS = Arrays.asList("F", "R", "J", "F", null, "J");

  @Test
  void generateFlowsGroupsEachKindWithPayloadsTiedByIds() throws Exception {
    InsuranceFlows generator = new InsuranceFlows(LOGGER);
    List<List<List<Map.Entry<String, String[]>>>> groups = generator.generateFlows(LOGGER, 120);

    assertEquals(6, groups.size());
    int flows = 0;
    for (int kind = 0; kind < 6; kind++) {
      assertFalse(groups.get(kind).isEmpty(), "group " + kind);
      for (List<Map.Entry<String, String[]>> flow : groups.get(kind)) {
        flows++;
        List<String> names = new ArrayList<>();
        Map<String, JsonObject> payloads = new HashMap<>();
        for (Map.Entry<String, String[]> step : flow) {
          names.add(step.getKey());
          // Each step has one argument, its JSON payload; keying payloads by function name works
          // because no function repeats within a flow.
          assertEquals(1, step.getValue().length);
          payloads.put(step.getKey(), Json.createReader(new StringReader(step.getValue()[0])).readObject());
        }
        assertEquals(STEPS.get(kind), names);

        JsonObject contract = payloads.get("contract_create");
        JsonObject claim = payloads.get("claim_file");
        String contractId = contract.getString("uuid");
        String claimId = claim.getString("uuid");
        assertEquals(contract.getString("username"), payloads.get("user_create").getString("username"));
        assertFalse(contract.getString("password").isEmpty());
        assertEquals(contractId, claim.getString("contract_uuid"));
        // Groups 3 to 5 are the theft kinds, e.g. group 4 ends in theft_claim_process alone.
        assertEquals(kind >= 3, claim.getBoolean("is_theft"));
        assertTrue(generator.getUUIDs().containsAll(Arrays.asList(UUID.fromString(contractId), UUID.fromString(claimId))));

        JsonObject process = payloads.get("claim_process");
        // STATUS is read only for flows with claim_process; group 4 has none, hence its null.
        if (process != null) {
          assertEquals(Arrays.asList(contractId, claimId, STATUS.get(kind)),
              Arrays.asList(process.getString("contract_uuid"), process.getString("uuid"), process.getString("status")));
        }
        JsonObject theft = payloads.get("theft_claim_process");
        if (theft != null) {
          assertEquals(Arrays.asList(contractId, claimId), Arrays.asList(theft.getString("contract_uuid"), theft.getString("uuid")));
        }
        if (payloads.containsKey("repair_order_complete")) {
          assertEquals(claimId, payloads.get("repair_order_complete").getString("uuid"));
        }
      }
    }
    assertEquals(120, flows);
    // Two ids, contract and claim, for each of the 120 flows.
    assertEquals(240, generator.getUUIDs().size());
  }
}
