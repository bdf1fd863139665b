/*
 * Keeps a single ReplayContainerLog document recording the replay container's status and its start
 * and end times. get returns the first document the repository lists, seeding one when none
 * exists. markRunning and markSuccessfulCompletion each update that document's status and one
 * timestamp. ReplayTopicListenerContainer calls markRunning on start and markSuccessfulCompletion
 * on stop.
 */
package com.dortavik.expense.payment.service.impl;

import com.dortavik.expense.payment.entity.mongo.ReplayContainerLog;
import com.dortavik.expense.payment.enums.ReplayContainerStatus;
import com.dortavik.expense.payment.repository.mongo.ReplayContainerLogRepository;
import com.dortavik.expense.payment.service.ReplayContainerLogService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplayContainerLogServiceImpl implements ReplayContainerLogService {

    @Autowired
    private ReplayContainerLogRepository replayContainerLogRepository;

    @Override
    public void markSuccessfulCompletion() {
        ReplayContainerLog containerLog = this.get();
        // Only the end timestamp changes; the start stays from the last markRunning.
        containerLog.setStatus(ReplayContainerStatus.COMPLETE);
        containerLog.setEndTimestamp(DateTime.now()
                .getMillis());
        replayContainerLogRepository.save(containerLog);
    }

    @Override
    public void markRunning() {
        ReplayContainerLog containerLog = this.get();
        containerLog.setStatus(ReplayContainerStatus.RUNNING);
        containerLog.setStartTimestamp(DateTime.now()
                .getMillis());
        replayContainerLogRepository.save(containerLog);
    }

    @Override
    public ReplayContainerLog get() {
        List<ReplayContainerLog> containerLogList = replayContainerLogRepository.findAll();
        // Seed first entry as a completed run from two days ago.
        if (containerLogList.isEmpty()) {
            // The seeded run starts 48 hours before now and ends 46 hours before now, a two-hour
            // completed run.
            ReplayContainerLog containerLog = new ReplayContainerLog();
            containerLog.setStatus(ReplayContainerStatus.COMPLETE);
            containerLog.setStartTimestamp(DateTime.now()
                    .minusDays(2)
                    .getMillis());
            containerLog.setEndTimestamp(DateTime.now()
                    .minusDays(2)
                    .plusHours(2)
                    .getMillis());
            // Returns the saved instance, so callers get the id assigned by the store and later
            // saves update this document instead of inserting another.
            return replayContainerLogRepository.save(containerLog);
        }
        return containerLogList.get(0);
    }
}
