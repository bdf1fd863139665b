/*
 * Declares one GST lookup in which sourceLocation is a String but destinationLocation is a
 * BigDecimal.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.meta.dtos.GstDetailsDTO;

import java.math.BigDecimal;

public interface GSTService {

    GstDetailsDTO getGstDetails(String sacCode, String sourceLocation, BigDecimal destinationLocation);

}
