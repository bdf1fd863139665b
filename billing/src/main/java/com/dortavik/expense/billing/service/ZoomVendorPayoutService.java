/*
 * Declares handling of one Rlh feeder data request, with ConsumerRecordMalformedException named in
 * the throws clause.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhFeederDataRequestDTO;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;

public interface ZoomVendorPayoutService {

	void handleEvent(RlhFeederDataRequestDTO feederDataRequestDTO) throws ConsumerRecordMalformedException;

}
