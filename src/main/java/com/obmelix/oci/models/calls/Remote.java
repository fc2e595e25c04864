package com.obmelix.oci.models.calls;

/**
 * The outside party of a call.
 */
public class Remote {

    private final String number;

    public Remote(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
