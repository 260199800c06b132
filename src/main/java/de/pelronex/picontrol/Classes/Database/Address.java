/*
 * Holds the fields of one saved address: its row id, the address text, port, HTTPS and
 * authentication flags, user name and password, two int dates and a logged-in flag. Every field
 * has a setter, and only the id and the address can be read back.
 */
package de.pelronex.picontrol.Classes.Database;

/**
 * Address
 *
 * One row of the addresses table, as AddressDataSource reads and writes it.
 */
public class Address {
    /**
     * Row id of the address; getId and setId are its only access.
     */
    private long id;
    private String address;
    private int port;
    private boolean https;
    private boolean authentication;
    private String username;
    private String password;
    private int dateLastLogin;
    private int dateCreated;
    private boolean loggedIn;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public void setAuthentication(boolean authentication) {
        this.authentication = authentication;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDateLastLogin(int dateLastLogin) {
        this.dateLastLogin = dateLastLogin;
    }

    public void setDateCreated(int dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
