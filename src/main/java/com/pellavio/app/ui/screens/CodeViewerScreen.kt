/*
 * Downloads a code file named in the previous back-stack entry, colours it and shows it with line
 * numbers. CodeViewerScreen reads the URL and name, runs downloadCodeText on the IO dispatcher and
 * then highlightCode on the Default dispatcher, and keeps the raw text, the styled text and the
 * truncation flag in remembered state. CodeViewerBody renders them once the load state is Done.
 * highlightCode walks the text once from left to right and picks comment, string, number,
 * annotation or word handling at each position, using the rules the extension selects; markup
 * files go to highlightMarkup, and stringEnd finds where literals stop. Styling only adds spans,
 * so the copied text and the line count come from the same downloaded text.
 */
package com.pellavio.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.WrapText
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** At most this many characters of a code file are shown; longer files are cut off. */
private const val MAX_CODE_CHARS = 200_000

/** Background of the code area, the same dark tone as the code cards in the chat. */
private val CODE_BACKGROUND = Color(0xFF1E1E1E)

/** Plain code text; keywords, strings, comments and numbers get the colours below. */
private val CODE_TEXT = Color(0xFFD4D4D4)
/**
 * Keyword colour; highlightMarkup also uses it for attribute names inside tags.
 */
private val CODE_KEYWORD = Color(0xFF569CD6)
/**
 * String literals, and quoted attribute values in markup.
 */
private val CODE_STRING = Color(0xFFCE9178)
/**
 * Comments; every comment span is also italic.
 */
private val CODE_COMMENT = Color(0xFF6A9955)
private val CODE_NUMBER = Color(0xFFB5CEA8)
/**
 * Annotations: an '@' followed by an identifier, including dotted parts such as a qualified name.
 */
private val CODE_ANNOTATION = Color(0xFFDCDCAA)
/**
 * Markup tag names and the character that closes a tag.
 */
private val CODE_TAG = Color(0xFF4EC9B0)

/**
 * Shows a code file from a chat. The chat leaves the file's URL and name in its back-stack entry
 * ([openViewer]); the viewer downloads the text, colours it by the file's extension and shows it
 * with line numbers. The text can be copied, and long lines can be wrapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CodeViewerScreen(
    viewModel: MainViewModel,
    navController: NavHostController,
) {
    val context = LocalContext.current
    // Read once. With no previous entry the handle is null, the URL becomes empty and the effect
    // below shows the "no file" error.
    val handle = remember { navController.previousBackStackEntry?.savedStateHandle }
    // A missing key also gives an empty string, which takes the same error path.
    val url = remember { handle?.get<String>(VIEWER_URL_KEY).orEmpty() }
    // Fallback name from the URL: a URL ending in /src/Main.kt?v=2 gives "Main.kt"; a URL ending
    // in '/' gives a blank name and so "Code".
    val fileName = remember {
        handle?.get<String>(VIEWER_NAME_KEY)?.takeIf { it.isNotBlank() }
            ?: url.substringAfterLast('/').substringBefore('?').ifBlank { "Code" }
    }
    // "Main.kt" gives "kt" and "archive.tar.gz" gives "gz"; with no dot the default "" is
    // returned, so no language rules are chosen.
    val ext = fileName.substringAfterLast('.', "").lowercase()

    // Starts as Loading so the spinner shows before the effect has run.
    val loadState = remember { mutableStateOf<CodeLoadState>(CodeLoadState.Loading) }
    // Raw downloaded text, used for copying and for the line count.
    val code = remember { mutableStateOf("") }
    // Styled copy of the same text, which the body renders.
    val highlighted = remember { mutableStateOf(AnnotatedString("")) }
    val truncated = remember { mutableStateOf(false) }
    // Toggled from the top bar; a reload keeps its value.
    val wrapLines = remember { mutableStateOf(false) }
    // Raising the counter runs the download again after an error.
    val attempt = remember { mutableIntStateOf(0) }

    // Re-runs when the URL or the retry counter changes; a re-run cancels the coroutine of the
    // previous one.
    LaunchedEffect(url, attempt.intValue) {
        if (url.isBlank()) {
            loadState.value = CodeLoadState.Error("Keine Datei angegeben")
            return@LaunchedEffect
        }
        // Set again so a retry replaces the error message with the spinner.
        loadState.value = CodeLoadState.Loading
        try {
            // text is at most MAX_CODE_CHARS characters, and cut tells whether the file was
            // longer.
            val (text, cut) = downloadCodeText(viewModel.mediaHttpClient, url)
            // Colouring a long file takes a moment, so it is done off the main thread as well.
            highlighted.value = withContext(Dispatchers.Default) { highlightCode(text, ext) }
            // All results are stored before the state becomes Done, so the body never sees styled
            // text that belongs to an older download.
            code.value = text
            truncated.value = cut
            loadState.value = CodeLoadState.Done
        } catch (e: Exception) {
            // Messages from downloadCodeText reach the user as they are, e.g. "Download
            // fehlgeschlagen (404)".
            loadState.value = CodeLoadState.Error(e.message ?: "Die Datei konnte nicht geladen werden")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Long names are cut with an ellipsis so the actions keep their room.
                        Text(fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (loadState.value == CodeLoadState.Done) {
                            // Counted once per text. lines() also counts the empty piece after a
                            // final newline, so "a\nb\n" gives 3, the same count the body numbers.
                            val lines = remember(code.value) { code.value.lines().size }
                            // E.g. "KT · 120 Zeilen"; without an extension only "120 Zeilen".
                            Text(
                                (if (ext.isNotEmpty()) "${ext.uppercase()} · " else "") + "$lines Zeilen",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    if (loadState.value == CodeLoadState.Done) {
                        // Wrap and copy appear only when there is loaded text to act on.
                        IconButton(onClick = { wrapLines.value = !wrapLines.value }) {
                            // Tinted with the primary colour while wrapping is on, so the toggle
                            // shows its state.
                            Icon(
                                Icons.AutoMirrored.Filled.WrapText,
                                contentDescription = if (wrapLines.value) "Zeilen nicht umbrechen" else "Zeilen umbrechen",
                                tint = if (wrapLines.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                            )
                        }
                        // Copies the raw text without styles, labelled with the file name; for a
                        // cut-off file only the shown part is copied.
                        IconButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(fileName, code.value))
                            Toast.makeText(context, "Code kopiert", Toast.LENGTH_SHORT).show()
                        }) {
                            Icon(Icons.Default.ContentCopy, contentDescription = "Code kopieren")
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            // Bound to a val so the Error branch can read its message after the smart cast.
            when (val state = loadState.value) {
                CodeLoadState.Loading -> CircularProgressIndicator()
                is CodeLoadState.Error -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.padding(24.dp)
                ) {
                    Text(state.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Raising the counter changes an effect key and starts the download again.
                    Button(onClick = { attempt.intValue++ }) { Text("Erneut versuchen") }
                }
                // Shown with whatever the effect stored just before it set Done.
                CodeLoadState.Done -> CodeViewerBody(
                    code = code.value,
                    highlighted = highlighted.value,
                    truncated = truncated.value,
                    wrapLines = wrapLines.value
                )
            }
        }
    }
}

/**
 * The coloured code on a dark background. Unwrapped, a column of line numbers runs beside the code
 * and both scroll sideways together; wrapped lines have no numbers, as they would no longer line up.
 */
@Composable
private fun CodeViewerBody(
    code: String,
    highlighted: AnnotatedString,
    truncated: Boolean,
    wrapLines: Boolean,
) {
    // One number per line of code, e.g. "1\n2\n3" for three lines. It is built from code, not from
    // highlighted, which has the same text.
    val lineNumbers = remember(code) { (1..code.lines().size).joinToString("\n") }
    // One vertical scroll holds both the numbers and the code, so they move together.
    Column(
        Modifier
            .fillMaxSize()
            .background(CODE_BACKGROUND)
            .verticalScroll(rememberScrollState())
    ) {
        if (truncated) {
            // 200_000 / 1000 gives "200", so the banner reads "ersten 200.000 Zeichen".
            Text(
                "Die Datei ist sehr groß; angezeigt werden die ersten ${MAX_CODE_CHARS / 1000}.000 Zeichen.",
                color = Color(0xFFFFB74D),
                fontSize = 12.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF2A2A3E))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
        // Wrapped mode is a single soft-wrapping Text, so lines can be longer than the screen is
        // wide.
        if (wrapLines) {
            SelectionContainer {
                Text(
                    highlighted,
                    modifier = Modifier.padding(12.dp),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 19.sp
                )
            }
        } else {
            // The whole row scrolls sideways, so lines wider than the screen can be read.
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start
            ) {
                // Right-aligned numbers with the same font size and line height as the code; with
                // softWrap off each number stays on one line, level with its code line.
                Text(
                    lineNumbers,
                    modifier = Modifier.padding(start = 8.dp, end = 12.dp),
                    color = Color(0xFF858585),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.End,
                    softWrap = false
                )
                // Only the code is selectable, so a selection never takes in the line numbers.
                SelectionContainer {
                    // softWrap = false keeps each source line on one visual line, which keeps the
                    // numbers aligned.
                    Text(
                        highlighted,
                        modifier = Modifier.padding(end = 16.dp),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 19.sp,
                        softWrap = false
                    )
                }
            }
        }
    }
}

/**
 * Downloads the text at [url] with [client]. Returns at most [MAX_CODE_CHARS] characters and
 * whether the file was longer. An HTTP error throws with its status code.
 */
private suspend fun downloadCodeText(client: OkHttpClient, url: String): Pair<String, Boolean> =
    withContext(Dispatchers.IO) {
        // execute() blocks, which is why this runs on the IO dispatcher; use closes the response
        // on every path, including the throws below.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download fehlgeschlagen (${response.code})")
            // A response without a body is treated as an empty file and reported as an error.
            val body = response.body ?: throw IOException("Die Datei ist leer")
            // The body's charset is used when the server names one, UTF-8 otherwise.
            body.charStream().use { reader ->
                val buffer = CharArray(8192)
                // Reads 8192-character chunks until EOF or until more than the limit is held. A
                // 200,005-character file stops above the limit with cut = true. A file of exactly
                // 200,000 characters reads on to EOF, since the check is <=, and gives cut =
                // false.
                val sb = StringBuilder()
                while (sb.length <= MAX_CODE_CHARS) {
                    val n = reader.read(buffer)
                    if (n < 0) break
                    sb.append(buffer, 0, n)
                }
                // Because whole chunks are appended, the builder can pass the limit by up to 8191
                // characters; the substring below trims it back.
                val cut = sb.length > MAX_CODE_CHARS
                // Windows line ends would show as an extra character at each line's end.
                (if (cut) sb.substring(0, MAX_CODE_CHARS) else sb.toString()).replace("\r\n", "\n") to cut
            }
        }
    }

// ── Syntax highlighting ──────────────────────────────────────────────────────

private val KOTLIN_KEYWORDS = setOf(
    "package", "import", "class", "interface", "object", "fun", "val", "var", "if", "else", "when", "for",
    "while", "do", "return", "break", "continue", "try", "catch", "finally", "throw", "is", "as", "in",
    "null", "true", "false", "this", "super", "private", "public", "protected", "internal", "override",
    "open", "abstract", "sealed", "data", "enum", "companion", "inline", "suspend", "operator", "lateinit",
    "const", "typealias", "by", "init", "constructor", "vararg", "reified", "out", "annotation", "inner",
)

/**
 * Also holds the primitive type names, so int or boolean get the keyword colour.
 */
private val JAVA_KEYWORDS = setOf(
    "package", "import", "class", "interface", "enum", "extends", "implements", "new", "return", "if",
    "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "try", "catch",
    "finally", "throw", "throws", "null", "true", "false", "this", "super", "private", "public",
    "protected", "static", "final", "abstract", "void", "int", "long", "short", "byte", "char", "float",
    "double", "boolean", "synchronized", "volatile", "transient", "instanceof", "var", "record",
)

/**
 * Also used for TypeScript and JSON files, where true, false and null are the words it matches.
 */
private val JS_KEYWORDS = setOf(
    "function", "var", "let", "const", "if", "else", "for", "while", "do", "return", "break", "continue",
    "switch", "case", "default", "try", "catch", "finally", "throw", "new", "class", "extends", "import",
    "export", "from", "async", "await", "null", "undefined", "true", "false", "this", "typeof",
    "instanceof", "of", "in", "yield", "interface", "type", "enum", "implements", "public", "private",
    "protected", "readonly", "static", "void", "delete",
)

/**
 * Matched case-sensitively, so only True, False and None in their written case match.
 */
private val PYTHON_KEYWORDS = setOf(
    "def", "class", "return", "if", "elif", "else", "for", "while", "break", "continue", "try", "except",
    "finally", "raise", "import", "from", "as", "with", "pass", "lambda", "yield", "None", "True",
    "False", "and", "or", "not", "in", "is", "global", "nonlocal", "async", "await", "self", "del",
)

/**
 * Shared by the C family and several other languages (see keywordsFor). It includes "include" and
 * "define": in these files '#' starts no comment, so the word after it is coloured.
 */
private val C_KEYWORDS = setOf(
    "int", "long", "short", "char", "float", "double", "void", "unsigned", "signed", "const", "static",
    "struct", "union", "enum", "typedef", "if", "else", "for", "while", "do", "switch", "case",
    "default", "break", "continue", "return", "sizeof", "extern", "goto", "class", "public", "private",
    "protected", "virtual", "namespace", "using", "template", "typename", "new", "delete", "nullptr",
    "true", "false", "this", "auto", "include", "define", "bool", "string", "var", "override",
)

/**
 * Go keywords, also used for code whose language is unknown.
 */
private val GO_KEYWORDS = setOf(
    "package", "import", "func", "var", "const", "type", "struct", "interface", "map", "chan", "go",
    "defer", "if", "else", "for", "range", "switch", "case", "default", "break", "continue", "return",
    "select", "nil", "true", "false",
)

/**
 * Holds both self and Self, since matching is case-sensitive.
 */
private val RUST_KEYWORDS = setOf(
    "fn", "let", "mut", "const", "static", "struct", "enum", "impl", "trait", "pub", "use", "mod",
    "crate", "self", "Self", "super", "if", "else", "match", "for", "while", "loop", "break", "continue",
    "return", "as", "ref", "move", "async", "await", "where", "true", "false", "unsafe", "dyn",
)

private val SWIFT_KEYWORDS = setOf(
    "import", "class", "struct", "enum", "protocol", "extension", "func", "var", "let", "if", "else",
    "guard", "for", "in", "while", "repeat", "switch", "case", "default", "break", "continue", "return",
    "nil", "true", "false", "self", "init", "private", "public", "internal", "static", "override",
)

/**
 * Not part of ALL_KEYWORDS, so shell words are coloured only in shell files.
 */
private val SHELL_KEYWORDS = setOf(
    "if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case", "esac", "in", "function",
    "return", "export", "local", "echo", "exit",
)

/**
 * Written in lowercase; highlightCode lowercases words for SQL, so "SELECT" and "Select" both
 * match.
 */
private val SQL_KEYWORDS = setOf(
    "select", "from", "where", "insert", "into", "values", "update", "set", "delete", "create", "table",
    "drop", "alter", "index", "join", "left", "right", "inner", "outer", "on", "group", "by", "order",
    "having", "limit", "and", "or", "not", "null", "as", "distinct", "primary", "key", "foreign",
    "references", "union", "is", "in", "like",
)

/**
 * One set for both languages, as keywordsFor maps "php" and "rb" to it.
 */
private val PHP_RUBY_KEYWORDS = setOf(
    "function", "class", "def", "end", "if", "elsif", "elseif", "else", "unless", "while", "for",
    "foreach", "return", "echo", "new", "public", "private", "protected", "static", "require", "include",
    "module", "do", "nil", "null", "true", "false", "self", "this", "use", "namespace",
)

/** Every keyword set together, for code whose language is unknown. */
private val ALL_KEYWORDS: Set<String> =
    KOTLIN_KEYWORDS + JAVA_KEYWORDS + JS_KEYWORDS + PYTHON_KEYWORDS + C_KEYWORDS + GO_KEYWORDS +
        RUST_KEYWORDS + SWIFT_KEYWORDS

/** The keywords of the language a file extension names; unknown extensions get all of them. */
private fun keywordsFor(ext: String): Set<String> = when (ext) {
    "kt", "kts" -> KOTLIN_KEYWORDS
    "java" -> JAVA_KEYWORDS
    "js", "jsx", "ts", "tsx", "mjs", "cjs", "json" -> JS_KEYWORDS
    "py", "pyw" -> PYTHON_KEYWORDS
    "c", "h", "cpp", "cc", "cxx", "hpp", "cs", "m", "dart", "scala", "groovy", "gradle" -> C_KEYWORDS
    "go" -> GO_KEYWORDS
    "rs" -> RUST_KEYWORDS
    "swift" -> SWIFT_KEYWORDS
    "sh", "bash", "zsh" -> SHELL_KEYWORDS
    "sql" -> SQL_KEYWORDS
    "php", "rb" -> PHP_RUBY_KEYWORDS
    else -> ALL_KEYWORDS
}

/** Plain-text extensions: shown in the code colour, without any highlighting. */
private val PLAIN_EXTS = setOf("txt", "md", "log", "csv")

/** Extensions whose line comments start with '#'. */
private val HASH_COMMENT_EXTS = setOf("py", "pyw", "sh", "bash", "zsh", "rb", "yml", "yaml", "toml", "conf", "properties", "r", "pl")

/** Extensions whose line comments start with "--". */
private val DASH_COMMENT_EXTS = setOf("sql", "lua", "hs")

/** Extensions with markup: tags and "<!-- -->" comments. */
private val MARKUP_EXTS = setOf("xml", "html", "htm", "svg", "xhtml", "vue")

/**
 * Colours [code] for display: keywords, strings, comments, numbers and annotations, with the rules
 * of the language [ext] names (a file extension such as "kt" or "py"; empty when unknown). Markup
 * files colour their tags instead. Every character keeps its place, so the result has the same text
 * as [code].
 */
internal fun highlightCode(code: String, ext: String = ""): AnnotatedString {
    // Lowercased here as well, so callers may pass "KT" or "Py".
    val lang = ext.lowercase()
    // Plain files get one span in the code colour and nothing else.
    if (lang in PLAIN_EXTS) return AnnotatedString(code, listOf(AnnotatedString.Range(SpanStyle(color = CODE_TEXT), 0, code.length)))
    // Markup has its own scanner and skips the language rules below.
    if (lang in MARKUP_EXTS) return highlightMarkup(code)
    val keywords = keywordsFor(lang)
    // SQL is the only language whose words are matched without case.
    val caseInsensitive = lang == "sql"
    // Hash and dash comment languages never overlap, since no extension is in both sets.
    val hashComments = lang in HASH_COMMENT_EXTS
    val dashComments = lang in DASH_COMMENT_EXTS
    // '/' comments are C style; the hash and dash languages have none.
    val slashComments = !hashComments && !dashComments
    // The text is appended whole before any style is added, so span offsets are indices into code
    // itself.
    return buildAnnotatedString {
        append(code)
        // Every character starts in the plain colour; the spans below are added over it.
        addStyle(SpanStyle(color = CODE_TEXT), 0, code.length)
        // Each branch moves i past the token it coloured, by at least one character, so the loop
        // ends and no text is styled twice.
        var i = 0
        val n = code.length
        while (i < n) {
            val c = code[i]
            when {
                // Line comments run to the end of the line.
                (slashComments && c == '/' && i + 1 < n && code[i + 1] == '/') ||
                    (hashComments && c == '#') ||
                    (dashComments && c == '-' && i + 1 < n && code[i + 1] == '-') -> {
                    // The comment stops before the newline; on the last line with no newline it
                    // runs to the end.
                    val end = code.indexOf('\n', i).let { if (it < 0) n else it }
                    addStyle(SpanStyle(color = CODE_COMMENT, fontStyle = FontStyle.Italic), i, end)
                    i = end
                }
                // Block comments; an unclosed one runs to the end of the text.
                (slashComments || dashComments) && c == '/' && i + 1 < n && code[i + 1] == '*' -> {
                    val close = code.indexOf("*/", i + 2)
                    val end = if (close < 0) n else close + 2
                    addStyle(SpanStyle(color = CODE_COMMENT, fontStyle = FontStyle.Italic), i, end)
                    i = end
                }
                // Backticks count as quotes for template literals and raw identifiers alike.
                c == '"' || c == '\'' || c == '`' -> {
                    val end = stringEnd(code, i)
                    addStyle(SpanStyle(color = CODE_STRING), i, end)
                    i = end
                }
                // Only a leading digit starts a number; digits inside words are eaten by the
                // identifier branch, so "x1" is never coloured as a number.
                c.isDigit() -> {
                    var end = i + 1
                    // Hex, binary, decimal points, exponents and suffixes such as 10L or 1.5f.
                    while (end < n && (code[end].isLetterOrDigit() || code[end] == '.' || code[end] == '_')) {
                        // A dot counts only when a digit follows: "1.5f" is one number, while in
                        // "1..2" only "1" is coloured and the rest is scanned again.
                        if (code[end] == '.' && (end + 1 >= n || !code[end + 1].isDigit())) break
                        end++
                    }
                    // Hex and suffix letters are included, so "0xFF" and "10L" are coloured whole.
                    addStyle(SpanStyle(color = CODE_NUMBER), i, end)
                    i = end
                }
                // A lone '@' or "@ " falls to the last branch and stays plain.
                c == '@' && i + 1 < n && code[i + 1].isJavaIdentifierStart() -> {
                    var end = i + 1
                    // Dots are taken in, so a qualified annotation name is one span.
                    while (end < n && (code[end].isJavaIdentifierPart() || code[end] == '.')) end++
                    addStyle(SpanStyle(color = CODE_ANNOTATION), i, end)
                    i = end
                }
                // Whole words are read first, so "classes" is never matched as "class".
                c.isJavaIdentifierStart() -> {
                    var end = i + 1
                    while (end < n && code[end].isJavaIdentifierPart()) end++
                    val word = code.substring(i, end)
                    // A word is compared as a whole against the set; lowercasing happens only for
                    // SQL.
                    val isKeyword = if (caseInsensitive) word.lowercase() in keywords else word in keywords
                    if (isKeyword) addStyle(SpanStyle(color = CODE_KEYWORD), i, end)
                    // Non-keywords stay plain but are skipped whole, so a digit inside a word
                    // never starts a number.
                    i = end
                }
                else -> i++
            }
        }
    }
}

/**
 * End (exclusive) of the string literal that opens at [start]. Python's and Kotlin's triple quotes
 * run to the next triple quote; other strings end at the same quote not escaped by a backslash, or
 * at the line's end, so a stray quote colours one line only.
 */
private fun stringEnd(code: String, start: Int): Int {
    // The opening character decides the closing one: ', " or `.
    val quote = code[start]
    val n = code.length
    // Triple quotes such as """ or ''' are handled first; backticks never form a triple. An empty
    // "" followed by other text is not a triple and ends two characters after start.
    if (quote != '`' && code.startsWith("$quote$quote$quote", start)) {
        // The search begins after the opening triple so it cannot match itself; an unclosed triple
        // runs to the end of the text.
        val close = code.indexOf("$quote$quote$quote", start + 3)
        return if (close < 0) n else close + 3
    }
    // Scanning starts after the opening quote.
    var i = start + 1
    while (i < n) {
        val c = code[i]
        when {
            // Skips the escaped character: in "a\"b" the inner quote is passed over. i may step
            // past n, which ends the loop.
            c == '\\' -> i += 2
            // The end index includes the closing quote.
            c == quote -> return i + 1
            // Template literals may span lines; other strings stop at the line's end.
            c == '\n' && quote != '`' -> return i
            else -> i++
        }
    }
    // Reached only when the text ends inside the literal, e.g. an unclosed template literal.
    return n
}

/** Colours markup: comments, tag names, and the quoted attribute values inside tags. */
private fun highlightMarkup(code: String): AnnotatedString = buildAnnotatedString {
    // As in highlightCode, the whole text gets the plain colour before any token spans.
    append(code)
    addStyle(SpanStyle(color = CODE_TEXT), 0, code.length)
    var i = 0
    val n = code.length
    while (i < n) {
        when {
            // Checked before the tag branch, so "<!--" is never read as a tag named "!".
            code.startsWith("<!--", i) -> {
                val close = code.indexOf("-->", i + 4)
                val end = if (close < 0) n else close + 3
                addStyle(SpanStyle(color = CODE_COMMENT, fontStyle = FontStyle.Italic), i, end)
                i = end
            }
            code[i] == '<' -> {
                // tagEnd includes the '>'; an unclosed tag runs to the end of the text.
                val tagEnd = code.indexOf('>', i).let { if (it < 0) n else it + 1 }
                var nameEnd = i + 1
                // Leading '/', '?' or '!' belong to the name span: "</div>" colours "</div" as the
                // tag and "<?xml" colours "<?xml".
                while (nameEnd < tagEnd && (code[nameEnd] == '/' || code[nameEnd] == '?' || code[nameEnd] == '!')) nameEnd++
                while (nameEnd < tagEnd && (code[nameEnd].isLetterOrDigit() || code[nameEnd] in ":-_.")) nameEnd++
                addStyle(SpanStyle(color = CODE_TAG), i, nameEnd)
                // The rest of the tag, up to tagEnd, holds attribute names and quoted values.
                var j = nameEnd
                while (j < tagEnd) {
                    if (code[j] == '"' || code[j] == '\'') {
                        // The closing quote must lie inside the tag; otherwise the value is
                        // coloured to the tag's end only.
                        val close = code.indexOf(code[j], j + 1)
                        // E.g. a="x" with the quote at j = 5 and the closing quote at 7 gives end
                        // = 8, so the span covers the quotes too.
                        val end = if (close < 0 || close >= tagEnd) tagEnd else close + 1
                        addStyle(SpanStyle(color = CODE_STRING), j, end)
                        j = end
                    } else if (code[j].isLetter()) {
                        // Attribute names begin with a letter and may contain ':', '-' or '_', so
                        // namespaced names such as xmlns:android are one span.
                        val start = j
                        while (j < tagEnd && (code[j].isLetterOrDigit() || code[j] in ":-_")) j++
                        addStyle(SpanStyle(color = CODE_KEYWORD), start, j)
                    } else j++
                }
                // Colours the tag's last character, which is the '>' when one was found; for an
                // unclosed tag it is the last character of the text.
                addStyle(SpanStyle(color = CODE_TAG), tagEnd - 1, tagEnd)
                // Scanning goes on after the tag, so text between tags stays plain.
                i = tagEnd
            }
            else -> i++
        }
    }
}
