package com.lanvirio.rest.auth.commons.entity;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * Entity interface to perform db calls for user data table
 */
public interface MoUserdataEntity extends Entity {

    public String getUserName();

    public void setUserName(String username);

    /**
     * Filled by Active Objects from the MoApiKeysEntity rows whose user link points at this row.
     */
    @OneToMany
    public MoApiKeysEntity[] getApiKeys();
}
