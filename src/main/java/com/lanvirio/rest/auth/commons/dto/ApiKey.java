package com.lanvirio.rest.auth.commons.dto;

import java.util.Date;

/**
 * DTO for an API key. Universal keys are stored as JSON (gson) in the plugin settings; the key
 * field holds the hashed key there and the plain key only in the answer to its creation.
 */
public class ApiKey {

    private String id;
    private String name;
    /**
     * In the stored JSON this is the hash, so a presented key has to be hashed the same way before
     * it is compared with it.
     */
    private String key;
    /**
     * Gson writes Date fields in its own date format, so changing their type changes how the keys
     * are stored and read back.
     */
    private Date creationDate;
    private Date expiryDate;
    private Date lastAccessedTime;
    /**
     * The rate window is kept as text, not as a number or a date, and is read and written exactly
     * as set.
     */
    private String windowStart;
    private String windowSize;

    /*Getters and Setters methods for the above fields */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(Date lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    public String getWindowStart() {
        return windowStart;
    }

    public void setWindowStart(String windowStart) {
        this.windowStart = windowStart;
    }

    public String getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(String windowSize) {
        this.windowSize = windowSize;
    }
}
