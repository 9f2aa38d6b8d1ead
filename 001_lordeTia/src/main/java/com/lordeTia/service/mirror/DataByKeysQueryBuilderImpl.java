/*
 * Splits the input on commas and turns each key into sys_ids through SysId. The i-th sys_id is
 * paired with prefixes.get(i) as "<prefix>_sys_id=<value>", these terms are joined with ^, and
 * successive keys are separated by ^NQ. prefixes therefore needs at least as many entries as the
 * most sys_ids any key yields.
 */
package com.lordeTia.service.mirror;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DataByKeysQueryBuilderImpl implements DataByKeysQueryBuilder {

    private static final String OPERATOR_NEW_QUERY = "^NQ";
    private static final String OPERATOR_AND = "^";

    @Override
    public String buildSncEncodedQuery(List<String> prefixes, String commaSeparatedKeys) {
        StringBuilder query = new StringBuilder(commaSeparatedKeys.length());
        // beginIdx is set to the comma's index at the end of the body, and the loop increment
        // steps past it, so "a,b" is read as keys "a" and "b". An empty input returns an empty
        // query.
        for (int beginIdx = 0; beginIdx < commaSeparatedKeys.length(); beginIdx++) {
            if(beginIdx > 0) {
                query.append(OPERATOR_NEW_QUERY);
            }
            int endIdx = commaSeparatedKeys.indexOf(',', beginIdx);
            if(endIdx == -1) {
                endIdx = commaSeparatedKeys.length();
            }
            String key = commaSeparatedKeys.substring(beginIdx, endIdx);
            String[] sysIds = (new SysId(key)).extractSysIds();
            // A key that yields sys_ids [a, b] with prefixes [p, q] appends
            // "p_sys_id=a^q_sys_id=b".
            for (int i = 0; i < sysIds.length; i++) {
                query.append(prefixes.get(i)).append("_sys_id=").append(sysIds[i]);
                if(i != sysIds.length - 1) {
                    query.append(OPERATOR_AND);
                }
            }
            beginIdx = endIdx;
        }

        return query.toString();
    }


}
