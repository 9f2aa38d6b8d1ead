/*
 * Restricts which delete strategy a synchronization built on a view may use. doValidate gets the
 * delete strategy as the property value and the synchronization DTO as the compare value, and a
 * DTO with no view text passes. Existing synchronizations with a view accept only TRUNCATE, while
 * new ones choose the allowed strategies by synchronization type. Any other DTO type throws
 * LordeTiaException.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;
import com.lordeTia.web.api.dto.NewSynchronizationDto;

import org.springframework.util.StringUtils;

public class ViewAllowedDeleteStrategyRule extends AbstractCompareRule {

    @Override
    protected boolean doValidate(Object propertyValue, Object comparePropertyValue) {
        if (comparePropertyValue instanceof ExistingSynchronizationDto){
            ExistingSynchronizationDto sync = (ExistingSynchronizationDto) comparePropertyValue;
            if (!StringUtils.hasText(sync.getView())) {
                return true;
            }

            // A null strategy fails, since it never equals TRUNCATE.
            DeleteType deleteStrategy = (DeleteType) propertyValue;
            return DeleteType.TRUNCATE == deleteStrategy;
        } else if (comparePropertyValue instanceof NewSynchronizationDto){
            NewSynchronizationDto sync = (NewSynchronizationDto) comparePropertyValue;
            if (!StringUtils.hasText(sync.getView())) {
                return true;
            }

            ViewSynchronizationType viewSynchronizationType = sync.getSynchronizationType();
            // An unset type counts as FULL, so a new view synchronization with no type must use
            // TRUNCATE.
            if (viewSynchronizationType == null) {
                viewSynchronizationType = ViewSynchronizationType.FULL;
            }

            DeleteType deleteStrategy = (DeleteType) propertyValue;
            if (ViewSynchronizationType.FULL == viewSynchronizationType) {
                return DeleteType.TRUNCATE == deleteStrategy;
            } else if (ViewSynchronizationType.INCREMENTAL == viewSynchronizationType) {
                // Incremental view synchronizations accept AUDIT, DIFF or NONE, so TRUNCATE is
                // rejected here.
                return DeleteType.AUDIT == deleteStrategy || DeleteType.DIFF == deleteStrategy || DeleteType.NONE == deleteStrategy;
            } else {
                // Reached only for a type other than FULL or INCREMENTAL.
                throw new LordeTiaException("Cannot validate the object because it contains unknown synchronizationType " + viewSynchronizationType);
            }
        } else {
            throw new LordeTiaException("Cannot validate the object because it is not of type NewSynchronizationDto.");
        }
    }
}
