/*
 * Keeps a local billing copy of rent contracts received from the vendor contract service, and
 * manages the possession date that decides which rent books count as orphaned. updateBillingTerms
 * merges an incoming contract into the stored active term, its per-vendor mappings and their
 * additional charges, matched by vendor code and charge type. inputPossessionDate loads the
 * requested terms in one query and validates the whole batch before changing anything. It then
 * sorts each changed contract's books into those outside and inside the new possession-to-expiry
 * window, reprices the ones inside, records approval transitions, marks the ones outside as
 * orphans and saves the terms. The remaining methods are lookups and conversions to DTOs.
 */
package com.dortavik.expense.billing.service.rent.impl;

import com.google.common.collect.Lists;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentChargeDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractProfileDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentMonthlyRentalDTO;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.client.VendorContractServiceClient;
import com.dortavik.expense.billing.dto.rent.PossessionDateInputDTO;
import com.dortavik.expense.billing.dto.rent.RentContractLiteDTO;
import com.dortavik.expense.billing.dto.rent.OuDetailDTO;
import com.dortavik.expense.billing.entity.mysql.RentBillingAdditionalCharge;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBillingVendorMapping;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.enums.Action;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.RentBillingTermRepository;
import com.dortavik.expense.billing.service.rent.RentBillingTermService;
import com.dortavik.expense.billing.service.rent.RentBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.billing.utils.RoleUtils;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RentBillingTermServiceImpl implements RentBillingTermService {
    private static final Logger log = LoggerFactory.getLogger(RentBillingTermServiceImpl.class);

    @Autowired private RentBillingTermRepository rentBillingTermRepository;
    @Autowired private RentBookService rentBookService;
    @Autowired private VendorContractServiceClient vendorContractServiceClient;
    @Autowired private EntityApprovalService entityApprovalService;

    @Override
    public RentBillingTerm updateBillingTerms(RentContractDTO rentContractDTO) {
        // A missing active term is replaced by a fresh one with an empty vendor mapping list, so
        // the merge below handles new and existing contracts the same way.
        RentBillingTerm rentBillingTermTemp =
                rentBillingTermRepository.findByContractCodeAndIsActiveIsTrue(rentContractDTO.getCode());
        if (rentBillingTermTemp == null) {
            rentBillingTermTemp = new RentBillingTerm();
            rentBillingTermTemp.setContractCode(rentContractDTO.getCode());
            rentBillingTermTemp.setRentBillingVendorMapping(new ArrayList<>());
        }
        // rentBillingTermTemp is reassigned above, so lambdas cannot capture it; this second,
        // never-reassigned variable is what the vendor loop refers to.
        RentBillingTerm rentBillingTerm = rentBillingTermTemp;
        rentBillingTerm.setExpenseType(rentContractDTO.getExpenseType());
        rentBillingTerm.setEffectiveDate(rentContractDTO.getEffectiveDate());
        rentBillingTerm.setExpiryDate(rentContractDTO.getExpiryDate());
        // The possession date is defaulted to the effective date only when none is stored yet and
        // the contract flags property possession, so a date already set, for example through
        // inputPossessionDate, is never overwritten here. The commercial DTO is dereferenced
        // without a null check, so it must be present.
        if (rentBillingTerm.getPossessionDate()==null &&
                BooleanUtils.isTrue(
                        rentContractDTO.getRentContractCommercialDTO().getPropertyPossession())) {
            rentBillingTerm.setPossessionDate(rentContractDTO.getEffectiveDate());
        }
        rentBillingTerm
                .setEscalationApplicable(
                        rentContractDTO.getRentContractCommercialDTO().getEscalationApplicable());
        rentBillingTerm
                .setEscalationPercentage(
                        rentContractDTO.getRentContractCommercialDTO().getEscalationPercentage());
        rentBillingTerm
                .setEscalationDuration(
                        rentContractDTO.getRentContractCommercialDTO().getEscalationDuration());
        rentBillingTerm.setStatus(rentContractDTO.getStatus());
        // The profile and its address are dereferenced directly, so a contract without them fails
        // here with a NullPointerException.
        rentBillingTerm.setOuCode(rentContractDTO.getRentContractProfileDTO().getOuCode());
        rentBillingTerm.setReferenceCode(rentContractDTO.getReference());
        rentBillingTerm.setOuStateCode(rentContractDTO.getRentContractProfileDTO().getAddressDTO().getState());
        rentBillingTerm.setLineOfBusiness(rentContractDTO.getRentContractProfileDTO().getLineOfBusiness());

        // Stored mappings are indexed by vendor code so incoming rentals update rows in place
        // instead of adding duplicates; Collectors.toMap throws IllegalStateException if two
        // stored mappings share a vendor code.
        Map<String, RentBillingVendorMapping> rentBillingVendorMappingMap =
                rentBillingTerm.getRentBillingVendorMapping().stream()
                        .collect(Collectors.toMap(RentBillingVendorMapping::getVendorCode,
                                Function.identity()));

        // The merge only adds or updates. Vendors stored but absent from the incoming contract
        // stay as they were: stored A and B merged with incoming B and C gives A, B and C, with
        // only B's and C's rent taken from the input.
        rentContractDTO.getVendorMonthlyRentals().forEach(vendorMonthlyRentalDTO -> {
            RentBillingVendorMapping
                    rentBillingVendorMappingTemp = rentBillingVendorMappingMap
                    .get(vendorMonthlyRentalDTO.getVendorCode());
            if (rentBillingVendorMappingTemp == null) {
                rentBillingVendorMappingTemp = new RentBillingVendorMapping();
                rentBillingVendorMappingTemp.setVendorCode(vendorMonthlyRentalDTO.getVendorCode());
                // A new mapping is linked both ways, to its term here and into the term's list
                // just below, so it is saved as part of the term.
                rentBillingVendorMappingTemp.setRentBillingTerm(rentBillingTerm);
                rentBillingVendorMappingTemp.setRentBillingAdditionalCharges(new ArrayList<>());
                rentBillingTerm.getRentBillingVendorMapping().add(rentBillingVendorMappingTemp);
            }
            // Same reason as the term copy above: the charge lambda needs a variable that is never
            // reassigned.
            RentBillingVendorMapping rentBillingVendorMapping = rentBillingVendorMappingTemp;
            rentBillingVendorMapping.setMonthlyRent(vendorMonthlyRentalDTO.getMonthlyRent());
            // Charges are matched by charge type in the same way; two stored charges with one type
            // would make toMap throw.
            Map<String, RentBillingAdditionalCharge> rentBillingAdditionalChargesMap =
                    rentBillingVendorMapping.getRentBillingAdditionalCharges().stream()
                            .collect(Collectors.toMap(RentBillingAdditionalCharge::getChargeType,
                                    Function.identity()));
            // A null or empty charge list leaves existing charges untouched, and stored charge
            // types missing from the input keep their old amounts.
            if (CollectionUtils.isNotEmpty(vendorMonthlyRentalDTO.getOtherCharges())) {
                vendorMonthlyRentalDTO.getOtherCharges().forEach(otherCharges -> {
                    RentBillingAdditionalCharge rentBillingAdditionalChargeTemp =
                            rentBillingAdditionalChargesMap.get(otherCharges.getChargeType());
                    if (rentBillingAdditionalChargeTemp == null) {
                        rentBillingAdditionalChargeTemp = new RentBillingAdditionalCharge();
                        rentBillingAdditionalChargeTemp
                                .setChargeType(otherCharges.getChargeType());
                        rentBillingAdditionalChargeTemp
                                .setRentBillingVendorMapping(rentBillingVendorMapping);
                        rentBillingVendorMapping.getRentBillingAdditionalCharges()
                                .add(rentBillingAdditionalChargeTemp);
                    }
                    rentBillingAdditionalChargeTemp.setChargeAmount(otherCharges.getChargeAmount());
                });
            }
        });
        // Saving the term stores the merged vendor mappings and charges together with it; the same
        // instance is returned.
        rentBillingTermRepository.save(rentBillingTerm);
        log.info("updated billing terms {}", rentBillingTerm);
        return rentBillingTerm;
    }

    /**
     * format rentBillingTerm to rentContractDTO
     */
    @Override
    public RentContractDTO convert(RentBillingTerm rentBillingTerm) {
        // Only code, dates, status and vendor rentals are filled in; a null term gives null.
        if (rentBillingTerm != null) {
            RentContractDTO rentContractDTO = new RentContractDTO();
            rentContractDTO.setEffectiveDate(rentBillingTerm.getEffectiveDate());
            rentContractDTO.setStatus(rentBillingTerm.getStatus());
            rentContractDTO.setExpiryDate(rentBillingTerm.getExpiryDate());
            rentContractDTO.setCode(rentBillingTerm.getContractCode());
            // A null mapping list yields null rentals rather than an empty list, and a mapping
            // with null charges leaves otherCharges unset.
            if (rentBillingTerm.getRentBillingVendorMapping() != null) {
                rentContractDTO.setVendorMonthlyRentals(rentBillingTerm.getRentBillingVendorMapping()
                        .stream().map(rentBillingVendorMapping -> {
                            RentMonthlyRentalDTO vendorMonthlyRentalDTO =
                                    RentMonthlyRentalDTO.builder()
                                            .monthlyRent(rentBillingVendorMapping.getMonthlyRent())
                                            .vendorCode(rentBillingVendorMapping.getVendorCode())
                                            .build();
                            if (rentBillingVendorMapping.getRentBillingAdditionalCharges() != null)
                                vendorMonthlyRentalDTO.setOtherCharges(
                                        rentBillingVendorMapping.getRentBillingAdditionalCharges()
                                                .stream()
                                                .map(rentBillingAdditionalCharge -> RentChargeDTO
                                                        .builder()
                                                        .chargeType(
                                                                rentBillingAdditionalCharge
                                                                        .getChargeType())
                                                        .chargeAmount(
                                                                rentBillingAdditionalCharge
                                                                        .getChargeAmount())
                                                        .build())
                                                .collect(Collectors.toList()));
                            return vendorMonthlyRentalDTO;
                        }).collect(Collectors.toList()));
            } else
                rentContractDTO.setVendorMonthlyRentals(null);
            return rentContractDTO;
        }
        return null;
    }

    /**
     * Checks every entry before inputPossessionDate changes anything, so one bad entry rejects the
     * whole batch. Entries with a null possession date are skipped. A first entry needs the INPUT
     * permission and a change to an existing date needs EDIT. Only ACTIVE or EXPIRED terms
     * qualify. The range check runs only when the date differs from the stored one and its bounds
     * are inclusive: with effective 1000 and expiry 2000, 1500 and 2000 pass and 2500 throws,
     * while resubmitting the stored value is always accepted.
     */
    private void validatePossessionInputRequest(PossessionDateInputDTO possessionDateInputDTO,
            Map<String, RentBillingTerm> rentBillingTerms) {
        possessionDateInputDTO.getContractLiteDTO().forEach(rentContractLiteDTO -> {
            if (rentContractLiteDTO.getPossessionDate() != null) {
                RentBillingTerm rentBillingTerm =
                        rentBillingTerms.get(rentContractLiteDTO.getContractCode());
                if (rentBillingTerm == null)
                    throw new ExpenseBillingException(
                            "Contract not found for code " + rentContractLiteDTO.getContractCode());
                Long possessionDate = rentBillingTerm.getPossessionDate();
                boolean auth;
                if (possessionDate == null)
                    auth = RoleUtils.anyRentRolePossession(Action.INPUT);
                else
                    auth = RoleUtils.anyRentRolePossession(Action.EDIT);

                if (!auth) {
                    throw new ExpenseBillingException(HttpStatus.UNAUTHORIZED.value(),
                            HttpStatus.UNAUTHORIZED.getReasonPhrase());
                }

                if (!Lists.newArrayList(VendorContractStatus.ACTIVE, VendorContractStatus.EXPIRED)
                        .contains(rentBillingTerm.getStatus())) {
                    throw new ExpenseBillingException(
                            "Can only set possession dates for Active or Expired Contracts");
                }

                if (!rentContractLiteDTO.getPossessionDate()
                        .equals(rentBillingTerm.getPossessionDate())
                        && (rentContractLiteDTO
                                .getPossessionDate() < rentBillingTerm.getEffectiveDate()
                                || rentContractLiteDTO
                                        .getPossessionDate() > rentBillingTerm.getExpiryDate())) {

                    throw new ExpenseBillingException(
                            "Possession date should lie between contract effective and expiry date");
                }
            }
        });
    }

    @Override
    public RentBillingTerm getByContractCode(String contractCode) {
        // Returns null when no active term exists for the code.
        return rentBillingTermRepository.findByContractCodeAndIsActiveIsTrue(contractCode);
    }

    @Override
    @Transactional
    public void inputPossessionDate(PossessionDateInputDTO possessionDateInputDTO) {
        // Codes are collected into a set so duplicate entries cost one lookup; toMap throws if two
        // active terms share a contract code.
        Set<String> contractCodes = possessionDateInputDTO.getContractLiteDTO().stream()
                .map(RentContractLiteDTO::getContractCode).collect(Collectors.toSet());
        Map<String, RentBillingTerm> rentBillingTerms = rentBillingTermRepository
                .findByContractCodeInAndIsActiveIsTrue(contractCodes).stream()
                .collect(Collectors.toMap(RentBillingTerm::getContractCode, Function.identity()));

        List<RentBook> orphanBooks = new ArrayList<>();
        List<RentBook> unOrphanedBooks = new ArrayList<>();

        // validate input outside loop
        validatePossessionInputRequest(possessionDateInputDTO, rentBillingTerms);
        List<RentBillingTerm> updatedTerms = new ArrayList<>();
        possessionDateInputDTO.getContractLiteDTO().forEach(rentContractLiteDTO -> {

            if (rentContractLiteDTO.getPossessionDate() != null) {

                // Validation has already thrown for any entry with a possession date whose code
                // has no active term, so this lookup is non-null.
                RentBillingTerm rentBillingTerm =
                        rentBillingTerms.get(rentContractLiteDTO.getContractCode());
                Long oldPossessionDate = rentBillingTerm.getPossessionDate();
                // An unchanged possession date skips book handling and the term is not added to
                // the save list.
                if (!rentContractLiteDTO.getPossessionDate().equals(oldPossessionDate)) {

                    rentBillingTerm.setPossessionDate(rentContractLiteDTO.getPossessionDate());

                    // Both bounds are converted to day ids, the unit in which the book queries
                    // compare dateId.
                    Integer possessionDateId =
                            DurationUtils.getDaysLocalEpoch(rentBillingTerm.getPossessionDate());
                    Integer toDateId =
                            DurationUtils.getDaysLocalEpoch(rentBillingTerm.getExpiryDate());

                    // Books of this contract in the orphan-applicable statuses are split by the
                    // new window: those outside possession-to-expiry are gathered for orphaning
                    // and those inside for restoring; both lists accumulate across all contracts
                    // in the batch.
                    orphanBooks.addAll(rentBookService.getByDateIdNotBetweenAndContractCodeAndStatusIn(
                            possessionDateId, toDateId, rentBillingTerm.getContractCode(),
                            rentBookService.orphanApplicableStatus()));

                    unOrphanedBooks.addAll(rentBookService.getByDateIdBetweenAndContractCodeAndStatusIn(
                            possessionDateId, toDateId, rentBillingTerm.getContractCode(),
                            rentBookService.orphanApplicableStatus()));

                    // Only moving an existing date earlier triggers this update, over the newly
                    // covered span from the new date to the old one, capped at expiry. For example
                    // old 300, new 100 and expiry 200 update 100 to 200. A first entry or a later
                    // date relies on the orphan lists alone.
                    if (oldPossessionDate != null) {
                        if (rentBillingTerm.getPossessionDate() < oldPossessionDate) {
                            if (rentBillingTerm.getExpiryDate() < oldPossessionDate)
                                oldPossessionDate = rentBillingTerm.getExpiryDate();
                            rentBookService.updateBooksForDates(rentBillingTerm.getPossessionDate(),
                                    oldPossessionDate, rentBillingTerm);
                        }
                    }
                    updatedTerms.add(rentBillingTerm);
                }
            }
        });

        // Restored books from every contract are repriced after the loop; only non-null actions
        // are collected, and all of them are recorded in one call.
        List<EntityAction> entityActions = new ArrayList<>();
        unOrphanedBooks.forEach(rentBook -> {
            EntityAction entityAction = rentBookService.prePersistStatusAndCharges(rentBook);
            if (entityAction != null)
                entityActions.add(entityAction);
        });
        entityApprovalService.recordTransitions(entityActions);

        // Orphaning, like the final save, happens only after every contract has been processed,
        // inside the same transaction.
        rentBookService.markBooksOrphan(orphanBooks);

        rentBillingTermRepository.saveAll(updatedTerms);
    }

    @Override
    public List<RentBillingTerm> getActiveContracts() {
        // Only ACTIVE terms are returned; EXPIRED ones are excluded, unlike the possession listing
        // below.
        return rentBillingTermRepository.findByStatusAndIsActiveIsTrue(VendorContractStatus.ACTIVE);
    }

    /**
     * Expects a non-null term; it copies only the fields needed for possession-date entry.
     */
    private RentContractLiteDTO convertToLiteDTO(RentBillingTerm rentBillingTerm) {
        return RentContractLiteDTO.builder().contractCode(rentBillingTerm.getContractCode())
                .effectiveDate(rentBillingTerm.getEffectiveDate())
                .expiryDate(rentBillingTerm.getExpiryDate())
                .possessionDate(rentBillingTerm.getPossessionDate())
                .contractCode(rentBillingTerm.getContractCode()).build();
    }

    /**
     * Lists the ACTIVE and EXPIRED terms for an OU and expense type, the same statuses
     * validatePossessionInputRequest accepts, each as a lite DTO carrying its current possession
     * date.
     */
    @Override
    public PossessionDateInputDTO getContractDetailLiteDTO(String ouCode,
            ExpenseType expenseType) {
        return PossessionDateInputDTO.builder()
                .contractLiteDTO(rentBillingTermRepository
                        .findByOuCodeAndExpenseTypeAndStatusIn(ouCode, expenseType,
                                Lists.newArrayList(VendorContractStatus.ACTIVE,
                                        VendorContractStatus.EXPIRED))
                        .stream().map(this::convertToLiteDTO).collect(Collectors.toList()))
                .build();
    }

    /**
     * Combines the contract profile fetched remotely with the caller's bearer token and the local
     * lite view; the local term is passed to convertToLiteDTO unchecked, so a code without an
     * active term fails there.
     */
    @Override
    public OuDetailDTO getOuDetail(String contractCode) {
        RentContractProfileDTO rentContractProfileDTO = vendorContractServiceClient
                .getRentContractProfileDTO(CommonUtils.getBearerTokenOfCurrentUser(), contractCode)
                .getResponse();
        return OuDetailDTO.builder()
                .rentContractLiteDTO(convertToLiteDTO(rentBillingTermRepository
                        .findByContractCodeAndIsActiveIsTrue(contractCode)))
                .rentContractProfileDTO(rentContractProfileDTO).build();

    }

    @Override
    @Transactional
    public List<RentBook> extendBooksFromDate(Long from, Long to, Long rentBillingTermId) {
        return rentBookService.extendBooksFromDate(from, to,
                rentBillingTermRepository.findById(rentBillingTermId)
                        .orElseThrow(() -> new ExpenseBillingException(
                                "RentBillingTerm not found " + rentBillingTermId)));
    }

    @Override
    @Transactional
    public RentBillingTerm getNextRentBillingTerm(ExpenseType expenseType, Long from,
            String reference) {
        // Returns the earliest term with the same expense type and reference code whose effective
        // date is strictly after from, or null when there is none.
        return rentBillingTermRepository
                .findTopByExpenseTypeAndEffectiveDateAfterAndReferenceCodeOrderByEffectiveDateAsc(
                        expenseType, from, reference);
    }
}
