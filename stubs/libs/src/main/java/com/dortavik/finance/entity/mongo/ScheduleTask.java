// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A task run later by the bean named {@code handlerClass}, which reads {@code payload} from its
 * thread's {@code UserContext} attributes.
 */
@Data
@Document(collection = "scheduleTask")
public class ScheduleTask {

  @Id
  private String id;

  private TaskType taskType;

  private TaskStatus taskStatus;

  private String handlerClass;

  private String payload;

  private String error;

  private Long createdTimestamp;

  private Long updatedTimestamp;
}
