/*
 * Declares a checked exception type with no state of its own.
 */
package com.brinodex.polarh10ecganalysis;

public class GeneralAppException extends Exception {
}
