/*
 * Declares saving and reading of change logs by entity code and expense type, by a list of ids or
 * by a single id, plus a count for an entity code and type.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.ChangeLogDTO;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Optional;

public interface ChangeLogService {

    List<ChangeLog> saveAll(List<ChangeLog> changeLogs);

    List<ChangeLogDTO> getChangeLogs(String entityCode, ExpenseType expenseType);

    Long getChangeLogCount(String entityCode, ExpenseType expenseType);

    List<ChangeLogDTO> getChangeLogs(List<Long> changeLogIds);

    Optional<ChangeLog> getChangeLog(Long changeLogId);

}
