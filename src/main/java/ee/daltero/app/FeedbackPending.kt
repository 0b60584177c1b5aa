/*
 * Reads, edits and discards queued user feedback reports held as rows in a JSON state object, each
 * row matched by uid, id and a SHA-256 hash of its payload string. find locates the single
 * matching row, and checked adds editability and payload-integrity checks; read, edit and discard
 * build on them. edit and discard change the row inside the given state in place and do not
 * persist it themselves.
 */
package ee.daltero.app

import java.security.MessageDigest
import org.json.JSONObject

object FeedbackPending {
    internal val idPattern = Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
    internal val hashPattern = Regex("[a-f0-9]{64}")

    /**
     * Hashes the string's default-charset bytes (UTF-8 on Android) and hex-encodes them as 64
     * lowercase characters, the form hashPattern accepts.
     */
    fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Only a queued local user report with zero attempts and no video is editable; any missing or
     * malformed field, including an unparsable payload, yields false instead of throwing.
     */
    fun editable(row: JSONObject): Boolean = try {
        row.optString("kind") == "user" &&
            row.optString("state") == "queued" &&
            row.opt("delivery") == "local" &&
            row.opt("attempts") == 0 &&
            JSONObject(row.getString("payload")).getJSONObject("report").opt("video") == null
    } catch (_: Exception) {
        false
    }

    private fun find(state: JSONObject, uid: String, id: String, hash: String): JSONObject {
        if (!idPattern.matches(id) || !hashPattern.matches(hash)) throw IllegalArgumentException("invalid")
        val array = state.getJSONArray("reports")
        val rows = (0 until array.length()).map(array::getJSONObject)
        // Exactly one matching row is required; none or several is a conflict.
        return rows.singleOrNull {
            it.optString("uid") == uid && it.optString("kind") == "user" &&
                it.optString("id") == id && it.optString("hash") == hash
        } ?: throw IllegalStateException("conflict")
    }

    private fun checked(state: JSONObject, uid: String, id: String, hash: String): JSONObject {
        val row = find(state, uid, id, hash)
        if (!editable(row)) throw IllegalStateException("conflict")
        val payload = row.getString("payload")
        // Catches a payload that was changed without its stored hash being updated.
        if (digest(payload) != hash) throw IllegalStateException("storage")
        val json = JSONObject(payload)
        val report = json.getJSONObject("report")
        if (json.optString("action") != "send" || report.getString("id") != id || report.optInt("schema") != 1) {
            throw IllegalStateException("storage")
        }
        return row
    }

    fun read(state: JSONObject, uid: String, id: String, hash: String): JSONObject {
        val report = JSONObject(checked(state, uid, id, hash).getString("payload")).getJSONObject("report")
        return JSONObject().put("id", id).put("hash", hash)
            .put("text", report.getString("text"))
            .put("imageCount", report.getJSONArray("images").length())
    }

    fun edit(state: JSONObject, uid: String, id: String, hash: String, text: String): JSONObject {
        if (text.isBlank() || text.length > 12_000) throw IllegalArgumentException("invalid")
        read(state, uid, id, hash)
        val row = checked(state, uid, id, hash)
        val payload = JSONObject(row.getString("payload"))
        payload.getJSONObject("report").put("text", text)
        val raw = payload.toString()
        val bytes = raw.toByteArray()
        // This limit applies to the encoded byte size, not to the character count checked above.
        if (bytes.size > 2_900_000) throw IllegalArgumentException("capacity")
        row.put("payload", raw).put("hash", digest(raw)).put("bytes", bytes.size)
            .put("transferBytes", bytes.size.toLong()).put("summary", text.take(160))
        // Any earlier approval no longer matches the changed payload.
        listOf("approval", "approvalHash", "approvalUntil").forEach(row::remove)
        // The row now carries the new hash, so the old hash passed in would no longer find it.
        return read(state, uid, id, row.getString("hash"))
    }

    fun discard(state: JSONObject, uid: String, id: String, hash: String) {
        val row = find(state, uid, id, hash)
        // Repeating a discard on an already discarded local row returns quietly; any other row
        // must still pass every edit check.
        if (row.optString("state") == "discarded" && row.opt("delivery") == "local") return
        checked(state, uid, id, hash)
        row.put("state", "discarded")
        listOf("payload", "summary", "approval", "approvalHash", "approvalUntil").forEach(row::remove)
    }
}
