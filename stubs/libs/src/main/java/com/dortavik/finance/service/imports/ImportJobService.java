// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.imports;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.repository.mongo.ImportTemplateRepository;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.finance.utils.TimeUUID;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Imports delimited files through the {@link ImportHandler} registered for their type, on the
 * caller's thread. The uploaded file and the error log are stored in S3 (bucket of setting
 * {@code finance.aws.bucket}); each import is recorded as an {@link ImportLog} in Mongo.
 *
 * <p>The {@link ImportTemplate} of a type is the one stored in Mongo for that type or, when none is
 * stored, the classpath resource {@code import-templates/<IMPORT_TYPE>.json} shipped by the service
 * that registers the handler, holding the template as plain JSON, e.g.
 * {@code {"type":"EXPENSE_PAYMENT_TDS","columns":[{"name":"Document Number","required":true},
 * {"name":"TDS Amount","required":true}]}} ({@code type} may be left out; {@code required} defaults
 * to false). The column names, in order, are the header line of the sample file.
 */
@Slf4j
@Service
public class ImportJobService {

  private static final String TEMPLATE_RESOURCE = "import-templates/%s.json";

  private final ImportHandlerRegistry importHandlerRegistry;

  private final ImportTemplateRepository importTemplateRepository;

  private final IS3Service s3Service;

  private final MongoTemplate mongoTemplate;

  private final ObjectMapper objectMapper;

  private final String bucket;

  public ImportJobService(ImportHandlerRegistry importHandlerRegistry,
      ImportTemplateRepository importTemplateRepository, IS3Service s3Service,
      MongoTemplate mongoTemplate, ObjectMapper objectMapper,
      @Value("${finance.aws.bucket:expense}") String bucket) {
    this.importHandlerRegistry = importHandlerRegistry;
    this.importTemplateRepository = importTemplateRepository;
    this.s3Service = s3Service;
    this.mongoTemplate = mongoTemplate;
    this.objectMapper = objectMapper;
    this.bucket = bucket;
  }

  /**
   * Stores the file, then runs the handler: {@code preProcess} over the parsed rows, then
   * {@code handleRow} for each freshly parsed row (a row that throws goes to the error log and the
   * next row goes on), then {@code postProcess}. A failing preProcess or postProcess fails the whole
   * import (the error goes to the error log). Returns the saved {@link ImportLog}.
   */
  public ImportLog executeImport(MultipartFile file, ImportType importType, String additionalParam) {
    ImportHandler handler = importHandlerRegistry.getHandler(importType);
    if (handler == null) {
      throw new FinanceException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No import handler for " + importType);
    }
    ImportTemplate template = getTemplate(importType);
    byte[] content;
    try {
      content = file.getBytes();
    } catch (IOException e) {
      throw new FinanceException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Cannot read the uploaded file");
    }
    String fileName = StringUtils.isBlank(file.getOriginalFilename()) ? "import.csv"
        : file.getOriginalFilename();
    String folder = "imports/" + importType.name() + "/" + TimeUUID.createUUID() + "/";

    ImportLog importLog = new ImportLog();
    importLog.setImportType(importType);
    importLog.setAdditionalParam(additionalParam);
    importLog.setFileName(fileName);
    importLog.setCreatedBy(UserContext.current().getUsername());
    importLog.setCreatedTimestamp(System.currentTimeMillis());
    importLog.setImportedFileS3Key(folder + fileName);
    importLog.setImportedFileS3Url(store(folder + fileName, content));

    ErrorLogWriter errorLogWriter = new ErrorLogWriter();
    boolean fileFailed = false;
    try {
      handler.preProcess(parse(content), errorLogWriter, additionalParam);
    } catch (Exception e) {
      log.error("Pre-processing of {} import {} failed", importType, fileName, e);
      errorLogWriter.writeToLog(null, "Pre-processing failed: " + message(e));
      fileFailed = true;
    }
    int total = 0;
    int failed = 0;
    DelimitedFileParser.RowIterator rows = parse(content);
    while (rows.hasNext()) {
      Row row = rows.next();
      total++;
      if (fileFailed) {
        failed++;
        continue;
      }
      try {
        handler.handleRow(row, template, additionalParam);
      } catch (Exception e) {
        log.warn("Row at line {} of {} import {} failed: {}", row.getLineNo(), importType,
            fileName, message(e));
        errorLogWriter.writeToLog(row, message(e));
        failed++;
      }
    }
    importLog.setTotalRows(total);
    importLog.setFailedRows(failed);
    importLog.setSuccessRows(total - failed);
    if (!fileFailed) {
      try {
        handler.postProcess(importLog);
      } catch (Exception e) {
        log.error("Post-processing of {} import {} failed", importType, fileName, e);
        errorLogWriter.writeToLog(null, "Post-processing failed: " + message(e));
        fileFailed = true;
      }
    }
    if (fileFailed || (failed > 0 && failed == total)) {
      importLog.setStatus(ImportStatus.FAILED);
    } else {
      importLog.setStatus(failed > 0 ? ImportStatus.PARTIAL_SUCCESS : ImportStatus.SUCCESS);
    }
    if (errorLogWriter.getErrorCount() > 0) {
      importLog.setErrorLogS3Key(folder + "errors.csv");
      store(importLog.getErrorLogS3Key(), errorLogWriter.toBytes());
    }
    mongoTemplate.save(importLog);
    return importLog;
  }

  /** A CSV file holding the header line of the type's template. */
  public ResponseEntity<byte[]> getSample(ImportType importType) {
    StringBuilder header = new StringBuilder();
    for (ImportTemplate.ImportColumn column : getTemplate(importType).getColumns()) {
      header.append(header.length() == 0 ? "" : ",").append(StringUtils.escapeCsv(column.getName()));
    }
    header.append('\n');
    return attachment(header.toString().getBytes(StandardCharsets.UTF_8),
        importType.name() + ".csv");
  }

  /**
   * The import logs of the given types, newest first, optionally only those with the given
   * additional parameter and those created between {@code from} and {@code to} (epoch millis).
   * {@code page} counts from 0.
   */
  public PaginatedResponse<ImportLog> getImportLogs(List<ImportType> importTypes,
      String additionalParam, Long from, Long to, int page, int size) {
    Query query = new Query(Criteria.where("importType").in(importTypes));
    if (StringUtils.isNotBlank(additionalParam)) {
      query.addCriteria(Criteria.where("additionalParam").is(additionalParam));
    }
    if (from != null || to != null) {
      Criteria created = Criteria.where("createdTimestamp");
      if (from != null) {
        created.gte(from);
      }
      if (to != null) {
        created.lte(to);
      }
      query.addCriteria(created);
    }
    long total = mongoTemplate.count(query, ImportLog.class);
    query.with(Sort.by(Sort.Direction.DESC, "createdTimestamp"))
        .skip((long) page * size).limit(size);
    return new PaginatedResponse<>(mongoTemplate.find(query, ImportLog.class), total, page, size);
  }

  /** A file stored by an import (the imported file or its error log), by its key. */
  public ResponseEntity<byte[]> getImportLogFile(String key) {
    S3Object s3Object;
    try {
      s3Object = s3Service.viewDocumentFromS3(bucket, key);
    } catch (AmazonS3Exception e) {
      throw new FinanceException(ResponseStatus.NOT_FOUND.getErrorCode(), "No file " + key);
    }
    try {
      byte[] content = StreamUtils.copyToByteArray(s3Object.getObjectContent());
      return attachment(content, key.substring(key.lastIndexOf('/') + 1));
    } catch (IOException e) {
      throw new FinanceException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Cannot read file " + key);
    } finally {
      s3Service.close(s3Object);
    }
  }

  private ImportTemplate getTemplate(ImportType importType) {
    ImportTemplate template = importTemplateRepository.findByType(importType);
    if (template != null) {
      return template;
    }
    ClassPathResource resource =
        new ClassPathResource(String.format(TEMPLATE_RESOURCE, importType.name()));
    if (!resource.exists()) {
      throw new FinanceException(ResponseStatus.NOT_FOUND.getErrorCode(),
          "No import template for " + importType);
    }
    try (InputStream in = resource.getInputStream()) {
      template = objectMapper.readValue(in, ImportTemplate.class);
    } catch (IOException e) {
      throw new FinanceException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Unreadable import template for " + importType + ": " + e.getMessage());
    }
    if (template.getType() == null) {
      template.setType(importType);
    }
    return template;
  }

  private String store(String key, byte[] content) {
    try {
      return s3Service.uploadFile(bucket, new ByteArrayInputStream(content), key).toString();
    } catch (FileNotFoundException e) {
      throw new FinanceException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Cannot store " + key);
    }
  }

  private static DelimitedFileParser.RowIterator parse(byte[] content) {
    try {
      return new DelimitedFileParser(new ByteArrayInputStream(content), ',').parse();
    } catch (IOException e) {
      throw new FinanceException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Cannot parse the file: " + e.getMessage());
    }
  }

  private static String message(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
  }

  private static ResponseEntity<byte[]> attachment(byte[] content, String fileName) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
    headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
    headers.setContentLength(content.length);
    return new ResponseEntity<>(content, headers, HttpStatus.OK);
  }
}
