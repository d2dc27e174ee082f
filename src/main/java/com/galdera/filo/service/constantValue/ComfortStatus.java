/*
 * Holds three shared int codes, 1, 0 and 2, for one mode value.
 */
package com.galdera.filo.service.constantValue;

public class ComfortStatus {
    //FILO MODE CONSTANT
    public static int ACTIVATE = 1;
    public static int DISACTIVATED = 0;
    public static int DISABLEFOR = 2;
}
