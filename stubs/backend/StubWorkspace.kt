/*
 * Stand-in for the vendor backend (tests and the start only): projects, options and models,
 * script analysis, episodes, storyboards, materials, their versions and generation. The text-model
 * and AI parts are plain stand-ins: analysis splits the script by 第N集 headings (else blank lines),
 * extraction takes one storyboard per line and the names marked 【name】, and generation makes a
 * small solid-colour PNG (video: a tiny MP4 header) after two reads of the owning resource.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipInputStream

class Project(val id: String, val teamId: String, var name: String, val createdAt: String) {
    var description = ""
    var styleId = ""
    var ratio = ""
    var projectType = "solo"
    var globalPrompt = ""
    var stage = "draft"
    val globalStatus = linkedMapOf<String, String>()
    val modelPreset = linkedMapOf<String, String>()
    var script: JsonObject? = null
    var scriptId = ""
    var analysisError = ""
    var updatedAt = createdAt
    @Transient var scriptText = ""
}

class Episode(val id: String, val projectId: String, var index: Int, var title: String, var content: String, val createdAt: String) {
    var status = "processing"
    var videoUrl = ""
    var storyboardStatus = ""
    var materialStatus = ""
}

class Storyboard(val id: String, val episodeId: String, val projectId: String, var index: Int, var content: String) {
    var description = content
    var videoPrompt = content
    var materialIds = mutableListOf<String>()
    val versions = mutableListOf<Version>()
    val variants = mutableListOf<Variant>()
}

class Material(val id: String, val projectId: String, var type: String, var name: String, val createdAt: String) {
    var description = ""
    var prompt = ""
    var version = "初始版本"
    var source = "manual_prompt"
    val episodeIds = mutableListOf<String>()
    val versions = mutableListOf<Version>()
    val variants = mutableListOf<Variant>()
}

class Version(val id: String, val type: String, var status: String, val prompt: String, val createdAt: String) {
    var taskId = ""
    var progress = 0
    var modelId = ""
    var options = JsonObject()
    var references = JsonArray()
    var materialIds = listOf<String>()
    var imageUrl = ""
    var videoUrl = ""
    var coverUrl = ""
    var error = ""
    var source = "generated"
}

class Variant(val versionId: String, val type: String, var isMain: Boolean, var name: String)

/** The model catalogue: a few per type, each with a generationConfig; img-web is hidden from android. */
val MODELS: JsonArray = JsonParser.parseString("""[
 {"id":"llm-pro","name":"剧本解析 Pro","type":"llm","provider":"stub","modelName":"script-pro","isDefault":true,"generationConfig":{"fields":[]},"metadata":{"mobileVisibility":{"android":true}}},
 {"id":"llm-lite","name":"剧本解析 Lite","type":"llm","provider":"stub","modelName":"script-lite","isDefault":false,"generationConfig":{"fields":[]},"metadata":{"mobileVisibility":{"android":true}}},
 {"id":"img-std","name":"图像 Standard","type":"image","provider":"stub","modelName":"image-standard","isDefault":true,"generationConfig":{
   "fields":[{"key":"aspectRatio","label":"画面比例","type":"select","default":"9:16","options":[{"value":"9:16","label":"9:16"},{"value":"16:9","label":"16:9"},{"value":"1:1","label":"1:1"}]},
    {"key":"quality","label":"画质","type":"select","default":"standard","options":[{"value":"standard","label":"标准"},{"value":"hd","label":"高清"}]},
    {"key":"count","label":"生成数量","type":"select","default":1,"options":[{"value":1,"label":"1 张"},{"value":2,"label":"2 张"},{"value":4,"label":"4 张"}]}],
   "rules":[{"when":{"quality":"hd"},"override":{"fields":{"count":{"default":1,"options":[{"value":1,"label":"1 张"},{"value":2,"label":"2 张"}]}},"constraints":{"references":{"image":{"max":2}}}}}],
   "constraints":{"references":{"image":{"min":0,"max":4},"video":{"min":0,"max":0},"audio":{"min":0,"max":0}}}},"metadata":{"mobileVisibility":{"android":true}}},
 {"id":"img-fast","name":"图像 Fast","type":"image","provider":"stub","modelName":"image-fast","isDefault":false,"generationConfig":{
   "fields":[{"key":"aspectRatio","label":"画面比例","type":"select","default":"1:1","options":[{"value":"1:1","label":"1:1"},{"value":"9:16","label":"9:16"}]}],
   "rules":[],"constraints":{"references":{"image":{"min":0,"max":1}}}},"metadata":{"mobileVisibility":{"android":true}}},
 {"id":"img-web","name":"图像 Web 专用","type":"image","provider":"stub","modelName":"image-web","isDefault":false,"generationConfig":{"fields":[]},"metadata":{"mobileVisibility":{"android":false}}},
 {"id":"vid-std","name":"视频 Standard","type":"video","provider":"stub","modelName":"video-standard","isDefault":true,"generationConfig":{
   "fields":[{"key":"duration","label":"时长","type":"select","default":"5","options":[{"value":"5","label":"5 秒"},{"value":"10","label":"10 秒"}]},
    {"key":"resolution","label":"分辨率","type":"select","default":"720p","options":[{"value":"720p","label":"720p"},{"value":"1080p","label":"1080p"}]},
    {"key":"aspectRatio","label":"画面比例","type":"select","default":"9:16","options":[{"value":"9:16","label":"9:16"},{"value":"16:9","label":"16:9"}]}],
   "rules":[{"when":{"duration":["10"]},"override":{"fields":{"resolution":{"default":"720p","options":[{"value":"720p","label":"720p"}]}},"constraints":{"references":{"image":{"max":2}}}}}],
   "constraints":{"references":{"image":{"min":0,"max":4},"video":{"min":0,"max":1},"audio":{"min":0,"max":1}}}},"metadata":{"mobileVisibility":{"android":true}}},
 {"id":"vid-turbo","name":"视频 Turbo","type":"video","provider":"stub","modelName":"video-turbo","isDefault":false,"generationConfig":{
   "fields":[{"key":"duration","label":"时长","type":"select","default":"5","options":[{"value":"5","label":"5 秒"}]}],
   "rules":[],"constraints":{"references":{"image":{"min":1,"max":2},"video":{"min":0,"max":0},"audio":{"min":0,"max":0}}}},"metadata":{"mobileVisibility":{"android":true}}}
]""").asJsonArray

val OPTIONS: JsonObject = JsonParser.parseString("""{
 "styles":[{"id":"realistic","value":"realistic","label":"写实"},{"id":"anime","value":"anime","label":"日漫"},{"id":"guofeng","value":"guofeng","label":"国风"},{"id":"cg3d","value":"cg3d","label":"3D 动画"}],
 "ratio":[{"value":"9:16","label":"竖屏 9:16"},{"value":"16:9","label":"横屏 16:9"},{"value":"1:1","label":"方形 1:1"}]}""").asJsonObject

fun model(id: String): JsonObject? = MODELS.map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }

/** A PNG of one colour, written by hand (no AWT). */
fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
    val raw = ByteArrayOutputStream()
    repeat(height) { raw.write(0); repeat(width) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
    val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream(); val data = DataOutputStream(out)
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size); data.write(type.toByteArray()); data.write(body)
        data.writeInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt())
    }
    val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }
    chunk("IHDR", header.toByteArray()); chunk("IDAT", idat); chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A placeholder MP4: an ftyp box and a movie header with no tracks. */
fun placeholderMp4(seconds: Int): ByteArray {
    val out = ByteArrayOutputStream(); val d = DataOutputStream(out)
    d.writeInt(20); d.write("ftypisom".toByteArray()); d.writeInt(512); d.write("isom".toByteArray())
    d.writeInt(116); d.write("moov".toByteArray()); d.writeInt(108); d.write("mvhd".toByteArray())
    d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(1000); d.writeInt(seconds * 1000); d.writeInt(0x10000); d.writeShort(0x100)
    repeat(10) { d.write(0) }
    intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach(d::writeInt)
    repeat(6) { d.writeInt(0) }; d.writeInt(1)
    return out.toByteArray()
}

fun pngSize(ratio: String): Pair<Int, Int> = when (ratio) { "16:9" -> 160 to 90; "1:1" -> 128 to 128; else -> 90 to 160 }
fun colourOf(text: String): Int = 0x303030 or (text.hashCode() and 0xCFCFCF)

/** Episodes from script text: by 第N集 headings, else by blank-line paragraphs. */
fun splitEpisodes(text: String): List<Pair<String, String>> {
    val t = text.replace("\r\n", "\n").replace('\r', '\n').removePrefix("\uFEFF")
    val heads = Regex("(?m)^[ \\t　#*]*第\\s*[0-9０-９一二三四五六七八九十百千零〇两]+\\s*集[ \\t　:：、.．\\-—]*(.*)$").findAll(t).toList()
    if (heads.isNotEmpty()) return heads.mapIndexed { i, m ->
        val body = t.substring(m.range.last + 1, heads.getOrNull(i + 1)?.range?.first ?: t.length).trim()
        m.groupValues[1].trim().ifBlank { body.lineSequence().firstOrNull().orEmpty().take(16) } to body
    }
    return t.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.map { it.lineSequence().first().take(16) to it }
}

/** Names marked 【name】 (or 【场景：name】 / 【道具：name】) with their material type. */
fun markedNames(text: String): List<Pair<String, String>> = Regex("【([^】\\n]{1,30})】").findAll(text).map { m ->
    val raw = m.groupValues[1].trim()
    val prefix = raw.substringBefore('：').substringBefore(':')
    val type = when (prefix) { "场景" -> "scenes"; "道具" -> "props"; else -> "roles" }
    type to if (prefix in listOf("角色", "场景", "道具") && prefix != raw) raw.substring(prefix.length + 1).trim() else raw
}.filter { it.second.isNotBlank() }.distinct().toList()

fun scriptText(file: StoredFile): String {
    val bytes = file.bytes ?: return ""
    if (file.name.endsWith(".docx", true) || file.contentType.contains("wordprocessingml")) {
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: return ""
                if (entry.name == "word/document.xml") return zip.readBytes().toString(Charsets.UTF_8)
                    .replace(Regex("</w:p>"), "\n").replace(Regex("<[^>]+>"), "")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
            }
        }
    }
    if (file.name.endsWith(".pdf", true) || file.contentType.contains("pdf")) return ""
    return bytes.toString(Charsets.UTF_8)
}

// ---- scope helpers ----
fun StubServer.project(c: Call): Project = with(c) {
    val space = space()
    val id = s("projectId").ifBlank { projectId }.ifBlank { refuse(1004, "请先选择项目") }
    projects[id]?.takeIf { it.teamId == space.id } ?: refuse(1004, "项目不存在")
}

fun StubServer.episode(c: Call): Episode {
    val space = with(c) { space() }
    val e = episodes[c.need("episodeId", "剧集")] ?: refuse(404, "剧集不存在")
    if (projects[e.projectId]?.teamId != space.id) refuse(404, "剧集不存在")
    return e
}

fun StubServer.storyboard(c: Call): Storyboard {
    val board = storyboards[c.need("storyboardId", "分镜")] ?: refuse(404, "分镜不存在")
    if (projects[board.projectId]?.teamId != with(c) { space() }.id) refuse(404, "分镜不存在")
    return board
}

fun StubServer.material(c: Call): Material {
    val m = materials[c.need("materialId", "素材")] ?: refuse(404, "素材不存在")
    if (projects[m.projectId]?.teamId != with(c) { space() }.id) refuse(404, "素材不存在")
    return m
}

fun mainOf(versions: List<Version>, variants: List<Variant>): Version? =
    variants.firstOrNull { it.isMain }?.let { v -> versions.firstOrNull { it.id == v.versionId } } ?: versions.firstOrNull { it.status == "completed" }

// ---- JSON shapes ----
fun StubServer.projectJson(p: Project) = tree(p).apply {
    addProperty("episodeCount", episodes.values.count { it.projectId == p.id })
    addProperty("styleLabel", OPTIONS.getAsJsonArray("styles").map { it.asJsonObject }.firstOrNull { it.get("id").asString == p.styleId }?.get("label")?.asString.orEmpty())
}

fun StubServer.boardJson(b: Storyboard): JsonObject = tree(b).apply {
    val video = mainOf(b.versions.filter { it.type == "video" }, b.variants.filter { it.type == "video" }) ?: b.versions.lastOrNull { it.type == "video" }
    add("video", video?.let { json("id" to it.id, "versionId" to it.id, "status" to it.status, "progress" to it.progress, "videoUrl" to it.videoUrl, "coverUrl" to it.coverUrl) } ?: JsonObject())
}

fun StubServer.materialJson(m: Material): JsonObject = tree(m).apply {
    val main = mainOf(m.versions, m.variants)
    addProperty("imageUrl", main?.imageUrl.orEmpty())
    addProperty("status", if (m.versions.any { it.status in listOf("pending", "processing") }) "processing" else if (main != null) "completed" else "pending")
    // Each version row says whether a variant made it the main one (the app's version rows read isMain).
    getAsJsonArray("versions").forEach { v -> v.asJsonObject.addProperty("isMain", m.variants.any { it.isMain && it.versionId == v.asJsonObject.get("id").asString }) }
}

/** A reference in the shape the app's materialReference makes, or null without a main image. */
fun StubServer.reference(m: Material): JsonObject? {
    val main = mainOf(m.versions, m.variants)?.takeIf { it.imageUrl.isNotBlank() } ?: return null
    return json("id" to main.id, "materialId" to m.id, "url" to main.imageUrl, "name" to m.name, "mediaType" to "image", "type" to m.type, "version" to m.version)
}

fun StubServer.attachScript(p: Project, file: StoredFile) {
    p.script = json("id" to file.key, "name" to file.name, "url" to filesBase + file.key, "contentType" to file.contentType, "size" to (file.bytes?.size ?: 0), "uploadedAt" to now())
    p.scriptId = file.key; p.scriptText = scriptText(file); p.stage = "script"; p.globalStatus.remove("episodes"); p.analysisError = ""; p.updatedAt = now()
}

/** A generation job on a version: processing after one read of an owner, completed with a file after two. */
fun StubServer.generate(v: Version, owners: Set<String>, ratio: String) {
    v.taskId = id("task")
    jobs += Job(owners, 2, step = { v.status = "processing"; v.progress = 50 }) {
        val (w, h) = pngSize(ratio)
        val image = store("generated", "png", "image/png", solidPng(w, h, colourOf(v.prompt + v.id)))
        if (v.type == "video") { v.videoUrl = store("generated", "mp4", "video/mp4", placeholderMp4(5)); v.coverUrl = image } else v.imageUrl = image
        v.status = "completed"; v.progress = 100
    }
}

private fun setMain(versions: List<Version>, variants: MutableList<Variant>, versionId: String, isMain: Boolean, name: String) {
    val version = versions.firstOrNull { it.id == versionId } ?: refuse(404, "版本不存在")
    if (isMain && version.status != "completed") refuse(409, "版本尚未完成，不能设为主版本")
    if (isMain) variants.filter { it.type == version.type }.forEach { it.isMain = false }
    val variant = variants.firstOrNull { it.versionId == versionId } ?: Variant(versionId, version.type, false, name).also { variants += it }
    variant.isMain = isMain; if (name.isNotBlank()) variant.name = name
}

private fun StubServer.startGeneration(c: Call, type: String, prompt: String, space: Space): Version {
    val modelId = c.need("modelId", "模型")
    val m = model(modelId)?.takeIf { it.get("type").asString == type } ?: refuse(400, "所选模型不可用，请刷新后重新选择")
    if (prompt.isBlank()) refuse(400, "请输入提示词")
    spend(space, if (type == "video") 10 else 2)
    return Version(id("v"), type, "pending", prompt, now()).apply {
        this.modelId = m.get("id").asString; options = c.obj("options"); references = c.arr("references")
        materialIds = references.mapNotNull { r -> r.takeIf { it.isJsonObject }?.asJsonObject?.get("materialId")?.asString?.takeIf(String::isNotBlank) }
    }
}

// ---- routes ----
fun StubServer.workspace(c: Call): JsonObject = when (c.path) {
    "models" -> json("list" to list(MODELS.map { it.asJsonObject }.filter { c.s("type").isBlank() || it.get("type").asString == c.s("type") }))
    "workspace/options" -> OPTIONS.deepCopy()
    "workspace/project/list" -> with(c) { space() }.let { s -> json("list" to list(projects.values.filter { it.teamId == s.id }.reversed().map { projectJson(it) })) }
    "workspace/project/create" -> {
        val space = with(c) { space() }
        val p = Project(id("p"), space.id, c.need("name", "项目名称").take(60), now())
        p.description = c.s("description"); p.styleId = c.s("styleId"); p.ratio = c.s("ratio"); p.projectType = c.s("projectType").ifBlank { "solo" }
        listOf("llm", "image", "video").forEach { t -> p.modelPreset["${t}ModelId"] = MODELS.map { it.asJsonObject }.first { it.get("type").asString == t && it.get("isDefault").asBoolean }.get("id").asString }
        projects[p.id] = p
        projectJson(p)
    }
    "workspace/project/update" -> project(c).let { p ->
        listOf("name", "description", "styleId", "ratio", "globalPrompt").filter { c.p.has(it) }.forEach { key ->
            val v = c.s(key)
            when (key) { "name" -> p.name = v.ifBlank { refuse(400, "项目名称不能为空") }; "description" -> p.description = v; "styleId" -> p.styleId = v; "ratio" -> p.ratio = v; else -> p.globalPrompt = v }
        }
        p.updatedAt = now(); projectJson(p)
    }
    "workspace/project/model-config" -> project(c).let { p ->
        listOf("llm", "image", "video").forEach { t ->
            val id = c.s("${t}ModelId"); if (id.isBlank()) return@forEach
            if (model(id)?.get("type")?.asString != t) refuse(400, "模型不可用：$id")
            p.modelPreset["${t}ModelId"] = id
        }
        p.updatedAt = now(); projectJson(p)
    }
    "workspace/project/analyze" -> project(c).let { p ->
        if (p.scriptId.isBlank()) refuse(400, "请先上传剧本文件")
        if (p.globalStatus["episodes"] == "processing") refuse(409, "剧本正在解析中")
        val parts = splitEpisodes(p.scriptText)
        p.stage = "analyzing"; p.globalStatus["episodes"] = "processing"; p.analysisError = ""
        val taskId = id("task")
        jobs += Job(setOf(p.id), 2, step = {
            val old = episodes.values.filter { it.projectId == p.id }.map { it.id }.toSet()
            episodes.keys.removeAll(old); storyboards.values.removeIf { it.episodeId in old }
            parts.forEachIndexed { i, (title, body) -> Episode(id("e"), p.id, i + 1, title, body, now()).also { episodes[it.id] = it } }
        }) {
            episodes.values.filter { it.projectId == p.id }.forEach { it.status = "completed" }
            if (parts.isEmpty()) { p.globalStatus["episodes"] = "failed"; p.stage = "failed"; p.analysisError = "未能从剧本中读取到文本，请上传纯文本或 docx 剧本" }
            else { p.globalStatus["episodes"] = "completed"; p.stage = "production" }
            p.updatedAt = now()
        }
        json("taskId" to taskId, "status" to "processing", "projectId" to p.id)
    }
    "workspace/project/detail" -> project(c).let { p -> tick(p.id); projectJson(p) }
    "workspace/episodes" -> project(c).let { p -> json("list" to list(episodes.values.filter { it.projectId == p.id }.sortedBy { it.index }.map { tree(it) })) }
    "workspace/episodes/detail" -> episode(c).let { e ->
        tick(e.id)
        tree(e).apply { addProperty("storyboardCount", storyboards.values.count { it.episodeId == e.id }); addProperty("projectName", projects[e.projectId]?.name.orEmpty()) }
    }
    "workspace/episodes/update" -> episode(c).let { e ->
        if (c.p.has("title")) e.title = c.s("title"); if (c.p.has("content")) e.content = c.s("content"); tree(e)
    }
    "workspace/episodes/upload-video" -> episode(c).let { e -> e.videoUrl = c.need("videoUrl", "视频地址"); tree(e) }
    "workspace/storyboards" -> episode(c).let { e ->
        val boards = storyboards.values.filter { it.episodeId == e.id }
        tick("boards:${e.id}", *boards.map { it.id }.toTypedArray())
        json("list" to list(storyboards.values.filter { it.episodeId == e.id }.sortedBy { it.index }.map { boardJson(it) }), "extractionStatus" to e.storyboardStatus)
    }
    "workspace/storyboards/detail" -> storyboard(c).let { b ->
        tick(b.id)
        boardJson(b).apply { addProperty("storyboardCount", storyboards.values.count { it.episodeId == b.episodeId }) }
    }
    "workspace/storyboards/extract" -> episode(c).let { e ->
        if (e.storyboardStatus == "processing") refuse(409, "分镜正在提取中")
        e.storyboardStatus = "processing"
        val taskId = id("task")
        jobs += Job(setOf("boards:${e.id}"), 2) {
            storyboards.values.removeIf { it.episodeId == e.id }
            e.content.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, line ->
                Storyboard(id("b"), e.id, e.projectId, i + 1, line).also { storyboards[it.id] = it }
            }
            e.storyboardStatus = "completed"
        }
        json("taskId" to taskId, "status" to "processing", "episodeId" to e.id)
    }
    "workspace/storyboards/generate-video" -> storyboard(c).let { b ->
        val p = projects[b.projectId]!!
        val v = startGeneration(c, "video", c.s("prompt"), spaces[p.teamId]!!)
        b.versions += v; b.videoPrompt = v.prompt
        generate(v, setOf(b.id), c.s("aspectRatio").ifBlank { c.obj("options").get("aspectRatio")?.asString ?: p.ratio })
        json("versionId" to v.id, "taskId" to v.taskId, "status" to v.status, "storyboardId" to b.id)
    }
    "workspace/storyboards/set-variant" -> storyboard(c).let { b ->
        setMain(b.versions, b.variants, c.need("versionId", "版本"), !c.p.has("isMain") || c.bool("isMain"), c.s("name")); boardJson(b)
    }
    "workspace/storyboards/export-video" -> episode(c).let { e ->
        val id = c.need("versionId", "版本")
        val board = storyboards.values.firstOrNull { b -> b.episodeId == e.id && b.versions.any { it.id == id } } ?: refuse(404, "版本不存在")
        val v = board.versions.first { it.id == id }
        if (v.status != "completed" || v.videoUrl.isBlank()) refuse(409, "该版本视频尚未生成完成")
        json("url" to v.videoUrl, "name" to "分镜${board.index.toString().padStart(2, '0')}.mp4", "storyboardId" to board.id)
    }
    "workspace/storyboards/related-materials" -> storyboard(c).let { b ->
        val text = b.content + "\n" + b.videoPrompt
        val found = materials.values.filter { it.projectId == b.projectId && it.name.isNotBlank() && text.contains(it.name) }
        b.materialIds = found.map { it.id }.toMutableList()
        json("list" to list(found.mapNotNull { reference(it) }), "materialIds" to b.materialIds)
    }
    "workspace/storyboards/mention-materials" -> project(c).let { p ->
        val prompt = c.s("prompt")
        val found = materials.values.filter { m -> m.projectId == p.id && m.name.isNotBlank() && prompt.contains("@${m.name}") }
        json("content" to prompt, "references" to list(found.mapNotNull { reference(it) }), "materialIds" to found.map { it.id })
    }
    "workspace/materials" -> project(c).let { p ->
        val type = c.s("type"); val keyword = c.s("keyword"); val episodeId = c.s("episodeId")
        val all = materials.values.filter { m -> m.projectId == p.id && (type.isBlank() || m.type == type) &&
            (keyword.isBlank() || m.name.contains(keyword, true) || m.description.contains(keyword, true)) && (episodeId.isBlank() || episodeId in m.episodeIds || m.episodeIds.isEmpty()) }.reversed()
        val page = c.int("page", 1).coerceAtLeast(1); val size = c.int("pageSize", 20).coerceIn(1, 100)
        val slice = all.drop((page - 1) * size).take(size)
        tick("materials:${p.id}", *slice.map { it.id }.toTypedArray())
        json("list" to list(slice.map { materialJson(it) }), "pagination" to json("total" to all.size, "page" to page, "pageSize" to size))
    }
    "workspace/materials/detail" -> material(c).let { m -> tick(m.id); materialJson(m) }
    "workspace/materials/create" -> project(c).let { p ->
        val m = Material(id("m"), p.id, c.s("type").ifBlank { "roles" }, c.need("name", "名称").take(40), now())
        if (m.type !in listOf("roles", "scenes", "props")) refuse(400, "素材类型无效")
        m.description = c.s("description"); m.prompt = c.s("prompt").ifBlank { m.description }; m.version = c.s("version").ifBlank { "初始版本" }
        m.source = c.s("source").ifBlank { "manual_prompt" }; c.s("episodeId").takeIf(String::isNotBlank)?.let { m.episodeIds += it }
        materials[m.id] = m
        materialJson(m)
    }
    "workspace/materials/update" -> material(c).let { m ->
        if (c.p.has("name")) m.name = c.s("name").ifBlank { refuse(400, "名称不能为空") }
        if (c.p.has("description")) m.description = c.s("description")
        if (c.p.has("prompt")) m.prompt = c.s("prompt")
        if (c.p.has("version")) m.version = c.s("version")
        c.s("imageUrl").takeIf(String::isNotBlank)?.let { url ->
            val v = Version(id("v"), "image", "completed", "", now()).apply { imageUrl = url; progress = 100; source = "upload" }
            m.versions += v; setMain(m.versions, m.variants, v.id, true, "上传图片")
        }
        materialJson(m)
    }
    "workspace/materials/generate" -> material(c).let { m ->
        val p = projects[m.projectId]!!
        val v = startGeneration(c, "image", c.s("prompt").ifBlank { m.prompt }, spaces[p.teamId]!!)
        m.versions += v
        generate(v, setOf(m.id), c.s("aspectRatio").ifBlank { c.obj("options").get("aspectRatio")?.asString ?: p.ratio })
        json("versionId" to v.id, "taskId" to v.taskId, "status" to v.status, "materialId" to m.id)
    }
    "workspace/materials/set-variant" -> material(c).let { m ->
        setMain(m.versions, m.variants, c.need("versionId", "版本"), !c.p.has("isMain") || c.bool("isMain"), c.s("name")); materialJson(m)
    }
    // Finished within the request, as the app's long-timeout client for this path allows.
    "workspace/materials/extract-episode" -> episode(c).let { e ->
        val p = projects[e.projectId]!!
        val names = markedNames(e.content)
        names.forEach { (type, name) ->
            val m = materials.values.firstOrNull { it.projectId == p.id && it.type == type && it.name == name }
                ?: Material(id("m"), p.id, type, name, now()).also { it.source = "extracted"; it.prompt = name; materials[it.id] = it }
            if (e.id !in m.episodeIds) m.episodeIds += e.id
        }
        e.materialStatus = "completed"; names.map { it.first }.distinct().forEach { p.globalStatus[it] = "completed" }
        json("taskId" to id("task"), "status" to "completed", "episodeId" to e.id, "names" to names.map { it.second })
    }
    else -> refuse(404, "接口不存在：${c.path}")
}
