/*
 * Issues H2's SHUTDOWN statement through the embedded mirror database's transactional runner when
 * the Spring context destroys this bean. Failures are caught and never propagate, so the rest of
 * the context shutdown continues.
 */
package com.lordeTia.mirrordb.system.destroy;

import com.lordeTia.mirrordb.TransactionalRunner;
import com.lordeTia.util.lang.ExceptionUtils;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcOperations;

public class H2Shutdown {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final JdbcOperations jdbcTemplate;
    private final TransactionalRunner transactionalRunner;

    public H2Shutdown(JdbcOperations jdbcTemplate,
                      @Qualifier("embeddedMirrorDbTransactionalRunner") TransactionalRunner transactionalRunner) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionalRunner = transactionalRunner;
    }

    @PreDestroy
    public void onShutdown() {
        try {
            logger.info("Shutting down H2 mirror database.");
            transactionalRunner.runInTransaction(() -> jdbcTemplate.execute("SHUTDOWN"));
            logger.info("Shut down H2 mirror database.");
        }
        catch (Exception e) {
            // An error whose concatenated messages mention an already closed database is ignored
            // silently; any other failure is logged as a warning with its stack trace.
            if (!ExceptionUtils.getConcatenatedMessages(e).contains("Database is already closed")) {
                logger.warn("Failed to close H2 mirror database: {}", e.getMessage(), e);
            }
        }
    }
}
