/*
 * Every 30 minutes, decides from the stored replay log status whether to resume or restart the
 * replay listener container. A RUNNING log resumes the container without rewinding. A COMPLETE log
 * triggers a rewound restart, after chain-break metadata is cleared, but only once the configured
 * hours have passed since the last run started. It shares the static seekToBeginning flag with
 * ReplayTopicConsumer, setting it before the container is started.
 */
package com.dortavik.expense.payment.schedule;

import com.dortavik.expense.payment.dao.mongo.ReplayLogKeyMetadataDao;
import com.dortavik.expense.payment.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.payment.event.consumer.ReplayTopicConsumer;
import com.dortavik.expense.payment.event.listenercontainer.ListenerContainer;
import com.dortavik.expense.payment.service.ReplayContainerLogService;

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

  /**
   * Minimum number of hours between replay start times.
   */
  @Value("${replay.kick.off.delay.hours}")
  private int replayKickOffDelay;

  @Scheduled(fixedRate = 1800000L) // 30 mins
  public void startReplayContainer() {
    // Runs on this bean are serialized, so overlapping scheduler invocations cannot start or
    // restart the container at the same time.
    synchronized (this) {
      log.info("[EXPENSE_PAYMENT_REPLAY] - Checking if replay container should be kicked off...");
      ReplayContainerLog replayLog = replayContainerLogService.get();
      switch (replayLog.getStatus()) {
        case RUNNING:
          // An in-progress replay is resumed, so the flag is cleared before start and the consumer
          // does not seek back to the beginning.
          ReplayTopicConsumer.seekToBeginning.set(Boolean.FALSE);
          listenerContainer.start();
          break;
        case COMPLETE:
          // With a delay of 24 hours and a last start 10 hours ago, now minus 24 hours is before
          // that start, so the run is skipped; a start 30 hours ago lets it proceed.
          if (DateTime.now().minusHours(replayKickOffDelay)
              .isBefore(new DateTime(replayLog.getStartTimestamp()))) {
            log.info("[EXPENSE_PAYMENT_REPLAY] - Not the right time to trigger replay. "
                + "Replay last ran on {}. Skipping", new DateTime(replayLog.getStartTimestamp()));
            return;
          }
          log.info("[EXPENSE_PAYMENT_REPLAY] - Yes it should..");
          ReplayTopicConsumer.seekToBeginning.set(Boolean.TRUE);
          log.info("[EXPENSE_PAYMENT_REPLAY] - Chain break reset start....");
          // Chain-break metadata is cleared before the restart, so the new replay begins without
          // it.
          replayLogKeyMetadataDao.resetChainBreak();
          log.info("[EXPENSE_PAYMENT_REPLAY] - Chain break reset complete.");
          listenerContainer.restart();
          break;
        // Any other status leaves the container as it is.
        default:
          break;
      }
    }
  }
}
