/*
 * Reads and creates ConsignmentDetails rows keyed by cnote. getExistingConsignmentOrNew returns
 * the stored row for a cnote; when there is none, it saves and returns a new one that holds only
 * the cnote.
 */
package com.dortavik.expense.billing.service.partner.impl;

import static java.util.Optional.ofNullable;

import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.repository.mysql.partner.ConsignmentDetailsRepository;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailHelperService;

import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class ConsignmentDetailHelperServiceImpl implements ConsignmentDetailHelperService {

  private final ConsignmentDetailsRepository consignmentDetailsRepository;

  @Override
  public List<ConsignmentDetails> getConsignments(Collection<Long> cnDetailId) {
    // Ids with no matching row are left out, so the list can be shorter than the input.
    return consignmentDetailsRepository.findAllById(cnDetailId);
  }

  @Transactional
  @Override
  public ConsignmentDetails getNew(String cnote) {
    // Only the cnote is set; every other field stays as a new ConsignmentDetails has it.
    ConsignmentDetails consignmentDetails = new ConsignmentDetails();
    consignmentDetails.setCnote(cnote);
    consignmentDetailsRepository.save(consignmentDetails);
    return consignmentDetails;
  }

  @Override
  @Transactional
  public ConsignmentDetails getExistingConsignmentOrNew(String cnote) {
    // getNew runs only when findByCnote returns null, so an existing row is never replaced.
    return ofNullable(consignmentDetailsRepository.findByCnote(cnote))
        .orElseGet(() -> getNew(cnote));
  }
}
