/*
 * Implements the API key store on ActiveObjects. addApiKeys creates and saves a row in one call.
 * Lookups by key id load every row with all() and scan them in memory, so each delete or update by
 * id reads the whole table first.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanvirio.rest.auth.commons.entity.MoApiKeysEntity;
import com.lanvirio.rest.auth.commons.entity.MoUserdataEntity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoApiKeysServiceImpl implements MoApiKeysService{

	private static final Logger LOGGER = LoggerFactory.getLogger(MoApiKeysServiceImpl.class);
	
	public ActiveObjects ao;

	public MoApiKeysServiceImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	/**
	 * Method to save API keys details in database.
	 * @param moUserdataEntity
	 * @param creationDate
	 * @param key
	 * @param name
	 * @param apiId
	 * @param expiryDate
	 * @return
	 */
	@Override
	public MoApiKeysEntity addApiKeys(MoUserdataEntity moUserdataEntity, String creationDate, String key, String name,
			 String apiId, String expiryDate) {
		// Creates the row with no initial column values and then sets each field; the setters are
		// written to the database by save().
		final MoApiKeysEntity apiKey = ao.create(MoApiKeysEntity.class, new DBParam[0]);
		apiKey.setUserDataEntity(moUserdataEntity);
		apiKey.setCreationDate(creationDate);
		apiKey.setKey(key);
		apiKey.setName(name);
		apiKey.setApiKeyId(apiId);
		apiKey.setExpiryDate(expiryDate);
		apiKey.save();
		return apiKey;
	}

	/* (non-Javadoc)
	 * @see com.lanvirio.rest.auth.commons.MoApiKeysService#all()
	 */
	@Override
	public List<MoApiKeysEntity> all() {
		// Returns every row, unordered, as a fixed-size list backed by the array that find
		// returns.
		return Arrays.asList(ao.find(MoApiKeysEntity.class));
	}

	/* (non-Javadoc)
	 * @see com.lanvirio.rest.auth.commons.MoApiKeysService#deleteApiKeys()
	 */
	@Override
	public void deleteApiKeys() {
		List<MoApiKeysEntity> apiKeys = this.all();
		for(MoApiKeysEntity moApiKeysEntity : apiKeys) {
            ao.delete(moApiKeysEntity);
        }
	}

	/* (non-Javadoc)
	 * @see com.lanvirio.rest.auth.commons.MoApiKeysService#deleteApiKey(java.lang.String)
	 */
	@Override
	public Boolean deleteApiKey(String apiKeyId) {
		// Deletes only the first row whose id equals apiKeyId and then returns true. Rows with a
		// null id are skipped, and a null apiKeyId never matches because equals is called on the
		// stored id.
		List<MoApiKeysEntity> apiKeys = this.all();
		for(MoApiKeysEntity moApiKeysEntity : apiKeys) {
			if(moApiKeysEntity.getApiKeyId() != null && moApiKeysEntity.getApiKeyId().equals(apiKeyId)) {
				ao.delete(moApiKeysEntity);
				return true;
			}
           
        }
		return false;
	}

	@Override
	public Boolean updateApiKey(String apiKeyId, String windowStart, String windowCount) {
		List<MoApiKeysEntity> apiKeys = this.all();
		for(MoApiKeysEntity moApiKeysEntity : apiKeys) {
			if(moApiKeysEntity.getApiKeyId() == null) {
				LOGGER.debug("API key not found!");
				continue;
			}
			if(moApiKeysEntity.getApiKeyId().equals(apiKeyId)) {
				// Re-queries by the API_KEY_ID column and updates only the first result, so when
				// ids are duplicated just that row changes.
				MoApiKeysEntity[] data = ao.find(MoApiKeysEntity.class, Query.select().where("API_KEY_ID = ?", apiKeyId));
				Calendar now = Calendar.getInstance();
				// The access time is stored as Date.toString() text in the default time zone.
				data[0].setLastAccessedTime(String.valueOf(now.getTime()));
				// Window start and size change only when both are given; otherwise only the access
				// time is updated.
				if(windowStart != null && windowCount !=null) {
					data[0].setWindowStart(windowStart);
					data[0].setWindowSize(windowCount);
				}
				data[0].save();	
				return true;
			}
        }
		return false;
	}
}
