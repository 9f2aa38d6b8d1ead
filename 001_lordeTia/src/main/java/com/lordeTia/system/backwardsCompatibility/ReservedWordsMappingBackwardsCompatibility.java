/*
 * Appends an underscore to mirror column mapping names that clash with Oracle or PostgreSQL
 * reserved words, but only when identifier quoting is turned off. ensure reads the mirror DB type
 * from config and picks that dialect's reserved word set. It then walks the columns of every sync
 * through processColumn, once for the plain column and once for its "dv_" display-value column.
 * processColumn either creates a mapping with an underscore suffix or adds an underscore to an
 * existing mapped name. The changes are made on the column and mapping objects handed out by
 * SyncCallback.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.synchronization.ColumnMappingEntity;
import com.lordeTia.mirrordb.dialect.OracleDialect;
import com.lordeTia.mirrordb.dialect.PostgreSqlDialect;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.synchronization.SyncCallback;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("reservedWordsMappingBackwardsCompatibility")
public class ReservedWordsMappingBackwardsCompatibility implements BackwardsCompatibility {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ConfigService configService;

	@Autowired
	private SyncCallback syncCallback;

	@Override
	public void ensure() {
		logger.info("Ensuring backwards compatibility: Edit Mappings for keyword columns on Oracle and PostgreSQL.");

		// Without a mirror type property there is nothing to adjust, so the method returns before
		// touching any sync.
		ConfigEntity mirrorDbType = configService.findPropertyByKey("mirror.db.type");
		if (mirrorDbType == null) {
			logger.info("Finished ensuring backwards compatibility: mirror DB not defined.");
			return;
		}

		// Other mirror DBs don't have a problem with column names dv_* and *
		Set<String> upperCaseReservedWords;
		// Only Oracle and PostgreSQL get a reserved word set. The sets hold upper-case words, so
		// each lookup below upper-cases the name first.
		DatabaseType dbType = DatabaseType.getByCode(mirrorDbType.getValue());
		if (dbType == DatabaseType.ORACLE) {
			upperCaseReservedWords = OracleDialect.RESERVED_WORD_SET;
		} else if (dbType == DatabaseType.POSTGRES) {
			upperCaseReservedWords = PostgreSqlDialect.RESERVED_WORD_SET;
		} else {
			logger.info("Finished ensuring backwards compatibility: mirror DB is not Oracle or PostgreSQL.");
			return;
		}

		// The key is built from the type code, as "mirror." + code + ".jdbc.quote.identifiers".
		// Mappings change only when this property exists and is false; a missing property takes
		// the else branch.
		ConfigEntity quoteIdentifiers = configService
				.findPropertyByKey("mirror." + dbType.getCode() + ".jdbc.quote.identifiers");
		if (quoteIdentifiers != null && !quoteIdentifiers.getBooleanValue()) {
			logger.info("Ensuring backwards compatibility: Going through all syncs and setting Edit Mappings.");

			syncCallback.doWithAllSyncs(sync -> {
				SnowColumnEntityList allColumns = sync.getSnowObject().getAllColumns();
				for (SnowColumnEntity column : allColumns) {
					// Each column is checked twice, because the plain column and its display-value
					// column can each need their own mapping.
					processColumn(sync.getName(), upperCaseReservedWords, column,
							SnowColumnEntity.MappingColumnType.REGULAR_COLUMN);
					processColumn(sync.getName(), upperCaseReservedWords, column,
							SnowColumnEntity.MappingColumnType.DV_COLUMN);
				}
			});

			logger.info("Ensuring backwards compatibility: Finished.");
		} else {
			logger.info("Finished ensuring backwards compatibility: quote identifiers is enabled.");
		}
	}

	private void processColumn(String syncName, Set<String> upperCaseReservedWords, SnowColumnEntity column,
			SnowColumnEntity.MappingColumnType columnType) {
		// The mapping is read for the given type, so a regular and a DV mapping on the same column
		// are handled independently.
		ColumnMappingEntity columnMappingEntity = column.getMapping(columnType);

		// If it contains a reserved word then create mapping
		// If it's already mapped then adjust mapping
		String columnName = columnType == SnowColumnEntity.MappingColumnType.REGULAR_COLUMN
				? column.getName()
				: "dv_" + column.getName();
		// A null mapping, or one whose name is null or empty, counts as unmapped, and the derived
		// column name is checked. Otherwise only the mapped name is checked. For a column "level",
		// the DV pass checks "DV_LEVEL".
		if (columnMappingEntity == null) {
			if (upperCaseReservedWords.contains(columnName.toUpperCase())) {
				createMapping(syncName, column, columnType);
			}
		} else {
			if (columnMappingEntity.getName() == null || columnMappingEntity.getName().isEmpty()) {
				if (upperCaseReservedWords.contains(columnName.toUpperCase())) {
					createMapping(syncName, column, columnType);
				}
			} else {
				// Example: if a mapped name "user" matches as "USER", updateMapping changes it to
				// "user_".
				if (upperCaseReservedWords.contains(columnMappingEntity.getName().toUpperCase())) {
					updateMapping(syncName, columnMappingEntity);
				}
			}
		}
	}

	private void updateMapping(String syncName, ColumnMappingEntity columnMappingEntity) {
		String originalName = columnMappingEntity.getName();
		// The entity's name is changed in place; no new mapping object is made.
		columnMappingEntity.setName(originalName + "_");
		logger.info("Updated mapping: {}, {} -> {}", syncName, originalName, columnMappingEntity.getName());
	}

	private void createMapping(String syncName, SnowColumnEntity column, SnowColumnEntity.MappingColumnType columnType) {
		ColumnMappingEntity columnMapping = new ColumnMappingEntity();
		// The suffix is added to the raw column name for both types. For the DV column of "level",
		// the mapping is named "level_", not "dv_level_".
		columnMapping.setName(column.getName() + "_");
		if (columnType == SnowColumnEntity.MappingColumnType.REGULAR_COLUMN) {
			// The column type decides which slot of the column gets the new mapping.
			column.setColumnMapping(columnMapping);
		} else {
			column.setColumnMappingDisplayValue(columnMapping);
		}
		logger.info("Created mapping: {}, {} -> {}", syncName, column.getName(), columnMapping.getName());
	}

	@Override
	public String getIsFinishedPropertyKey() {
		// The key under which completion of this migration is recorded.
		return "lordeTia.backwardCompatibility.keywordSuffix.finished";
	}

	@Override
	public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
		return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
	}

	@Override
	public int getOrder() {
		// Returns 0 as this migration's position among other BackwardsCompatibility
		// implementations.
		return 0;
	}
}
