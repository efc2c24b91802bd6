// Stands in for endpoints as the runtime configuration names them: the requests to document AI (DocumentAiStandIn answers
// them) and its acknowledgements (ai/apply-result) for WpDocumentAiApi, report e-mail (report-email) for EmailPdfSender and the data-sync upload
// (app-data-sync/upload) for AppDataSyncWorker. Each keeps what it is posted as a file in its own folder
// (received() reads them back) and answers with the stored file's name.
package com.prinefen.ezledger.stubs

import java.io.File
import org.json.JSONObject

class PostStore(private val folder: File) {
    @Synchronized
    fun handle(call: Call) {
        if (call.method != "POST") return call.reply(405, errorBody(405, "method_not_allowed", "POST only"))
        call.reply(200, JSONObject().put("success", true).put("accepted", true).put("stored", store(call).name))
    }

    @Synchronized
    fun store(call: Call): File {
        folder.mkdirs()
        return File(folder, "%05d".format(folder.list().orEmpty().size + 1)).apply { writeBytes(call.body) }
    }

    fun received(): List<File> = folder.listFiles().orEmpty().sorted()
}
