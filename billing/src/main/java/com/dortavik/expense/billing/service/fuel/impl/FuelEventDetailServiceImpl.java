/*
 * Stores and reads fuel event details, a record per fuelling of site, pump, journey, recommended
 * and detected quantities, fuelling status and completion time. create works as an upsert keyed on
 * the fuel node tracking id: it loads the existing row or starts a new one, copies the DTO onto it
 * with the two-argument convert, saves it, and maps the saved entity back with the one-argument
 * convert. getByBookCode reuses that same mapping, and failures in create and getByBookCode are
 * rethrown as ExpenseBillingException.
 */
package com.dortavik.expense.billing.service.fuel.impl;

import com.dortavik.expense.billing.dto.fuel.FuelEventDetailDTO;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelEventDetail;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.fuel.FuelEventDetailRepository;
import com.dortavik.expense.billing.service.fuel.FuelEventDetailService;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FuelEventDetailServiceImpl implements FuelEventDetailService {

  private static final Logger log = LoggerFactory.getLogger(FuelEventDetailServiceImpl.class);

  @Autowired
  private FuelEventDetailRepository fuelEventDetailRepository;

  @Override
  @Transactional
  public FuelEventDetailDTO create(FuelEventDetailDTO fuelEventDetailDTO) {
    try {
      // Looking up by tracking id first means a repeated event with the same id updates the stored
      // row instead of adding another.
      FuelEventDetail fuelEventDetail = fuelEventDetailRepository
          .findByFuelNodeTrackingId(fuelEventDetailDTO.getFuelNodeTrackingId());
      if (fuelEventDetail == null) {
        fuelEventDetail = new FuelEventDetail();
      }
      // The DTO's eleven fields overwrite those on the entity, and any fields convert does not
      // copy are left as loaded, so an existing row is saved back rather than duplicated.
      fuelEventDetail = convert(fuelEventDetailDTO, fuelEventDetail);
      fuelEventDetail = fuelEventDetailRepository.save(fuelEventDetail);
      return convert(fuelEventDetail);
    } catch (Exception e) {
      // The full stack trace goes into both the log and the thrown exception's message, so callers
      // see the text of the underlying cause.
      log.error("Error while getting fuel event details by book-code: {}, error: {}.",
          fuelEventDetailDTO.getFuelNodeTrackingId(), ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("Error while creating fuel event details fuel-tracking-id: %s error: %s",
              fuelEventDetailDTO.getFuelNodeTrackingId(), ExceptionUtils.getFullStackTrace(e)));
    }
  }

  @Override
  public FuelEventDetailDTO getByBookCode(String bookCode) {
    try {
      // A book code with no row reaches convert as null and comes back as null, so a miss returns
      // null rather than throwing.
      return convert(fuelEventDetailRepository.findByBookCode(bookCode));
    } catch (Exception e) {
      log.error("Error while getting fuel event details by book-code: {}, error: {}",
          bookCode, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException(
          String.format("Error while getting fuel event details by book-code: %s.", bookCode));
    }
  }

  @Override
  public FuelEventDetailDTO convert(FuelEventDetail fuelEventDetail) {
    // A null entity maps to null; otherwise the same eleven fields that the reverse convert writes
    // are copied into a new DTO.
    if (fuelEventDetail != null) {
      return FuelEventDetailDTO.builder()
          .siteCode(fuelEventDetail.getSiteCode())
          .pumpCode(fuelEventDetail.getPumpCode())
          .fuelNodeTrackingId(fuelEventDetail.getFuelNodeTrackingId())
          .journeyId(fuelEventDetail.getJourneyId())
          .journeyType(fuelEventDetail.getJourneyType())
          .recommendedFuelQuantity(fuelEventDetail.getRecommendedFuelQuantity())
          .recommendedSoltronQuantity(fuelEventDetail.getRecommendedSoltronQuantity())
          .fuelDetectedPilotQuantity(fuelEventDetail.getFuelDetectedPilotQuantity())
          .fuelDetectedSensorQuantity(fuelEventDetail.getFuelDetectedSensorQuantity())
          .fuelingStatus(fuelEventDetail.getFuelingStatus())
          .completionTimestamp(fuelEventDetail.getCompletionTimestamp())
          .build();
    }
    return null;
  }

  @Override
  public FuelEventDetail convert(FuelEventDetailDTO fuelEventDetailDTO,
      FuelEventDetail fuelEventDetail) {
    // Changes and returns the entity passed in; a null DTO leaves it unchanged.
    if (fuelEventDetailDTO != null) {
      fuelEventDetail.setSiteCode(fuelEventDetailDTO.getSiteCode());
      fuelEventDetail.setPumpCode(fuelEventDetailDTO.getPumpCode());
      fuelEventDetail.setFuelNodeTrackingId(fuelEventDetailDTO.getFuelNodeTrackingId());
      fuelEventDetail.setJourneyId(fuelEventDetailDTO.getJourneyId());
      fuelEventDetail.setJourneyType(fuelEventDetailDTO.getJourneyType());
      fuelEventDetail.setRecommendedFuelQuantity(fuelEventDetailDTO.getRecommendedFuelQuantity());
      fuelEventDetail
          .setRecommendedSoltronQuantity(fuelEventDetailDTO.getRecommendedSoltronQuantity());
      fuelEventDetail.setFuelDetectedPilotQuantity(fuelEventDetailDTO.getFuelDetectedPilotQuantity());
      fuelEventDetail
          .setFuelDetectedSensorQuantity(fuelEventDetailDTO.getFuelDetectedSensorQuantity());
      fuelEventDetail.setFuelingStatus(fuelEventDetailDTO.getFuelingStatus());
      fuelEventDetail.setCompletionTimestamp(fuelEventDetailDTO.getCompletionTimestamp());
    }
    return fuelEventDetail;
  }
}
