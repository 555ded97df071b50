package com.intellij.code.provenance.core.llm.listeners.helpers

object HybridTerminalCommandPathExtractor : TerminalPathExtractor {

    private val KNOWN_EXTENSIONS = setOf(
        "go", "py", "js", "ts", "kt", "kts", "java", "rs", "rb", "c", "cpp", "cc", "h", "hpp",
        "cs", "swift", "m", "mm", "scala", "clj", "cljs", "erl", "ex", "exs", "hs", "lua",
        "pl", "php", "r", "jl", "dart", "v", "zig", "nim", "cr", "groovy", "gradle",
        "json", "yaml", "yml", "xml", "toml", "ini", "cfg", "conf", "properties",
        "md", "txt", "log", "csv", "tsv", "rst",
        "sh", "bash", "zsh", "fish", "ps1", "bat", "cmd",
        "sql", "graphql", "proto", "html", "htm", "css", "scss", "sass", "less",
        "dockerfile", "lock", "env", "gitignore", "dockerignore", "editorconfig",
        "diff", "patch",
    )

    /** Files without extension that are commonly referenced as paths */
    private val KNOWN_BARE_FILES = setOf(
        "Makefile", "Dockerfile", "Vagrantfile", "Gemfile", "Rakefile", "Procfile",
        "Justfile", "Taskfile", "README", "LICENSE", "CHANGELOG", "CONTRIBUTING",
    )

    private val DIRECTORY_COMMANDS = setOf("mkdir", "rmdir", "rm", "cp", "mv", "ln")

    /** Tokens recognized as shell operators (split pipelines, not inline) */
    private val OPERATOR_TOKENS = setOf("&&", "||", ";", "|")

    override fun extractPaths(command: String): List<String> {
        if (command.isBlank()) return emptyList()

        // The command is tokenized twice and both results are merged, because a backslash is
        // either an escape (`a\ b.txt`) or a Windows separator (`C:\src\main.kt`). Neither reading
        // alone covers both.
        val unixPaths = extractFromTokens(tokenize(command, backslashAsEscape = true))
        val winPaths = extractFromTokens(tokenize(command, backslashAsEscape = false))
        // A Unix-mode result that is a Windows-mode path with its separators stripped is dropped.
        // Punctuation is trimmed before validation, so `file.kt:` and `file.kt` collapse into one
        // entry. `distinct` keeps the first occurrence, so Unix-mode results come first.
        return (unixPaths.filter { path -> winPaths.none { it != path && it.replace("\\", "") == path } } + winPaths)
            .map { it.trimEnd(',', ':', ';') }
            .filter { isValidPath(it) }
            .distinct()
    }

    private fun extractFromTokens(tokens: List<String>): List<String> {
        val pipelines = splitByOperators(tokens)
        return pipelines.flatMap { extractFromPipeline(it) }
    }

    /**
     * Split a flat token list at shell pipeline operators (`&&`, `||`, `;`, `|`).
     * Operator tokens themselves are dropped and empty segments are skipped.
     */
    private fun splitByOperators(tokens: List<String>): List<List<String>> {
        val pipelines = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        for (token in tokens) {
            if (token in OPERATOR_TOKENS) {
                if (current.isNotEmpty()) {
                    pipelines.add(current)
                    current = mutableListOf()
                }
            } else {
                current.add(token)
            }
        }
        if (current.isNotEmpty()) pipelines.add(current)
        return pipelines
    }

    private fun extractFromPipeline(tokens: List<String>): List<String> {
        val (cmdTokens, redirectPaths) = parseRedirects(tokens)
        val paths = mutableListOf<String>()
        paths.addAll(redirectPaths)

        if (cmdTokens.isEmpty()) return paths

        // Only the last path segment is matched, so `/usr/bin/git add x.kt` is routed like `git
        // add x.kt`.
        val baseCommand = cmdTokens.first().substringAfterLast('/')
        val args = cmdTokens.drop(1)

        when (baseCommand) {
            "sh", "bash", "zsh" -> paths.addAll(extractFromShellWrapper(args))
            "git" -> paths.addAll(extractGitPaths(args))
            // Directory-verb commands operate on filesystem paths, not source files — accept bare
            // names like `build` or `generated` in addition to extension/slash-based detection.
            in DIRECTORY_COMMANDS -> paths.addAll(extractHeuristicPaths(args, allowDirectoryNames = true))
            else -> paths.addAll(extractHeuristicPaths(args))
        }

        return paths
    }

    /**
     * Handles `bash -c 'sed -i ...'`, `sh -c "..."` and `bash script.sh`.
     * Finds the argument to the first arg matching `-c` (or ending in 'c' preceded by a single '-'),
     * then recursively extracts paths from that sub-command string.
     */
    private fun extractFromShellWrapper(args: List<String>): List<String> {
        // Any single-dash flag ending in `c` counts, for example `-xc`, but not a long option such
        // as `--norc`. The token right after it is the nested script.
        val cIndex = args.indexOfFirst { it == "-c" || it == "-lc" || it == "-cl" || it.endsWith("c") && it.startsWith("-") && !it.startsWith("--") }
        // Without `-c`, the arguments name a script file, as for other interpreters.
        if (cIndex == -1) return extractHeuristicPaths(args)
        if (cIndex + 1 >= args.size) return emptyList()
        val nestedCommand = cleanPath(args[cIndex + 1])
        // This recurses through the full pipeline, including the second tokenization and
        // validation. A nested `bash -c` is unwrapped again.
        return extractPaths(nestedCommand)
    }

    /**
     * Routes git subcommands that operate on file paths. All other subcommands
     * (e.g. `git branch`, `git commit -m "..."`, `git fetch`) yield no paths.
     */
    private fun extractGitPaths(args: List<String>): List<String> {
        if (args.isEmpty()) return emptyList()
        // The subcommand must be the first argument. Global options placed before it, such as `-C
        // dir`, yield no paths.
        return when (args.first()) {
            "am", "mv", "rm", "add", "apply", "restore", "checkout" -> extractHeuristicPaths(args.drop(1))
            else -> emptyList()
        }
    }

    /**
     * Drops option flags, expands braces and keeps the tokens that [looksLikePath] accepts.
     * When [allowDirectoryNames] is true, bare words that look like valid directory names
     * (e.g. `build`, `generated`, `src`) are also accepted — used for `mkdir`/`rm -r`/etc.
     */
    private fun extractHeuristicPaths(args: List<String>, allowDirectoryNames: Boolean = false): List<String> {
        return args
            .asSequence()
            .filter { !it.startsWith("-") }
            .flatMap { expandBraces(it) }
            .mapNotNull { token ->
                val cleaned = cleanPath(token)
                if (looksLikePath(cleaned) || (allowDirectoryNames && looksLikeDirectoryName(cleaned))) {
                    cleaned
                } else {
                    null
                }
            }
            .toList()
    }

    /**
     * Walks the command character by character and emits a flat list of tokens. Quotes
     * (`'...'`, `"..."`) group their content into a single token; the quote characters
     * themselves are dropped. `&&`, `||`, `;`, `|` emit as standalone operator tokens;
     * unquoted whitespace splits tokens.
     */
    private fun tokenize(command: String, backslashAsEscape: Boolean = true): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inSingleQuote = false
        var inDoubleQuote = false
        var escapeNext = false

        var i = 0
        while (i < command.length) {
            val ch = command[i]
            when {
                // An escaped character is taken literally, even a quote, space or operator.
                escapeNext -> {
                    current.append(ch)
                    escapeNext = false
                }
                ch == '\\' && !inSingleQuote -> {
                    if (backslashAsEscape) {
                        escapeNext = true
                    } else {
                        // In Windows mode, keep the backslash as a separator when followed by a
                        // letter, digit, '.' or '_'; otherwise treat it as an escape
                        val nextCh = command.getOrNull(i + 1)
                        // For example, `C:\src\a.kt` keeps its backslashes, while `a\ b` still
                        // escapes the space.
                        if (nextCh != null && (nextCh.isLetterOrDigit() || nextCh == '.' || nextCh == '_')) {
                            current.append(ch)
                        } else {
                            escapeNext = true
                        }
                    }
                }
                ch == '\'' && !inDoubleQuote -> inSingleQuote = !inSingleQuote
                ch == '"' && !inSingleQuote -> inDoubleQuote = !inDoubleQuote
                // Two-character operators consume both characters. They must be tested before the
                // single `|` case, or `||` would yield two pipe tokens.
                !inSingleQuote && !inDoubleQuote && ch == '&' && i + 1 < command.length && command[i + 1] == '&' -> {
                    flush(current, tokens)
                    tokens.add("&&")
                    i++
                }
                !inSingleQuote && !inDoubleQuote && ch == '|' && i + 1 < command.length && command[i + 1] == '|' -> {
                    flush(current, tokens)
                    tokens.add("||")
                    i++
                }
                !inSingleQuote && !inDoubleQuote && ch == ';' -> {
                    flush(current, tokens)
                    tokens.add(";")
                }
                !inSingleQuote && !inDoubleQuote && ch == '|' -> {
                    flush(current, tokens)
                    tokens.add("|")
                }
                ch.isWhitespace() && !inSingleQuote && !inDoubleQuote -> {
                    flush(current, tokens)
                }
                else -> current.append(ch)
            }
            i++
        }
        flush(current, tokens)
        return tokens
    }

    /**
     * Recognizes standard shell redirect and input operators and extracts the associated target file path.
     * - `> file` / `>> file` / `2> file` / `&> file` / `>file`
     * - `< file`
     * Returns a pair: (tokens without redirect operators, extracted redirect paths)
     */
    private fun parseRedirects(tokens: List<String>): Pair<List<String>, List<String>> {
        val remaining = mutableListOf<String>()
        val redirectPaths = mutableListOf<String>()

        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            // This accepts `>`, `>>`, `1>`, `2>>`, `&>` and the like. Group 2 holds an attached
            // target such as the `out.log` in `>out.log`. For `2>&1` the target `&1` fails
            // [looksLikePath] and is dropped.
            val redirectMatch = Regex("""^([12&]?>>?)(.*)$""").matchEntire(token)
            if (redirectMatch != null) {
                val target = redirectMatch.groupValues[2]
                if (target.isNotEmpty()) {
                    val cleaned = cleanPath(target)
                    if (looksLikePath(cleaned)) redirectPaths.add(cleaned)
                } else if (i + 1 < tokens.size) {
                    // A detached target is consumed even when it is not path-like, so it never
                    // reaches the command arguments.
                    i++
                    val cleaned = cleanPath(tokens[i])
                    if (looksLikePath(cleaned)) redirectPaths.add(cleaned)
                }
            } else if (token == "<" && i + 1 < tokens.size) {
                i++
                val cleaned = cleanPath(tokens[i])
                if (looksLikePath(cleaned)) redirectPaths.add(cleaned)
            } else {
                remaining.add(token)
            }
            i++
        }
        return remaining to redirectPaths
    }

    /**
     * Expands bash brace expansions containing comma-separated sets: `{a,b,c}` or `prefix{a,b}suffix`.
     * Example: `src/{main,test}/java/Foo.kt` -> `["src/main/java/Foo.kt", "src/test/java/Foo.kt"]`.
     */
    private fun expandBraces(token: String): List<String> {
        val openIdx = token.indexOf('{')
        // Only the first `{...}` group is expanded. `a{b,c}d{e,f}` gives `abd{e,f}` and
        // `acd{e,f}`.
        if (openIdx == -1) return listOf(token)
        val closeIdx = token.indexOf('}', openIdx)
        if (closeIdx == -1) return listOf(token)

        val prefix = token.substring(0, openIdx)
        val suffix = token.substring(closeIdx + 1)
        val inner = token.substring(openIdx + 1, closeIdx)
        val parts = inner.split(',')
        // A group without a comma, for example `{x}`, is left as written.
        if (parts.size < 2) return listOf(token)

        return parts.map { prefix + it + suffix }
    }

    /** A bare word with no extension but with plausible directory-name shape (e.g. `build`, `generated`). */
    private fun looksLikeDirectoryName(str: String): Boolean {
        if (str.isBlank() || str == "." || str == "..") return false
        // `\w` plus `-` admits letters, digits, `_` and `-`. Dots are excluded, so `v1.2` is not
        // treated as a bare directory.
        return str.matches(Regex("""^[\w\-]+$"""))
    }

    private fun isValidPath(path: String): Boolean {
        if (path.isBlank()) return false
        val cleaned = path.trimEnd(',', ':', ';')
        if (cleaned in setOf(".", "/", "~", "..")) return false
        // The `.git` directory itself is never reported.
        if (cleaned.endsWith("/.git") || cleaned == ".git") return false
        // Anything shorter than three characters is rejected, for example `~/` or `a/`.
        return cleaned.length > 2
    }

    private fun looksLikePath(str: String): Boolean {
        if (str.isBlank()) return false
        // URL — not a path
        if (str.contains("://")) return false
        // option=value pair (no slash anywhere) — not a path
        if (str.contains('=') && '/' !in str) return false
        // Bare directory shortcuts carry no file information
        if (str in setOf(".", "/", "~", "..")) return false

        // Contains a path separator → a path
        if (str.contains('/') || str.contains('\\')) return true

        // Known bare filename
        if (str in KNOWN_BARE_FILES) return true

        // Has a file extension → check against known set or accept short word-character ones
        val ext = str.substringAfterLast('.', "")
        // With no dot, `ext` is empty. A name like `.gitignore` yields `gitignore` and passes.
        if (ext.isNotEmpty() && ext != str) {
            // Known extension
            if (ext.lowercase() in KNOWN_EXTENSIONS) return true
            // Short word-character extension (file.suffix) — likely a file
            if (ext.matches(Regex("""\w{1,10}"""))) return true
        }

        // Starts with ~ (home dir reference)
        if (str.startsWith("~")) return true

        return false
    }

    /**
     * Only one matching pair of quotes is stripped, double quotes before single.
     */
    private fun cleanPath(path: String) = path.removeSurrounding("\"").removeSurrounding("'")

    private fun flush(current: StringBuilder, tokens: MutableList<String>) {
        // Empty tokens are never emitted, so a quoted empty argument `""` disappears.
        if (current.isNotEmpty()) {
            tokens.add(current.toString())
            current.clear()
        }
    }
}
