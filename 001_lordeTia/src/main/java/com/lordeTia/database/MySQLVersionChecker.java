/*
 * Queries a connected database through Spring's JdbcTemplate to learn its server version and
 * flavour. getVersion reads SELECT VERSION(), keeps only the leading major and minor numbers as a
 * SemVersion, and runs through call, which repeats the work up to three times when it throws.
 * isMySQLFromOracle rejects version strings containing mariadb and servers where isAurora finds an
 * aurora_version variable.
 */
package com.lordeTia.database;

import com.lordeTia.util.SemVersion;

import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class MySQLVersionChecker {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final JdbcTemplate jdbcTemplate;

    public MySQLVersionChecker(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public MySQLVersionChecker(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public Optional<SemVersion> getVersion() {
        return call(() -> {
            String version = jdbcTemplate.queryForObject("SELECT VERSION()", String.class);
            if (version == null) {
                return Optional.empty();
            }
            logger.info("MySQL version: {}", version);
            // A value such as 8.0.33-log splits into 8, 0 and 33-log; only the first two chunks
            // are used, giving major 8 and minor 0.
            String[] chunks = version.split("\\.");
            // Non-digit chunks give an empty result instead of an exception, so no retry follows.
            if (chunks.length >= 2 && StringUtils.isNumeric(chunks[0]) && StringUtils.isNumeric(chunks[1])) {
                try {
                    return Optional.of(new SemVersion(Integer.parseInt(chunks[0]), Integer.parseInt(chunks[1])));
                } catch (NumberFormatException e) {
                    // isNumeric passes digit runs too long for an int, such as 99999999999, and
                    // parseInt then throws; the version is then reported as unknown.
                    return Optional.empty();
                }
            } else {
                return Optional.empty();
            }
        });
    }

    public boolean isMySQLFromOracle() {
        String version = jdbcTemplate.queryForObject("SELECT VERSION()", String.class);
        return version != null && !version.toLowerCase().contains("mariadb") && !isAurora();

    }

    public boolean isAurora() {
        String sql = "SHOW VARIABLES LIKE 'aurora_version'";
        try {
            // Any returned row counts as Aurora, whatever its value.
            return !jdbcTemplate.queryForList(sql).isEmpty();
        } catch (Exception e) {
            // If it fails, we can't be certain it's Aurora, default to false
            this.logger.info("Failed to retrieve aurora_version variable.", e);
            return false;
        }
    }

    private Optional<SemVersion> call(Supplier<Optional<SemVersion>> supplier) {
        // Only an exception leads to another attempt; an empty Optional is returned at once. After
        // three failed attempts the result is empty.
        for (int i = 0; i < 3; i++) {
            try {
                logger.info("Checking MySQL version...");
                return supplier.get();
            } catch (Exception e) {
                logger.error("Failed to check MySQL version.", e);
            }
        }
        return Optional.empty();
    }
}
