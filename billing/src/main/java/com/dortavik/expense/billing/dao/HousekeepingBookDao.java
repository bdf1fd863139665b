/*
 * Declares housekeeping reads over ExpenseBookFilterDTO: a count, summaries, matching
 * HousekeepingBook entities, a paged lite list, and provision summaries for a fromId/toId pair and
 * starting statuses.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.manpower.ManpowerBookLiteDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.manpower.HousekeepingBook;
import com.dortavik.expense.billing.enums.BookStatus;

import java.util.List;

public interface HousekeepingBookDao {
  Long getHousekeepingBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<HousekeepingBook> getHousekeepingBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  /**
   * Adding pageSize and pageNo returns ManpowerBookLiteDTO, the type SecurityBookDao also pages,
   * instead of entities.
   */
  List<ManpowerBookLiteDTO> getHousekeepingBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer pageSize, Integer pageNo);

  List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromId, Long toId, List<BookStatus> fromStatusList);
}
