/*
 * Declares bulk saving of change log detail rows and returns the saved list.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;

import java.util.List;

public interface ChangeLogDetailService {
    List<ChangeLogDetail> saveAll(List<ChangeLogDetail> changeLogDetails);
}
