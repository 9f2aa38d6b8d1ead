/*
 * Converts comma-separated form text into a ColumnIdentifierSet and back. Each chunk is converted
 * by a shared ColumnIdentifierEditor: its value is set, then read back at once. That delegate's
 * state is overwritten for every element, so each set-then-read pair must stay together.
 */
package com.lordeTia.web.mvc.bind;

import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;

import java.beans.PropertyEditorSupport;
import java.util.Collection;

public class ColumnIdentifierSetEditor extends PropertyEditorSupport {

  private final ColumnIdentifierEditor columnIdentifierEditor;

  public ColumnIdentifierSetEditor(ColumnIdentifierEditor columnIdentifierEditor) {
    this.columnIdentifierEditor = columnIdentifierEditor;
  }

  @Override
  public void setAsText(String text) throws IllegalArgumentException {
    ColumnIdentifierSet set = new ColumnIdentifierSet();
    // Null text yields an empty set, never a null value.
    if (text != null) {
      // Text "a_1, 2" gives chunks "a_1" and " 2", and trimming makes the second "2" before
      // conversion.
      String[] chunks = text.split(",");
      for (String chunk : chunks) {
        columnIdentifierEditor.setAsText(chunk.trim());
        set.add((ColumnIdentifier) columnIdentifierEditor.getValue());
      }
    }
    setValue(set);
  }

  @Override
  public String getAsText() {
    Collection<?> collection = (Collection<?>) getValue();
    // A null value gives null text, unlike the single editor, which returns its non-null string
    // form.
    if (collection == null) {
      return null;
    }

    StringBuilder text = new StringBuilder();
    boolean isFirst = true;
    for (Object item : collection) {
      // A comma goes before every element except the first, so two elements render as "x,y".
      if (!isFirst) {
        text.append(",");
      } else {
        isFirst = false;
      }

      columnIdentifierEditor.setValue(item);
      text.append(columnIdentifierEditor.getAsText());
    }
    return text.toString();
  }

}
