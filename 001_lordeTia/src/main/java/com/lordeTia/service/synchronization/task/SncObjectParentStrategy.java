package com.lordeTia.service.synchronization.task;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.strategy.Strategy;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Strategy that will call the associated implementation of {@link SncObjectParent}. It takes the {@link AbstractSncObject} and
 * returns tables that this object should have.
 */
@Service
@Primary
public class SncObjectParentStrategy implements SncObjectParent {

    @Autowired
    private Strategy strategy;

    @Override
    public List<String> getTableNamesIncludingParents(AbstractSncObject sncObject, String tableName) {
        // Picks the SncObjectParent whose supports accepts this object, e.g. a Table or a View,
        // and passes both arguments on unchanged.
        return strategy.find(sncObject, SncObjectParent.class).getTableNamesIncludingParents(sncObject, tableName);
    }

    @Override
    public boolean supports(Object type) {
        // Returns false, so this dispatcher never claims an object for itself.
        return false;
    }
}
