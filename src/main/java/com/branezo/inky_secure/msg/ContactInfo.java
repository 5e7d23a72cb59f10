/*
 * Plain holder of a contact's name, email, phone, street and city.
 */
package com.branezo.inky_secure.msg;

public class ContactInfo {
    public String name;
    public String email;
    public String phone;
    public String street;
    public String city;
}
