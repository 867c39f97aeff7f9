/*
 * Calls generateFlows for 120 flows and checks four groups in fixed order: a lone createAccount,
 * an account and a credit to it, and two five-step flows that create two accounts, credit each and
 * transfer between them. Arguments are positional strings, with accounts linked by id across
 * steps.
 */
package com.ibm.federation.datagen.networks.paymentcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PaymentCCFlowsTest {
    private static final Logger LOGGER = Logger.getLogger(PaymentCCFlowsTest.class.getName());

    /**
     * Shared by groups 2 and 3, which differ only in the transfer amount.
     */
    private static final List<String> FULL = Arrays.asList("createAccount", "createAccount", "creditAccount", "creditAccount", "transferFunds");

    /** The step names of each group, in the order generateFlows returns the groups. */
    private static final List<List<String>> STEPS = Arrays.asList(
            Arrays.asList("createAccount"),
            Arrays.asList("createAccount", "creditAccount"),
            FULL,
            FULL);

    @Test
    void generateFlowsGroupsAccountFlowsThatReuseTheirAccountIds() throws Exception {
        List<List<List<Map.Entry<String, String[]>>>> groups = new PaymentCCFlows(LOGGER).generateFlows(LOGGER, 120);

        assertEquals(4, groups.size());
        int flows = 0;
        for (int kind = 0; kind < 4; kind++) {
            assertFalse(groups.get(kind).isEmpty(), "group " + kind);
            for (List<Map.Entry<String, String[]>> flow : groups.get(kind)) {
                flows++;
                List<String> names = new ArrayList<>();
                for (Map.Entry<String, String[]> step : flow)
                    names.add(step.getKey());
                assertEquals(STEPS.get(kind), names);

                // Index 4 of createAccount's arguments is the new account's id, which later steps
                // pass as their first argument.
                String account1 = flow.get(0).getValue()[4];
                if (kind == 1)
                    assertEquals(account1, flow.get(1).getValue()[0]);
                if (kind >= 2) {
                    String account2 = flow.get(1).getValue()[4];
                    assertEquals(Arrays.asList(account1, account2), Arrays.asList(flow.get(2).getValue()[0], flow.get(3).getValue()[0]));
                    String[] transfer = flow.get(4).getValue();
                    assertEquals(Arrays.asList(account1, account2), Arrays.asList(transfer[0], transfer[1]));
                    int credit = Integer.parseInt(flow.get(2).getValue()[1]);
                    int amount = Integer.parseInt(transfer[2]);
                    // Group 2 transfers between 0 and the first credit inclusive; group 3 exactly
                    // createAccount's index-5 argument plus that credit plus 1, e.g. 100 and 50
                    // require 151.
                    if (kind == 2)
                        assertTrue(amount >= 0 && amount <= credit, amount + " of " + credit);
                    else
                        assertEquals(Integer.parseInt(flow.get(0).getValue()[5]) + credit + 1, amount);
                }
            }
        }
        assertEquals(120, flows);
    }
}
