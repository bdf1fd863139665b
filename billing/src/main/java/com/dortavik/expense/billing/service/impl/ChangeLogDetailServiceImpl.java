/*
 * Persists change log detail rows through a repository that is injected through the constructor
 * and kept in a final field.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.repository.mysql.ChangeLogDetailRepository;
import com.dortavik.expense.billing.service.ChangeLogDetailService;

import java.beans.ConstructorProperties;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChangeLogDetailServiceImpl implements ChangeLogDetailService {

  private static final Logger log = LoggerFactory.getLogger(ChangeLogDetailServiceImpl.class);
  private final ChangeLogDetailRepository changeLogRepository;

  /**
   * Saves the whole list in one transaction, so a runtime exception during the batch rolls back
   * every row saved by that call; the repository's returned entities are passed back.
   */
  @Override
  @Transactional
  public List<ChangeLogDetail> saveAll(List<ChangeLogDetail> changeLogs) {
    return changeLogRepository.saveAll(changeLogs);
  }

  @ConstructorProperties("changeLogRepository")
  @Autowired
  public ChangeLogDetailServiceImpl(
      final ChangeLogDetailRepository changeLogRepository) {
    this.changeLogRepository = changeLogRepository;
  }
}
