/*
 * Stand-in for the Baidu location SDK's Address (com.baidu.location), not the real SDK: the
 * address parts of a fix.
 */
package com.baidu.location;

public class Address {
    public final String city;
    public final String district;
    public final String street;
    public final String streetNumber;

    public Address(String city, String district, String street, String streetNumber) {
        this.city = city;
        this.district = district;
        this.street = street;
        this.streetNumber = streetNumber;
    }
}
