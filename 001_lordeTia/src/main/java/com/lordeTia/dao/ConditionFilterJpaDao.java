/*
 * Builds a WHERE clause from a synchronizations filter's condition group for any DAO whose
 * subclass maps condition entries to paths. Each condition becomes a predicate, and the predicates
 * are combined with AND or OR according to the group operator. An optional synchronization
 * restriction is then ANDed on, using the subclass path for a null entry. Every other filter type
 * goes to the base class behaviour.
 */
package com.lordeTia.dao;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

public abstract class ConditionFilterJpaDao<T extends CommonEntity> extends LordeTiaJpaBaseDao<T> {
    public ConditionFilterJpaDao(Class<T> entityClass) {
        super(entityClass);
    }

    @Override
    protected void applyFilter(LordeTiaFilter filter, CriteriaQuery criteriaQuery, CriteriaBuilder cb, Root<T> root) {
        if (filter instanceof SynchronizationsFilter) {
            SynchronizationsFilter syncFilter = (SynchronizationsFilter) filter;
            if (syncFilter.hasNonEmptyFilterConditions()) {
                ConditionGroup cg = syncFilter.getFilterConditions();
                List<Predicate> predicates = new ArrayList<>();
                for (Condition c : syncFilter.getFilterConditions().getGroup()) {
                    Predicate pd = processCondition(c, cb, root);
                    // Conditions that produce no predicate are skipped rather than failing the
                    // whole filter.
                    if (pd != null) {
                        predicates.add(pd);
                    }
                }
                Predicate m;
                // With no usable predicates, an AND of nothing is true and an OR of nothing is
                // false, so an OR group whose conditions were all skipped matches no rows.
                if (cg.getOperator() == ConditionGroup.ConditionGroupOperator.AND) {
                    m = cb.and(predicates.toArray(new Predicate[0]));
                } else {
                    m = cb.or(predicates.toArray(new Predicate[0]));
                }
                if (syncFilter.getSynchronization() != null) {
                    criteriaQuery.where(cb.and(m, cb.equal(getEntityPath(null, root), syncFilter.getSynchronization())));
                } else {
                    criteriaQuery.where(m);
                }
            }
        } else {
            super.applyFilter(filter, criteriaQuery, cb, root);
        }
    }
}
