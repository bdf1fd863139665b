/*
 * Spring Data repository for active charge aggregation tasks, found by billing term plus
 * durationId, by run sheet plus billing term, or by the dirty flag. Both single-entity finders
 * return null when nothing matches and throw when more than one active task does.
 */
package com.dortavik.expense.billing.repository.mysql.partner;

import com.dortavik.expense.billing.entity.mysql.ChargeAggregationTask;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ChargeAggregationTaskRepository extends JpaRepository<ChargeAggregationTask, Long> {
  ChargeAggregationTask findByPartnerBillingTermAndDurationIdAndIsActiveIsTrue(PartnerBillingTerm contract,Integer durationId);

  /**
   * Lists every active task flagged dirty, with no term or duration filter.
   */
  List<ChargeAggregationTask> findByIsDirtyIsTrueAndIsActiveIsTrue();

  ChargeAggregationTask findByRunSheetAndPartnerBillingTermAndIsActiveIsTrue(RunSheet runSheet,PartnerBillingTerm partnerBillingTerm);
}
