/*
 * Mutable record of one product whose six values are exposed through getters and setters, except
 * type, which has no setter and stays as constructed. getProductData and toString both render the
 * values as strings in the same order: type, id, brand, model, price, serialNumber.
 */
package com.ibm.federation.datagen.networks.insurance.items;

import java.util.Arrays;
import java.util.List;

public class Product {
  // Attributes
  private String type;
  private int id;
  private String brand;
  private String model;
  private int price;
  private String serialNumber;

  // Product object
  public Product(String type, int id, String brand, String model, int price, String serialNumber) {
    this.type = type;
    this.id = id;
    this.brand = brand;
    this.model = model;
    this.price = price;
    this.serialNumber = serialNumber;
  }

  public String getType() {
    return this.type;
  }

  public int getID() {
    return this.id;
  }

  public String getBrand() {
    return this.brand;
  }

  public String getModel() {
    return this.model;
  }

  public int getPrice() {
    return this.price;
  }

  public String getSerialNumber() {
    return this.serialNumber;
  }

  public void setID(int id) {
    this.id = id;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setPrice(int price) {
    this.price = price;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public List<String> getProductData() {
    // Numbers become decimal strings, so Product("Ski", 0, "Fischer", ..., 2300, "") yields
    // ["Ski", "0", "Fischer", ..., "2300", ""]. Arrays.asList gives a fixed-size list built fresh
    // on each call.
    return Arrays.asList(this.type, String.valueOf(this.id), this.brand, this.model, String.valueOf(this.price), this.serialNumber);
  }

  @Override
  public String toString()
  {
      String[] contents = new String[] {
        this.type, String.valueOf(this.id), this.brand, this.model, String.valueOf(this.price), this.serialNumber
      };
      return Arrays.toString(contents);
  }
}
