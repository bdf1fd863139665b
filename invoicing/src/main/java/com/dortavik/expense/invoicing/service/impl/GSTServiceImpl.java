/*
 * Splits a total GST percentage into IGST, CGST, SGST and UGST rates for a pair of state ISO
 * codes. Both codes must resolve through the state cache or the call fails with BAD_REQUEST. The
 * inter/intra-state and union-territory decisions come from CommonUtils predicates that take both
 * codes and, for SGST and UGST, the vendor state's type. Each applicable component gets either the
 * full rate or half of it; the rest get 0.0.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.GSTService;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.meta.dtos.StateDTO;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;
import org.hibernate.type.DoubleType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GSTServiceImpl implements GSTService {

    @Autowired
    private StateCacheService stateCacheService;

    @Override
    public GstDetailsDTO getGstDetails(final String dortavikStateCode, final String vendorStateCode,
                                       final BigDecimal totalTaxPercentage) {

        // Both lookups run before any arithmetic, so an unknown code fails fast with the code in
        // the message.
        StateDTO dortavikStateDTO = stateCacheService.getStateDetailsByStateIsoCode(dortavikStateCode);
        if (dortavikStateDTO == null) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "State info not found for code[" + dortavikStateCode + "]");
        }

        StateDTO vendorStateDTO = stateCacheService.getStateDetailsByStateIsoCode(vendorStateCode);
        if (vendorStateDTO == null) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(), "State info not found for code[" + vendorStateCode + "]");
        }

        GstDetailsDTO gstDetailsDTO = new GstDetailsDTO();

             /*  RULES
                     -  CGST and SGST will be half of totalTax Amount if its intra state tax structure, else 0
                     -  IGST will be equal of totalTax Amount if its inter state structure, else 0
                     -  All UGST states would get UGST, else 0 */

        BigDecimal halfGst = totalTaxPercentage.divide(BigDecimal.valueOf(2), 2, BigDecimal.ROUND_HALF_UP);
        // The vendor state type is what separates SGST from UGST in the CommonUtils predicates.
        String vendorStateType = stateCacheService.getStateDetailsByStateIsoCode(vendorStateCode).getType();
        // IGST carries the full rate, e.g. 18 for an 18% total; the rates are converted to double
        // when set on the DTO.
        gstDetailsDTO.setIgst(CommonUtils.isIgstApplicable(vendorStateCode, dortavikStateCode) ? totalTaxPercentage.doubleValue()
                : DoubleType.ZERO.doubleValue());
        gstDetailsDTO.setCgst(CommonUtils.isCgstApplicable(vendorStateCode, dortavikStateCode) ? halfGst.doubleValue()
                : DoubleType.ZERO.doubleValue());
        gstDetailsDTO.setSgst(CommonUtils.isSgstApplicable(vendorStateCode, dortavikStateCode, vendorStateType) ? halfGst.doubleValue()
                : DoubleType.ZERO.doubleValue());
        gstDetailsDTO.setUgst(CommonUtils.isUgstApplicable(vendorStateCode, dortavikStateCode, vendorStateType) ? halfGst.doubleValue()
                : DoubleType.ZERO.doubleValue());
        return gstDetailsDTO;
    }
}
