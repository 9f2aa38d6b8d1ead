/*
 * Reads a DataArchivingSupport from a JSON object. It accepts the setting by enum name under
 * archiveSettings or the short key s, and otherwise falls back to a boolean isArchived field. It
 * returns null when none of these keys is present.
 */
package com.lordeTia.service.mirror.archivePlugin;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;

import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

public class DataArchivingSupportDeserializer extends ValueDeserializer<DataArchivingSupport> {

    @Override
    public DataArchivingSupport deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode object = p.readValueAsTree();

        // Pulls the values of the three recognized keys as strings from the tree read above; a key
        // that is absent has no entry.
        Map<String, String> valuesFromObject = JsonDeserializerHelper.getValuesFromObject(object, p, "s", "archiveSettings", "isArchived");
        try {
            String archiveSettingsString = valuesFromObject.get("archiveSettings");
            // When both archiveSettings and s are present, archiveSettings wins.
            if (archiveSettingsString == null) {
                // if archiveSettings is null, try "s"
                archiveSettingsString = valuesFromObject.get("s");
            }
            if (archiveSettingsString != null) {
                // valueOf is case-sensitive. An unknown name is caught below and rethrown as
                // LordeTiaException.
                return new DataArchivingSupport(DataArchivingSupport.ArchiveSettings.valueOf(archiveSettingsString));
            } else {
                // try old format "isArchived"
                String isArchivedString = valuesFromObject.get("isArchived");
                // An object with none of the three keys, such as {}, deserializes to null rather
                // than to an instance.
                if (isArchivedString == null) {
                    return null;
                }
                // Boolean.parseBoolean accepts "true" in any letter case, giving ENABLED; any
                // other text, for example "yes" or "1", gives DISABLED_TURNED_OFF.
                return new DataArchivingSupport(Boolean.parseBoolean(isArchivedString) ? DataArchivingSupport.ArchiveSettings.ENABLED : DataArchivingSupport.ArchiveSettings.DISABLED_TURNED_OFF);
            }
        } catch (Exception e) {
            // Every parse failure surfaces as LordeTiaException, carrying the raw JSON object in
            // its message.
            throw new LordeTiaException("Failed to parse dataArchivingSupport: " + object);
        }
    }

}
