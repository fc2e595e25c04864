/*
 * Checked exception with the four usual constructors (none, message, cause, message and cause), so
 * callers that throw it must declare or catch it.
 */
package com.obmelix.zendesk.exceptions;

public class NoUniqueEntityException extends Exception {

    private static final long serialVersionUID = -4445025490248714980L;

    public NoUniqueEntityException() {
    }

    public NoUniqueEntityException(String msg) {
        super(msg);
    }
   
    public NoUniqueEntityException(Throwable t) {
        super(t);
    }

    public NoUniqueEntityException(String msg, Throwable t) {
        super(msg, t);
    }
    
    
}
