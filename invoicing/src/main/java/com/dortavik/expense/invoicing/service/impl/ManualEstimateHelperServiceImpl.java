/*
 * Thin read-only lookups that pass a list of estimate numbers straight to two repositories. One
 * returns manual estimate detail rows and the other estimate rows, each limited to rows whose
 * active flag is true.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateDetail;
import com.dortavik.expense.invoicing.repository.mysql.EstimateRepository;
import com.dortavik.expense.invoicing.repository.mysql.ManualEstimateDetailRepository;
import com.dortavik.expense.invoicing.service.ManualEstimateHelperService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManualEstimateHelperServiceImpl implements ManualEstimateHelperService {
    private static final Logger log = LoggerFactory.getLogger(ManualEstimateHelperServiceImpl.class);

    @Autowired
    private ManualEstimateDetailRepository manualEstimateDetailRepository;

    @Autowired
    private EstimateRepository estimateRepository;

    /**
     * Order, and how numbers without an active row are handled, follow the repository query; such
     * numbers contribute no rows.
     */
    @Override
    public List<ManualEstimateDetail> getManualDetailsByEstimateNumber(List<String> estimateNumbers) {
        return manualEstimateDetailRepository.findByEstimateNumberInAndIsActiveIsTrue(estimateNumbers);
    }

    /**
     * Same active-only filter applied to the estimate table; no condition on estimate type or
     * manual origin is added here.
     */
    @Override
    public List<Estimate> getManualEstimateByEstimateNumber(List<String> estimateNumbers) {
        return estimateRepository.findByEstimateNumberInAndIsActiveIsTrue(estimateNumbers);
    }
}
