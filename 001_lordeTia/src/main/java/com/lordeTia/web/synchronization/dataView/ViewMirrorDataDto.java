package com.lordeTia.web.synchronization.dataView;

/**
 * One cell of a data viewer row: the column name and label, the value, and the link the cell
 * opens (null for none).
 */
public class ViewMirrorDataDto {
    private final String name;
    private final String label;
    private final Object value;
    private final String href;

    public ViewMirrorDataDto(String name, String label, Object value, String href) {
        this.name = name;
        this.label = label;
        this.value = value;
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    public String getHref() {
        return href;
    }
}
