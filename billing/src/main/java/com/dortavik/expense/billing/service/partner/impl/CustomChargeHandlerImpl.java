/*
 * Computes percentage-based custom charges on a partner expense book and records how much each
 * charge changed. At startup the handler registers itself in the charge registry under the custom
 * charge type. The public doHandle collects the custom-field definitions from the aggregated
 * consignment data for the book's period. For each definition it finds or creates a fixed charge
 * on the book and recomputes its amount from the consignment's weight or freight.
 * isHandlingRequired gates this on the consignment variables passed in, and no billing-term
 * commercials are involved.
 */
package com.dortavik.expense.billing.service.partner.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedCustomField;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedDetails;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.enums.ConsignmentVariable;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.ChargeHandler;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class CustomChargeHandlerImpl implements ChargeHandler {

    /**
     * Key under which this handler is registered; its expense type also serves as the registry's
     * first key in init.
     */
    private static final PartnerChargeType CHARGE_TYPE = PartnerChargeType.BP_CUSTOM;

    /**
     * Resolves the per-expense-type book service that reads, creates and attaches charges on a
     * book.
     */
    private final PartnerBookService partnerBookService;
    private final ChargeHandlerRegistry registry;

    @PostConstruct
    public void init() {
        // Runs once after injection, keyed by both the charge type's expense type and the charge
        // type itself.
        registry.register(CHARGE_TYPE.getExpenseType(), CHARGE_TYPE, this);
    }

    @Override
    public List<ChangeLogComponent> doHandle(PartnerBillingTerm partnerBillingTerm,
                                             PartnerExpenseBook partnerExpenseBook,
                                             Map<ServiceRequestType, Map<Duration, Map<Integer,
                                                     ConsignmentAggregatedDetails>>> vendorAggregationDTOs) {
        // Collect custom fields per charge type; entries seen later replace earlier ones
        Map<String, ConsignmentAggregatedCustomField> customFields = new HashMap<>();
        // The iteration order decides which definition wins. PICKUP_DELIVERY is read first, then
        // the run sheet's own request type, and within each, durations go from highest order to
        // lowest. Each level picks the bucket whose epoch id contains the book timestamp. Missing
        // levels fall back to empty defaults, so absent data yields no fields rather than an
        // error. If the run sheet type is PICKUP_DELIVERY, the same data is read twice with the
        // same result.
        Lists.newArrayList(ServiceRequestType.PICKUP_DELIVERY,
                partnerExpenseBook.getRunSheet().getPartnerServiceType()
                        .getServiceRequestType())
                .forEach(serviceType -> Arrays.stream(Duration.values())
                        .sorted(Comparator.comparingInt(Duration::getOrder).reversed())
                        .forEach(duration -> CommonUtils
                                .getListOrEmptyList(
                                        vendorAggregationDTOs.getOrDefault(serviceType,
                                                new EnumMap<>(Duration.class))
                                                .getOrDefault(duration, new HashMap<>())
                                                .getOrDefault(DurationUtils
                                                                .getDurationLocalEpochId(duration,
                                                                        partnerExpenseBook
                                                                                .getBookTimestamp()),
                                                        new ConsignmentAggregatedDetails())
                                                .getCustomFields())
                                .forEach(customField -> customFields
                                        .put(customField.getChargeType(), customField))));

        // Each surviving definition, one per charge-type key, produces zero or one change-log
        // entry, and the results are concatenated.
        return customFields.values().stream()
                .flatMap(customField -> doHandle(customField, partnerExpenseBook).stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<PartnerBillingCommercialDTO> getApplicableCommercial(
            PartnerBillingTermDTO partnerBillingTermDTO, PartnerExpenseBook partnerExpenseBook) {
        // Rates here come from the custom fields rather than billing-term commercials, so there is
        // never a commercial to return.
        return Collections.emptyList();
    }

    /**
     * Finds or creates the book's fixed charge for the field's custom charge type and sets its
     * value, rate and amount. It returns one change-log entry when the amount moved, otherwise an
     * empty list.
     */
    private List<ChangeLogComponent> doHandle(ConsignmentAggregatedCustomField
                                                      customField, PartnerExpenseBook expenseBook) {
        ConsignmentDetails consignmentDetails = expenseBook.getConsignmentDetails();
        List<PartnerBookCharge> charges =
                partnerBookService
                        .getService(expenseBook.getRunSheet().getExpenseType())
                        .getChargeByBook(expenseBook);
        List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
        // Only fixed charges match. When none exists, a new charge with amount zero is created and
        // attached to the book, so the comparison below starts from zero for it.
        PartnerBookCharge bookCharge = charges.stream().filter(charge ->
                charge.getIsFixedCharge()
                        && charge.getChargeType().equals(customField.getCustomChargeType()))
                .findAny().orElseGet(() -> {
                    PartnerBookCharge expenseBookCharge = partnerBookService
                            .getService(expenseBook.getRunSheet().getExpenseType())
                            .getNewCharge(expenseBook);
                    expenseBookCharge.setIsFixedCharge(true);
                    expenseBookCharge.setChargeType(customField.getCustomChargeType());
                    expenseBookCharge.setChargeAmount(BigDecimal.ZERO);
                    partnerBookService
                            .getService(expenseBook.getRunSheet().getExpenseType())
                            .addChargeByBook(expenseBook, expenseBookCharge);
                    return expenseBookCharge;
                });

        // Bases other than the three listed leave the multiplicand at zero, which gives a charge
        // amount of zero.
        BigDecimal multiplicand = BigDecimal.ZERO;
        switch (customField.getCustomChargeBasis()) {
            case CHARGED_WEIGHT:
                multiplicand = consignmentDetails.getChargedWeight();
                break;
            case TOTAL_FREIGHT:
                multiplicand = consignmentDetails.getTotalFreight();
                break;
            case ACTUAL_WEIGHT:
                multiplicand = consignmentDetails.getActualWeight();
                break;
            default:
                break;

        }

        BigDecimal oldValue = bookCharge.getChargeAmount();
        bookCharge.setValue(multiplicand);
        bookCharge.setRate(customField.getChargeMultiplierPercentage());
        // Amount is value times percentage over 100, rounded half-up to two places. Charged weight
        // 150 at 2.5 gives 375/100 = 3.75, and 12.345 at 10 gives 1.2345, stored as 1.23.
        bookCharge.setChargeAmount(multiplicand
                .multiply(customField.getChargeMultiplierPercentage())
                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
        // The comparison is null-safe, so a new charge that computes to zero, or an unchanged
        // recompute, logs nothing. The entry carries new minus old, e.g. 3.75 after 3.00 logs
        // 0.75.
        if (ObjectUtils.compare(oldValue, bookCharge.getChargeAmount()) != 0) {
            ChangeLogComponent changeLogComponent = new ChangeLogComponent();
            changeLogComponent.setChangeAmount(CommonUtils.subtractNullSafe(bookCharge
                    .getChargeAmount(), oldValue));
            changeLogComponent.
                    setChargeType(customField.getCustomChargeType());
            changeLogComponent.setIsFixedCharge(true);
            changeLogComponents.add(changeLogComponent);
        }

        return changeLogComponents;
    }


    @Override
    public boolean isHandlingRequired(PartnerBillingTermDTO partnerBillingTerm,
                                      Set<ConsignmentVariable> variableSet,
                                      PartnerServiceType partnerServiceType,
                                      ConsignmentDetails consignmentDetails,
                                      PartnerExpenseBook expenseBook) {
        // Only the variable set matters: the result is true when it contains any of actual weight,
        // charged weight or total freight, the three bases this handler computes from. The other
        // arguments are ignored.
        return CollectionUtils.isNotEmpty(Sets.intersection(variableSet,
                Sets.newHashSet(ConsignmentVariable.ACTUAL_WEIGHT, ConsignmentVariable
                        .CHARGED_WEIGHT, ConsignmentVariable.TOTAL_FREIGHT)));
    }
}
