/*
 * Profile holder with a getter and setter for each field, except provider, which can only be set.
 * FirebaseRepository.getDataUserOnFirebase fills the id, email, names and birthday from the stored
 * profile.
 */
package com.galdera.filo.activity.login;

/**
 * A user's profile as the login screens gather it and FirebaseRepository stores it.
 */
public class User {
    /**
     * Filled with the Firebase uid when the profile is read back.
     */
    private String id;
    private String email;
    private String firstname;
    private String lastname;
    private String provider;
    private String displayName;
    /**
     * Boxed, so it can be null; it is read back by casting the stored value to Long.
     */
    private Long birthday;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }
}
