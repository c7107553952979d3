/*
 * STAND-IN for bradania_llama, the maker's llama.cpp library that Bradania Check's local judge binds
 * (src/main/java/com/bradania/check/llama/LlamaRuntime.kt). The real library cannot be had, so this
 * plain C library exports the same bradania_llama_* symbols, at API 2, with one CPU device.
 *
 * It does no inference and reads no weights; the model file only has to be readable.
 * - Tokens are the 256 bytes, the ChatML control tokens <|im_start|>, <|im_end|> and <|endoftext|>
 *   (the last two end generation), and every pair of bytes: text is tokenized two bytes at a time,
 *   so a prompt of up to about 8 KB fits the judge's 4096-token context. The chat template is
 *   ChatML, without thinking.
 * - After a decode asked for logits, the logits pick the next byte of a JSON answer computed from
 *   the prompt in the context, and end-of-generation once it is spelled out. The answer compares
 *   the claim of the user turn with its passages by word overlap, as the program's own scripted
 *   provider answer does (ownkey/FakeOwnKeyTransport.kt):
 *     passages: lines "[n] text" or "[paper¶n] text" (without any, every other line, numbered 1..);
 *     claim:    a line "Claim: ..." or "Sentence: ...", else the first line in double quotes,
 *               else the first other line;
 *     words:    runs of three or more letters or digits, lower-cased, minus a few stop words;
 *     verdict:  share of claim words in the best passage >= 0.55 the first of the three verdict
 *               words the system prompt lists ("verdict": "a" | "b" | "c"), >= 0.35 the second,
 *               else the third; without such a list "supports", "partial", "no_support".
 *   {"verdict":"supports","passage":3,"reason":"..."}
 *
 * Build: stubs/llama/build.sh
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define API_VERSION 2

#define N_BYTES 256
#define TOKEN_IM_START 256
#define TOKEN_IM_END 257
#define TOKEN_EOT 258
#define PAIR_BASE 259
#define N_VOCAB (PAIR_BASE + 256 * 256)

/* llama.cpp token attributes */
#define ATTR_NORMAL (1 << 2)
#define ATTR_CONTROL (1 << 3)

static const char *SPECIALS[] = {"<|im_start|>", "<|im_end|>", "<|endoftext|>"};

typedef struct {
    char *path;
} model_t;

typedef struct {
    model_t *model;
    int n_ctx;
    int n_past;
    int32_t *tokens;
    float logits[N_VOCAB];
    int has_logits;
} context_t;

/* ---- log ---- */

static char log_path[4096];

static void say(const char *format, ...) {
    if (!log_path[0]) return;
    FILE *f = fopen(log_path, "a");
    if (!f) return;
    va_list args;
    va_start(args, format);
    fputs("   bradania_llama stand-in: ", f);
    vfprintf(f, format, args);
    fputc('\n', f);
    va_end(args);
    fclose(f);
}

int bradania_llama_api_version(void) { return API_VERSION; }

void bradania_llama_log_to_file(const char *path) {
    snprintf(log_path, sizeof log_path, "%s", path ? path : "");
    say("logging here");
}

void bradania_llama_backend_init(void) { say("backend init: one CPU device, no inference"); }

/* ---- devices: one CPU ---- */

static char cpu_description[256];

int bradania_llama_device_count(void) { return 1; }

int bradania_llama_device_type(int index) { (void)index; return 0; }

const char *bradania_llama_device_name(int index) { (void)index; return "CPU"; }

const char *bradania_llama_device_description(int index) {
    (void)index;
    if (!cpu_description[0]) {
        snprintf(cpu_description, sizeof cpu_description, "stand-in CPU");
        FILE *f = fopen("/proc/cpuinfo", "r");
        char line[512];
        while (f && fgets(line, sizeof line, f)) {
            if (strncmp(line, "model name", 10) != 0) continue;
            char *value = strchr(line, ':');
            if (!value) continue;
            value += strspn(value + 1, " \t") + 1;
            value[strcspn(value, "\n")] = 0;
            snprintf(cpu_description, sizeof cpu_description, "%s", value);
            break;
        }
        if (f) fclose(f);
    }
    return cpu_description;
}

int64_t bradania_llama_device_memory_free(int index) {
    (void)index;
    return (int64_t)sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE);
}

int64_t bradania_llama_device_memory_total(int index) {
    (void)index;
    return (int64_t)sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE);
}

/* ---- model and context ---- */

void *bradania_llama_model_load(const char *path, int gpu_layers) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) {
        say("cannot read model %s", path ? path : "(null)");
        return NULL;
    }
    fclose(f);
    model_t *model = calloc(1, sizeof *model);
    if (!model) return NULL;
    model->path = strdup(path);
    say("model %s opened (no weights read, %d GPU layers asked)", path, gpu_layers);
    return model;
}

void bradania_llama_model_free(void *model) {
    model_t *m = model;
    if (!m) return;
    free(m->path);
    free(m);
}

void *bradania_llama_context_new(void *model, int n_ctx, int n_batch, int threads) {
    if (!model || n_ctx <= 0) return NULL;
    context_t *ctx = calloc(1, sizeof *ctx);
    if (!ctx) return NULL;
    ctx->tokens = calloc((size_t)n_ctx, sizeof *ctx->tokens);
    if (!ctx->tokens) {
        free(ctx);
        return NULL;
    }
    ctx->model = model;
    ctx->n_ctx = n_ctx;
    say("context of %d tokens, batch %d, %d threads", n_ctx, n_batch, threads);
    return ctx;
}

void bradania_llama_context_free(void *context) {
    context_t *ctx = context;
    if (!ctx) return;
    free(ctx->tokens);
    free(ctx);
}

/* ---- vocabulary ---- */

int bradania_llama_vocab_count(void *model) { (void)model; return N_VOCAB; }

int bradania_llama_token_attr(void *model, int id) {
    (void)model;
    if (id < 0 || id >= N_VOCAB) return 0;
    return id < N_BYTES || id >= PAIR_BASE ? ATTR_NORMAL : ATTR_CONTROL;
}

int bradania_llama_token_is_eog(void *model, int id) {
    (void)model;
    return id == TOKEN_IM_END || id == TOKEN_EOT;
}

/* The piece's length, or minus the room it needs when cap is too small. */
int bradania_llama_token_to_piece(void *model, int id, char *buf, int cap) {
    (void)model;
    if (id < 0 || id >= N_VOCAB) return 0;
    char bytes[2] = {(char)((id - PAIR_BASE) >> 8), (char)(id - PAIR_BASE)};
    if (id < N_BYTES) bytes[0] = (char)id;
    const char *piece = id < N_BYTES || id >= PAIR_BASE ? bytes : SPECIALS[id - N_BYTES];
    int n = id < N_BYTES ? 1 : id >= PAIR_BASE ? 2 : (int)strlen(piece);
    if (n > cap) return -n;
    memcpy(buf, piece, (size_t)n);
    return n;
}

/* The control token text + i starts with, when specials are parsed; -1 for none. */
static int special_at(const char *text, int len, int i, int parse_special) {
    for (int s = 0; parse_special && s < PAIR_BASE - N_BYTES; s++) {
        int sl = (int)strlen(SPECIALS[s]);
        if (sl <= len - i && memcmp(text + i, SPECIALS[s], (size_t)sl) == 0) return N_BYTES + s;
    }
    return -1;
}

/* The token count, or minus the count needed when cap is too small. No BOS is added. */
int bradania_llama_tokenize(void *model, const char *text, int len, int32_t *out, int cap,
                            int add_special, int parse_special) {
    (void)model;
    (void)add_special;
    int n = 0;
    for (int i = 0; i < len;) {
        int token = special_at(text, len, i, parse_special);
        int step = token < 0 ? 1 : (int)strlen(SPECIALS[token - N_BYTES]);
        if (token < 0 && i + 1 < len && special_at(text, len, i + 1, parse_special) < 0) {
            token = PAIR_BASE + (unsigned char)text[i] * 256 + (unsigned char)text[i + 1];
            step = 2;
        } else if (token < 0) {
            token = (unsigned char)text[i];
        }
        if (n < cap) out[n] = token;
        n++;
        i += step;
    }
    return n > cap ? -n : n;
}

/* ChatML with the two texts; returns the full length, the buffer holds what fits. */
int bradania_llama_chat_prompt(void *model, const char *system, const char *user, char *buf, int cap) {
    (void)model;
    int n = snprintf(buf, cap > 0 ? (size_t)cap : 0,
                     "<|im_start|>system\n%s<|im_end|>\n<|im_start|>user\n%s<|im_end|>\n<|im_start|>assistant\n",
                     system, user);
    return n;
}

int bradania_llama_template_has_thinking(void *model) { (void)model; return 0; }

/* ---- the answer ---- */

#define MAX_WORDS 4096
#define ANSWER_CAP 1024

static const char *STOP[] = {"the", "and", "for", "with", "that", "this", "from", "was", "were", "are", "has", "have", "not"};

typedef struct {
    const char *start[MAX_WORDS];
    int len[MAX_WORDS];
    int n;
} words_t;

static int word_byte(unsigned char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c >= 0x80;
}

static int lower(unsigned char c) { return c >= 'A' && c <= 'Z' ? c + 32 : c; }

static int same_word(const char *a, int al, const char *b, int bl) {
    if (al != bl) return 0;
    for (int i = 0; i < al; i++)
        if (lower((unsigned char)a[i]) != lower((unsigned char)b[i])) return 0;
    return 1;
}

static int has_word(const words_t *w, const char *s, int l) {
    for (int i = 0; i < w->n; i++)
        if (same_word(w->start[i], w->len[i], s, l)) return 1;
    return 0;
}

/* Distinct words of text[0..len): runs of three or more letters (counted in characters) or digits. */
static void words_of(const char *text, int len, words_t *w) {
    w->n = 0;
    for (int i = 0; i < len;) {
        if (!word_byte((unsigned char)text[i])) {
            i++;
            continue;
        }
        int j = i, chars = 0;
        while (j < len && word_byte((unsigned char)text[j])) {
            if (((unsigned char)text[j] & 0xc0) != 0x80) chars++;
            j++;
        }
        int stop = 0;
        for (size_t s = 0; s < sizeof STOP / sizeof *STOP; s++)
            stop |= same_word(text + i, j - i, STOP[s], (int)strlen(STOP[s]));
        if (chars >= 3 && !stop && w->n < MAX_WORDS && !has_word(w, text + i, j - i)) {
            w->start[w->n] = text + i;
            w->len[w->n] = j - i;
            w->n++;
        }
        i = j;
    }
}

static int starts_with_ci(const char *s, int len, const char *prefix) {
    int pl = (int)strlen(prefix);
    if (len < pl) return 0;
    for (int i = 0; i < pl; i++)
        if (lower((unsigned char)s[i]) != prefix[i]) return 0;
    return 1;
}

/* The paragraph number of a passage marker "[n]" or "[paper¶n]" starting line[0..len); -1 for none. */
static int marker(const char *line, int len) {
    if (len < 3 || line[0] != '[') return -1;
    const char *close = memchr(line, ']', (size_t)len);
    if (!close) return -1;
    const char *digits = line + 1;
    for (const char *p = line + 1; p + 1 < close; p++)
        if ((unsigned char)p[0] == 0xc2 && (unsigned char)p[1] == 0xb6) digits = p + 2;
    if (digits == close) return -1;
    int number = 0;
    for (const char *p = digits; p < close; p++) {
        if (*p < '0' || *p > '9') return -1;
        number = number * 10 + (*p - '0');
    }
    return number;
}

static void trim(const char **s, int *len) {
    while (*len > 0 && (**s == ' ' || **s == '\t' || **s == '\r')) (*s)++, (*len)--;
    while (*len > 0 && ((*s)[*len - 1] == ' ' || (*s)[*len - 1] == '\t' || (*s)[*len - 1] == '\r')) (*len)--;
}

#define VERDICT_CAP 32

/*
 * The three verdict words system[0..len) lists as "verdict": "a" | "b" | "c", strongest first;
 * "supports", "partial", "no_support" when it lists none.
 */
static void verdict_words(const char *system, int len, char words[3][VERDICT_CAP]) {
    static const char *fallback[3] = {"supports", "partial", "no_support"};
    for (int w = 0; w < 3; w++) snprintf(words[w], VERDICT_CAP, "%s", fallback[w]);
    const char *key = NULL;
    for (int i = 0; i + 9 <= len && !key; i++)
        if (memcmp(system + i, "\"verdict\"", 9) == 0) key = system + i + 9;
    if (!key) return;
    const char *p = key, *end = system + len;
    char found[3][VERDICT_CAP];
    int n = 0;
    while (p < end && (*p == ' ' || *p == ':')) p++;
    while (n < 3 && p < end && *p == '"') {
        const char *close = memchr(p + 1, '"', (size_t)(end - p - 1));
        if (!close || close - p - 1 >= VERDICT_CAP) return;
        snprintf(found[n++], VERDICT_CAP, "%.*s", (int)(close - p - 1), p + 1);
        p = close + 1;
        while (p < end && *p == ' ') p++;
        if (p < end && *p == '|') p++;
        while (p < end && *p == ' ') p++;
    }
    if (n == 3) memcpy(words, found, sizeof found);
}

/* The JSON answer for the user turn text[0..len), in the verdict words of the system turn. */
static void judge(const char *text, int len, const char *system, int system_len, char *answer, size_t cap) {
    const char *claim = NULL;
    int claim_len = 0, quoted = 0, any_marker = 0;
    /* First pass: the claim, and whether any line carries a passage marker. */
    for (const char *line = text; line < text + len;) {
        const char *end = memchr(line, '\n', (size_t)(text + len - line));
        if (!end) end = text + len;
        const char *s = line;
        int l = (int)(end - line);
        trim(&s, &l);
        if (marker(s, l) >= 0) {
            any_marker = 1;
        } else if (l > 0) {
            int labelled = starts_with_ci(s, l, "claim:") ? 6 : starts_with_ci(s, l, "sentence:") ? 9 : 0;
            if (labelled && !(claim && quoted == 2)) {
                claim = s + labelled, claim_len = l - labelled, quoted = 2;
            } else if (!quoted && l > 2 && s[0] == '"' && s[l - 1] == '"') {
                claim = s + 1, claim_len = l - 2, quoted = 1;
            } else if (!claim) {
                claim = s, claim_len = l;
            }
        }
        line = end + 1;
    }
    words_t claim_words, line_words;
    if (claim) {
        trim(&claim, &claim_len);
        if (claim_len > 1 && claim[0] == '"' && claim[claim_len - 1] == '"') claim++, claim_len -= 2;
        words_of(claim, claim_len, &claim_words);
    } else {
        claim_words.n = 0;
    }

    /* Second pass: the passage sharing the largest share of the claim's words. */
    double best = 0;
    int best_number = 0, counted = 0, best_hits = 0;
    for (const char *line = text; line < text + len;) {
        const char *end = memchr(line, '\n', (size_t)(text + len - line));
        if (!end) end = text + len;
        const char *s = line;
        int l = (int)(end - line);
        trim(&s, &l);
        line = end + 1;
        int number = marker(s, l);
        if (number < 0) {
            if (any_marker || l == 0 || (claim && s + l > claim && s <= claim)) continue;
            number = ++counted;
        }
        words_of(s, l, &line_words);
        int hits = 0;
        for (int i = 0; i < claim_words.n; i++) hits += has_word(&line_words, claim_words.start[i], claim_words.len[i]);
        double score = claim_words.n ? (double)hits / claim_words.n : 0;
        if (score > best) best = score, best_number = number, best_hits = hits;
    }

    char verdicts[3][VERDICT_CAP];
    verdict_words(system, system_len, verdicts);
    if (best < 0.35)
        snprintf(answer, cap, "{\"verdict\":\"%s\",\"passage\":0,\"reason\":\"No passage shares enough words with the sentence.\"}",
                 verdicts[2]);
    else
        snprintf(answer, cap, "{\"verdict\":\"%s\",\"passage\":%d,\"reason\":\"%d of %d words of the sentence appear in passage %d.\"}",
                 verdicts[best >= 0.55 ? 0 : 1], best_number, best_hits, claim_words.n, best_number);
}

static const char *find_last(const char *hay, int hay_len, const char *needle) {
    int nl = (int)strlen(needle);
    for (int i = hay_len - nl; i >= 0; i--)
        if (memcmp(hay + i, needle, (size_t)nl) == 0) return hay + i;
    return NULL;
}

/* The token that continues the answer to the prompt in the context, or end-of-generation. */
static int next_token(context_t *ctx) {
    /* The context as text: each token's piece. */
    size_t cap = (size_t)ctx->n_past * 16 + 1, n = 0;
    char *text = malloc(cap);
    if (!text) return TOKEN_IM_END;
    for (int i = 0; i < ctx->n_past; i++) {
        int id = ctx->tokens[i];
        if (id < N_BYTES) {
            text[n++] = (char)id;
        } else if (id >= PAIR_BASE && id < N_VOCAB) {
            text[n++] = (char)((id - PAIR_BASE) >> 8);
            text[n++] = (char)(id - PAIR_BASE);
        } else if (id >= N_BYTES && id < N_VOCAB) {
            size_t l = strlen(SPECIALS[id - N_BYTES]);
            memcpy(text + n, SPECIALS[id - N_BYTES], l);
            n += l;
        }
    }
    text[n] = 0;

    int token = TOKEN_IM_END;
    const char *assistant = find_last(text, (int)n, "<|im_start|>assistant\n");
    const char *user = assistant ? find_last(text, (int)(assistant - text), "<|im_start|>user\n") : NULL;
    const char *system = user ? find_last(text, (int)(user - text), "<|im_start|>system\n") : NULL;
    if (user) {
        user += strlen("<|im_start|>user\n");
        const char *user_end = find_last(user, (int)(assistant - user), "<|im_end|>");
        if (!user_end) user_end = assistant;
        const char *system_end = system ? find_last(system, (int)(user - system), "<|im_end|>") : NULL;
        if (system) system += strlen("<|im_start|>system\n");
        char answer[ANSWER_CAP];
        judge(user, (int)(user_end - user), system ? system : "", system && system_end ? (int)(system_end - system) : 0,
              answer, sizeof answer);
        const char *said = assistant + strlen("<|im_start|>assistant\n");
        size_t said_len = (size_t)(text + n - said), answer_len = strlen(answer);
        if (said_len < answer_len && memcmp(said, answer, said_len) == 0) token = (unsigned char)answer[said_len];
    }
    free(text);
    return token;
}

void bradania_llama_memory_clear(void *context) {
    context_t *ctx = context;
    if (!ctx) return;
    ctx->n_past = 0;
    ctx->has_logits = 0;
}

/* 0 on success; 1 when the tokens do not fit the context. */
int bradania_llama_decode(void *context, const int32_t *tokens, int n, int pos, int last) {
    context_t *ctx = context;
    if (!ctx || n <= 0 || pos < 0 || pos > ctx->n_past || pos + n > ctx->n_ctx) return 1;
    memcpy(ctx->tokens + pos, tokens, (size_t)n * sizeof *tokens);
    ctx->n_past = pos + n;
    ctx->has_logits = 0;
    if (last) {
        int token = next_token(ctx);
        for (int i = 0; i < N_VOCAB; i++) ctx->logits[i] = 0.0f;
        ctx->logits[token] = 10.0f;
        ctx->has_logits = 1;
    }
    return 0;
}

/* The logits of the last decoded token, when that decode asked for them. */
float *bradania_llama_logits(void *context) {
    context_t *ctx = context;
    return ctx && ctx->has_logits ? ctx->logits : NULL;
}
