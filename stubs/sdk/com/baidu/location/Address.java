/*
 * Stand-in for the Baidu location SDK's address (com.baidu.location.Address), which no package
 * registry serves. The app reads only the public field `address` (the full street address; null
 * when none is known).
 */
package com.baidu.location;

public class Address {
    public final String address;

    public Address(String address) {
        this.address = address;
    }
}
