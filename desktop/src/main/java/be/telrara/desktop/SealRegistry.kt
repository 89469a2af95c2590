package be.telrara.desktop

import be.telrara.core.SealRecord
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * The seals made on this computer, kept as JSON in [file] and written after each change. The file
 * is made owner-only, since it holds withdrawal codes. No file yet means no seals.
 */
class SealRegistry(private val file: File) {
    private var records: List<SealRecord> =
        if (file.exists()) JSON.decodeFromString(file.readText()) else emptyList()

    @Synchronized
    fun all(): List<SealRecord> = records

    @Synchronized
    fun find(sealId: String): SealRecord? = records.firstOrNull { it.sealId == sealId }

    /** Adds [record], in place of an earlier one with the same id. */
    @Synchronized
    fun add(record: SealRecord) = save(records.filterNot { it.sealId == record.sealId } + record)

    @Synchronized
    fun remove(sealId: String) = save(records.filterNot { it.sealId == sealId })

    /** Records whether the seal is published, with the code that withdraws it and when it ends. */
    @Synchronized
    fun markPublished(sealId: String, published: Boolean, withdrawalCode: String? = null, until: Instant? = null) =
        save(records.map {
            if (it.sealId == sealId) it.copy(published = published, withdrawalCode = withdrawalCode, publishedUntil = until?.toString()) else it
        })

    private fun save(changed: List<SealRecord>) {
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
            AppDirs.ownerOnly(file)
        }
        file.writeText(JSON.encodeToString(changed))
        records = changed
    }

    companion object {
        private val JSON = Json { prettyPrint = true; ignoreUnknownKeys = true }

        /** `seals.json` in the application's data folder. */
        fun default(): SealRegistry = SealRegistry(File(AppDirs.dataDir(), "seals.json"))
    }
}
