/*
 * Maps a replay_log_key_metadata MongoDB document holding a key, its group key, consumed and skip
 * flags and a stack trace; the three-argument constructor stamps the creation time.
 */
package com.dortavik.expense.payment.entity.mongo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "replay_log_key_metadata")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReplayLogKeyMetadata {

    @Field(value = "id")
    @Id
    private String id;

    @Field(value = "timestamp_of_mrs")
    private Long timestampOfMRS = Long.MIN_VALUE;

    @Field("key")
    private String key;

    @Field("group_key")
    private String groupKey;

    /**
     * Through the builder only isConsumed starts at FALSE; timestampOfMRS and skipRestAll start
     * null unless set, while constructors that leave them unset keep their initializers.
     */
    @Field("is_consumed")
    @Builder.Default
    private Boolean isConsumed = Boolean.FALSE;

    @Field("skip_rest_all")
    private Boolean skipRestAll = Boolean.FALSE;

    @Field("stack_trace")
    private String stackTrace;

    @Field("created")
    private Long created;

    public ReplayLogKeyMetadata(String key, String groupKey, String stackTrace) {
        this.key = key;
        this.groupKey = groupKey;
        // Epoch milliseconds from the Joda clock; id stays null here, and the flags and
        // timestampOfMRS keep their initial values.
        this.created = DateTime.now().getMillis();
        this.stackTrace = stackTrace;
    }

}
