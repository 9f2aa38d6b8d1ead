/*
 * Checks a synchronization's configured database and file-system endpoints against the active
 * license's endpoint limits. It splits all mirror endpoint infos by type and finds where the
 * sync's chosen endpoints sit in each list. It then passes the counts and positions to
 * EndpointCount, which decides compliance. On failure it throws a license exception whose message
 * lists the permitted and configured counts and every endpoint alias.
 */
package com.lordeTia.watchdog;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.features.EndpointCount;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.license.LordeTiaLicenseException;
import com.lordeTia.service.mirror.errors.ErrorCode;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EndpointCountWatchDogCheck implements WatchDogCheck {

    private final LicenseService licenseService;
    private final MirrorDatabases mirrorDatabases;
    private final Features features;

    public EndpointCountWatchDogCheck(LicenseService licenseService, MirrorDatabases mirrorDatabases, Features features) {
        this.licenseService = licenseService;
        this.mirrorDatabases = mirrorDatabases;
        this.features = features;
    }

    @Override
    public void check(SynchronizationEntity sync) throws RuntimeException {
        // Syncs without a priority mirror id are not checked at all, even if they name a database
        // or file-system endpoint.
        if (sync == null || sync.getMirrorDbPriorityId() == null) {
            return;
        }
        LicenseType licenseType = licenseService.getActiveLicenseType();
        List<MirrorDbInfo> allDbInfos = mirrorDatabases.getAllMirrorDbInfos();
        List<MirrorDbInfo> dbInfos = allDbInfos.stream().filter(it -> it.endpointType() == EndpointType.DATABASE).toList();
        List<MirrorDbInfo> fsInfos = allDbInfos.stream().filter(it -> it.endpointType() == EndpointType.FILE_SYSTEM).toList();
        int dbCount = dbInfos.size();
        int fsCount = fsInfos.size();
        // The position is the index of the sync's endpoint in the filtered list: for ids [4, 7, 9]
        // and a sync id of 7 it is 1. It is 0 when the sync names no endpoint and -1 when the id
        // is not in the list. EndpointCount receives these values as they are.
        int dbPosition = sync.getMirrorDbId() != null ? dbInfos.stream().map(MirrorDbInfo::id).toList().indexOf(sync.getMirrorDbId()) : 0;
        int fsPosition = sync.getMirrorFsId() != null ? fsInfos.stream().map(MirrorDbInfo::id).toList().indexOf(sync.getMirrorFsId()) : 0;
        EndpointCount endpointCount = new EndpointCount(features, licenseType);
        EndpointCount.ComplyResult complyResultMirrorDatabases = endpointCount.compliesWithLicense(dbCount, fsCount, dbPosition, fsPosition);
        // Only canRun decides the outcome; the maximum counts on the result are read just to build
        // the message.
        if (!complyResultMirrorDatabases.canRun()) {
            String dbs = String.join(",", dbInfos.stream().map(MirrorDbInfo::alias).toList());
            String fss = String.join(",", fsInfos.stream().map(MirrorDbInfo::alias).toList());
            int dbCountAllowed = complyResultMirrorDatabases.maxDataEndpointCountInLicense();
            int fsCountAllowed = complyResultMirrorDatabases.maxFileSystemEndpointCountInLicense();
            // The plural suffix is added only for counts above 1, so a count of 0 prints in
            // singular form, e.g. "0 file system".
            String message = String.format("Synchronization uses database or file system connection that exceeds limits of your license. License permits %s database%s. You have configured %s database%s." +
                            "License permits %s file system%s. You have configured %s file system%s." +
                            "Databases: %s, File Systems: %s",
                    dbCountAllowed,
                    dbCountAllowed > 1 ? "s" : "",
                    dbCount,
                    dbCount > 1 ? "s" : "",
                    fsCountAllowed,
                    fsCountAllowed > 1 ? "s" : "",
                    fsCount,
                    fsCount > 1 ? "s" : "",
                    dbs, fss);

            throw new LordeTiaLicenseException(ErrorCode.LICENSE_TOO_MANY_MIRROR_DATABASES, message);
        }

    }
}
