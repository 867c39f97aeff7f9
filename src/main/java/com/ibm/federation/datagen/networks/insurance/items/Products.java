/*
 * Keeps three fixed catalogs of four products each and hands out a random product with a fresh
 * six-character serial number. Each catalog is an inner class whose getter calls the shared
 * getProduct, so all three draw serials against one set, and no serial repeats across categories
 * within one Products instance. getProduct changes and returns the catalog's own Product object,
 * so a later pick of the same entry overwrites the serial seen through an earlier returned
 * reference.
 */
package com.ibm.federation.datagen.networks.insurance.items;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class Products {
  private Bikes bikes;
  private SmartPhones smartPhones;
  private Skis skis;

  // utility vars for unique serial number generation
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  /**
   * Grows by one per getProduct call and is never cleared.
   */
  private HashSet<String> serialNumbers = new HashSet<String>();
  private Random rng = new SecureRandom();

  public Products() {
    this.bikes = new Bikes();
    this.smartPhones = new SmartPhones();
    this.skis = new Skis();
  }

  public Product getProduct(List<Product> products) {
    // 1. Generate random integer in [0, 4)
    // 2. Select product at that index
    int productIndex = ThreadLocalRandom.current().nextInt(0, 4);
    // The bound 4 is fixed, so the list needs at least four elements and only its first four can
    // be chosen; each catalog here has exactly four.
    Product selectedProduct = products.get(productIndex);

    // Generates unique serial numbers
    String serialNumber = generateSerialNumber();
    // Redraws until the serial is not in the set; with few serials issued, a repeat is rare.
    while (this.serialNumbers.contains(serialNumber)) {
      serialNumber = generateSerialNumber();
    }

    // adds unique serial number into set
    selectedProduct.setSerialNumber(serialNumber);
    this.serialNumbers.add(serialNumber);

    return selectedProduct;
  }

  public String generateSerialNumber() {
    StringBuilder sb = new StringBuilder();

    // random serial number with a length of 6
    for (int i = 0; i < 6; i++) {
      // nextInt(36) gives an index from 0 to 35; for example, 0 picks 'A' and 26 picks '0'.
      sb.append(Products.ALPHABET.charAt(this.rng.nextInt(Products.ALPHABET.length())));
    }

    return sb.toString();
  }

  public Product getBike() {
    return this.bikes.getBike();
  }

  public Product getSmartPhone() {
    return this.smartPhones.getSmartPhone();
  }

  public Product getSki() {
    return this.skis.getSki();
  }

  class Bikes {
    // Attributes
    private List<Product> bikes;

    // Constructs list of 4 bikes
    public Bikes() {
        this.bikes = new ArrayList<Product>(4);
        this.bikes.add(new Product("Bike", 0, "Canyon", "Spectral AL 6.0", 3420, ""));
        this.bikes.add(new Product("Bike", 1, "Centurion", "No Pogo 800.27", 2110, ""));
        // getProduct replaces this "SN" serial before the bike is returned.
        this.bikes.add(new Product("Bike", 2, "Popal", "E-VO9.0", 4050, "SN"));
        this.bikes.add(new Product("Bike", 3, "Serious", "Bear Rock CX500", 1023, ""));
    }

    public Product getBike() {
      return getProduct(this.bikes);
    }

    /**
     * Returns the catalog list itself, not a copy.
     */
    public List<Product> getBikes() {
      return this.bikes;
    }
  }

  class SmartPhones {
    // Attributes
    private List<Product> phones;

    // Constructs list of 4 smart phones
    public SmartPhones() {
        this.phones = new ArrayList<Product>(4);
        this.phones.add(new Product("SmartPhone", 0, "Samsung", "S7", 660, ""));
        this.phones.add(new Product("SmartPhone", 1, "Apple", "6", 630, ""));
        this.phones.add(new Product("SmartPhone", 2, "Sony", "Z", 410, ""));
        this.phones.add(new Product("SmartPhone", 3, "Google", "Pixel", 550, ""));
    }

    public Product getSmartPhone() {
      return getProduct(this.phones);
    }

    public List<Product> getSmartPhones() {
      return this.phones;
    }
  }

  class Skis {
    // Attributes
    private  List<Product> skis;
    // Constructs list of 4 skis
    public Skis() {
        this.skis = new ArrayList<Product>(4);
        this.skis.add(new Product("Ski", 0, "Fischer", "RC4 Worldcup SC", 2300, ""));
        this.skis.add(new Product("Ski", 1, "Atomic", "Redster Edge GS", 2100, ""));
        this.skis.add(new Product("Ski", 2, "Fischer", "RC4 Worldcup GS", 2450, ""));
        this.skis.add(new Product("Ski", 3, "Nordica", "Dobermann GS", 2600, ""));
    }

    public Product getSki() {
      return getProduct(this.skis);
    }

    public List<Product> getSkis() {
      return this.skis;
    }
  }
}
