/*
 * Printer keeps no state, and both of its methods have empty bodies.
 */
package com.zenbetro.slbgconductor;

public class Printer {

    public void Printer()
    {
    }


    public void printString(String formatedString)
    {
    }
}
