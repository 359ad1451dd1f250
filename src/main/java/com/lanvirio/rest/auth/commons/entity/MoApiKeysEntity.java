/*
 * Active Objects entity interface for stored API keys. Each getter/setter pair maps to one column.
 * Dates and rate-limit window values are kept as strings, and getUserDataEntity links each key row
 * to its owning user row.
 */
package com.lanvirio.rest.auth.commons.entity;

import net.java.ao.Entity;

/**
 * Entity interface to perform db calls for api keys table
 */
public interface MoApiKeysEntity extends Entity {
    public String getExpiryDate();

    public void setExpiryDate(String expiryDate);

    public String getName();

    public void setName(String name);

    public String getCreationDate();

    public void setCreationDate(String creationDate);

    public String getApiKeyId();

    public void setApiKeyId(String apiKeyId);

    public String getKey();

    public void setKey(String key);

    public String getLastAccessedTime();

    public void setLastAccessedTime(String lastAccessedTime);

    public String getWindowStart();

    /**
     * The column is named by the method, so the parameter name here has no effect on what is
     * stored.
     */
    public void setWindowStart(String rateLimitStartTimestamp);

    public String getWindowSize();

    public void setWindowSize(String rateLimitRequests);

    public MoUserdataEntity getUserDataEntity();

    public void setUserDataEntity(MoUserdataEntity userDataEntity);
}
