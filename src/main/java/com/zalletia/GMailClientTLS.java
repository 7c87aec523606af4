/*
 * Declares an empty public class in this package, with no members.
 */
package com.zalletia;

public class GMailClientTLS {
}
