/*
 * Wraps one Kafka AdminClient, built from the bootstrap servers, to create missing topics, check
 * that a broker answers and count the messages in each topic. Topic creation first lists the
 * existing names and then requests only the topics that are missing. Counting the messages also
 * opens a short-lived consumer, and it closes the shared admin client when it finishes, so it
 * should be the last call made before close.
 */
package io.ralraro.kafka.client

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.ListTopicsOptions
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.TopicExistsException
import java.util.concurrent.TimeUnit

class KafkaTopicAdmin(private val bootstrapServers: String, private val executionMode: ExecutionMode) : AutoCloseable {
    private val adminClient: AdminClient

    init {
        val config: MutableMap<String, Any> = HashMap()
        config["bootstrap.servers"] = bootstrapServers
        adminClient = AdminClient.create(config)
    }

    fun createTopics(topics: List<String>, partitions: Int = 1, replicationFactor: Short = 1) {
        try {
            // If the listing fails, this set is empty, so every requested topic is sent for
            // creation and any clash is left to the handlers below.
            val existingTopics = findExistingTopics()
            if (existingTopics.isNotEmpty()) {
                consoleLogWithTag("These topics already exist, hence skipping the creation of the same: ${(existingTopics.joinToString(", "))}", executionMode)
            }

            val newTopicsToCreate = topics.filter { it !in existingTopics }
            if (newTopicsToCreate.isEmpty()) {
                consoleLogWithTag("All topics already exist. No new topics created.", executionMode)
                return
            }

            // all() succeeds only if every topic is created, and waiting more than 5 seconds
            // throws, which the generic handler logs and rethrows.
            adminClient.createTopics(newTopicsToCreate.map { NewTopic(it, partitions, replicationFactor) })
                .all().get(5, TimeUnit.SECONDS)

            consoleLogWithTag("Topics created successfully: ${newTopicsToCreate.joinToString(", ")}", executionMode)

        } catch (e: TopicExistsException) {
            consoleLogWithTag("Some topics already exist: ${e.message}", executionMode)
        } catch (e: Exception) {
            // get() wraps broker errors in an ExecutionException, so an existing topic shows up as
            // the cause; that case returns quietly while other failures are logged and rethrown.
            if (e.cause is TopicExistsException) { return }
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            e.printStackTrace()

            throw e
        }
    }

    private fun findExistingTopics(): Set<String> {
        return try {
            val listTopicsResult = adminClient.listTopics()
            // This waits at most 2 seconds, and a timeout lands in the catch below like any other
            // failure.
            listTopicsResult.names().get(2, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while finding existing topics: ${e.message}", executionMode)
            e.printStackTrace()

            consoleLogWithTag("Hence, assuming no topics exist..", executionMode)
            emptySet()
        }
    }

    fun isServerRunning(): Boolean {
        return try {
            // The names are discarded; only whether the listing finishes within 5 seconds decides
            // the result.
            adminClient.listTopics().names().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Kafka server is running at the specified bootstrap servers.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Kafka server: ${e.message}", executionMode)
            false
        }
    }

    // Closes the admin client once the counts have been read.
    fun getTopicMessageCounts(): Map<String, Int> {
        return try {
            adminClient.use { adminClient ->
                val topics = adminClient.listTopics(
                    ListTopicsOptions().listInternal(true)
                )
                    .names()
                    .get()

                val consumerProps = KafkaClientConfig(bootstrapServers, executionMode).consumerProperties

                KafkaConsumer<String, String>(consumerProps).use { consumer ->
                    topics.associateWith { topic ->
                        val topicPartitions = consumer.partitionsFor(topic).map {
                            TopicPartition(it.topic(), it.partition())
                        }
                        val beginningOffsets = consumer.beginningOffsets(topicPartitions)
                        val endOffsets = consumer.endOffsets(topicPartitions)
                        // Each partition counts its end offset minus its beginning offset, and a
                        // missing offset counts as 0; for example, partitions spanning 0..10 and
                        // 5..8 give 10 + 3 = 13.
                        topicPartitions.sumOf { tp -> (endOffsets[tp] ?: 0L) - (beginningOffsets[tp] ?: 0L) }
                    }.mapValues { it.value.toInt() }
                }
            }
        } catch (_: Throwable) {
            // Any failure yields an empty map rather than partial counts.
            emptyMap()
        }
    }

    override fun close() {
        adminClient.close()
    }
}
