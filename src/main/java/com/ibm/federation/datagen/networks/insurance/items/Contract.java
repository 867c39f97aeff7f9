/*
 * Holds one insurance contract's ten attributes twice: as named fields read by the getters, and as
 * an Object array in a fixed order that toString prints and getProductData returns. The first
 * constructor builds the array from its parameters. The second takes the array and unpacks it into
 * the fields, so either way the two views start out equal.
 */
package com.ibm.federation.datagen.networks.insurance.items;

import java.util.Arrays;

public class Contract {

  // Attributes

  private String uuid;
  private String shopType;
  private String formulaPerDay;

  private int maxSumInsured;
  private boolean theftInsured;
  private String description;

  private String conditions;
  private int minDurationDays;
  private int maxDurationDays;
  private boolean active;

  /**
   * Index order is uuid, shopType, formulaPerDay, maxSumInsured, theftInsured, description,
   * conditions, minDurationDays, maxDurationDays, active, and the Object array constructor reads
   * the same positions.
   */
  private Object[] contractDetails;

  // Contract object
  public Contract(String uuid,
      String shopType,
      String formulaPerDay,
      int maxSumInsured,
      boolean theftInsured,
      String description,
      String conditions,
      int minDurationDays,
      int maxDurationDays,
      boolean active) {

    this.uuid = uuid;
    this.shopType = shopType;
    this.formulaPerDay = formulaPerDay;

    this.maxSumInsured = maxSumInsured;
    this.theftInsured = theftInsured;
    this.description = description;

    this.conditions = conditions;
    this.minDurationDays = minDurationDays;
    this.maxDurationDays = maxDurationDays;
    this.active = active;

    // The int and boolean values are autoboxed to Integer and Boolean here, which is what the
    // casts in the array constructor unbox.
    this.contractDetails = new Object[] {this.uuid, this.shopType,
      this.formulaPerDay, this.maxSumInsured,
      this.theftInsured, this.description,
      this.conditions, this.minDurationDays,
      this.maxDurationDays, this.active
    };
  }

  /**
   * args is kept as given and read in the order the other constructor lays out: 0 uuid,
   * 1 shopType, 2 formulaPerDay through 9 active. A value of another type throws
   * ClassCastException and fewer than ten elements throw ArrayIndexOutOfBoundsException.
   */
  public Contract(Object[] args) throws Exception {
    this.contractDetails = args;
    this.uuid = (String) args[0];
    this.shopType = (String) args[1];
    this.formulaPerDay = (String) args[2];
    // Casting an Object to int unboxes an Integer, so a null at index 3, 7 or 8 throws
    // NullPointerException, and the same holds for the boolean casts at indices 4 and 9.
    this.maxSumInsured = (int) args[3];
    this.theftInsured = (boolean) args[4];
    this.description = (String) args[5];
    this.conditions = (String) args[6];
    this.minDurationDays = (int) args[7];
    this.maxDurationDays = (int) args[8];
    this.active = (boolean) args[9];
  }

  public String getUuid() {
    return this.uuid;
  }

  public String getShopType() {
    return this.shopType;
  }

  public String getFormulaPerDay() {
    return this.formulaPerDay;
  }

  public int getMaxSumInsured() {
    return this.maxSumInsured;
  }

  public boolean getTheftInsured() {
    return this.theftInsured;
  }

  public String getDescription() {
    return this.description;
  }

  public String getConditions() {
    return this.conditions;
  }

  public int getMinDurationDays() {
    return this.minDurationDays;
  }

  public int getMaxDurationDays() {
    return this.maxDurationDays;
  }

  public boolean getActive() {
    return this.active;
  }

  /**
   * Returns the stored array itself, so writing into it changes the toString output but not what
   * the other getters return.
   */
  public Object[] getProductData() {
    return this.contractDetails;
  }

  @Override
  public String toString()
  {
      return Arrays.toString(this.contractDetails);
  }
}
