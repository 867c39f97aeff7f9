package com.ibm.federation.datagen.networks.insurance;

import com.ibm.federation.datagen.networks.insurance.items.User;
import com.ibm.federation.datagen.networks.insurance.peers.InsurancePeer;
import com.ibm.federation.datagen.networks.insurance.peers.PolicePeer;
import com.ibm.federation.datagen.networks.insurance.peers.RepairShopPeer;
import com.ibm.federation.datagen.networks.insurance.peers.ShopPeer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import javax.json.JsonObject;

/**
 * Builds insurance-domain flows. Each flow is a list of (step name, payload) entries, and every
 * payload array holds one string produced by a peer.
 */
public class InsuranceFlows {


  // Contains UUIDs used across peers
  private HashSet<UUID> UUIDSet = new HashSet<UUID>();
  private ShopPeer shopPeer;
  private InsurancePeer insurancePeer;
  private PolicePeer policePeer;
  private RepairShopPeer repairShopPeer;

  /**
   * All four peers share the caller's logger. They are built once and reused by every flow this
   * instance generates.
   */
  public InsuranceFlows(Logger LOGGER) {
    shopPeer = new ShopPeer(LOGGER);
    insurancePeer = new InsurancePeer(LOGGER);
    policePeer = new PolicePeer(LOGGER);
    repairShopPeer = new RepairShopPeer(LOGGER);
  }

  /**
   * Returns the live set, not a copy, so anything a caller adds to it is avoided by later getUUID
   * calls.
   */
  public HashSet<UUID> getUUIDs() {
    return this.UUIDSet;
  }

  /** Creates a UUID not contained in the UUID set, used to construct the objects at each peer.
    * The same UUID is used across the peers for data cohesion.
    */
  public String getUUID() {
    UUID uuid = UUID.randomUUID();
    // retries while the UUID is already in the set
    while (UUIDSet.contains(uuid)) {
      uuid = UUID.randomUUID();
    }
    // records the UUID so that later calls avoid it
    UUIDSet.add(uuid);

    return uuid.toString();
  }

  /** This flow proceeds as follows:
    * 1. Create user at end-user shop.
    * 2. Create contract that is created at ShopPeer
          and added to contracts of insurance (InsurancePeer)
    * 3. Desire to reimburse product.
    * 4. Evaluate contract at InsurancePeer and reimburse
    */
  public List<Map.Entry<String,String[]>>nonTheftReimburseFlow() {
    User randomUser = this.shopPeer.getRandomUser();
    // userUUID ties the contract and both claim steps to one user. claimUUID ties the filing and
    // processing steps to one claim.
    String userUUID = getUUID();
    String claimUUID = getUUID();

    // Make new contract at ShopPeer (uses user to compute)
    // and then add new contract to claim at InsurancePeer
    JsonObject contractObj = this.shopPeer.createContract(randomUser.getUsername(), randomUser.getUserData(), userUUID);
    // The contract is built before the user is created, yet user_create is listed first. Callers
    // get the entry order, not the call order.
    String[] createUser = {this.shopPeer.createUser(randomUser.getUsername())};
    String[] createContract = {contractObj.toString()};
    // false marks a non-theft claim. The same contractObj is passed to filing and processing so
    // both refer to one contract.
    String[] claimFile = {this.insurancePeer.createFileClaim(userUUID, claimUUID, false, contractObj)};
    String[] claimProcess = {this.insurancePeer.createProcessClaim(userUUID, claimUUID, "Reimburse", contractObj)};

    // Entry keys are step names, and the list order is the step order of this flow.
    List<Map.Entry<String,String[]>> entries = new ArrayList<Map.Entry<String,String[]>>();
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("user_create", createUser));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("contract_create", createContract));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_file", claimFile));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_process", claimProcess));

    return entries;
  }

  /** This flow proceeds as follows:
    * 1. Create user at end-user shop.
    * 2. Create contract that is created at ShopPeer
          and added to contracts of insurance (InsurancePeer)
    * 3. Desire to repair product.
    * 4. Evaluate contract at InsurancePeer and authorize RepairShop.
    * 5. RepairShop creates order and completes it.
    */
  public List<Map.Entry<String,String[]>>nonTheftRepairFlow() {
    User randomUser = this.shopPeer.getRandomUser();
    String userUUID = getUUID();
    String claimUUID = getUUID();

    // Make new contract and claim
    JsonObject contractObj = this.shopPeer.createContract(randomUser.getUsername(), randomUser.getUserData(), userUUID);
    String[] createUser = {this.shopPeer.createUser(randomUser.getUsername())};
    String[] createContract = {contractObj.toString()};
    String[] claimFile = {this.insurancePeer.createFileClaim(userUUID, claimUUID, false, contractObj)};
    // "Repair" is the decision string. The other non-theft flows differ from this one only in this
    // string and in the repair step.
    String[] claimProcess = {this.insurancePeer.createProcessClaim(userUUID, claimUUID, "Repair", contractObj)};

    // Create and complete repair order at RepairShopPeer
    String[] completeRepairOrder = {this.repairShopPeer.createCompleteRepairOrder(claimUUID)};

    // The repair order is linked only by claimUUID, so it must use the same claim id as claim_file
    // and claim_process. repair_order_complete is always the last entry.
    List<Map.Entry<String,String[]>> entries = new ArrayList<Map.Entry<String,String[]>>();
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("user_create", createUser));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("contract_create", createContract));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_file", claimFile));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_process", claimProcess));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("repair_order_complete", completeRepairOrder));

    return entries;
  }

  /** This flow proceeds as follows:
    * 1. Create user at end-user shop.
    * 2. Create contract that is created at ShopPeer
          and added to contracts of insurance (InsurancePeer)
    * 3. Rejects compensation claim at InsurancePeer.
    */
  public List<Map.Entry<String,String[]>>nonTheftRejectFlow() {
    User randomUser = this.shopPeer.getRandomUser();
    String userUUID = getUUID();
    String claimUUID = getUUID();

    // Make new contract and claim
    JsonObject contractObj = this.shopPeer.createContract(randomUser.getUsername(), randomUser.getUserData(), userUUID);
    String[] createUser = {this.shopPeer.createUser(randomUser.getUsername())};
    String[] createContract = {contractObj.toString()};
    String[] claimFile = {this.insurancePeer.createFileClaim(userUUID, claimUUID, false, contractObj)};
    // Same steps as nonTheftReimburseFlow. Only the decision string passed to createProcessClaim
    // differs.
    String[] claimProcess = {this.insurancePeer.createProcessClaim(userUUID, claimUUID, "Reject", contractObj)};

    List<Map.Entry<String,String[]>> entries = new ArrayList<Map.Entry<String,String[]>>();
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("user_create", createUser));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("contract_create", createContract));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_file", claimFile));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_process", claimProcess));

    return entries;
  }

  /** This flow proceeds as follows:
    * 1. Create user at end-user shop.
    * 2. Create contract that is created at ShopPeer
          and added to contracts of insurance (InsurancePeer)
    * 3. Theft claim and is confirmed by the police.
    * 4. Claim is reimbursed.
    */
  public List<Map.Entry<String,String[]>>theftPoliceConfirmsThenInsuranceReimbursesFlow() {
    User randomUser = this.shopPeer.getRandomUser();
    String userUUID = getUUID();
    String claimUUID = getUUID();

    // Make new contract and confirm theft claim at PolicePeer
    // and reimburse claim at InsurancePeer
    JsonObject contractObj = this.shopPeer.createContract(randomUser.getUsername(), randomUser.getUserData(), userUUID);
    String[] createUser = {this.shopPeer.createUser(randomUser.getUsername())};
    String[] createContract = {contractObj.toString()};
    // true marks a theft claim, which the police step then decides.
    String[] claimFile = {this.insurancePeer.createFileClaim(userUUID, claimUUID, true, contractObj)};
    // createProcessTheftClaim takes claimUUID before userUUID, the reverse of the insurance peer
    // methods. true means the police confirm.
    String[] processTheftClaim = {this.policePeer.createProcessTheftClaim(claimUUID, userUUID, true)};
    // Insurance processing is listed after the police step.
    String[] claimProcess = {this.insurancePeer.createProcessClaim(userUUID, claimUUID, "Reimburse", contractObj)};

    List<Map.Entry<String,String[]>> entries = new ArrayList<Map.Entry<String,String[]>>();
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("user_create", createUser));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("contract_create", createContract));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_file", claimFile));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("theft_claim_process", processTheftClaim));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_process", claimProcess));

    return entries;
  }

  /** This flow proceeds as follows:
    * 1. Create user at end-user shop.
    * 2. Create contract that is created at ShopPeer
          and added to contracts of insurance (InsurancePeer)
    * 3. Theft claim and is not confirmed by the police.
    */
  public List<Map.Entry<String,String[]>>theftPoliceRejectsFlow() {
    User randomUser = this.shopPeer.getRandomUser();
    String userUUID = getUUID();
    String claimUUID = getUUID();

    // Make new contract and reject theft claim at PolicePeer
    JsonObject contractObj = this.shopPeer.createContract(randomUser.getUsername(), randomUser.getUserData(), userUUID);
    String[] createUser = {this.shopPeer.createUser(randomUser.getUsername())};
    String[] createContract = {contractObj.toString()};
    String[] claimFile = {this.insurancePeer.createFileClaim(userUUID, claimUUID, true, contractObj)};
    // false means the police do not confirm. No claim_process step follows, so this flow has four
    // entries.
    String[] processTheftClaim = {this.policePeer.createProcessTheftClaim(claimUUID, userUUID, false)};

    List<Map.Entry<String,String[]>> entries = new ArrayList<Map.Entry<String,String[]>>();
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("user_create", createUser));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("contract_create", createContract));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_file", claimFile));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("theft_claim_process", processTheftClaim));

    return entries;
  }

  /** This flow proceeds as follows:
    * 1. Create user at end-user shop.
    * 2. Create contract that is created at ShopPeer
          and added to contracts of insurance (InsurancePeer)
    * 3. Theft claim and is confirmed by the police.
    * 4. Insurance rejects claim.
    */
  public List<Map.Entry<String,String[]>>theftPoliceConfirmsThenInsuranceRejectsFlow() {
    User randomUser = this.shopPeer.getRandomUser();
    String userUUID = getUUID();
    String claimUUID = getUUID();

    // Make new contract and confirm theft claim at PolicePeer
    // and reject claim at InsurancePeer
    JsonObject contractObj = this.shopPeer.createContract(randomUser.getUsername(), randomUser.getUserData(), userUUID);
    String[] createUser = {this.shopPeer.createUser(randomUser.getUsername())};
    String[] createContract = {contractObj.toString()};
    String[] claimFile = {this.insurancePeer.createFileClaim(userUUID, claimUUID, true, contractObj)};
    String[] processTheftClaim = {this.policePeer.createProcessTheftClaim(claimUUID, userUUID, true)};
    // The police confirm (true above), yet insurance decides "Reject". Only this string differs
    // from the confirm-then-reimburse flow.
    String[] claimProcess = {this.insurancePeer.createProcessClaim(userUUID, claimUUID, "Reject", contractObj)};

    List<Map.Entry<String,String[]>> entries = new ArrayList<Map.Entry<String,String[]>>();
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("user_create", createUser));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("contract_create", createContract));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_file", claimFile));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("theft_claim_process", processTheftClaim));
    entries.add(new AbstractMap.SimpleEntry<String,String[]>("claim_process", claimProcess));

    return entries;
  }

  /**
   * Always returns six lists in this order: nonTheftReimburse, nonTheftRepair, nonTheftReject,
   * theftConfirmReimburse, theftReject, theftConfirmReject. numberOfFlows of zero or less yields
   * six empty lists. Otherwise each type gets about numberOfFlows / 6 flows, e.g. 600 flows give
   * roughly 100 per list, and any list may still be empty.
   */
  public List<List<List<Map.Entry<String,String[]>>>> generateFlows(Logger LOGGER, int numberOfFlows) throws Exception {
    // Insurance Domain Flows
    List<List<Map.Entry<String,String[]>>> nonTheftReimburseFlows = new ArrayList<List<Map.Entry<String,String[]>>>();
    List<List<Map.Entry<String,String[]>>> nonTheftRepairFlows = new ArrayList<List<Map.Entry<String,String[]>>>();
    List<List<Map.Entry<String,String[]>>> nonTheftRejectFlows = new ArrayList<List<Map.Entry<String,String[]>>>();
    List<List<Map.Entry<String,String[]>>> theftPoliceConfirmsThenInsuranceReimbursesFlows = new ArrayList<List<Map.Entry<String,String[]>>>();
    List<List<Map.Entry<String,String[]>>> theftPoliceRejectsFlows = new ArrayList<List<Map.Entry<String,String[]>>>();
    List<List<Map.Entry<String,String[]>>> theftPoliceConfirmsThenInsuranceRejectsFlows = new ArrayList<List<Map.Entry<String,String[]>>>();

    // Randomly select flows
    for (int i=0; i < numberOfFlows; i++) {
      // Random integer in [0,6)
      int randomFlow = ThreadLocalRandom.current().nextInt(0,6);
      // Case labels 0 to 5 must match the nextInt bound and the index order of the returned list.
      switch(randomFlow) {
        case 0:
          nonTheftReimburseFlows.add(this.nonTheftReimburseFlow());
          break;
        case 1:
          nonTheftRepairFlows.add(this.nonTheftRepairFlow());
          break;
        case 2:
          nonTheftRejectFlows.add(this.nonTheftRejectFlow());
          break;
        case 3:
          theftPoliceConfirmsThenInsuranceReimbursesFlows.add(this.theftPoliceConfirmsThenInsuranceReimbursesFlow());
          break;
        case 4:
          theftPoliceRejectsFlows.add(this.theftPoliceRejectsFlow());
          break;
        case 5:
          theftPoliceConfirmsThenInsuranceRejectsFlows.add(this.theftPoliceConfirmsThenInsuranceRejectsFlow());
          break;
        default:
          LOGGER.severe("flow value not in domain");
          System.exit(0);
      }
    }

    // Sort flows in lists per type
    List<List<List<Map.Entry<String,String[]>>>> flows = new ArrayList<List<List<Map.Entry<String,String[]>>>>();
    // The index in this list equals the switch case that filled it.
    flows.add(nonTheftReimburseFlows);
    flows.add(nonTheftRepairFlows);
    flows.add(nonTheftRejectFlows);
    flows.add(theftPoliceConfirmsThenInsuranceReimbursesFlows);
    flows.add(theftPoliceRejectsFlows);
    flows.add(theftPoliceConfirmsThenInsuranceRejectsFlows);

    return flows;
  }
}
