/*
 * Turns fuelling data into FuelEventDetailDTO records saved through FuelEventDetailService, and it
 * takes that data from two sources. handle is reached through BaseConsumer after init registers
 * it. It parses a JSON payload into FuelingEventDto, drops it when the tracking id is null, and
 * maps it in convertFromPrime. processRow instead fills the DTO from a Row by reflection in
 * convertRow, runs validateDTOForUpload, and saves the result in one transaction.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.dto.fuel.FuelEventDetailDTO;
import com.dortavik.expense.billing.enums.Event;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.prime.model.FuelingEventDto;
import com.dortavik.expense.billing.service.fuel.FuelEventDetailService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.vms.enums.ExpenseType;

import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FuellingEventHandler implements ConsumerHandler {

    private static final Logger log = LoggerFactory.getLogger(FuellingEventHandler.class);

    @Autowired
    private BaseConsumer baseConsumer;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private FuelEventDetailService fuelEventDetailService;


    /**
     * Runs after field injection, so baseConsumer is already set. Registering under FUELLING_EVENT
     * is how events of that type reach handle.
     */
    @PostConstruct
    private void init(){
        baseConsumer.register(this, Event.FUELLING_EVENT.name());
    }

    @Override
    public void handle(String payload, ExpenseType expenseType) {
        log.info("Received payload from Prime for {} event : {}", Event.FUEL_BILL_EVENT, payload);
        try {
            FuelingEventDto fuelEventDetailDTO = objectMapper.readValue(
                    payload, FuelingEventDto.class);
            // A payload without a tracking id is only logged; handle returns normally and nothing
            // is saved.
            if (fuelEventDetailDTO.getFuelNodeTrackingId() == null) {
                log.error("fuel node tracking Id is empty, ignoring payload. {}", fuelEventDetailDTO);
            } else {
                fuelEventDetailService.create(convertFromPrime(fuelEventDetailDTO));
            }
        } catch (IOException e) {
            // Only parse failures (IOException) are caught and wrapped with the payload and full
            // stack trace; runtime exceptions thrown by create propagate unchanged.
            log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException(String.format("Error occurred for payload %s, error %s", payload, ExceptionUtils.getFullStackTrace(e)));
        }
    }

    /**
     * Any failure is rethrown as ExpenseBillingException, which must be unchecked since processRow
     * declares no checked exceptions, so Spring's default rule rolls back the row's transaction.
     */
    @Transactional
    public void processRow(Row row) {
        try {
            FuelEventDetailDTO fuelEventDetailDTO = convertRow(row);
            validateDTOForUpload(fuelEventDetailDTO);
            fuelEventDetailService.create(fuelEventDetailDTO);
        } catch (Exception e) {
            log.error("Error occurred while processing row {}", row, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException("Error occurred while processing row." + e.getMessage());
        }
    }

    /**
     * Bean property descriptors are indexed by property name. Each FuelEventDetailField constant
     * then pairs a column display name with a property name. The cell text is converted by
     * CommonUtils.convertString to the property's type and written through that property's setter.
     */
    private FuelEventDetailDTO convertRow(Row row) throws Exception {
        FuelEventDetailDTO fuelEventDetailDTO = FuelEventDetailDTO.builder().build();
        Map<String, PropertyDescriptor> propertyDescriptorMap = Arrays.stream(
                Introspector.getBeanInfo(FuelEventDetailDTO.class).getPropertyDescriptors())
                .collect(Collectors.toMap(FeatureDescriptor::getName, Function.identity()));

        for (FuelEventDetailDTO.FuelEventDetailField meta:FuelEventDetailDTO.FuelEventDetailField.values()) {
            try {
                // Empty cells are skipped, leaving the property as the empty builder set it.
                if (StringUtils.isNotEmpty(row.getColumnValue(meta.getDisplayName()))) {
                    PropertyDescriptor propertyDescriptor = propertyDescriptorMap.get(meta.getFieldName());
                    propertyDescriptor.getWriteMethod().invoke(fuelEventDetailDTO,
                            CommonUtils.convertString(propertyDescriptor.getPropertyType(),row.getColumnValue(meta.getDisplayName())));
                }
            } catch (Exception e) {
                // A failure on one field, such as a bad conversion or a field name with no
                // matching bean property, is only logged. The remaining columns are still read,
                // and the row is saved without that value.
                log.error("field value cannot be parsed. field-name: {}", meta.getFieldName());
            }
        }
        return fuelEventDetailDTO;
    }

    private void validateDTOForUpload(FuelEventDetailDTO fuelEventDetailDTO) {
    }

    /**
     * Numeric quantities become BigDecimal, with null kept as null. doubleValue() followed by
     * BigDecimal.valueOf yields the double's shortest decimal form, so 0.1 gives 0.1 rather than
     * its long binary expansion. The Soltron quantity goes through intValue(), so any fractional
     * part is dropped before conversion.
     */
    private FuelEventDetailDTO convertFromPrime(final FuelingEventDto fuelingEventDto) {
        if (fuelingEventDto == null) return null;

        return FuelEventDetailDTO.builder()
                .fuelNodeTrackingId(fuelingEventDto.getFuelNodeTrackingId())
                .siteCode(fuelingEventDto.getSiteCode())
                .pumpCode(fuelingEventDto.getPumpCode())
                .recommendedFuelQuantity(fuelingEventDto.getRecommendedFuelQty() == null ? null : BigDecimal.valueOf(fuelingEventDto.getRecommendedFuelQty().doubleValue()))
                .recommendedSoltronQuantity(fuelingEventDto.getRecommendedSoltronQty() == null ? null : BigDecimal.valueOf(fuelingEventDto.getRecommendedSoltronQty().intValue()))
                .fuelDetectedPilotQuantity(fuelingEventDto.getFuelQtyPilot() == null ? null : BigDecimal.valueOf(fuelingEventDto.getFuelQtyPilot().doubleValue()))
                .fuelDetectedSensorQuantity(fuelingEventDto.getFuelQtySensor() == null ? null : BigDecimal.valueOf(fuelingEventDto.getFuelQtySensor().doubleValue()))
                .fuelingStatus(fuelingEventDto.getFuelingStatus())
                .completionTimestamp(fuelingEventDto.getCompletionTimestamp())
                .journeyId(fuelingEventDto.getJourneyId())
                .journeyType(fuelingEventDto.getJourneyType())
                .build();
    }
}
