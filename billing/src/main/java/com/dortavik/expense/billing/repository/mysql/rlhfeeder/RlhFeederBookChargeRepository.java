/*
 * Loads the active charges of many RlhFeederBook rows at once by matching rlhFeederBookId against
 * the given ids.
 */
package com.dortavik.expense.billing.repository.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBookCharge;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RlhFeederBookChargeRepository extends JpaRepository<RlhFeederBookCharge, Long> {

  List<RlhFeederBookCharge> findByRlhFeederBookIdInAndIsActiveIsTrue(List<Long> feederBookIds);

}
