package com.lordeTia.dozer.converter;

import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.service.DaysOfWeekEnum;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SchedulerDaysOfWeekToEnumsCustomConverter implements ObjectConverter<Integer, List<DaysOfWeekEnum>> {
    /**
     * Converter to get days of the week from it's sum representation to a list of {@link DaysOfWeekEnum}
     */
    @Override
    public List<DaysOfWeekEnum> convert(Integer num,
                                        List<DaysOfWeekEnum> daysOfWeekEnum) {
        // The sum is decoded entirely by DaysOfWeekEnum.fromDaysSum. The incoming target list is
        // ignored and replaced by its result.
        return DaysOfWeekEnum.fromDaysSum(num);
    }
}
