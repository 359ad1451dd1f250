/*
 * Declares how user-name records are added, looked up, listed and deleted; @Transactional has
 * ActiveObjects run each call in a transaction.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.rest.auth.commons.entity.MoUserdataEntity;

import java.util.List;

@Transactional
public interface MoUserDataService {
    public MoUserdataEntity addUserDetails(String name);
    public MoUserdataEntity findByUsername(String name);
    public List<MoUserdataEntity> all();

    void deleteUserDetails();
}
