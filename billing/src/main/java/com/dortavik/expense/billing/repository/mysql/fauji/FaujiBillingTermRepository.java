/*
 * Reads billing terms: the one active term for a contract code, and pages of active terms whose
 * effective window covers the given dates.
 */
package com.dortavik.expense.billing.repository.mysql.fauji;

import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingTerm;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface FaujiBillingTermRepository extends JpaRepository<FaujiBillingTerm,Long> {

    /**
     * Null when no active term has the code; throws if several active terms share it.
     */
    FaujiBillingTerm findByContractCodeAndIsActiveIsTrue(String contract_code);

    /**
     * Ordering by id keeps page boundaries stable across successive Pageable requests.
     */
    Page<FaujiBillingTerm> findByEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqualAndIsActiveIsTrueOrderById(Long date1,Long date2,
                                                                                                            Pageable pageable);
}
