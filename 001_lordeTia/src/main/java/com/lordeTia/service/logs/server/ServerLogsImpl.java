/*
 * Serves log files from the directory set by lordeTia.logDir. getServerLog and
 * getInputStreamByLogName resolve the caller's name through getServerLogPath, which rejects names
 * that land outside that directory. loadAll lists the matching files, and
 * getAllServerLogsCompressed zips the whole directory into the JVM temp directory. Listing errors
 * are only logged, while lookup and zip failures become LordeTiaException.
 */
package com.lordeTia.service.logs.server;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.ZipCompression;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServerLogsImpl implements ServerLogs {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${lordeTia.logDir}")
    private String logsDir;

    @Value("${java.io.tmpdir}")
    private String tmpDir;

    @Override
    public List<ServerLog> loadAll() {
        Path logsDirPath = Paths.get(logsDir);
        LinkedList<ServerLog> serverLogs = new LinkedList<>();

        // The glob keeps only names ending in .log, .out or .gz, and size is left at 0.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(logsDirPath, "*.{log,out,gz}")) {
            for (final Path path : directoryStream) {
                serverLogs.add(new ServerLog(path.getFileName().toString(), new Date(Files.getLastModifiedTime(path).toMillis()), 0));
            }
        } catch (IOException e) {
            // A failure part way through still returns the entries gathered so far, which may be
            // an empty list.
            logger.warn("Failed to load log files.", e);
        }

        // alphabetical sorting
        serverLogs.sort(Comparator.comparing(ServerLog::getName));

        return serverLogs;
    }

    @Override
    public ServerLog getServerLog(String logName) {
        // This runs outside the try, so a missing or out-of-directory name throws
        // LordeTiaException, while a failure reading the time or size returns null.
        Path path = getServerLogPath(logName);
        try {
            return new ServerLog(path.getFileName().toString(), new Date(Files.getLastModifiedTime(path).toMillis()), Files.size(path));
        } catch (Exception e) {
            logger.warn("Failed to load log file {}", logName, e);
            return null;
        }
    }

    @Override
    public InputStream getInputStreamByLogName(String logName) {
        Path path = getServerLogPath(logName);
        try {
            return Files.newInputStream(path);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to load log file: " + logName, e);
        }
    }

    private Path getServerLogPath(String logName) {
        // protection from path injection
        Path logsDirPath = Paths.get(logsDir).toAbsolutePath().normalize();
        // Normalizing removes dot segments before the prefix test. With logDir /var/logs, the name
        // ../secret becomes /var/secret, which fails startsWith and is rejected.
        Path path = Paths.get(logsDirPath.toString(), logName).toAbsolutePath().normalize();

        if (path.startsWith(logsDirPath) && Files.exists(path)) {
            return path;
        }

        throw new LordeTiaException("Server log not found: " + logName);
    }

    @Override
    public synchronized AllServerLogCompressed getAllServerLogsCompressed() {
        try {
            String zipName = generateZipName();
            Path logsDirPath = Paths.get(logsDir).toAbsolutePath();

            Path path = Paths.get(new File(tmpDir).getAbsolutePath(), zipName).toAbsolutePath();

            // Removes a ZIP left by an earlier call in the same minute before a new one is
            // written.
            if (Files.exists(path)) {
                Files.delete(path);
            }

            // Compress the bytes
            ZipCompression zipCompression = new ZipCompression();
            zipCompression.zipFolder(logsDirPath.toString(), path.toString(), false);

            return new AllServerLogCompressed(
                    zipName,
                    Files.size(path),
                    path);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to load all logs in ZIP file.", e);
        }
    }

    private String generateZipName() {
        // Minute resolution, in the JVM's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
        return String.format("lordeTia-logs-%s.zip", date);
    }
}
