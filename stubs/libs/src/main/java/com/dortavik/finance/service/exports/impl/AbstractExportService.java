// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.exports.impl;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.request.SendEmailRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Runs an export: writes the CSV file (the header line, then one line per element), stores it in
 * S3 (bucket of setting {@code finance.aws.bucket}) and e-mails it to the job's recipients through
 * the notification service (base URL setting {@code notification.url}), recording the job in Mongo.
 */
@Slf4j
public abstract class AbstractExportService implements ExportService {

  private static final String EMAIL_PATH = "/api/v1/email/send";

  private final RestTemplate restTemplate = new RestTemplate();

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private IS3Service s3Service;

  @Value("${finance.aws.bucket:expense}")
  private String bucket;

  @Value("${notification.url}")
  private String notificationUrl;

  public void executeExport(List<?> rows, ExportJob exportJob) {
    if (exportJob.getCreatedTimestamp() == null) {
      exportJob.setCreatedTimestamp(System.currentTimeMillis());
    }
    mongoTemplate.save(exportJob);
    String fileName = "export-" + exportJob.getId() + ".csv";
    try {
      StringBuilder csv = new StringBuilder(addHeaderLine()).append('\n');
      for (Object row : rows) {
        csv.append(handleRow(row, null, Collections.emptyMap())).append('\n');
      }
      byte[] content = csv.toString().getBytes(StandardCharsets.UTF_8);
      String key = "exports/" + fileName;
      s3Service.uploadFile(bucket, new ByteArrayInputStream(content), key);
      exportJob.setFileS3Key(key);
      send(exportJob, fileName, content, rows.size());
      exportJob.setStatus(ExportStatus.COMPLETED);
    } catch (Exception e) {
      log.error("Export {} for {} failed", exportJob.getId(), exportJob.getRecipients(), e);
      exportJob.setStatus(ExportStatus.FAILED);
      exportJob.setError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }
    mongoTemplate.save(exportJob);
  }

  private void send(ExportJob exportJob, String fileName, byte[] content, int rowCount) {
    AttachmentDto attachment = new AttachmentDto();
    attachment.setName(fileName);
    attachment.setType("text/csv");
    attachment.setData(content);
    SendEmailRequest request = new SendEmailRequest();
    request.setTo(Arrays.stream(exportJob.getRecipients().split(",")).map(String::trim)
        .filter(recipient -> !recipient.isEmpty()).collect(Collectors.toList()));
    request.setSubject("Your export " + fileName);
    request.setBody("The export you asked for is attached (" + rowCount + " rows).");
    request.setAttachmentList(Collections.singletonList(attachment));
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set("X-User-Agent", "finance-export");
    restTemplate.postForEntity(notificationUrl + EMAIL_PATH, new HttpEntity<>(request, headers),
        String.class);
  }
}
