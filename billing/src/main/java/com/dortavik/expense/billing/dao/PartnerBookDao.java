/*
 * Declares partner book reads over ExpenseBookFilterDTO, which return a count, summaries and a
 * page of PartnerExpenseBook entities, plus provision summaries.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface PartnerBookDao {
  Long getPartnerBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<PartnerExpenseBook> getPartnerBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer pageSize, Integer pageNo);

  /**
   * Like RentBookDao, this takes a single ExpenseType as well as the status list.
   */
  List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromId, Long toId, List<BookStatus> fromStatusList, ExpenseType fromExpenseTypeList);
}
