/*
 * Declares the billing-term operations for Fauji contracts: updating or discarding a term from a
 * contract DTO, a paged lookup of a vendor's active terms, and a lookup by contract code.
 */
package com.dortavik.expense.billing.service.fauji;

import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBillingTerm;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FaujiBillingTermService {

    FaujiBillingTerm updateBillingTerm(FaujiContractDTO faujiContractDTO);

    FaujiBillingTerm discardBillingTerm(FaujiContractDTO faujiContractDTO);

    Page<FaujiBillingTerm> getActiveBillingTerm(Integer vendorCode, Pageable pageable);

    FaujiBillingTerm getByContractCode(String contractCode);
}
