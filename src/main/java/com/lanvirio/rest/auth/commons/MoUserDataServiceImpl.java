/*
 * Keeps user-name records as ActiveObjects rows: it adds one per call, looks one up by exact name,
 * lists all of them or deletes them all.
 */
package com.lanvirio.rest.auth.commons;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanvirio.rest.auth.commons.entity.MoUserdataEntity;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoUserDataServiceImpl implements MoUserDataService{

private static final Logger LOGGER = LoggerFactory.getLogger(MoUserDataServiceImpl.class);
    public ActiveObjects ao;
    public MoUserDataServiceImpl(ActiveObjects ao){
        this.ao = ao;
    }

    @Override
    public MoUserdataEntity addUserDetails(String name) {
        // addUserDetails does not check for an existing row, so repeated calls with one name
        // create duplicate rows.
        MoUserdataEntity u = ao.create(MoUserdataEntity.class);

        u.setUserName(name);
        u.save();

        return u;
    }

    @Override
    public MoUserdataEntity findByUsername(String name) {
        // With limit(1), only one row comes back even when duplicates share the name; which row
        // that is depends on the database, because no order is set.
        List<MoUserdataEntity> userdataEntities=Arrays.asList(ao.find(MoUserdataEntity.class, Query.select().where(" USER_NAME = ?",name).limit(1)));
        if(userdataEntities.size() != 0) {
            return userdataEntities.get(0);
        } else {
            // Returns null when no row matches, so callers must check before using the result.
            return null;
        }
    }
    @Override
    public List<MoUserdataEntity> all() {
        return Arrays.asList(ao.find(MoUserdataEntity.class));
    }

    @Override
    public void deleteUserDetails() {
        // Deletes every user row one entity at a time, with no filter.
        List<MoUserdataEntity> moUserdataEntities=all();
        for(MoUserdataEntity moUserdataEntity : moUserdataEntities){
            ao.delete(moUserdataEntity);
        }
    }



}
