/*
 * Every 30 minutes (1800000 ms), decides whether the replay listener container should run, based
 * on the stored replay container log status. A RUNNING status resumes the container from its
 * committed offsets. A COMPLETE status, once the configured delay has passed since the last start,
 * resets the chain-break state and restarts the container from the beginning of the replay topic.
 */
package com.dortavik.expense.invoicing.event.consumer;

import com.dortavik.expense.invoicing.dao.mongo.ReplayLogKeyMetadataDao;
import com.dortavik.expense.invoicing.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.invoicing.event.listener.ListenerContainer;
import com.dortavik.expense.invoicing.service.ReplayContainerLogService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ReplayConsumerTask {

  private static final Logger log = LoggerFactory.getLogger(ReplayConsumerTask.class);

  @Autowired
  @Qualifier("replayListener")
  private ListenerContainer listenerContainer;

  @Autowired
  private ReplayContainerLogService replayContainerLogService;

  @Autowired
  private ReplayLogKeyMetadataDao replayLogKeyMetadataDao;

  @Value("${replay.kick.off.delay.hours}")
  private int replayKickOffDelay;

  @Scheduled(fixedRate = 1800000L)
  public void startReplayContainer() {
    // Holds this bean's monitor so overlapping invocations cannot start or restart the container
    // at the same time.
    synchronized (this) {
      log.info("Checking if replay container should be kicked off...");
      ReplayContainerLog replayLog = replayContainerLogService.get();
      switch (replayLog.getStatus()) {
        case RUNNING:
          ReplayTopicConsumer.seekToBeginning.set(Boolean.FALSE);
          listenerContainer.start();
          break;
        case COMPLETE:
          // Example: with a 6 hour delay and a run that started 4 hours ago, now minus 6 hours is
          // still before the start. Nothing happens until the start is at least 6 hours old.
          if (DateTime.now().minusHours(replayKickOffDelay)
              .isBefore(new DateTime(replayLog.getStartTimestamp()))) {
            return;
          }
          // Set before the restart because onPartitionsAssigned reads it when the restarted
          // container receives its partitions.
          ReplayTopicConsumer.seekToBeginning.set(Boolean.TRUE);
          replayLogKeyMetadataDao.resetChainBreak();
          listenerContainer.restart();
          break;
        // Any other status leaves the container as it is.
        default:
          break;
      }
    }
  }

}
