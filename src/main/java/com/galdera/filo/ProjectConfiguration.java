/*
 * Static brand names and feature switches. FiloApp.onCreate calls initializeSupportDomain, passing
 * the application, only when haveZendesk is true.
 */
package com.galdera.filo;

public class ProjectConfiguration {

    public static boolean haveNewsletter = false;
    public static boolean haveZendesk = false;
    public static boolean isRateAppOn = false;
    public static boolean isUpsellOn = false;

    public static String deviceName = "Eureka";
    public static String repositoryFiloType = "eureka";
    public static String refDevice = "eurekaList";

    public static void initializeSupportDomain(FiloApp application) {

    }
}
