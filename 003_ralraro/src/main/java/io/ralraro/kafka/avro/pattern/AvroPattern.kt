/*
 * Wraps another Pattern together with an Avro Schema so that values of that pattern travel as Avro
 * binary while all type logic stays in the wrapped pattern. Most Pattern members simply forward to
 * `pattern`. Four of them convert data. matches(Value?) decodes bytes to JSON and checks it
 * against the inner pattern. parse and generate start from the inner pattern's JSON text and
 * encode it to Avro bytes. parseToType rewraps its result with the same schema. The AvroCodec
 * companion converts between JSON text and Avro data by walking the schema's fields recursively,
 * so nested records, arrays, enums and unions follow the same path in both directions.
 */
package io.ralraro.kafka.avro.pattern

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.overlay.logInfo
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import org.apache.avro.util.Utf8
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream

/**
 * Holds no state beyond the wrapped pattern and the schema, and the schema is passed unchanged to
 * every codec call made by this class.
 */
class AvroPattern(override val pattern: Pattern, val schema: Schema): Pattern {
    /**
     * Stateless helpers addressed as AvroCodec from the instance members; every call builds its
     * own ObjectMapper, decoder or encoder, so no reader or writer is shared between calls.
     */
    companion object AvroCodec {

        /**
         * Reads Avro's JSON encoding, which differs from plain JSON for unions, and returns
         * GenericRecord.toString(); a schema whose root is not a record fails the cast. Every
         * failure is logged and rethrown so the runCatching in deserialize can fall back.
         */
        private fun convertJsonToAvroText(json: String, schema: Schema): String {
            try {
                val decoder = DecoderFactory.get().jsonDecoder(schema, json)

                val reader = GenericDatumReader<Any>(schema)
                val record = reader.read(null, decoder) as GenericRecord

                return record.toString()
            } catch (e: Throwable) {
                logInfo("Some error occurred while converting the data into avro format: ${e.message}")
                logInfo("Hence, skipped the conversion.")
                throw e
            }
        }

        /**
         * Leading byte 0 means a framed message: the byte, a four-byte int, then Avro binary. Any
         * other leading byte means the whole array is treated as text. Any Exception, including
         * EOF on an empty array, returns the bytes decoded as a string with the platform charset.
         */
        fun deserialize(bytes: ByteArray, schema: Schema): String {
            try {
                val stream = DataInputStream(ByteArrayInputStream(bytes))
                // For example, JSON text such as {"id":1} starts with 0x7B, so it takes the text
                // path instead of the binary path.
                if(stream.readByte() != 0.toByte()) {
                    logger.debug("No magicByte present implying the avro data is not serialized using a schemaRegistry. Using fallback mechanism for deserialization.")
                    // If the JSON decoder rejects the text, the original text is returned
                    // unchanged rather than an error.
                    return kotlin.runCatching { convertJsonToAvroText(String(bytes), schema) }
                        .getOrElse { String(bytes) }
                }
                // DataInputStream reads these four bytes as a big-endian int; the value is
                // dropped, so decoding always uses the schema given here whatever id was written.
                stream.readInt() // For skipping the schema id
                logger.debug("Read and ignored the schemaId from schemaRegistry based serialized avro data.")
                return GenericDatumReader<Any>(schema)
                    .read(null, DecoderFactory.get().binaryDecoder(stream, null))
                    .toString()
            } catch (e: Exception) {
                logInfo("[WARNING] The message is not in AVRO format or there is a failure while deserializing the same.")
                return String(bytes)
            }
        }

        /**
         * Parses plain JSON (not Avro's JSON encoding) with Jackson, converts it with toRecord,
         * and writes bare Avro binary with no leading zero byte or id. Its output is the format
         * deserializeBinary expects.
         */
        fun serialize(json: String, schema: Schema): ByteArray {
            try {
                // Parse the JSON string into a JsonNode
                val mapper = ObjectMapper()
                val jsonNode = mapper.readTree(json)

                // Convert the JSON node to a GenericRecord according to the Avro schema
                val genericRecord = toRecord(jsonNode, schema)

                // Serialize the GenericRecord to a byte array
                val outputStream = ByteArrayOutputStream()
                // The binary encoder buffers its output, so without the flush below the stream
                // could hold only part of the record.
                val encoder = EncoderFactory.get().binaryEncoder(outputStream, null)
                val writer = GenericDatumWriter<GenericRecord>(schema)
                writer.write(genericRecord, encoder)
                encoder.flush()

                return outputStream.toByteArray()
            } catch (e: Throwable) {
                logInfo("Some error occurred while serializing the data to avro format: ${e.message}")
                e.printStackTrace()
                throw e
            }
        }

        /**
         * Walks the schema's fields, not the JSON keys, so extra JSON keys are ignored. A missing
         * key gives a Kotlin null from node[fieldName], and fromJsonValue turns that into a null
         * field value, which is left for the writer to accept or reject.
         */
        private fun toRecord(node: JsonNode, schema: Schema): GenericRecord {
            val record: GenericRecord = GenericData.Record(schema)

            for (field in schema.fields) {
                val fieldName = field.name()
                val jsonValue = node[fieldName]

                // Convert the JSON value to the Avro-compatible value
                val avroValue = fromJsonValue(jsonValue, field.schema())
                record.put(fieldName, avroValue)
            }

            return record
        }

        /**
         * Returns the Java value GenericDatumWriter expects for one schema node. Union branches
         * are tried in the fixed order listed below, not in the union's own order. A number goes
         * to INT if the union has one, then LONG, then DOUBLE. For ["null","long"] the JSON 42
         * becomes Long 42, and a missing key becomes null whatever the union holds.
         */
        private fun fromJsonValue(jsonNode: JsonNode?, schema: Schema): Any? {
            return when (schema.type) {
                Schema.Type.UNION -> when {
                    jsonNode == null -> null // null value for union type
                    jsonNode.isTextual && schema.types.any { it.type == Schema.Type.STRING } -> jsonNode.asText()
                    jsonNode.isNumber && schema.types.any { it.type == Schema.Type.INT } -> jsonNode.asInt()
                    jsonNode.isNumber && schema.types.any { it.type == Schema.Type.LONG } -> jsonNode.asLong()
                    jsonNode.isNumber && schema.types.any { it.type == Schema.Type.DOUBLE } -> jsonNode.asDouble()
                    jsonNode.isBoolean && schema.types.any { it.type == Schema.Type.BOOLEAN } -> jsonNode.asBoolean()
                    // A JSON null literal is a NullNode, not a Kotlin null, so it only reaches
                    // this branch and needs NULL among the union's types.
                    jsonNode.isNull && schema.types.any { it.type == Schema.Type.NULL } -> null
                    jsonNode.isArray && schema.types.any { it.type == Schema.Type.ARRAY } -> {
                        // Takes the first ARRAY member's element schema and converts each element
                        // recursively; the resulting List is what the writer receives for the
                        // array.
                        val itemSchema = schema.types.first { it.type == Schema.Type.ARRAY }.elementType
                        jsonNode.map { fromJsonValue(it, itemSchema) }
                    }
                    jsonNode.isTextual && schema.types.any { it.type == Schema.Type.ENUM } -> fromJsonValue(jsonNode, schema.types.first { it.type == Schema.Type.ENUM })
                    jsonNode.isObject && schema.types.any { it.type == Schema.Type.RECORD } -> toRecord(jsonNode, schema.types.first { it.type == Schema.Type.RECORD })
                    else -> throw IllegalArgumentException("Unexpected value type for schema: $schema")
                }

                // Non-union scalars use Jackson's as* coercions, and the safe calls keep a missing
                // field as null rather than throwing here.
                Schema.Type.STRING -> jsonNode?.asText()
                Schema.Type.INT -> jsonNode?.asInt()
                Schema.Type.LONG -> jsonNode?.asLong()
                Schema.Type.DOUBLE -> jsonNode?.asDouble()
                Schema.Type.BOOLEAN -> jsonNode?.asBoolean()
                Schema.Type.NULL -> null
                Schema.Type.ARRAY -> jsonNode?.map { fromJsonValue(it, schema.elementType) }
                // The text must be one of the schema's declared symbols; an absent field (symbol
                // null) also lands in the exception branch.
                Schema.Type.ENUM -> {
                    val symbols = schema.enumSymbols
                    val symbol = jsonNode?.asText()
                    if (symbol != null && symbols.contains(symbol)) {
                        GenericData.EnumSymbol(schema, symbol)
                    } else {
                        throw IllegalArgumentException("Invalid enum value: $symbol for schema: $schema")
                    }
                }
                // Nested records recurse through toRecord with the field's own record schema.
                Schema.Type.RECORD -> jsonNode?.let { toRecord(it, schema) }
                else -> throw IllegalArgumentException("Unsupported type: ${schema.type}")
            }
        }

        // Convert GenericRecord to a readable string in JSON format
        fun deserializeBinary(bytes: ByteArray, schema: Schema): String {
            try {
                // Deserialize the byte array into a GenericRecord
                val inputStream = ByteArrayInputStream(bytes)
                val decoder = DecoderFactory.get().binaryDecoder(inputStream, null)
                val datumReader = GenericDatumReader<GenericRecord>(schema)
                val record = datumReader.read(null, decoder)

                return toJsonString(record)
            } catch (e: Throwable) {
                logInfo("Some error occurred while deserializing the avro data to string format: ${e.message}")
                e.printStackTrace()
                throw e
            }
        }

        /**
         * Builds the top-level object from record.schema, with keys in schema field order; nested
         * records go through toObjectNode with the field's schema instead.
         */
        private fun toJsonString(record: GenericRecord): String {
            val mapper = ObjectMapper()
            val rootNode = mapper.createObjectNode()

            // Iterate through each field in the GenericRecord
            val fields = record.schema.fields
            for (field in fields) {
                val fieldName = field.name()
                val fieldValue = record[fieldName]
                val fieldSchema = field.schema()

                rootNode.set<JsonNode>(fieldName, toJsonNode(fieldValue, fieldSchema))
            }

            // Convert the ObjectNode to a JSON string
            return mapper.writeValueAsString(rootNode)
        }

        /**
         * Inverse of fromJsonValue for decoded values. Union branches are chosen by the runtime
         * class of the value. Strings may arrive as Utf8 from the generic reader, hence two string
         * cases. Arrays are matched as List, and null only maps to JSON null when the union
         * contains NULL.
         */
        private fun toJsonNode(value: Any?, schema: Schema): JsonNode {
            val mapper = ObjectMapper()

            return when (schema.type) {
                Schema.Type.UNION -> {
                    // Handle Avro Union types (e.g., [null, string])
                    when {
                        value == null && schema.types.any { it.type == Schema.Type.NULL } -> NullNode.instance
                        value is String && schema.types.any { it.type == Schema.Type.STRING } -> mapper.valueToTree(value.toString()) // Handle String (class java.lang.String)
                        value is Utf8 && schema.types.any { it.type == Schema.Type.STRING } -> mapper.valueToTree(value.toString()) // Handle Utf8
                        value is Int && schema.types.any { it.type == Schema.Type.INT } -> mapper.valueToTree(value) // Handle Int
                        value is Long && schema.types.any { it.type == Schema.Type.LONG } -> mapper.valueToTree(value) // Handle Long
                        value is Double && schema.types.any { it.type == Schema.Type.DOUBLE } -> mapper.valueToTree(value) // Handle Double
                        value is Boolean && schema.types.any { it.type == Schema.Type.BOOLEAN } -> mapper.valueToTree(value) // Handle Boolean
                        value is List<*> && schema.types.any { it.type == Schema.Type.ARRAY } -> {
                            // Handle lists (arrays)
                            val arraySchema = schema.types.firstOrNull { it.type == Schema.Type.ARRAY }?.elementType
                                ?: throw IllegalArgumentException("No Array schema found in Avro Union for value")

                            val arrayNode = mapper.createArrayNode()
                            for (item in value) {
                                arrayNode.add(toJsonNode(item, arraySchema)) // Recursively process each item in the list
                            }
                            arrayNode
                        }
                        value is GenericData.EnumSymbol && schema.types.any { it.type == Schema.Type.ENUM } -> mapper.valueToTree(value.toString()) // Handle enums
                        // Takes the first RECORD member of the union, so a union with several
                        // record types always renders with the first one's fields.
                        value is GenericRecord && schema.types.any { it.type == Schema.Type.RECORD } -> toObjectNode(value, schema.types.first { it.type == Schema.Type.RECORD }) // Handle records
                        else -> throw IllegalArgumentException("Unexpected value type for schema: $schema")
                    }
                }
                // Kotlin's Any?.toString() turns a null value into the text "null" here instead of
                // throwing.
                Schema.Type.STRING -> mapper.valueToTree(value.toString()) // Correctly handle Avro Utf8 strings
                // The safe cast means a value of another runtime class is passed to valueToTree as
                // null rather than failing.
                Schema.Type.INT -> mapper.valueToTree(value as? Int) // Handle Avro Int
                Schema.Type.LONG -> mapper.valueToTree(value as? Long) // Handle Avro Long
                Schema.Type.DOUBLE -> mapper.valueToTree(value as? Double) // Handle Avro Double
                Schema.Type.BOOLEAN -> mapper.valueToTree(value as? Boolean) // Handle Avro Boolean
                Schema.Type.NULL -> NullNode.instance // Handle Avro Null type
                Schema.Type.ARRAY -> {
                    // Handle Avro Array types (recursive handling of array elements)
                    val arraySchema = schema.elementType
                    if (value is List<*>) {
                        val arrayNode = mapper.createArrayNode()
                        for (item in value) {
                            arrayNode.add(toJsonNode(item, arraySchema)) // Recursively process each item
                        }
                        arrayNode
                    } else {
                        throw IllegalArgumentException("Expected a list for Avro array, but got: ${value?.javaClass}")
                    }
                }
                // Enum symbols are written as their symbol text; a null value stays null through
                // the safe call.
                Schema.Type.ENUM -> mapper.valueToTree(value?.toString()) // Handle Avro Enum type by converting to string
                // A value that is not a GenericRecord fails this cast with an exception rather
                // than producing a node.
                Schema.Type.RECORD -> toObjectNode(value as GenericRecord, schema) // Handle Avro Record types
                else -> throw IllegalArgumentException("Unsupported Avro type: ${schema.type}")
            }
        }

        // Helper function to handle the record type (object node)
        private fun toObjectNode(record: GenericRecord, schema: Schema): ObjectNode {
            val objectNode = ObjectMapper().createObjectNode()

            for (field in schema.fields) {
                val fieldName = field.name()
                val fieldValue = record[fieldName]
                val fieldSchema = field.schema()

                objectNode.set<JsonNode>(fieldName, toJsonNode(fieldValue, fieldSchema))
            }

            return objectNode
        }

    }

    override val typeAlias: String?
        get() = pattern.typeAlias

    override val typeName: String
        get() = pattern.typeName

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern = pattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = pattern.eliminateOptionalKey(value, resolver)

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> = pattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)

    override fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> = pattern.fillInTheBlanks(value, resolver)

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = pattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)

    override fun fixValue(value: Value, resolver: Resolver): Value = pattern.fixValue(value, resolver)

    override fun generateWithAll(resolver: Resolver): Value = pattern.generateWithAll(resolver)

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> = pattern.getTemplateTypes(key, value, resolver)

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = pattern.listOf(valueList, resolver)

    /**
     * Only BinaryValue is accepted. The bytes are decoded without a frame prefix, the JSON is
     * parsed back into a Value and the inner pattern judges it. Decoding errors propagate as
     * exceptions rather than a Result.Failure.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when(sampleData) {
        is BinaryValue -> {
            val deSerializedAsString = AvroCodec.deserializeBinary(sampleData.byteArray, schema)
            val asValue: Value = parsedJSON(deSerializedAsString)
            pattern.matches(asValue, resolver)
        }
        else -> Result.Failure("The data to be matches is not in binary format: $sampleData")
    }

    /**
     * Forwards the list straight to the inner pattern; unlike the single-value overload, no Avro
     * decoding happens here.
     */
    override fun matches(
        sampleData: List<Value>,
        resolver: Resolver
    ): ConsumeResult<Value, Value> = pattern.matches(sampleData, resolver)

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = pattern.negativeBasedOn(row, resolver, config)

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.newBasedOn(resolver)

    override fun newBasedOn(
        row: Row,
        resolver: Resolver
    ): Sequence<ReturnValue<Pattern>> = pattern.newBasedOn(row, resolver)

    /**
     * Validation comes before encoding, so a value the inner pattern rejects fails with the
     * pattern's report instead of an Avro conversion error. The inner pattern parses the text and
     * renders it as a JSON literal. That literal is parsed again and matched, and only a
     * successful match is encoded to bare Avro bytes.
     */
    override fun parse(value: String, resolver: Resolver): Value {
        val asJSONString = pattern.parse(value, resolver).toStringLiteral()
        val matchResult = pattern.matches(parsedValue(asJSONString), resolver)
        if(!matchResult.isSuccess())
            throw ContractException("Provided value is not in valid format: ${matchResult.reportString()}")
        return BinaryValue(AvroCodec.serialize(asJSONString, schema))
    }

    /**
     * The parsed type is rewrapped with the same schema, so values of the new pattern are still
     * encoded as Avro.
     */
    override fun parseToType(
        valueString: String,
        resolver: Resolver
    ): Pattern = AvroPattern(pattern.parseToType(valueString, resolver), schema)

    override fun patternSet(resolver: Resolver): List<Pattern> = pattern.patternSet(resolver)

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> = pattern.resolveSubstitutions(substitution, value, resolver, key)

    /**
     * Returns the inner pattern's nullable form directly, without wrapping it in an AvroPattern.
     */
    override fun toNullable(defaultValue: String?): Pattern = pattern.toNullable(defaultValue)

    override fun generate(resolver: Resolver): Value {
        // The implied generation returns data in JSON format that needs to be serialized in AVRO
        // Hence generating the string value and returning its avro-serialized form
        val value: String = pattern.generate(resolver).toStringLiteral()
        // Uses serialize, which writes no frame prefix, so generated bytes are in the form matches
        // decodes through deserializeBinary.
        return BinaryValue(AvroCodec.serialize(value, schema))
    }
}
