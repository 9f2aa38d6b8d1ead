/*
 * Generates a temporary column name of the configured length from a prefix and random letters. It
 * retries up to MAX_ATTEMPTS times until the name differs, ignoring case, from every existing
 * column name.
 */
package com.lordeTia.dto;

import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Value;

public class ColumnNameGeneratorImpl implements ColumnNameGenerator {
    private static final int MAX_ATTEMPTS = 100; // Maximum number of attempts to generate a unique name

    @Value("${serviceNow.column.name.maxLength}")
    private int maxLength;

    @Value("${mirror.tempColumnPrefix}")
    private String tempColumnPrefix;

    @Value("${mirror.tempColumnLength}")
    private int tempColumnLength;

    @Override
    public String generateUniqueName(ColumnsFromDb columnFromDbs) {
        Set<String> names = columnFromDbs.getNames();

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            String str = new StringBuilder(tempColumnPrefix)
                    .append(RandomStringUtils.secure().nextAlphabetic(maxLength)).toString();

            // Cutting to tempColumnLength requires the prefix plus maxLength letters to be at
            // least that long, or substring throws StringIndexOutOfBoundsException. Example: a
            // prefix of 3 and a length of 10 keep 7 random letters.
            str = str.substring(0, tempColumnLength);

            if (!CollectionUtils.containsIgnoringCase(names, str)) {
                return str;
            }
        }
        
        throw new LordeTiaException("Failed do generate a random name for a temporary column.");
    }
}
