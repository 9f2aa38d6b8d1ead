package com.lordeTia.util;

import com.lordeTia.dto.IntegrationPoolState;
import com.lordeTia.dto.IntegrationPoolType;
import com.lordeTia.ws.unmarshaller.data.MappingAttribute;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Helper class to simplify work with maps between objects of classes and
 * different classes attributes.
 */
@Component
public class ObjectMapHelper {

  private final Logger logger = LoggerFactory.getLogger(ObjectMapHelper.class);
  @Autowired
  private SncDateHelper sncDateHelper;
  
  /**
   * Method to populate objectToPopulate by a mapped value.
   * 
   * @param objectToPopulate object which should contain the value.
   * @param attributeCode code of the attribute to look up in the mapping.
   * @param elementTextContent value to set
   * @param mapping mapping which defines how the value should be interpreted to
   * objectToPopulate
   * @return true if method populated the object with the value, false if there is no definition 
   * how it is possible and therefore it was not populated
   */
  public boolean populateValueByMapping(Object objectToPopulate, String attributeCode, 
      String elementTextContent, Map<String, MappingAttribute> mapping) {
    // The object is left untouched and false is returned when the code has no mapping entry.
    MappingAttribute attribute = mapping.get(attributeCode);
    if (attribute == null) {
      return false;
    }
        
    String methodName = getSetterMethodName(attribute.getAttributeName());
    // The setter must take exactly the conversion class as its single parameter, so a setter
    // declared with a primitive or another type is not found.
    Method method = ReflectionUtils.findMethod(objectToPopulate.getClass(), methodName, attribute.getConvertToClass());    
    
    if (method != null) {
      // Blank or whitespace-only content becomes null, so the setter then receives null rather
      // than an empty string.
      String elementValue = getContentOfAttribute(elementTextContent);
      // A conversion error such as non-numeric text for Integer propagates from prepareValue
      // before the setter runs, so the object keeps its previous value.
      ReflectionUtils.invokeMethod(method, objectToPopulate, prepareValue(attribute, elementValue));
    } else {
      logger.error("There is no method '{}' for class {}", methodName, objectToPopulate.getClass());
      return false;
    }
    return true;
  }

  /**
   * Turns the text into the attribute's conversion class; a null value is passed through
   * unconverted for every target type.
   */
  private Object prepareValue(MappingAttribute attribute, String value) {
    if (value == null) {
      return value;
    }
    // Without a conversion class, the value stays a String.
    if (attribute.getConvertToClass() == null || attribute.getConvertToClass().equals(String.class)) {
      return value;      
    } else if (attribute.getConvertToClass().equals(Date.class)) {
      return sncDateHelper.parseDate(value);
    } else if (attribute.getConvertToClass().equals(Integer.class)) {
      return Integer.valueOf(value);
    } else if (attribute.getConvertToClass().equals(IntegrationPoolType.class)) {
      // Codes are parsed as int first, so text such as "abc" throws NumberFormatException.
      return IntegrationPoolType.getByCode(Integer.parseInt(value));      
    } else if (attribute.getConvertToClass().equals(IntegrationPoolState.class)) {
      return IntegrationPoolState.getByCode(Integer.parseInt(value));
    } else if (attribute.getConvertToClass().equals(Boolean.class)) {
  	  //boolean may be "1"
     	if ("1".equals(value)){
    	  return Boolean.TRUE;
      }else {
    	 // Boolean.valueOf is true only for "true" in any case, so "0", "yes" or "TRUE " all
    	 // become false.
    	 return Boolean.valueOf(value);
      }
    } else {
      logger.warn("There is no converter type for {}", attribute.getConvertToClass());
      // The raw string goes to a setter declared with this class, so the reflective call accepts
      // it only if that parameter can hold a String.
      return value;
    }
  }
  
  /**
   * Method to convert string value to setter method name
   * Property userName converts to setUserName
   * @param propertyName name of property
   * @return setter method name based on property name
   */
  private String getSetterMethodName(String propertyName) {
    // The property name must be non-empty; only the first character is upper-cased and the rest is
    // kept as is.
    return "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
  }
  
  /**
   * Method to get text value of an attribute
   * @param strValue value of the attribute
   * @return content of attribute or null if it does not have any content
   */
  private String getContentOfAttribute(String strValue) {
    if (!StringUtils.hasText(strValue)) {
      return null;
    }
    return strValue;    
  }
  
  /**
   * Allows setting the date helper directly, without autowiring.
   */
  public void setSncDateHelper(SncDateHelper sncDateHelper) {
    this.sncDateHelper = sncDateHelper;
  }
}
