/*
 * Holds two shared string constants, "filo" and "filoTag", naming types.
 */
package com.galdera.filo.service.constantValue;

public class FiloType {
    public static String FILO = "filo";
    public static String FILOTAG = "filoTag";
}
