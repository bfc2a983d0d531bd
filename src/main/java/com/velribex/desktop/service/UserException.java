package com.velribex.desktop.service;

/**
 * Falla esperada de parte del usuario. La UI la muestra tal cual.
 *
 * {@code silent} lo fijan las subclases.
 */
public class UserException extends RuntimeException {

    private final boolean silent;

    public UserException(String message) {
        this(message, false);
    }

    /**
     * Protected, so only subclasses pick silent. The public constructor always passes false.
     */
    protected UserException(String message, boolean silent) {
        super(message);
        this.silent = silent;
    }

    public boolean isSilent() { return silent; }
}
