/*
 * Stores and reads daily attendance or cargo figures per vendor and OU, and keeps uploaded
 * attendance sheet files that each cover a range of day ids. Timestamps are turned into day ids
 * with DurationUtils.getDaysLocalEpoch, and month boundaries are worked out in the IST zone. For
 * the FAUJI expense type, queries ignore the manpower charge type; other expense types also filter
 * by it. Sheet uploads store the file through ExpenseFileDetailService in a fixed bucket path,
 * then link it to an AttendanceSheet row. Downloads fetch each linked file, zip them into a
 * temporary file and return its bytes.
 */
package com.dortavik.expense.billing.service.fauji.impl;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetExcelDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetUploadDTO;
import com.dortavik.expense.billing.entity.mysql.ExpenseFileDetail;
import com.dortavik.expense.billing.entity.mysql.fauji.Attendance;
import com.dortavik.expense.billing.entity.mysql.fauji.AttendanceSheet;
import com.dortavik.expense.billing.enums.ExpenseFileType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.fauji.AttendanceRepository;
import com.dortavik.expense.billing.repository.mysql.fauji.FaujiAttendanceSheetRepository;
import com.dortavik.expense.billing.service.ExpenseFileDetailService;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.vms.enums.ExpenseType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service whose state is only its injected repositories, file service and bucket name, so
 * one instance serves all callers.
 */
@Service
public class AttendanceServiceImpl implements AttendanceService {

  private static final Logger log = LoggerFactory.getLogger(AttendanceServiceImpl.class);
  /**
   * One MiB, used both as the read buffer size and the BufferedInputStream size when copying file
   * bytes into zip entries.
   */
  private static final int BUFF_SIZE = 1024 * 1024;
  /**
   * Pattern used to parse CSV dates and to format sheet ranges in error messages and zip entry
   * names.
   */
  private static final String DATE_FORMAT = "dd-MM-yyyy";

  @Autowired
  private AttendanceRepository attendanceRepository;

  @Autowired
  private FaujiAttendanceSheetRepository faujiAttendanceSheetRepository;

  @Autowired
  private ExpenseFileDetailService expenseFileDetailService;

  /**
   * Base bucket name; getFaujiBookBucket appends a fixed sub-path to it.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  /**
   * Looks up the single record for one day id and returns its value, or null when no record
   * exists; additionalParam is used as the charge type only for non-FAUJI types.
   */
  @Override
  public BigDecimal getAttendance(final String vendorCode, final String ouCode, final Integer dateId,
                                  final ExpenseType expenseType, final InputType inputType,
                                  final ManpowerChargeType additionalParam) {
    final Attendance attendance;
    if (ExpenseType.FAUJI.equals(expenseType)) {
      attendance = attendanceRepository.findByVendorCodeAndOuCodeAndDateIdAndExpenseTypeAndInputType(vendorCode,
              ouCode, dateId, expenseType, inputType);
    } else {
      attendance = attendanceRepository
              .findByVendorCodeAndOuCodeAndDateIdAndExpenseTypeAndChargeTypeAndInputType(vendorCode,
                      ouCode, dateId, expenseType, additionalParam, inputType);
    }
    return (attendance != null) ? attendance.getAttendance() : null;
  }


  /**
   * Builds one AttendanceSheetExcelDTO per calendar day of the month in attendanceDTO, filling
   * attendance where a stored record exists and leaving it null otherwise, then sets the list on
   * the same DTO and returns it.
   */
  @Override
  public AttendanceDTO getAttendance(AttendanceDTO attendanceDTO, ExpenseType expenseType,
                                     ManpowerChargeType additionalParam) {
    DateTime month = new DateTime(attendanceDTO.getMonth()).withZone(DurationConstants.IST);

    // The range runs from the first of the month to one month after the given time minus a day;
    // when the given time is the first of a month, a 30-day month gives day 1 to day 30.
    final Long startingDate = month.withDayOfMonth(1).getMillis();
    final Long endDate = month.plusMonths(1).minusDays(1).getMillis();
    final List<Attendance> attendance;
    if (ExpenseType.FAUJI.equals(expenseType)) {
      attendance =
              attendanceRepository.findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndDateIdBetween(
                      attendanceDTO.getVendorCode(), attendanceDTO.getOuCode(), ExpenseType.FAUJI,
                      attendanceDTO.getInputType(), DurationUtils.getDaysLocalEpoch(startingDate),
                      DurationUtils.getDaysLocalEpoch(endDate));
    } else {
      attendance =
              attendanceRepository
                      .findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndDateIdBetween(
                              attendanceDTO.getVendorCode(), attendanceDTO.getOuCode(), expenseType,
                              attendanceDTO.getInputType(), additionalParam,
                              DurationUtils.getDaysLocalEpoch(startingDate), DurationUtils.getDaysLocalEpoch(endDate));
    }
    // Keys are day-of-month numbers: a record whose dateId equals the starting day id maps to 1,
    // the next day id to 2, and so on.
    final Map<Integer, BigDecimal> attendanceMap = new HashMap<>();
    attendance.forEach(currentAttendance -> {
      attendanceMap.put(
              currentAttendance.getDateId() - DurationUtils.getDaysLocalEpoch(startingDate).intValue() + 1,
              currentAttendance.getAttendance());
    });

    List<AttendanceSheetExcelDTO> excelDTOS = new ArrayList<>();
    // Loop bound is the month's length, so missing days still get an entry with a null attendance.
    int monthDays = month.dayOfMonth().getMaximumValue();
    for (int daysOfMonth = 1; daysOfMonth <= monthDays; daysOfMonth++) {
      // Each entry's date is midnight IST of that day, matching how convertCsvToRows stores dates.
      AttendanceSheetExcelDTO attendanceSheetExcelDTO = AttendanceSheetExcelDTO.builder()
              .attendance(attendanceMap.get(daysOfMonth))
              .date(month.withDayOfMonth(daysOfMonth).withZone(DurationConstants.IST).withMillisOfDay(0).getMillis())
              .build();
      excelDTOS.add(attendanceSheetExcelDTO);
    }
    attendanceDTO.setMonthlyAttendance(excelDTOS);
    return attendanceDTO;
  }


  /**
   * Returns all records whose day id lies between fromDate and toDate, both already day ids rather
   * than timestamps.
   */
  @Override
  public List<Attendance> getAttendance(final String vendorCode, final String ouCode, final Integer fromDate,
                                        final Integer toDate, final ExpenseType expenseType, final InputType inputType,
                                        final ManpowerChargeType additionalParam) {
    if (ExpenseType.FAUJI.equals(expenseType)) {
      return attendanceRepository.findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndDateIdBetween(vendorCode,
              ouCode, ExpenseType.FAUJI, inputType, fromDate, toDate);
    }
    return attendanceRepository.findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndDateIdBetween(
            vendorCode, ouCode, expenseType, inputType, additionalParam, fromDate, toDate);
  }

  /**
   * Finds the first sheet whose effective and expiry day ids enclose dateId; the FAUJI branch
   * ignores additionalParam.
   */
  @Override
  public AttendanceSheet getAttendanceSheet(final String vendorCode, final String ouCode, final Integer dateId,
                                            final ExpenseType expenseType, final InputType inputType,
                                            final ManpowerChargeType additionalParam) {
    if (ExpenseType.FAUJI.equals(expenseType)) {
      return faujiAttendanceSheetRepository
              .findFirstByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(
                      vendorCode,
                      ouCode, expenseType, inputType, dateId, dateId);
    }

    return faujiAttendanceSheetRepository
            .findFirstByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(
                    vendorCode,
                    ouCode, expenseType, inputType, additionalParam, dateId, dateId);
  }

  /**
   * Uploads a sheet file for the range fromDate to toDate: with no overlapping sheet a new one is
   * created; with exactly one overlapping sheet of the same range its file is replaced; any other
   * overlap is rejected with the conflicting ranges.
   */
  @Override
  public AttendanceSheet uploadAttendanceSheet(AttendanceSheetUploadDTO uploadDTO) {
    // Start of today in IST; toDate must be strictly earlier, so a range ending today is rejected.
    final Long currentTime = DateTime.now().withZone(DurationConstants.IST).withTimeAtStartOfDay().getMillis();
    if (uploadDTO.getToDate() >= currentTime) {
      throw new ExpenseBillingException("Cannot upload future attendance/cargo sheet");
    }
    // Passing toDate as the effective bound and fromDate as the expiry bound selects every sheet
    // whose range overlaps the requested one, not only those enclosing it.
    final List<AttendanceSheet> attendanceSheetList = faujiAttendanceSheetRepository
            .findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(
                    uploadDTO.getVendorCode(),
                    uploadDTO.getOuCode(), uploadDTO.getExpenseType(), uploadDTO.getInputType(),
                    uploadDTO.getManpowerChargeType(),
                    DurationUtils.getDaysLocalEpoch(uploadDTO.getToDate()),
                    DurationUtils.getDaysLocalEpoch(uploadDTO.getFromDate()));
    // The file is uploaded and its detail saved before the sheet row is built, because the sheet
    // needs the saved detail's id.
    if (CollectionUtils.isEmpty(attendanceSheetList)) {
      //no conflict previous upload, add a fresh record
      ExpenseFileDetail expenseFileDetail = expenseFileDetailService
              .upload(uploadDTO.getFile(),
                      getFaujiBookBucket());
      expenseFileDetail.setEntityIdentifier(ExpenseFileType.ATTENDANCE.name());
      expenseFileDetail.setFileType(ExpenseFileType.ATTENDANCE);
      expenseFileDetail = expenseFileDetailService.save(expenseFileDetail);
      if (expenseFileDetail == null) {
        throw new ExpenseBillingException("No file found");
      }
      AttendanceSheet attendanceSheet = AttendanceSheet.builder()
              .effectiveDate(DurationUtils.getDaysLocalEpoch(uploadDTO.getFromDate()))
              .expiryDate(DurationUtils.getDaysLocalEpoch(uploadDTO.getToDate()))
              .ouCode(uploadDTO.getOuCode()).expenseFileId(expenseFileDetail.getId())
              .expenseType(uploadDTO.getExpenseType()).chargeType(uploadDTO.getManpowerChargeType())
              .vendorCode(uploadDTO.getVendorCode()).inputType(uploadDTO.getInputType()).build();
      return faujiAttendanceSheetRepository.save(attendanceSheet);
    } else if (attendanceSheetList.size() != 1) {
      //conflict avoid merge
      List<String> effectiveExpiry = new ArrayList<>();
      // Each conflicting sheet is listed as its effective and expiry dates in DATE_FORMAT so the
      // caller can pick an existing batch.
      attendanceSheetList.forEach(attendanceSheet -> {
        String effective = DurationUtils.getStartOfDayFromDateId(attendanceSheet.getEffectiveDate())
                .toString(DateTimeFormat.forPattern(DATE_FORMAT));
        String expiry = DurationUtils.getStartOfDayFromDateId(attendanceSheet.getExpiryDate())
                .toString(DateTimeFormat.forPattern(DATE_FORMAT));
        effectiveExpiry.add(String.format(" [%s-%s] ", effective, expiry));
      });
      throw new ExpenseBillingException("Upload in existing batches :" + effectiveExpiry);
    } else {
      // Exactly one overlapping sheet was found; its range is compared with the requested range as
      // day ids.
      final AttendanceSheet attendanceSheet = attendanceSheetList.get(0);
      Integer effective = DurationUtils.getDaysLocalEpoch(uploadDTO.getFromDate());
      Integer expiry = DurationUtils.getDaysLocalEpoch(uploadDTO.getToDate());
      if (attendanceSheet.getEffectiveDate().equals(effective) && attendanceSheet.getExpiryDate().equals(expiry)) {
        // only replace attendance/ cargo file if both effective and expiry date matches
        ExpenseFileDetail expenseFileDetail = expenseFileDetailService
                .upload(uploadDTO.getFile(),
                        getFaujiBookBucket());
        expenseFileDetail.setEntityIdentifier(ExpenseFileType.ATTENDANCE.name());
        expenseFileDetail.setFileType(ExpenseFileType.ATTENDANCE);
        expenseFileDetail = expenseFileDetailService.save(expenseFileDetail);
        if (expenseFileDetail == null) {
          throw new ExpenseBillingException("No file found");
        }
        // Only the file id on the existing sheet object is changed here; the method returns it
        // without calling the sheet repository.
        attendanceSheet.setExpenseFileId(expenseFileDetail.getId());
        return attendanceSheet;
      } else {
        // Same-sheet overlap with a different range: the message names the existing range that
        // uploads must match.
        throw new ExpenseBillingException("Upload for " +
                DurationUtils.getStartOfDayFromDateId(attendanceSheet.getEffectiveDate())
                        .toString(DateTimeFormat.forPattern(DATE_FORMAT)) + " to " + DurationUtils
                .getStartOfDayFromDateId(attendanceSheet.getExpiryDate())
                .toString(DateTimeFormat.forPattern(DATE_FORMAT)));
      }
    }
  }

  /**
   * Validates a month of per-day values and merges them into stored records for the DTO's vendor,
   * OU, expense type, input type and charge type.
   */
  @Override
  public void uploadAttendance(AttendanceDTO uploadDTO) {
    DateTime month = new DateTime(uploadDTO.getMonth()).withZone(DurationConstants.IST);
    final Integer startingDate =
            DurationUtils.getDaysLocalEpoch(month.withDayOfMonth(1).getMillis());
    final Integer endDate =
            DurationUtils.getDaysLocalEpoch(month.plusMonths(1).minusDays(1).getMillis());
    final Long currentTime = DateTime.now().withZone(DurationConstants.IST).withTimeAtStartOfDay().getMillis();
    // Validation runs over every row before any repository call, so one bad row leaves stored data
    // untouched.
    uploadDTO.getMonthlyAttendance().forEach(attendanceSheetExcelDTO -> {
      // Future days are allowed only with a null value; a day from today onward that carries a
      // value is rejected.
      if (attendanceSheetExcelDTO.getDate() >= currentTime && attendanceSheetExcelDTO.getAttendance() != null) {
        throw new ExpenseBillingException("Cannot upload future attendance/cargo");
      }
      // Values must lie in the inclusive range zero to ATTENDANCE_MAX; null values skip this
      // check.
      if (attendanceSheetExcelDTO.getAttendance() != null && (
              attendanceSheetExcelDTO.getAttendance().compareTo(
                      new BigDecimal(Constants.ATTENDANCE_MAX.longValue())) > 0 ||
                      attendanceSheetExcelDTO.getAttendance().compareTo(BigDecimal.ZERO) < 0)) {
        throw new ExpenseBillingException(
                "Attendance/Cargo should be between 0 and  " + Constants.ATTENDANCE_MAX);
      }
    });

    final String vendorCode = uploadDTO.getVendorCode();
    final String ouCode = uploadDTO.getOuCode();
    final List<Attendance> attendanceList = new ArrayList<>();
    // This query always filters by charge type, whatever the expense type.
    final List<Attendance> attendances = attendanceRepository
            .findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndDateIdBetween(
                    vendorCode, ouCode, uploadDTO.getExpenseType(), uploadDTO.getInputType(),
                    uploadDTO.getChargeType(),
                    startingDate, endDate);
    // Collectors.toMap throws IllegalStateException if two stored records share a dateId.
    final Map<Integer, Attendance> map = attendances.stream().collect(
            Collectors.toMap(Attendance::getDateId, attendance -> attendance));
    // Rows are keyed by day id; rows outside the month are never read by the loop below, so they
    // are dropped.
    Map<Integer, BigDecimal> newAttendance = new HashMap<>();
    uploadDTO.getMonthlyAttendance().forEach(attendanceSheetExcelDTO -> {
      newAttendance.put(DurationUtils.getDaysLocalEpoch(attendanceSheetExcelDTO.getDate()),
              attendanceSheetExcelDTO.getAttendance());
    });
    // Walks each day id of the month: an existing record is updated only when the new value is
    // non-null, so a null never clears a stored value.
    for (int day = startingDate; day <= endDate; day++) {
      if (map.containsKey(day)) {
        Attendance attendance = map.get(day);
        if (newAttendance.get(day) != null) {
          attendance.setAttendance(newAttendance.get(day));
          attendanceList.add(attendance);
        }
      } else if (newAttendance.get(day) != null) {
        // New records get the DTO's fileKey; updated records keep their previous fileKey.
        Attendance attendance = Attendance.builder()
                .attendance(newAttendance.get(day))
                .dateId(day)
                .ouCode(ouCode)
                .fileKey(uploadDTO.getFileKey())
                .vendorCode(vendorCode)
                .chargeType(uploadDTO.getChargeType())
                .inputType(uploadDTO.getInputType())
                .expenseType(uploadDTO.getExpenseType())
                .build();
        attendanceList.add(attendance);
      }
    }
    // Only changed or new records are saved, in one saveAll call.
    attendanceRepository.saveAll(attendanceList);
  }

  /**
   * Zips every sheet file whose range overlaps fromDate to toDate and returns the zip bytes; the
   * temporary zip file is deleted afterwards.
   */
  @Override
  public byte[] downloadAttendanceSheet(AttendanceSheetUploadDTO uploadDTO) {
    // Same overlap query as uploadAttendanceSheet: effective day at or before toDate and expiry
    // day at or after fromDate.
    final List<AttendanceSheet> attendanceSheetList = faujiAttendanceSheetRepository
            .findByVendorCodeAndOuCodeAndExpenseTypeAndInputTypeAndChargeTypeAndEffectiveDateLessThanEqualAndExpiryDateGreaterThanEqual(
                    uploadDTO.getVendorCode(),
                    uploadDTO.getOuCode(), uploadDTO.getExpenseType(), uploadDTO.getInputType(),
                    uploadDTO.getManpowerChargeType(),
                    DurationUtils.getDaysLocalEpoch(uploadDTO.getToDate()),
                    DurationUtils.getDaysLocalEpoch(uploadDTO.getFromDate()));
    if (CollectionUtils.isEmpty(attendanceSheetList)) {
      throw new ExpenseBillingException("No files to download");
    }
    Map<String, byte[]> nameToContentMap = new HashMap<>();
    // Sheets whose file detail is not found are skipped, so the zip can hold fewer entries than
    // there are sheets.
    attendanceSheetList.forEach(attendanceSheet -> {
      ExpenseFileDetail expenseFileDetail = expenseFileDetailService
              .getById(attendanceSheet.getExpenseFileId());
      if (expenseFileDetail == null) {
        return;
      }
      final byte[] file = expenseFileDetailService
              .downloadFileByFileHash(expenseFileDetail.getFileHash(), getFaujiBookBucket());
      // Entry names start with the sheet's effective and expiry dates; since the map is a HashMap,
      // two sheets yielding the same name keep only the last file.
      String fileNamePrefix = DurationUtils.getStartOfDayFromDateId(attendanceSheet.getEffectiveDate())
              .toString(DateTimeFormat.forPattern(DATE_FORMAT)) +
              "-" + DurationUtils.getStartOfDayFromDateId(attendanceSheet.getExpiryDate())
              .toString(DateTimeFormat.forPattern(DATE_FORMAT));
      nameToContentMap.put(fileNamePrefix + expenseFileDetail.getFileName(), file);
    });
    // getZippedFile writes to a temporary path and returns that path.
    String zippedExportFile = getZippedFile(nameToContentMap);

    if (StringUtils.isEmpty(zippedExportFile)) {
      throw new ExpenseBillingException("Error in creating zipped export file.");
    }
    byte[] bytes;
    // The zip is read fully into memory and then removed; a failed delete is only logged.
    File inputFile = new File(zippedExportFile);
    try {
      InputStream inputStream = new FileInputStream(inputFile);
      bytes = IOUtils.toByteArray(inputStream);
      inputStream.close();
      if (!inputFile.delete()) {
        log.error("Failed to delete temporary file {}", zippedExportFile);
      }
    } catch (FileNotFoundException e) {
      log.error("File {} not found.", zippedExportFile);
      throw new ExpenseBillingException("File " + zippedExportFile + " not found.");
    } catch (IOException e) {
      throw new ExpenseBillingException("Error in creating byte array.");
    }
    return bytes;
  }

  /**
   * Returns the stored fileKey of the record for the day containing time, failing when there is no
   * record or it has no fileKey.
   */
  @Override
  public String downloadUploadedAttendanceFile(ExpenseType expenseType, String vendor, String ou,
                                               Long time, InputType inputType,
                                               ManpowerChargeType manpowerChargeType) {
    final Attendance attendance;
    if (ExpenseType.FAUJI.equals(expenseType)) {
      attendance = attendanceRepository.findByVendorCodeAndOuCodeAndDateIdAndExpenseTypeAndInputType
              (vendor, ou, DurationUtils.getDaysLocalEpoch(time), expenseType, inputType);
    } else {
      attendance = attendanceRepository
              .findByVendorCodeAndOuCodeAndDateIdAndExpenseTypeAndChargeTypeAndInputType
                      (vendor, ou, DurationUtils.getDaysLocalEpoch(time), expenseType,
                              manpowerChargeType,
                              inputType);
    }
    if (attendance == null || attendance.getFileKey() == null) {
      throw new ExpenseBillingException("No file found for download");
    }
    return attendance.getFileKey();
  }

  /**
   * Parses a comma-separated upload where column 0 is a date in DATE_FORMAT and column 1 a value,
   * returning one DTO per row dated midnight IST; when month is given, all rows must fall in that
   * IST month.
   */
  @Override
  public List<AttendanceSheetExcelDTO> convertCsvToRows(final MultipartFile file, final Long month) {
    List<AttendanceSheetExcelDTO> attendanceSheetExcelDTOS = new ArrayList<>();
    try {
      // Rows are parsed one at a time, and the first invalid row stops parsing with an error
      // naming its line number.
      DelimitedFileParser.RowIterator handlerIterator =
              new DelimitedFileParser(file.getInputStream(), ',').parse();
      while (handlerIterator.hasNext()) {
        Row row = handlerIterator.next();
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
        String attendance = row.getColumnValue(1);
        DateTime timeValue;
        BigDecimal attendanceValue;
        try {
          // Joda throws IllegalArgumentException for a bad date, and new BigDecimal throws
          // NumberFormatException for a bad number.
          timeValue = DateTime.parse(row.getColumnValue(0), formatter);
          attendanceValue = new BigDecimal(attendance);
          if (attendanceValue.compareTo(
                  new BigDecimal(Constants.ATTENDANCE_MAX.longValue())) > 0
                  || attendanceValue.compareTo(BigDecimal.ZERO) < 0) {
            // An out-of-range value reuses the number error path so the caller sees a single
            // message for both cases.
            throw new NumberFormatException();
          }
        } catch (NumberFormatException e) {
          // NumberFormatException is a subclass of IllegalArgumentException, so this catch must
          // come first or number errors would be reported as date errors.
          log.error("{}", ExceptionUtils.getFullStackTrace(e));
          throw new ExpenseBillingException(
                  "Attendance/Cargo should be b/w 0 and " + Constants.ATTENDANCE_MAX + " and valid integer at line " +
                          row.getLineNo());
        } catch (IllegalArgumentException e) {
          // Reached for date parse errors, which Joda raises as IllegalArgumentException.
          log.error("{}", ExceptionUtils.getFullStackTrace(e));
          throw new ExpenseBillingException("Date should be of format : " + DATE_FORMAT + " at line " + row.getLineNo());
        }
        attendanceSheetExcelDTOS.add(AttendanceSheetExcelDTO.builder()
                .attendance(attendanceValue).date(
                        timeValue.withZone(DurationConstants.IST).withMillisOfDay(0)
                                .getMillis()).build());
      }
    } catch (IOException e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("File could not be parsed");
    }
    // Each row's year and month in IST are compared with those of month; a row from any other
    // month fails the whole parse.
    if (month != null) {
      attendanceSheetExcelDTOS.forEach(attendanceSheetExcelDTO -> {
        DateTime dateTime = new DateTime(attendanceSheetExcelDTO.getDate()).withZone(DurationConstants.IST);
        DateTime monthDateTime = new DateTime(month).withZone(DurationConstants.IST);
        if (!(dateTime.getYearOfEra() == monthDateTime.getYearOfEra() &&
                dateTime.getMonthOfYear() == monthDateTime.getMonthOfYear())) {
          throw new ExpenseBillingException("The month is not same as input");
        }
      });
    }
    return attendanceSheetExcelDTOS;
  }

  /**
   * Returns the CSV header template that convertCsvToRows expects, encoded with the platform
   * default charset.
   */
  @Override
  public byte[] downloadAttendanceExcel() {
    return "Date(dd-MM-yyyy),Attendance".getBytes();
  }

  /**
   * Builds the storage path as the configured bucket followed by /vms/fauji-book, used for both
   * upload and download.
   */
  private String getFaujiBookBucket() {
    return new StringBuilder().append(FINANCE_BUCKET)
            .append("/").append("vms").append("/")
            .append("fauji-book").toString();
  }

  /**
   * Writes each map entry as a zip entry named by its key into a new file under /tmp and returns
   * that file's path; the caller owns and deletes the file.
   */
  private String getZippedFile(Map<String, byte[]> map) {
    // Current millis plus a random UUID keeps concurrent calls from writing to the same path.
    String randomFileName =
            "/tmp/" + DateTime.now().getMillis() + "-" + UUID.randomUUID() + ".zip";
    File outputFile = new File(randomFileName);
    log.info("Generated file with random name {} for zipping", randomFileName);
    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(outputFile);
    } catch (FileNotFoundException e) {
      log.error("Output file not found while zipping, error {}",
              ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("Output File not found while zipping, Error : " + e);
    }
    ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
    // Entry order follows HashMap key iteration, so it is not fixed.
    for (String filename : map.keySet()) {
      // Each entry is copied in chunks of at most BUFF_SIZE bytes, writing only the count that
      // read returns.
      byte data[] = new byte[BUFF_SIZE];
      InputStream contents = new ByteArrayInputStream(map.get(filename));
      try {
        BufferedInputStream in = new BufferedInputStream(contents, BUFF_SIZE);
        ZipEntry zipEntry = new ZipEntry(filename);
        zipOutputStream.putNextEntry(zipEntry);
        int realLength;
        while ((realLength = in.read(data)) != -1) {
          zipOutputStream.write(data, 0, realLength);
        }
        in.close();
        // closeEntry finishes the current entry so the next putNextEntry starts a new one.
        zipOutputStream.flush();
        zipOutputStream.closeEntry();
      } catch (IOException e) {
        log.error("Error in getting stream from s3 object for fileName {}", filename);
        throw new ExpenseBillingException(
                "Error in getting stream from s3 object for file " + filename);
      }
    }
    // The zip stream is closed first so its central directory is written before the underlying
    // file stream closes; errors here are only logged.
    try {
      zipOutputStream.close();
      fileOutputStream.close();
    } catch (IOException e) {
      log.error("Error in producing zip file: {} ", ExceptionUtils.getFullStackTrace(e));
    }
    // The path is returned even when closing failed.
    return randomFileName;
  }
}
