/*
 * Fetches active estimate URL rows for one estimate number or a batch, always within a single
 * estimate type.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.enums.EstimateType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EstimateUrlRepository extends JpaRepository<EstimateUrl, Long> {

  /**
   * Null when none is active; more than one active row raises an exception.
   */
  EstimateUrl findByEstimateNumberAndEstimateTypeAndIsActiveIsTrue(String estimateNumber, EstimateType estimateType);

  List<EstimateUrl> findByEstimateNumberInAndEstimateTypeAndIsActiveIsTrue(List<String> estimateNumber,
                                                                           EstimateType estimateType);
}
