/*
 * Converts a REST response shaped as {"result":[{...},...]} into Keys. It first checks that
 * "result" is an array, then raises any server "error", then reads sys_id, sys_updated_on and id
 * from each element. Elements that carry neither identifier are dropped. The dates are converted
 * by the DateParser that Spring injects.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import com.lordeTia.dto.snc.Key;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.ws.unmarshaller.generic.DateParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class KeysFromServiceNowRestApiJsonDeserializer extends ValueDeserializer<Keys> {
    @Autowired
    private DateParser dateParser;

    @Override
    public Keys deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode treeNode = p.readValueAsTree();
        // "result" is the top-level field of the JSON document!
        TreeNode result = treeNode.get("result");

        if (result == null) {
            throw new StreamReadException(p, "Expected a field 'result' but it was null.");
        }

        if (!result.isArray()) {
            throw new StreamReadException(p, "The field 'result' is not an array!");
        }

        // This runs only after "result" has been validated, so a response that has an error but no
        // "result" fails with the generic "result" message rather than the server's text.
        ErrorChecker.check(treeNode, p);

        // do not create a list of null values if the "result" array was empty
        if (result.size() == 0) {
            // Returning Keys.empty() directly means no empty collection is built for an empty
            // array.
            return Keys.empty();
        }

        Collection<Key> list = new ArrayList<>(result.size());

        for (int i = 0; i<result.size(); i++) {
            TreeNode keyObject = result.get(i);
            // Every property goes through getValue, so a property holding an array fails the whole
            // document even when it is not one of the three fields used.
            Iterator<String> fieldNamesIterator = keyObject.propertyNames().iterator();
            String sysId = null;
            Date updatedOn = null;
            String id = null;

            while (fieldNamesIterator.hasNext()) {
                String fieldName = fieldNamesIterator.next();
                String value = JsonDeserializerHelper.getValue(keyObject.get(fieldName), p);

                if (value != null && Objects.equals(fieldName, "sys_id")) {
                    sysId = value;
                } else if (value != null && Objects.equals(fieldName, "sys_updated_on")) {
                    updatedOn = dateParser.convertToDate(value);
                } else if (value != null && Objects.equals(fieldName, "id")) {
                    id = value;
                }
            }

            // {"sys_id":"a1"} is kept with a null updatedOn, while {"sys_updated_on":"..."} alone
            // is skipped.
            if (sysId != null || id != null) {
                list.add(new Key(sysId, updatedOn, id));
            }
        }

        return Keys.fromKeysCollection(list);
    }
}
