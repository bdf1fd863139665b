/*
 * Declares security book reads over ExpenseBookFilterDTO, which return a count, summaries and a
 * page of ManpowerBookLiteDTO, plus provision summaries for a fromId/toId pair and starting
 * statuses.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

public interface SecurityBookDao {

  Long getSecurityBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  /**
   * Returns the same lite DTO as the paged HousekeepingBookDao query.
   */
  List<ManpowerBookLiteDTO> getSecurityBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer pageSize, Integer pageNo);

  List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromId, Long toId, List<BookStatus> fromStatusList);
}
