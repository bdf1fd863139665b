/*
 * Fetches the active manual provision log for a contract by month or by unique identifier, or by
 * the identifier alone.
 */
package com.dortavik.expense.billing.repository.mysql.provision;

import com.dortavik.expense.billing.entity.mysql.provision.ManualProvisionLog;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ManualProvisionLogRepository extends JpaRepository<ManualProvisionLog, Long> {

  /**
   * These are single-result lookups: they return null when nothing matches and throw if several
   * active rows share the key.
   */
  ManualProvisionLog findByContractCodeAndMonthAndIsActiveIsTrue(String contractCode, Integer month);

  ManualProvisionLog findByContractCodeAndUniqueIdentifierAndIsActiveIsTrue(String contractCode, String uniqueIdentifier);

  ManualProvisionLog findByUniqueIdentifierAndIsActiveIsTrue(String uniqueIdentifier);
}
