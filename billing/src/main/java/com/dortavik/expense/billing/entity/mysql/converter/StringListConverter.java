/*
 * Maps a list of strings to one JSON text column and back for JPA. Null and empty lists are both
 * written as SQL NULL, because CollectionUtils.isEmpty is also true for null.
 */
package com.dortavik.expense.billing.entity.mysql.converter;

import com.dortavik.compass.vendorcontractapi.exceptions.VendorContractException;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Converter
public class StringListConverter implements AttributeConverter<List<String>, String> {
    private static final Logger log = LoggerFactory.getLogger(StringListConverter.class);

    @Override
    public String convertToDatabaseColumn(List<String> dtos) {
        if (!CollectionUtils.isEmpty(dtos)) {
            return CommonUtils.convertToJsonString(dtos);
        }
        return null;
    }

    @Override
    public List<String> convertToEntityAttribute(String value) {

        List<String> dtos = new ArrayList<>();
        // The empty list is passed in with the value, and the parsed result replaces it. Any
        // exception is logged with the raw text and rethrown as a VendorContractException that
        // carries only a fixed message.
        try {
            dtos = CommonUtils.convertFromJsonString(value, dtos);
        } catch (Exception e) {
            log.error("Unable to parse routeDTOs {}. Error - {}", value, e);
            throw new VendorContractException("Unable to parse routeDTOs");
        }


        return dtos;
    }

}
