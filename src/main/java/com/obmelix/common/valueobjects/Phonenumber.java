/*
 * Value type for a caller's number, checked once in the constructor so every instance holds at
 * most one leading plus sign followed by one or more digits. Equality and hash use the exact
 * stored text, so "+49301" and "0049301" are different numbers, and toString returns the text
 * unchanged.
 */
package com.obmelix.common.valueobjects;

import java.util.regex.Pattern;

/**
 * A caller's number: an optional leading '+' and digits only. "0" stands for an anonymous caller.
 */
public class Phonenumber {

    private static final Pattern VALID_NUMBER = Pattern.compile("\\+?\\d+");
    private static final String ANONYMOUS = "0";

    private final String number;

    public Phonenumber(String number) {
        // Null, "" and texts like "anonymous" throw the unchecked IllegalPhonenumberException;
        // without flags, \d matches only the ASCII digits 0-9.
        if (number == null || !VALID_NUMBER.matcher(number).matches()) {
            throw new IllegalPhonenumberException("Invalid phone number '" + number + "'");
        }
        this.number = number;
    }

    public boolean isAnonymous() {
        return ANONYMOUS.equals(number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Phonenumber) && number.equals(((Phonenumber) obj).number);
    }

    @Override
    public String toString() {
        return number;
    }

    public static class IllegalPhonenumberException extends RuntimeException {

        private static final long serialVersionUID = 2916493416750218373L;

        public IllegalPhonenumberException(String msg) {
            super(msg);
        }
    }
}
