// Stand-in for the adcrops SDK: the exception thrown when initialization fails.
package net.adcrops.sdk.exception;

public class AdcSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdcSecurityException(String message) {
        super(message);
    }
}
