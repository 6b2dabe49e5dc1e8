// Stand-in for okandroid's NotAvailableException: thrown when a required Available is gone.
package com.okandroid.boot.lang;

public class NotAvailableException extends RuntimeException {
}
