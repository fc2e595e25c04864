package com.obmelix.oci.events.call;

import com.obmelix.oci.models.Account;

/**
 * An event of the PBX about a call, for the account it concerns.
 */
public class CallEvent {

    private final Account account;

    public CallEvent(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
