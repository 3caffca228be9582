package com.mitavel.callrecorder.model;

/**
 * A phone contact: its display name, its number as stored, and that number in the one format
 * NumberNormalizer compares numbers in. An unknown number is a Contact with an empty name.
 */
public class Contact {
    public final String name;
    public final String number;
    public final String normalizedNumber;

    public Contact(String name, String number, String normalizedNumber) {
        this.name = name;
        this.number = number;
        this.normalizedNumber = normalizedNumber;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
