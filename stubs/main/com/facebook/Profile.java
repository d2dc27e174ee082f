// Stands in for the Facebook SDK's Profile: Facebook's sign-in service can't be reached here; the profile of the
// user the stand-in LoginManager logged in, null when logged out.
package com.facebook;

public class Profile {
    private static Profile current;
    private final String id;
    private final String firstName;
    private final String lastName;
    final String email;

    public Profile(String id, String firstName, String lastName, String email) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
