// Stand-in for the adcrops SDK: the exception that initialize declares.
package net.adcrops.sdk.exception;

public class AdcSecurityException extends Exception {

    private static final long serialVersionUID = 1L;
}
