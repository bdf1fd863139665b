/*
 * Declares two batch lookups keyed by lists of estimate numbers: one returns ManualEstimateDetail
 * entities and the other returns Estimate entities.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.ManualEstimateDetail;

import java.util.List;

public interface ManualEstimateHelperService {
    List<ManualEstimateDetail> getManualDetailsByEstimateNumber(List<String> estimateNumbers);

    List<Estimate> getManualEstimateByEstimateNumber(List<String> estimateCodes);
}
