// Stands in for the endpoints whose clients are not in the code yet, as the runtime configuration names them:
// document AI (ai/analyze-document, also the pre-login broker on wp.example) and its acknowledgements (ai/apply-result)
// for WpDocumentAiApi, report e-mail (report-email) for EmailPdfSender and the data-sync upload
// (app-data-sync/upload) for AppDataSyncWorker. Each keeps what it is posted as a file in its own folder
// (received() reads them back) and answers with the stored file's name.
package com.prinefen.ezledger.stubs

import java.io.File
import org.json.JSONObject

class PostStore(private val folder: File) {
    @Synchronized
    fun handle(call: Call) {
        if (call.method != "POST") return call.reply(405, errorBody(405, "method_not_allowed", "POST only"))
        folder.mkdirs()
        val file = File(folder, "%05d".format(folder.list().orEmpty().size + 1))
        file.writeBytes(call.body)
        call.reply(200, JSONObject().put("success", true).put("accepted", true).put("stored", file.name))
    }

    fun received(): List<File> = folder.listFiles().orEmpty().sorted()
}
