/*
 * Builds a RotationSchedules list from get-records response elements, one RotationSchedule per
 * parent node. Each child element named in propertyMapping is copied into the schedule by the
 * inherited populateValueByMapping, with the four date fields converted to Date. The offline flag
 * is set by hand as a boolean. An empty response yields an empty list.
 */
package com.lordeTia.ws.unmarshaller.rotation;

import com.lordeTia.dto.snc.rotation.RotationSchedule;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.ws.unmarshaller.AbstractSncUnmarshaller;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class RotationSchedulesUnmarshaller extends AbstractSncUnmarshaller<RotationSchedules> {

	/**
	 * Keys are child element names; each MappingAttribute names the target field and, for dates,
	 * the Date type. Here name fills rotationGroupSysId.
	 */
	private static final Map<String, MappingAttribute> propertyMapping = Map.of(
			"sys_id", new MappingAttribute("sysId"),
			"name", new MappingAttribute("rotationGroupSysId"),
			"table_name", new MappingAttribute("tableName"),
			"sys_created_on", new MappingAttribute("createdOn", Date.class),
			"sys_updated_on", new MappingAttribute("updatedOn", Date.class),
			"valid_from", new MappingAttribute("validFrom", Date.class),
			"valid_to", new MappingAttribute("validTo", Date.class));

	@Override
	public boolean supports(final Class<?> classType) {
		return RotationSchedules.class.equals(classType);
	}

	@Override
	public RotationSchedules parse(final NodeList parentNodeList, final UnmarshallerData unmarshallerData) {
		RotationSchedules tableRotationGroups = new RotationSchedules(parentNodeList.getLength() - 1);
		for (int i = 0; i < parentNodeList.getLength(); i++) {
			RotationSchedule rotationSchedule = new RotationSchedule();

			Node parentNode = parentNodeList.item(i);
			final NodeList childNodes = parentNode.getChildNodes();
			for (int x = 0; x < childNodes.getLength(); x++) {
				Node item = childNodes.item(x);
				// Only element nodes are read, so whitespace text and comments between fields are
				// skipped; element names outside the mapping other than offline are ignored.
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					if (propertyMapping.containsKey(item.getNodeName())) {
						populateValueByMapping(rotationSchedule, item, propertyMapping);
					} else if ("offline".equals(item.getNodeName())) {
						String value = item.getTextContent();
						// Example: "1", "true" or "TRUE" give true; "0", "yes" or empty text give
						// false.
						rotationSchedule.setOffline("1".equals(value) || "true".equalsIgnoreCase(value));
					}
				}
			}

			tableRotationGroups.add(rotationSchedule);
		}
		return tableRotationGroups;
	}

	@Override
	protected RotationSchedules processEmptyResponse(UnmarshallerData unmarshallerData) {
		return new RotationSchedules(0);
	}

	@Override
	public List<String> getParentElements() {
		return PARENT_ELEMENTS_GET_RECORDS;
	}

}
