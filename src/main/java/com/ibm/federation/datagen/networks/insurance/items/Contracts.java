/*
 * Builds a fixed catalog of seven contracts and hands out the uuid of one picked at random for
 * each of three product groups. Each getter holds its own list of catalog indices and draws one of
 * them with equal chance. The last entry, index 6, whose shopType is "BPS", appears in all three
 * lists. Nothing changes the catalog after construction.
 */
package com.ibm.federation.datagen.networks.insurance.items;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

public class Contracts {
  // Attributes
  private ArrayList<Contract> contracts;

  // Create a set of possible contracts to select from.
  public Contracts() {
    // Entries are looked up by position, so the insertion order below fixes indices 0 to 6, and
    // reordering or inserting entries shifts the indices the getters use.
    this.contracts = new ArrayList<Contract>(7);
    this.contracts.add(new Contract("63ef076a-33a1-41d2-a9bc-2777505b014f",
                        "B",
                        "price\u00A0*\u00A00.01\u00A0+\u00A00.05",
                        4300,
                        true,
                        "Contract\u00A0for\u00A0Mountain\u00A0Bikers",
                        "Contract\u00A0Terms\u00A0here",
                        1,
                        7,
                        true));

    this.contracts.add(new Contract("1d640cf7-9808-4c78-b7f0-55aaad02e9e5",
                        "B",
                        "price\u00A0*\u00A00.02",
                        3500,
                        false,
                        "Insure\u00A0Your\u00A0Bike",
                        "Simple\u00A0contract\u00A0terms.",
                        3,
                        10,
                        true));

    this.contracts.add(new Contract("17210a72-f505-42bf-a238-65c8898477e1",
                        "P",
                        "price\u00A0*\u00A00.001\u00A0+\u00A05.00",
                        1500,
                        true,
                        "Phone\u00A0Insurance\u00A0Contract",
                        "Exemplary\u00A0contract\u00A0terms\u00A0here.",
                        5,
                        10,
                        true));

    this.contracts.add(new Contract("17d773dc-2624-4c22-a478-87544dd0a17f",
                        "P",
                        "price\u00A0*\u00A00.005\u00A0+\u00A010.00",
                        2500,
                        true,
                        "Premium\u00A0SmartPhone\u00A0Insurance",
                        "Only\u00A0for\u00A0premium\u00A0phone\u00A0owners.",
                        10,
                        20,
                      true));

    this.contracts.add(new Contract("d804f730-8c77-4583-9247-ec9e753643db",
                        "S",
                        "25.00",
                        5000,
                        false,
                        "Short-Term\u00A0Ski\u00A0Insurance",
                        "Simple\u00A0contract\u00A0terms\u00A0here.",
                        3,
                        25,
                        true));

    this.contracts.add(new Contract("dcee27d7-bf3c-4995-a272-8a306a35e51f",
                        "S",
                        "price\u00A0*\u00A00.001\u00A0+\u00A010.00",
                        3000,
                        true,
                        "Insure\u00A0Ur\u00A0Ski",
                        "Just\u00A0do\u00A0it.",
                        1,
                        15,
                        true));

    this.contracts.add(new Contract("c06f95d6-9b90-4d24-b8cb-f347d1b33ddf",
                        "BPS",
                        "50",
                        3000,
                        false,
                        "Universal\u00A0Insurance\u00A0Contract",
                        "Universal\u00A0Contract\u00A0Terms\u00A0here.\u00A0For\u00A0all\u00A0types\u00A0of\u00A0goods.",
                        1,
                        10,
                        true));
  }

  public String getRandomBikeContractUUID() {
    // Indices 0, 1 and 6 are the entries whose shopType contains "B".
    int[] bikeContracts = {0,1,6};
    // nextInt(0, 3) yields 0, 1 or 2. For example, 2 selects bikeContracts[2] = 6 and returns the
    // uuid of the last catalog entry, so that entry comes back about one call in three.
    return this.contracts.get(bikeContracts[ThreadLocalRandom.current().nextInt(0,bikeContracts.length)]).getUuid();
  }

  public String getRandomSmartPhoneContractUUID() {
    // Indices 2, 3 and 6 are the entries whose shopType contains "P", and the draw works as in the
    // bike getter.
    int[] smartPhoneContracts = {2,3,6};
    return this.contracts.get(smartPhoneContracts[ThreadLocalRandom.current().nextInt(0,smartPhoneContracts.length)]).getUuid();
  }

  public String getRandomSkiContractUUID() {
    // Indices 4, 5 and 6 are the entries whose shopType contains "S", and the draw works as in the
    // bike getter.
    int[] skiContracts = {4,5,6};
    return this.contracts.get(skiContracts[ThreadLocalRandom.current().nextInt(0,skiContracts.length)]).getUuid();
  }
}
