/*
 * Orders columns ascending by a number looked up by column name, and hands ties to the wrapped
 * comparator.
 */
package com.lordeTia.dto;

import java.util.Comparator;
import java.util.Map;

public class OrderPreservingMirrorColumnsComparator implements Comparator<MirrorColumn> {

    private static final long AUDIT_COLUMN_ORDER = 0L;
    private final Comparator<MirrorColumn> niceSortedMirrorColumnsComparator;
    private final Map<String, Long> order;


    public OrderPreservingMirrorColumnsComparator(Comparator<MirrorColumn> niceSortingComparator, Map<String, Long> order) {
        this.niceSortedMirrorColumnsComparator = niceSortingComparator;
        this.order = order;
    }

    @Override
    public int compare(MirrorColumn o1, MirrorColumn o2) {
        long order1 = effectiveOrder(o1);
        long order2 = effectiveOrder(o2);

        int cmp = Long.compare(order1, order2);

        if (cmp != 0) {
            return cmp;
        }

        return niceSortedMirrorColumnsComparator.compare(o1, o2);
    }

    /**
     * Audit columns, names absent from the map and values of zero or below all get 0, so they
     * precede every column with a positive order; with order {a=1, b=2} and an unlisted c, the
     * result is c, a, b.
     */
    private long effectiveOrder(MirrorColumn column) {
        if (isAuditColumn(column)) {
            return AUDIT_COLUMN_ORDER;
        }

        Long value = order.get(column.getName());

        if (value != null && value > 0) {
            return value;
        }

        return AUDIT_COLUMN_ORDER;
    }

    private boolean isAuditColumn(MirrorColumn column) {
        // A null audit marker counts as non-audit.
        return column.getAuditColumn() != null && column.getAuditColumn() != MirrorColumn.AuditColumn.NONE;
    }
}
