/*
 * Issues sequence numbers per expense type and city code, and saves Sequence rows.
 */
package com.dortavik.expense.invoicing.dao.mysql;

import com.dortavik.expense.invoicing.entity.mysql.Sequence;
import com.dortavik.vms.enums.ExpenseType;

public interface SequenceDao {

    long getAndUpdateNextSequence(ExpenseType expenseType, String cityCode);

    void save(Sequence sequence);
}
