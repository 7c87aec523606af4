/*
 * Declares an empty, final class with no fields, methods or behaviour.
 */
package com.brinodex.polarh10ecganalysis;

public final class Placeholder {
}
