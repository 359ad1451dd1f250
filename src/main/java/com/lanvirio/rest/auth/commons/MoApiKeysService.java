/*
 * Declares the stored API key operations: create a key, list all keys, delete all or one by id,
 * and record an access with optional window values, each returning whether a key matched.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.tx.Transactional;
import com.lanvirio.rest.auth.commons.entity.MoApiKeysEntity;
import com.lanvirio.rest.auth.commons.entity.MoUserdataEntity;

import java.util.List;

/**
 * ActiveObjects runs each method of this interface in a transaction.
 */
@Transactional
public interface MoApiKeysService {

    public MoApiKeysEntity addApiKeys(MoUserdataEntity moUserdataEntity, String creationDate, String key, String name, String apiId,
                                      String expiryDate);

    public List<MoApiKeysEntity> all();

    public void deleteApiKeys();

    public Boolean deleteApiKey(String apiKeyId);

    public Boolean updateApiKey(String apiKeyId, String windowStart, String windowCount);
}
