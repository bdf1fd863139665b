/*
 * Fetches the tax mapping document for one expense type from MongoDB; null comes back when the
 * type has no mapping.
 */
package com.dortavik.expense.invoicing.repository.mongo;

import com.dortavik.expense.invoicing.entity.mongo.ExpenseTaxMapping;
import com.dortavik.vms.enums.ExpenseType;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ExpenseTaxMappingRepository extends MongoRepository<ExpenseTaxMapping, String> {

  ExpenseTaxMapping findByExpenseType(ExpenseType expenseType);
}
