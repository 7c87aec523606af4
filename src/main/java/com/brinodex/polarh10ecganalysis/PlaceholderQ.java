/*
 * Declares an empty final class with no fields or methods.
 */
package com.brinodex.polarh10ecganalysis;

public final class PlaceholderQ {}
