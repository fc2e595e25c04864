package com.obmelix.zendesk.exceptions;

/**
 * Checked exception, so callers must catch or declare it. Each constructor passes its message and
 * cause straight to Exception.
 */
public class EntityNotFoundException extends Exception {

    private static final long serialVersionUID = -3902744811823517651L;

    public EntityNotFoundException() {
    }

    public EntityNotFoundException(String msg) {
        super(msg);
    }
   
    public EntityNotFoundException(Throwable t) {
        super(t);
    }

    public EntityNotFoundException(String msg, Throwable t) {
        super(msg, t);
    }
    
    
}
