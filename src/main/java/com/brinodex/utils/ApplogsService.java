/*
 * Declares an empty package-private interface with no methods.
 */
package com.brinodex.utils;

interface ApplogsService {
}
