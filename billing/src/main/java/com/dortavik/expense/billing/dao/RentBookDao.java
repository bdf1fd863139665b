/*
 * Declares rent book reads over ExpenseBookFilterDTO: a count, summaries, distinct contract codes,
 * and matching books as RentBookLiteDTO pages or full RentBook entities, plus provision summaries
 * by statuses and ExpenseType.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.RentBookLiteDTO;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;

public interface RentBookDao {

  Long getRentBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<RentBookLiteDTO> getRentBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer pageSize, Integer pageNo);

  /**
   * Without paging arguments this overload returns entities rather than lite DTOs.
   */
  List<RentBook> getRentBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<String> getDistinctContractCode(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromId, Long toId, List<BookStatus> fromStatusList, ExpenseType expenseType);
}
