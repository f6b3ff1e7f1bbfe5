/*
 * Turns a review item's script into short display lines for lyric-style paragraphs and share
 * cards, and builds its share caption and card title. Each paragraph is reflowed by the private
 * line breaker, and the share-card lines are the paragraph output flattened into single lines.
 */
package cn.alravio.chenhua.feature.review

internal fun reviewLyricParagraphs(
    scriptText: String,
    maxLineChars: Int = 16
): List<String> {
    // Paragraphs are separated by blank lines, including whitespace-only ones, while single
    // newlines inside a paragraph are collapsed to spaces later by the line breaker.
    return scriptText
        .split(Regex("""\n\s*\n"""))
        .map { paragraph -> paragraph.trim() }
        .filter { paragraph -> paragraph.isNotBlank() }
        .map { paragraph ->
            reviewPoeticLines(paragraph, maxLineChars).joinToString("\n")
        }
}

internal fun reviewShareCardLines(item: ReviewItem): List<String> {
    // A blank script falls back to two lines, the title and the meta text, so a share card never
    // gets an empty body from this path.
    return if (item.scriptText.isBlank()) {
        listOf(item.title, item.meta)
    } else {
        reviewLyricParagraphs(item.scriptText)
            .flatMap { paragraph -> paragraph.split('\n') }
            .filter { line -> line.isNotBlank() }
    }
}

internal fun buildReviewShareText(item: ReviewItem): String {
    val recallText = if (item.kind == ReviewKind.DREAM && item.dreamIntentionName.isNotBlank()) {
        "这一晚的意向是「${item.dreamIntentionName}」。"
    } else {
        "这是一段${item.typeLabel}。"
    }
    return "$recallText 来自 ${item.dateTimeLabel}。"
}

internal fun ReviewItem.shareCardTitle(): String {
    return if (kind == ReviewKind.DREAM && dreamIntentionName.isNotBlank()) {
        "晚梦今日意向"
    } else {
        title
    }
}

private fun reviewPoeticLines(
    text: String,
    maxLineChars: Int
): List<String> {
    // Every whitespace run becomes one space, so measured lengths count characters of the reflowed
    // text rather than the original layout.
    val normalized = text.replace(Regex("""\s+"""), " ").trim()
    if (normalized.isBlank()) {
        return emptyList()
    }
    // The lookbehind splits after each listed Chinese punctuation mark, so the mark stays at the
    // end of its phrase.
    val phrases = normalized
        .split(Regex("""(?<=[。！？；，、])"""))
        .filter { phrase -> phrase.isNotBlank() }
    val lines = mutableListOf<String>()
    val current = StringBuilder()
    phrases.forEach { phrase ->
        if (current.isNotBlank() && current.length + phrase.length > maxLineChars) {
            lines.add(current.toString().trim())
            current.clear()
        }
        current.append(phrase)
        // With maxLineChars 16, a 40-char phrase added to an empty builder exceeds 32, so 16 chars
        // are emitted and 24 remain; a following 5-char phrase makes 24 + 5 > 16, so the 24-char
        // remainder is flushed as its own line.
        while (current.length > maxLineChars * 2) {
            lines.add(current.take(maxLineChars).toString().trim())
            current.delete(0, maxLineChars)
        }
    }
    if (current.isNotBlank()) {
        lines.add(current.toString().trim())
    }
    return lines.flatMap { line ->
        if (line.length <= maxLineChars * 2) {
            listOf(line)
        } else {
            line.chunked(maxLineChars)
        }
    }
}
