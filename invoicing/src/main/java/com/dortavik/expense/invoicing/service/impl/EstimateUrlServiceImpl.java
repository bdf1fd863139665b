/*
 * Turns estimate and note data into CSV annexures and stores them in the finance S3 bucket. It
 * records the resulting annexure and PDF URLs in one active EstimateUrl row per estimate number
 * and type. Annexure generation picks a header by expense type, hands row building to
 * RentManpowerAnnexureService, uploads the UTF-8 bytes under an estimate/<number>/ key, and for
 * estimates upserts the URL row. Downloads rebuild the S3 keys from estimate numbers using the
 * same naming pattern as uploads, stream each object into a zip file under /tmp, and return the
 * zip bytes. Mail attachments instead parse bucket and key out of the stored URLs and load each
 * object fully into memory.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.EstimateUrlRepository;
import com.dortavik.expense.invoicing.service.EstimateUrlService;
import com.dortavik.expense.invoicing.service.lock.LockingService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.notification.common.dto.AttachmentDto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EstimateUrlServiceImpl implements EstimateUrlService {

    /**
     * Bucket for every upload and every download read; mail attachments take their bucket from the
     * stored URL instead, so the two paths agree only while stored URLs point here.
     */
    @Value("${finance.aws.bucket}")
    private String FINANCE_BUCKET;
    @Autowired
    private IS3Service s3Service;

    @Autowired
    private EstimateUrlRepository estimateUrlRepository;

    private final String LOCK_URL = "URL_LOCK";

    @Autowired
    private LockingService lockingService;

    //rent csv generation
    private static final String RENT_HEADER =
            "Rent Date,OU Name,OU Code,Monthly Rental,Total Other Adjustments,Pre-Tax Amount";
    /**
     * Note headers keep the date, OU and Pre-Tax Amount columns but replace the cost breakdown
     * with change-tracking columns (change time, component, old/new value, difference, transaction
     * type).
     */
    private static final String RENT_NOTE_HEADER =
            "Rent Date,OU Name,OU Code,Pre-Tax Amount,Change Date/Time,Change Component,Old Value,New Value,"
            + "Amount Difference,Transaction Type";

    //manpower csv
    private static final String COMMON_MANPOWER_HEADER =
            "Date,OU Name,OU Code,Labour Cost,Total Other Adjustments,Pre-Tax Amount";
    private static final String COMMON_MANPOWER_NOTE_HEADER =
            "Date,OU Name,OU Code,Pre-Tax Amount,Change Date/Time,Change Component,Old Value,New Value,"
            + "Amount Difference,Transaction Type";

    @Override
    public EstimateUrl save(final EstimateUrl estimateUrl) {
        return estimateUrlRepository.save(estimateUrl);
    }

    /**
     * Builds the CSV for an estimate, uploads it and records its URL; expense types without a
     * header mapping end quietly with a log line and no upload or row change.
     */
    @Override
    public void generateAnnexure(final Estimate estimate, final EstimateType estimateType,
                                 final List<InvoicingComponentDTO> components) {
        String annexureCsv = null;
        // Rent types and manpower types differ only in the header passed, so adding an expense
        // type means adding a case here and in generateNoteAnnexure.
        switch (estimate.getExpenseType()) {
            case OFFICE_RENT:
            case RESIDENTIAL_RENT:
            case EQUIPMENT_RENT:
            case PARKING_RENT:
            case MAINTENANCE_RENT:
                annexureCsv = RentManpowerAnnexureService.getAnnexureCsv(estimate, components, RENT_HEADER);
                break;
            case SECURITY:
            case HOUSEKEEPING:
            case FAUJI:
                annexureCsv = RentManpowerAnnexureService.getAnnexureCsv(estimate, components, COMMON_MANPOWER_HEADER);
                break;
            default:
                annexureCsv = null;
                break;
        }

        // Unlike the note path, a missing CSV is not an error here; the caller gets no signal
        // beyond the log.
        if (annexureCsv == null) {
            log.info("Could not generate annexure csv for estimate {}", estimate.getEstimateNumber());
            return;
        }
        String annexureUrl = uploadAnnexure(estimate.getEstimateNumber(), annexureCsv);
        // pdfUrl is null so upsertUrlEntry leaves any stored PDF URL untouched and only sets the
        // annexure URL.
        upsertUrlEntry(estimate.getId(), estimate.getEstimateNumber(), estimateType, annexureUrl, null);
    }

    /**
     * Note variant: an unsupported expense type throws instead of returning, and the uploaded URL
     * is returned without writing an EstimateUrl row, so recording it is left to the caller.
     */
    @Override
    public String generateNoteAnnexure(Note note, Estimate estimate,
                                                 List<InvoicingComponentDTO> componentDTOs,
                                                 List<ComponentChangeDetailDTO> componentChangeDetailDTOs,
                                                EstimateType estimateType) {
        String annexureCsv = null;
        switch (note.getExpenseType()) {
            case OFFICE_RENT:
            case RESIDENTIAL_RENT:
            case EQUIPMENT_RENT:
            case PARKING_RENT:
            case MAINTENANCE_RENT:
                annexureCsv = RentManpowerAnnexureService.getNoteAnnexureCsv(note, estimate, componentDTOs,
                        componentChangeDetailDTOs, RENT_NOTE_HEADER);
                break;
            case SECURITY:
            case HOUSEKEEPING:
            case FAUJI:
                annexureCsv = RentManpowerAnnexureService.getNoteAnnexureCsv(note, estimate, componentDTOs,
                        componentChangeDetailDTOs, COMMON_MANPOWER_NOTE_HEADER);
                break;
            default:
                annexureCsv = null;
                break;
        }

        if (annexureCsv == null) {
            log.info("Could not generate annexure csv for note {}", note.getNoteNumber());
            throw new ExpenseInvoicingException("Annexure generation failed for Note[" + note.getNoteNumber() + "]");
        }
        // The note number goes through the estimate key pattern, so a note annexure lands at
        // estimate/<noteNumber>/ANNEXURE-<noteNumber>.csv, which is also the key download rebuilds
        // for ANNEXURE.
        return uploadAnnexure(note.getNoteNumber(), annexureCsv);
    }

    /**
     * Returns one zip holding the requested document kind for every estimate number that has an
     * active row with a non-empty URL of that kind; numbers without one are skipped silently.
     */
    @Override
    public byte[] download(final DocumentType documentType, final List<String> estimateNumbers,
                           final EstimateType estimateType) {
        List<EstimateUrl> estimateUrls = estimateUrlRepository
                                                       .findByEstimateNumberInAndEstimateTypeAndIsActiveIsTrue(
                                                               estimateNumbers, estimateType);

        // Collectors.toMap throws IllegalStateException if two active rows share an estimate
        // number, so the one-active-row-per-number-and-type rule kept by upsertUrlEntry matters
        // here.
        Map<String, EstimateUrl> estimateUrlMap = estimateUrls.stream().collect(Collectors.toMap(EstimateUrl::getEstimateNumber,
                                                                    Function.identity()));

        Map<String, String> fileNameToKey = new HashMap<>(0);
        // Iterating the requested list, not the rows, keeps only numbers that were asked for; a
        // number repeated in the request maps to the same zip entry and is stored once.
        estimateNumbers.stream().filter(estimateUrlMap::containsKey).forEach((estimateNumber) -> {
            EstimateUrl estimateUrl = estimateUrlMap.get(estimateNumber);
            if (DocumentType.ANNEXURE.equals(documentType) && StringUtils.isNotEmpty(estimateUrl.getAnnexureUrl())) {
                // Entry name and key are built from the number, not read from the stored URL; for
                // "E1" this gives entry ANNEXURE-E1.csv and key estimate/E1/ANNEXURE-E1.csv.
                fileNameToKey.put(String.format("ANNEXURE-%s.csv", estimateNumber), getAnnexureFileName(estimateNumber));

            } else if (DocumentType.PDF.equals(documentType) && StringUtils.isNotEmpty(estimateUrl.getPdfUrl())) {
                // For type NOTE and number "N1" the entry is NOTE-N1.pdf with key
                // note/N1/NOTE-N1.pdf; for any other type and "E1" it is ESTIMATE-E1.pdf with key
                // estimate/E1/ESTIMATE-E1.pdf.
                fileNameToKey.put(String.format("%s-%s.pdf",
                        EstimateType.NOTE.equals(estimateType) ? estimateType.name() : "ESTIMATE", estimateNumber),
                        getPdfFileName(estimateNumber, estimateType));
            }
        });

        // Reached when no requested number has a usable URL of the asked kind, including an empty
        // request list.
        if (MapUtils.isEmpty(fileNameToKey)) {
            throw new ExpenseInvoicingException("No files to download.");
        }

        return getZippedExport(fileNameToKey);
    }

    /**
     * Returns the CSV first, then the PDF, each named after the estimate number; with no active
     * row the list is empty rather than an error.
     */
    @Override
    public List<AttachmentDto> getMailAttachments(final String estimateNumber, final EstimateType estimateType) {
        EstimateUrl estimateUrl = estimateUrlRepository
                                          .findByEstimateNumberAndEstimateTypeAndIsActiveIsTrue(estimateNumber, estimateType);

        if (estimateUrl == null) {
            return new ArrayList<>();
        }

        List<AttachmentDto> attachmentDtos = new ArrayList<>(0);
        if(StringUtils.isNotEmpty(estimateUrl.getAnnexureUrl())) {
            attachmentDtos.add(buildAttachmentDto(estimateUrl
                                                                             .getAnnexureUrl(),
                    estimateUrl.getEstimateNumber().concat(".csv"), "application/csv"));
        }

        if(StringUtils.isNotEmpty(estimateUrl.getPdfUrl())) {
            attachmentDtos.add(buildAttachmentDto(estimateUrl
                                                                             .getPdfUrl(),
                    estimateUrl.getEstimateNumber().concat(".pdf"), "application/pdf"));
        }

        return attachmentDtos;
    }

    /**
     * Downloads the whole object into the DTO's byte array, so attachment size is bounded only by
     * available memory.
     */
    private AttachmentDto buildAttachmentDto(final String url, final String fileName, final String contentType) {
        AttachmentDto attachmentDto = new AttachmentDto();

        // Bucket and key come from parsing the stored URL, not from FINANCE_BUCKET.
        Pair<String, String> bucketKeyPair = CommonUtils.getDocumentBucketAndKey(url);

        S3Object s3Object = s3Service.viewDocumentFromS3(bucketKeyPair.getFirst(), bucketKeyPair.getSecond());

        try {
            // A read failure is logged and rethrown as ExpenseInvoicingException, so one bad
            // object fails the whole attachment list.
            attachmentDto.setData(IOUtils.toByteArray(s3Object.getObjectContent()));
            attachmentDto.setName(fileName);
            attachmentDto.setType(contentType);
        } catch (IOException e) {
            log.error("Could not generate attachment from url {}. Error - {}", url, e);
            throw new ExpenseInvoicingException("Could not generate attachment");
        }
        return attachmentDto;
    }

    /**
     * Writes the zip to a temporary file, reads it back into memory, then deletes the file; a
     * failed delete is only logged.
     */
    private byte[] getZippedExport(final Map<String, String> fileNameVsS3Key) {
        byte[] bytes;

        // getZippedExportFile returns the path even when closing the zip streams failed, so this
        // empty check only catches a missing path.
        String zippedExportFile = getZippedExportFile(fileNameVsS3Key);
        if (StringUtils.isEmpty(zippedExportFile)) {
            throw new ExpenseInvoicingException("Error in creating zipped export file.");
        }

        File inputFile = new File(zippedExportFile);
        try {
            InputStream inputStream = new FileInputStream(inputFile);
            bytes = IOUtils.toByteArray(inputStream);
            inputStream.close();
            // The delete runs only after the bytes are read and the stream closed; on a read
            // exception it is skipped.
            deleteTempFile(inputFile, zippedExportFile);
        } catch (FileNotFoundException fe) {
            log.error("File {} not found.", zippedExportFile);
            throw new ExpenseInvoicingException("File " + zippedExportFile + " not found.");
        } catch (IOException e) {
            throw new ExpenseInvoicingException("Error in creating byte array.");
        }
        return bytes;
    }

    /**
     * Writes one zip entry per map key, named by the key and filled from the S3 object at the
     * mapped key in FINANCE_BUCKET, and returns the zip's path.
     */
    private String getZippedExportFile(final Map<String, String> fileNameVsS3Key) {
        // Epoch millis plus a random UUID keeps concurrent downloads from writing the same file.
        String randomFileName = "/tmp/" + DateTime.now().getMillis() + "-" + UUID.randomUUID() + ".zip";
        File outputFile = new File(randomFileName);
        log.info("Generated file with random name {} for zipping", randomFileName);

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException fe) {
            log.error("Output file not found while zipping, error {}",
                    org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(fe));
            throw new ExpenseInvoicingException("Output File not found while zipping, Error : " + fe);
        }
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

        // The map is a HashMap, so entry order inside the zip follows its iteration order, not the
        // order of the requested numbers.
        for (String filename : fileNameVsS3Key.keySet()) {
            log.info("Fetching files from s3 for {}", fileNameVsS3Key.get(filename));
            S3Object s3Object = null;
            String path = fileNameVsS3Key.get(filename);
            try {
                // Any fetch exception is only logged here; the null check below turns it into the
                // "File [...] not found" error naming the zip entry.
                s3Object = s3Service.viewDocumentFromS3(FINANCE_BUCKET, fileNameVsS3Key.get(filename));
            } catch (Exception e) {
                log.error("File not found in S3 bucket with the given path : {}", path);
            }

            if (s3Object == null || s3Object.getObjectContent() == null) {
                throw new ExpenseInvoicingException(String.format("File [%s] not found", filename));
            }

            // Copies in 1 MiB chunks (1048576 = 1024 * 1024) so large objects are streamed rather
            // than held whole in memory.
            byte[] buffer = new byte[1048576];
            int realLength;
            try {
                BufferedInputStream in =
                        new BufferedInputStream(s3Object.getObjectContent(), 1048576);
                // The entry must be opened before writing bytes and closed after, or the data
                // would belong to the previous entry.
                zipOutputStream.putNextEntry(new ZipEntry(filename));

                while ((realLength = in.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, realLength);
                }

                in.close();
                zipOutputStream.flush();
                zipOutputStream.closeEntry();
            } catch (IOException e) {
                log.error("Error in getting stream from s3 object for fileName {}", filename);
                throw new ExpenseInvoicingException("Error in getting stream from s3 object for file " + filename);
            } finally {
                // Runs on success and on failure so each S3 object is released before the next is
                // fetched.
                s3Service.close(s3Object);
            }
        }

        // Closing the ZipOutputStream writes the zip's central directory; close errors are logged
        // and the path is still returned.
        try {
            zipOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            log.error("Error in producing zip file: {} ", org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(e));
        }
        return randomFileName;
    }

    private void deleteTempFile(final File tempInputFile,
                                       final String fileName) {
        if (!tempInputFile.delete()) {
            log.error("Failed to delete temporary file {}", fileName);
        }
    }

    /**
     * Creates or updates the single active row for number and type; only non-empty URLs overwrite,
     * so a call that sets one URL keeps the other.
     */
    @Override
    public void upsertUrlEntry(final Long estimateId, final String estimateNumber, final EstimateType estimateType,
                               final String annexureUrl, final String pdfUrl) {
        try {
            EstimateUrl estimateUrl = estimateUrlRepository
                    .findByEstimateNumberAndEstimateTypeAndIsActiveIsTrue(estimateNumber, estimateType);

            // New rows get id, number and type only here; for an existing row estimateId is not
            // updated even if the argument differs.
            if (estimateUrl == null) {
                estimateUrl = new EstimateUrl();
                estimateUrl.setEstimateId(estimateId);
                estimateUrl.setEstimateNumber(estimateNumber);
                estimateUrl.setEstimateType(estimateType);
            }

            // StringUtils.isNotEmpty treats null and "" alike, so neither can clear a stored URL.
            if (StringUtils.isNotEmpty(annexureUrl)) {
                estimateUrl.setAnnexureUrl(annexureUrl);
            }

            if (StringUtils.isNotEmpty(pdfUrl)) {
                estimateUrl.setPdfUrl(pdfUrl);
            }
            estimateUrlRepository.save(estimateUrl);
        } catch (Exception e) {
            // Any failure, including from the lookup, is logged with its stack trace and rethrown
            // as ExpenseInvoicingException naming the estimate number.
            log.error("Exception occurred while creating URL entry for {} : {}", estimateNumber,
                    org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseInvoicingException("Exception occurred while creating URL entry for " + estimateNumber);
        }
    }

    /**
     * Uploads under key estimate/<number>/ANNEXURE-<number>.csv and returns the S3 URL string;
     * getAnnexureFileName rebuilds the same key and must stay in step.
     */
    private String uploadAnnexure(final String estimateNumber, final String annexureCsv) {
        byte[] csvBytes = annexureCsv.getBytes(StandardCharsets.UTF_8);

        String filename = String.format("ANNEXURE-%s.csv", estimateNumber);
        String uploadPath = String.format("%s/%s/", "estimate", estimateNumber);

        return uploadFile(filename, uploadPath, csvBytes);
    }

    /**
     * Mirrors the key built by uploadAnnexure; for "E1" it returns estimate/E1/ANNEXURE-E1.csv.
     */
    private String getAnnexureFileName(final String estimateNumber) {
        String filename = String.format("ANNEXURE-%s.csv", estimateNumber);
        String uploadPath = String.format("%s/%s/", "estimate", estimateNumber);
        return uploadPath.concat(filename);
    }

    /**
     * NOTE documents use the note/ prefix and NOTE- file prefix; every other EstimateType maps to
     * estimate/ and ESTIMATE-.
     */
    private String getPdfFileName(final String estimateNumber, final EstimateType estimateType) {
        String filename = String.format("%s-%s.pdf", EstimateType.NOTE.equals(estimateType) ? estimateType.name() :
                "ESTIMATE", estimateNumber);
        String uploadPath = String.format("%s/%s/", EstimateType.NOTE.equals(estimateType) ? "note" :
                "estimate", estimateNumber);
        return uploadPath.concat(filename);
    }

    /**
     * Uploads the bytes to FINANCE_BUCKET at uploadPath + fileName and returns the URL string;
     * null content, empty name, upload failure or a null URL each throw.
     */
    private String uploadFile(final String fileName, final String uploadPath, final byte[] byteArr) {
        if (byteArr == null) {
            throw new ExpenseInvoicingException("No content for file");
        }
        if (StringUtils.isEmpty(fileName)) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Attachment FileName cannot be null/empty");
        }
        InputStream inputStream;
        try {
            inputStream = new ByteArrayInputStream(byteArr);
        } catch (Exception ex) {
            throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Multipart file IO error");
        }

        // uploadPath is expected to end with "/" as built by the callers, since the two are joined
        // directly.
        String keyName = uploadPath.concat(fileName);
        URL fileUrl;
        try {
            fileUrl = s3Service.uploadFile(FINANCE_BUCKET, inputStream, keyName);
        } catch (FileNotFoundException e) {
            log.error("Error in uploading file, key {}, error: {}", keyName,
                    org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseInvoicingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
                    "S3 Upload Failed");
        }

        // A null URL from the upload is treated as a failed upload, not stored.
        if (fileUrl == null) {
            log.error("Failed to get uploaded url from S3 for file {}", keyName);
            throw new ExpenseInvoicingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
                    "S3 Upload Failed : File Url is null.");
        }

        return fileUrl.toString();
    }
}
