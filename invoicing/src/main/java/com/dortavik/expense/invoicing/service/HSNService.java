/*
 * Declares a store of HSN codes mapped to BigDecimal percentages. Codes are updated and deleted in
 * bulk, read singly or as a map, searched by text, and resolved to GstDetailsDTO for a source and
 * destination location.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.meta.dtos.GstDetailsDTO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface HSNService {
    void updateHSNCodes(Map<String, BigDecimal> hsnWisePercentages);

    BigDecimal getGstPercentage(String hsnCode);

    Map<String, BigDecimal> getGstPercentage(Set<String> hsnCodes);

    /**
     * Here both locations are Strings, unlike GSTService.getGstDetails, which takes a BigDecimal
     * destination.
     */
    GstDetailsDTO getGstPercentage(String hsnCode, String sourceLocation, String destinationLocation);

    void deleteCodes(Set<String> hsnCodes);

    List<String> searchHSNCodes(String searchText);
}
