package com.ibm.federation.datagen.networks.insurance.items;

import java.util.Arrays;
import java.util.List;

/**
 * User record of the shop. getUserData gives password, first name and last name in that order,
 * the order createContract reads them in.
 */
public class User {
  // Attributes
  private String password;
  private String firstName;
  private String lastName;
  private String username;

  // User object
  public User(String password, String firstName, String lastName, String username) {
    this.password = password;
    this.firstName = firstName;
    this.lastName = lastName;
    this.username = username;
  }

  public String getUsername() {
    return this.username;
  }

  /**
   * Order is password, first name, last name. The list is fixed-size, so add or remove throws
   * UnsupportedOperationException.
   */
  public List<String> getUserData() {
    return Arrays.asList(this.password, this.firstName, this.lastName);
  }
}
