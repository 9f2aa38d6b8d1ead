/*
 * Fetches chart data from ActivityLogDao and hands it to ChartBuilder, with window sizes taken
 * from configuration. Daily counts cover a window that ends now and can also be serialized to JSON
 * through JsonConverter. Per-synchronization charts are bounded by a configured run count, or for
 * durations by whatever the DAO returns.
 */
package com.lordeTia.service.chart;

import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.dto.SynchronizationDurationDto;
import com.lordeTia.dto.SynchronizedCountsForDateDto;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.JsonConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class ChartServiceImpl implements ChartService {

    //
    // Services and dao
    // ****************

    @Autowired
    private ActivityLogDao activityLogDao;

    //
    // Variables autowired by Spring from configuration
    // ************************************************

    @Value("${lordeTia.dashboard.chart.dailySynchronized.days:7}")
    private Integer dailySynchronizedNumberOfDays;

    /**
     * Defaults to 2 when the property is absent and is passed to the DAO together with the
     * synchronization id.
     */
    @Value("${lordeTia.detail.chart.synchronizedCounts.runs:2}")
    private Integer maxSynchronizationRuns;

    //
    // Helpers
    // *******

    @Autowired
    private ChartBuilder chartBuilder;

    @Autowired
    private JsonConverter jsonConverter;

    //
    // ChartService methods
    // ********************

    @Transactional(readOnly = true)
    @Override
    public SynchronizedCountChart getDailySynchronizedCounts() {

        // From
        Calendar fromDate = DateUtils.getDateAtStartOfDay(new Date());
        // With the default of 7, the window starts at midnight six days before today, so today
        // plus the six preceding days are covered, up to the current instant.
        fromDate.add(Calendar.DAY_OF_MONTH, (-dailySynchronizedNumberOfDays + 1)); // go back so that today is the last of the days

        // To
        Calendar toDate = Calendar.getInstance();

        // Get counts
        return chartBuilder.getSynchronizedCountsChart(
                activityLogDao.getDailySynchronizedCounts(fromDate.getTime(), toDate.getTime())
        );
    }

    @Transactional(readOnly = true)
    @Override
    public String getDailySynchronizedCountsAsJson() {
        // This is a self-call, so it runs inside this method's read-only transaction rather than
        // through the Spring proxy of the called method.
        return jsonConverter.convertToJson(getDailySynchronizedCounts());
    }

    @Transactional(readOnly = true)
    @Override
    public SynchronizedCountChart getSynchronizedCounts(Long syncId) {
        // A null id fails here with IllegalArgumentException before the DAO is reached.
        Assert.notNull(syncId, "Synchronization id must not be null");

        List<SynchronizedCountsForDateDto> synchronizedCounts = activityLogDao.getSynchronizedCountsBySynId(syncId, maxSynchronizationRuns);

        return chartBuilder.getSynchronizedCountsChart(synchronizedCounts);
    }

    @Override
    public DurationChart getLastSynchronizationsDurationGraph(Long syncId) {
        // The DAO's ordering matters, because ChartBuilder reverses it when building the series.
        List<SynchronizationDurationDto> durations = activityLogDao.getLastSynchronizationsDuration(syncId);

        return chartBuilder.getLastSynchronizationsDurationGraph(durations);
    }
}
