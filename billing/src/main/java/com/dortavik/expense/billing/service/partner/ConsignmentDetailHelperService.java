/*
 * Declares loading of ConsignmentDetails by a collection of ids or by consignment number, plus
 * creation of a fresh instance for a number.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;

import java.util.Collection;
import java.util.List;

public interface ConsignmentDetailHelperService {

	List<ConsignmentDetails> getConsignments(Collection<Long> ids);

	ConsignmentDetails getExistingConsignmentOrNew(String consignmentNumber);

	ConsignmentDetails getNew(String consignmentNumber);
}
