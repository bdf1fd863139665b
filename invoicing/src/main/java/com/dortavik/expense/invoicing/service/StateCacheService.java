package com.dortavik.expense.invoicing.service;

import com.dortavik.meta.dtos.StateDTO;

public interface StateCacheService {

    /**
     * Get StateDTO using state_code. Please treat this as Primary_Key to fetch StateDTO
     *
     * @param code state_code
     * @return StateDTO matching state_code
     */
    StateDTO getStateDetailsByStateCode(String code);

    /**
     * Get StateDTO using state_iso_code
     *
     * @param isoCode state_iso_code
     * @return StateDTO matching state_iso_code
     */
    StateDTO getStateDetailsByStateIsoCode(String isoCode);

    /**
     * Get StateDTO using state_display_name
     *
     * @param displayName state_display_name
     * @return StateDTO matching state_display_name
     */
    StateDTO getStateDetailsByStateDisplayName(String displayName);


    /**
     * Takes a whole StateDTO rather than a code; fetch it first with a lookup above, where
     * state_code is the primary key.
     */
    String getSanitizedAddress(StateDTO stateDTO);
}
