/*
 * Keeps the in-memory rule snapshot the app reads, along with the JSON files under filesDir that
 * back it. initialize copies a valid bundled asset into a factory file, and into the active file
 * when none exists or the bundled factory config is newer; reload then parses the active file,
 * falling back to the asset and finally to RuleSnapshot.defaults(). installServerApproved checks a
 * server payload against an expected digest, schema and version, archives the previous active file
 * into a capped history directory and writes the new one. snapshot and status are replaced
 * together on each successful load, and current() and loadStatus() read them without locking.
 */
package com.prinefen.ezledger.rules

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Keys are trimmed and lowercased and values are trimmed; a pair with either side blank is
 * dropped. A missing object, or one with no usable pair, yields fallback. Two keys that lowercase
 * to the same string keep the later value.
 */
internal fun JSONObject.stringMap(name: String, fallback: Map<String, String>): Map<String, String> {
    val nested = optJSONObject(name) ?: return fallback
    val values = linkedMapOf<String, String>()
    val keys = nested.keys()
    while (keys.hasNext()) {
        val rawKey = keys.next()
        val key = rawKey.trim().lowercase()
        val value = nested.optString(rawKey).trim()
        if (key.isNotBlank() && value.isNotBlank()) values[key] = value
    }
    return if (values.isEmpty()) fallback else values
}

/**
 * Trims each element and drops blanks, keeping order and duplicates; a missing array, or one left
 * empty, returns fallback.
 */
internal fun JSONObject.stringList(name: String, fallback: List<String>): List<String> {
    val array = optJSONArray(name) ?: return fallback
    return (0 until array.length())
        .mapNotNull { index -> array.optString(index).trim().takeIf { it.isNotBlank() } }
        .ifEmpty { fallback }
}

/**
 * Works like stringList but removes duplicates and, unless lowercase is false, lowercases entries,
 * so [" DCIM", "dcim"] becomes {"dcim"}.
 */
internal fun JSONObject.stringSet(name: String, fallback: Set<String>, lowercase: Boolean = true): Set<String> {
    val array = optJSONArray(name) ?: return fallback
    return (0 until array.length())
        .mapNotNull { index ->
            val value = array.optString(index).trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            if (lowercase) value.lowercase() else value
        }
        .toSet()
        .ifEmpty { fallback }
}

object EzLedgerRuleConfig {
  private const val ASSET_NAME = "ezledger_rule_config.json"
  private const val FACTORY_RELATIVE_PATH = "rules/factory/ezledger_rule_config.json"
  private const val ACTIVE_RELATIVE_PATH = "rules/active/ezledger_rule_config.json"
  private const val HISTORY_RELATIVE_DIR = "rules/history"
  /**
   * Number of archived .json files that archiveHistory keeps, newest by modification time.
   */
  private const val MAX_LOCAL_HISTORY = 10

  /**
   * In this code state is BUILTIN_DEFAULT, LOADED, SERVER_REJECTED or FALLBACK_DEFAULT. sha256 is
   * the lowercase hex digest of the raw JSON behind the snapshot, and it is empty for built-in
   * defaults.
   */
  data class LoadStatus(
    val state: String,
    val source: String,
    val configVersion: String,
    val error: String,
    val revision: Int = 0,
    val sha256: String = ""
  )

  /**
   * The snapshot is replaced as a whole and never mutated, so current() returns one complete
   * snapshot; it holds built-in defaults until reload runs.
   */
  @Volatile
  private var snapshot: RuleSnapshot = RuleSnapshot.defaults()

  @Volatile
  private var status: LoadStatus = LoadStatus("BUILTIN_DEFAULT", "builtin", "", "", 0, "")

  /**
   * Seeding runs first so that reload finds an active file that seeding may have just written.
   */
  fun initialize(context: Context) {
    seedBundledRules(context)
    reload(context)
  }

  /**
   * Returns without touching any file when the asset is missing, or when parsing or validated()
   * throws, so an invalid bundle never overwrites anything. Write failures are swallowed.
   */
  private fun seedBundledRules(context: Context) {
    val bundled = runCatching {
      context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
    }.getOrNull() ?: return
    val bundledValid = runCatching {
      RuleSnapshot.fromJson(JSONObject(bundled)).validated()
    }.isSuccess
    if (!bundledValid) return
    runCatching {
      atomicWrite(File(context.filesDir, FACTORY_RELATIVE_PATH), bundled)
    }
    val active = File(context.filesDir, ACTIVE_RELATIVE_PATH)
    if (!active.isFile) {
      runCatching { atomicWrite(active, bundled) }
      return
    }
    // Replace the active factory config only when the bundled one is newer.
    runCatching {
      val bundledConfig = JSONObject(bundled).optJSONObject("config") ?: JSONObject()
      val activeRaw = active.readText(Charsets.UTF_8)
      val activeConfig = JSONObject(activeRaw).optJSONObject("config") ?: JSONObject()
      val bundledId = bundledConfig.optString("configId")
      val activeId = activeConfig.optString("configId")
      val bundledVersion = bundledConfig.optString("configVersion")
      val activeVersion = activeConfig.optString("configVersion")
      val bundledRevision = bundledConfig.optInt("revision", 0)
      val activeRevision = activeConfig.optInt("revision", 0)
      val versionOrder = compareVersions(bundledVersion, activeVersion)
      // The bundled config replaces the active one only when both have configId ezledger-factory,
      // so an active config with any other id is kept. It then needs a higher configVersion, or an
      // equal version with a higher revision; for example, 1.2 revision 3 replaces 1.2 revision 2.
      val shouldAdoptBundled = bundledId == "ezledger-factory" &&
        activeId == "ezledger-factory" &&
        (
          versionOrder > 0 ||
            versionOrder == 0 && bundledRevision > activeRevision
          )
      // Identical content is left alone; otherwise the displaced active file is archived first. A
      // read or parse failure of the active file leaves it unchanged.
      if (shouldAdoptBundled && sha256(activeRaw) != sha256(bundled)) {
        archiveHistory(context, activeRaw)
        atomicWrite(active, bundled)
      }
    }
  }

  /**
   * Splits on dot, dash and underscore and compares part by part, numerically when both parts are
   * numbers and as strings otherwise. Missing parts count as "0", so "1.10" > "1.9" and "1" equals
   * "1.0", while "1.0-beta" < "1.0-rc".
   */
  private fun compareVersions(a: String, b: String): Int {
    val left = a.split('.', '-', '_')
    val right = b.split('.', '-', '_')
    for (i in 0 until maxOf(left.size, right.size)) {
      val x = left.getOrElse(i) { "0" }
      val y = right.getOrElse(i) { "0" }
      val xn = x.toLongOrNull()
      val yn = y.toLongOrNull()
      val result = if (xn != null && yn != null) xn.compareTo(yn) else x.compareTo(y)
      if (result != 0) return result
    }
    return 0
  }

  /**
   * Writes to a sibling .tmp file and then renames it over the target. It skips all work when the
   * target already holds exactly this content.
   */
  private fun atomicWrite(target: File, content: String) {
    if (target.isFile && runCatching { target.readText(Charsets.UTF_8) == content }.getOrDefault(false)) return
    val parent = target.parentFile ?: error("Missing rule directory")
    parent.mkdirs()
    val temporary = File(parent, "${target.name}.tmp")
    temporary.writeText(content, Charsets.UTF_8)
    // The target is removed before the rename; if removal fails, the temporary file is deleted and
    // error() throws IllegalStateException to the caller.
    if (target.exists() && !target.delete()) {
      temporary.delete()
      error("Unable to replace ${target.name}")
    }
    // If the rename fails, the content is written straight into the target instead.
    if (!temporary.renameTo(target)) {
      target.writeText(content, Charsets.UTF_8)
      temporary.delete()
    }
  }

  /**
   * A missing active file means parsing an empty string, which throws just as invalid JSON does.
   * In either case a minimal object is built from the in-memory snapshot's schema, engine,
   * configVersion and revision.
   */
  fun activeJson(context: Context): JSONObject = runCatching {
    val active = File(context.filesDir, ACTIVE_RELATIVE_PATH)
    JSONObject(if (active.isFile) active.readText(Charsets.UTF_8) else "")
  }.getOrElse {
    JSONObject()
      .put("schemaVersion", snapshot.schemaVersion)
      .put("ruleEngineVersion", snapshot.ruleEngineVersion)
      .put("config", JSONObject().put("configVersion", snapshot.configVersion).put("revision", snapshot.revision))
  }

  /**
   * Returns an empty string when the active file is missing or can't be read.
   */
  fun activeRaw(context: Context): String = runCatching {
    File(context.filesDir, ACTIVE_RELATIVE_PATH).takeIf(File::isFile)?.readText(Charsets.UTF_8).orEmpty()
  }.getOrDefault("")

  /**
   * Returns true only when a new active file was written. It returns false on every rejection, and
   * also when the payload's digest matches the current active file; in that case snapshot and
   * status are still refreshed. A rejection changes only status.state and error and keeps the
   * loaded snapshot. A blank expectedVersion or expectedSha256 skips that check.
   */
  @Synchronized
  fun installServerApproved(
    context: Context,
    rawJson: String,
    expectedVersion: String = "",
    expectedSha256: String = "",
    rollback: Boolean = false
  ): Boolean {
    val digest = sha256(rawJson)
    // The comparison ignores case because sha256() produces lowercase hex while the expected value
    // may not.
    if (expectedSha256.isNotBlank() && !digest.equals(expectedSha256, ignoreCase = true)) {
      status = status.copy(state = "SERVER_REJECTED", error = "SHA256_MISMATCH"); return false
    }
    val parsed = runCatching {
      RuleSnapshot.fromJson(JSONObject(rawJson)).validated()
    }.getOrElse { error ->
      status = status.copy(state = "SERVER_REJECTED", error = "INVALID_RULE:${error.javaClass.simpleName}:${error.message.orEmpty()}".take(600)); return false
    }
    // Only schemaVersion "1.0" with ruleEngineVersion 1 is accepted here, even when validated()
    // passes.
    if (parsed.schemaVersion != "1.0" || parsed.ruleEngineVersion != 1) {
      status = status.copy(state = "SERVER_REJECTED", error = "UNSUPPORTED_SCHEMA_OR_ENGINE"); return false
    }
    if (expectedVersion.isNotBlank() && parsed.configVersion != expectedVersion) {
      status = status.copy(state = "SERVER_REJECTED", error = "CONFIG_VERSION_MISMATCH"); return false
    }
    val active = File(context.filesDir, ACTIVE_RELATIVE_PATH)
    val previous = runCatching {
      active.takeIf(File::isFile)?.readText(Charsets.UTF_8).orEmpty()
    }.getOrDefault("")
    if (previous.isNotBlank() && sha256(previous).equals(digest, ignoreCase = true)) {
      snapshot = parsed
      status = LoadStatus(
        state = "LOADED",
        source = if (rollback) "server_rollback" else "server",
        configVersion = parsed.configVersion,
        error = "",
        revision = parsed.revision,
        sha256 = digest
      )
      return false
    }
    // The replaced file goes into history before it is overwritten, so a later rollback install
    // can use its content.
    if (previous.isNotBlank()) archiveHistory(context, previous)
    atomicWrite(active, rawJson)
    snapshot = parsed
    status = LoadStatus(
      state = "LOADED",
      source = if (rollback) "server_rollback" else "server",
      configVersion = parsed.configVersion,
      error = "",
      revision = parsed.revision,
      sha256 = digest
    )
    return true
  }

  /**
   * The archive is named <millis>_<version>_<first 12 hex digits of digest>.json. Characters other
   * than letters, digits, dot, dash and underscore become _, so "1.2/beta" becomes "1.2_beta", and
   * an unparseable or version-less file uses "unknown".
   */
  private fun archiveHistory(context: Context, rawJson: String) {
    val history = File(context.filesDir, HISTORY_RELATIVE_DIR)
    history.mkdirs()
    val old = runCatching { RuleSnapshot.fromJson(JSONObject(rawJson)).validated() }.getOrNull()
    val version = old?.configVersion.orEmpty().ifBlank { "unknown" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val file = File(history, "${System.currentTimeMillis()}_${version}_${sha256(rawJson).take(12)}.json")
    runCatching { atomicWrite(file, rawJson) }
    // The file just written counts toward the limit, so at most MAX_LOCAL_HISTORY archives remain
    // after pruning; delete failures are ignored.
    history.listFiles { item -> item.isFile && item.extension.equals("json", ignoreCase = true) }
      ?.sortedByDescending { it.lastModified() }
      ?.drop(MAX_LOCAL_HISTORY)
      ?.forEach { runCatching { it.delete() } }
  }

  /**
   * Formatting each byte with %02x keeps leading zeros, giving a fixed 64-character lowercase hex
   * string.
   */
  private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

  fun current(): RuleSnapshot = snapshot

  fun loadStatus(): LoadStatus = status

  /**
   * Tries the active file and then the bundled asset, and the first one that reads, parses and
   * validates wins. The active file is tried only if it exists.
   */
  @Synchronized
  fun reload(context: Context): RuleSnapshot {
    val activeFile = File(context.filesDir, ACTIVE_RELATIVE_PATH)
    val candidates = buildList {
      if (activeFile.isFile) add("active" to { activeFile.readText(Charsets.UTF_8) })
      add("asset" to { context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() } })
    }
    var lastError = ""
    for ((source, readRaw) in candidates) {
      val loaded = runCatching {
        val raw = readRaw()
        val parsed = RuleSnapshot.fromJson(JSONObject(raw)).validated()
        parsed to raw
      }
      if (loaded.isSuccess) {
        val (validatedSnapshot, raw) = loaded.getOrThrow()
        snapshot = validatedSnapshot
        status = LoadStatus(
          state = "LOADED",
          source = source,
          configVersion = validatedSnapshot.configVersion,
          error = "",
          revision = validatedSnapshot.revision,
          sha256 = sha256(raw)
        )
        return snapshot
      }
      // Only the last failing source's error is kept, trimmed to 600 characters, for example
      // "asset:JSONException:..." when both sources fail.
      lastError = "$source:${loaded.exceptionOrNull()?.javaClass?.simpleName.orEmpty()}:${loaded.exceptionOrNull()?.message.orEmpty()}".take(600)
    }
    // With no usable source, the app runs on built-in defaults, and status records
    // FALLBACK_DEFAULT with the last error and an empty digest.
    snapshot = RuleSnapshot.defaults()
    status = LoadStatus("FALLBACK_DEFAULT", "builtin", snapshot.configVersion, lastError, snapshot.revision, "")
    return snapshot
  }
}
