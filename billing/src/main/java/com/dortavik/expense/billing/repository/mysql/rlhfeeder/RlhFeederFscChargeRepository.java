/*
 * Loads the active FSC charges for many RlhFeederBook ids in one query, in the same way as the
 * feeder book charge lookup.
 */
package com.dortavik.expense.billing.repository.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederFscCharge;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RlhFeederFscChargeRepository extends JpaRepository<RlhFeederFscCharge, Long> {

  List<RlhFeederFscCharge> findByRlhFeederBookIdInAndIsActiveIsTrue(List<Long> feederBookIds);
}
