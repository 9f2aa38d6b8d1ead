package com.lordeTia.web.mvc.bind;

import com.lordeTia.dto.snc.ColumnIdentifierSet;
import java.beans.PropertyEditorSupport;
import org.joda.time.LocalTime;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.servlet.support.ExtendedServletRequestDataBinder;

@ControllerAdvice
public class LordeTiaControllerAdvice {

  @InitBinder
  public void initBinder(ExtendedServletRequestDataBinder binder) {
    // This predicate rejects every header, so request headers are never bound onto model
    // attributes.
    binder.addHeaderPredicate(header -> false);
    // selected columns of the settings forms ("prefix_sysId", comma separated) and times of day ("HH:mm") of the schedules
    binder.registerCustomEditor(ColumnIdentifierSet.class, new ColumnIdentifierSetEditor(new ColumnIdentifierEditor()));
    binder.registerCustomEditor(LocalTime.class, new PropertyEditorSupport() {
      @Override public void setAsText(String text) { setValue(text == null || text.isBlank() ? null : LocalTime.parse(text.trim())); }
      @Override public String getAsText() { return getValue() == null ? "" : ((LocalTime) getValue()).toString("HH:mm"); }
    });
    // a licence key left empty is no key (null), as the wizard and the licence services take it
    binder.registerCustomEditor(String.class, "licenseKey", new StringTrimmerEditor(true));
    // numbers of the advanced settings left empty are no value (null), which AdvancedSettings.persist passes on as "use the system value"
    for (String field : new String[] {"startOffsetInSeconds", "keyBatchSize", "recordBatchSize"}) {
      binder.registerCustomEditor(String.class, field, new StringTrimmerEditor(true));
    }
  }

}
