/*
 * Declares a package-private class with only an empty constructor.
 */
package com.brinodex.utils;

class Applogs {
    public Applogs(){
    }

}
