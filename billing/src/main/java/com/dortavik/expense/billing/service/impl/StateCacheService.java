/*
 * Lookup contract for state details by state code, ISO code or display name, plus address
 * formatting and resolving an OU to its state.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.meta.dtos.StateDTO;

public interface StateCacheService {

    StateDTO getStateDetailsByStateCode(String stateCode);

    StateDTO getStateDetailsByStateIsoCode(String stateIsoCode);

    StateDTO getStateDetailsByStateDisplayName(String stateDisplayName);

    String getSanitizedAddress(StateDTO stateDTO);

    String getStateByOu(String ouCode);
}
