/*
 * Splits one cashbook row into one PRIME_JOURNEY_CASHBOOK row per journey listed in its
 * journeyDetails field. It shares out the row's amount in proportion to each journey's distance.
 * fanoutCashbookTransaction reads the shared fields once and sums the distances, and convert then
 * builds each derived row from those values. The order of the output rows follows the order of the
 * journey list.
 */
package com.dortavik.expense.invoicing.service.meta.impl;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.pojo.meta.cashbook.CashbookJourneyDetail;
import com.dortavik.expense.invoicing.service.meta.CashbookJourneyMapperService;
import com.dortavik.expense.invoicing.utils.CashbookEntityConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CashbookJourneyMapperServiceImpl implements CashbookJourneyMapperService {

    private final static Logger log = LoggerFactory.getLogger(CashbookJourneyMapperServiceImpl.class);

    private final ObjectMapper objectMapper;

    public List<EntityRowDTO> fanoutCashbookTransaction(EntityRowDTO cashbookRowDTO) {
        final JavaType listType = objectMapper.getTypeFactory()
                .constructCollectionType(List.class, CashbookJourneyDetail.class);

        // Jackson converts the raw field value (a list of maps, for example) into typed journey
        // details. If the row has no journeyDetails entry, the value is null and the stream below
        // fails.
        List<CashbookJourneyDetail> cashbookJourneyDetails = objectMapper.convertValue(
                cashbookRowDTO.getFieldValues().get("journeyDetails"),
                listType);

        // Missing amount or createdTime becomes "" through getFieldValue, and parsing "" throws
        // NumberFormatException. Missing hubName or expenseType just become empty strings.
        BigDecimal amount = new BigDecimal(getFieldValue(cashbookRowDTO, "amount"));
        String location = getFieldValue(cashbookRowDTO, "hubName");
        String expenseType = getFieldValue(cashbookRowDTO, "expenseType");
        Long timestamp = Long.valueOf(getFieldValue(cashbookRowDTO, "createdTime"));
        // Every distance has EPSILON added before summing. convert adds the same EPSILON to each
        // journey's distance, so the shares are taken against a matching total.
        BigDecimal totalDistance = cashbookJourneyDetails.stream().map(CashbookJourneyDetail::getDistanceCoveredOnJourney).map(d -> d.add(CashbookEntityConstants.EPSILON)).reduce(BigDecimal.ZERO, BigDecimal::add);

        return cashbookJourneyDetails.stream().map(
                cashbookJourneyDetail ->
                        convert(cashbookJourneyDetail, cashbookRowDTO, location, timestamp, amount, totalDistance, expenseType)
        ).collect(Collectors.toList());
    }

    private EntityRowDTO convert(CashbookJourneyDetail cashbookJourneyDetail, EntityRowDTO cashbookRowDTO, String location, Long timestamp, BigDecimal amount, BigDecimal totalDistance, String expenseType) {
        EntityRowDTO entityRowDTO = new EntityRowDTO();
        entityRowDTO.setEntityCode("PRIME_JOURNEY_CASHBOOK");
        // The derived row code is the parent row code plus "-" plus the journey id. Each journey
        // therefore gets its own row, but repeated journey ids in one row would produce the same
        // code.
        entityRowDTO.setEntityRowCode(cashbookRowDTO.getEntityRowCode() + "-" + cashbookJourneyDetail.getJourneyId());
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("hubName", location);
        // This is stored as a Long, while the parent row's value was read as a string.
        fieldMap.put("createdTime", timestamp);
        // Each share is (distance + EPSILON) × amount ÷ totalDistance, rounded HALF_UP to 2
        // places. For example, amount 100 split over three equal distances gives 33.33 each, so
        // the shares total 99.99 rather than exactly the amount.
        fieldMap.put("amount",
                (cashbookJourneyDetail.getDistanceCoveredOnJourney().add(CashbookEntityConstants.EPSILON))
                        .multiply(amount).divide(totalDistance, 2, RoundingMode.HALF_UP));
        fieldMap.put("expenseType", expenseType);
        fieldMap.put("journeyId", cashbookJourneyDetail.getJourneyId());
        fieldMap.put("journeyType", cashbookJourneyDetail.getJourneyType());
        entityRowDTO.setFieldValues(fieldMap);
        return entityRowDTO;
    }

    private String getFieldValue(EntityRowDTO entityRowDTO, String key) {
        // A key missing from the map falls back to ""; a key present with a null value throws
        // NullPointerException on toString.
        return entityRowDTO.getFieldValues().getOrDefault(key, "").toString();
    }
}
