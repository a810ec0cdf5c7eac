// Stand-in for the Baidu location SDK (com.baidu.location.Address): the address of a fix.
// Called members only.
package com.baidu.location;

public class Address {
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
    public String streetNumber;
}
