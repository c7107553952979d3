// Stand-in for libCheckCore, the maker's native checking core, which cannot be had.
//
// It speaks the core's wire protocol (see src/main/java/com/bradania/check/engine/CheckEngine.kt)
// and does plain work computed from its input: it reads LaTeX, Markdown, Word (.docx) and PDF (the app's
// PDFium lines) manuscripts into claims, Word and PDF citations ([1], (Name, 2020)) resolved against
// the .bib files or the manuscript's own reference list; .bib files into references, asks the app for
// catalogue lookups (an http request per
// reference, by DOI or else by title, to the address in BRADANIA_CHECK_CATALOGUE_URL) and compares
// the records and their notices with the references, matches the references to the readers'
// catalogues, asks for PDF lines and model or own-key answers,
// and judges each claim by word overlap with the cited paper's paragraphs. No ranking model, no
// language handling beyond word splitting.
//
// Exports (as core/CheckCoreNative.kt binds them):
//   char* bradania_check_call(const char* request, int length, int* outLength)
//   char* bradania_check_run(const char* request, int length, int* outLength)   (same as call)
//   char* bradania_check_version(int* outLength)
//   void  bradania_check_free(void* reply)

#include <nlohmann/json.hpp>
#include <zlib.h>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <ctime>
#include <fstream>
#include <map>
#include <memory>
#include <mutex>
#include <random>
#include <regex>
#include <set>
#include <sstream>
#include <string>
#include <vector>

using json = nlohmann::json;
using std::string;
using std::vector;

namespace {

const char* CORE_VERSION = "0.1.0-standin";
const int API = 2;
const int TRAIL_SCHEMA = 1;
const int MODEL_MAX_TOKENS = 300;
const int PDF_MAX_PAGES = 60;
const char* PROMPT = "standin-1";

// ---------------------------------------------------------------------------------------------
// Small helpers

string str(const json& j, const char* key, const string& fallback = "") {
    if (!j.is_object()) return fallback;
    auto it = j.find(key);
    return it != j.end() && it->is_string() ? it->get<string>() : fallback;
}

bool flag(const json& j, const char* key, bool fallback = false) {
    if (!j.is_object()) return fallback;
    auto it = j.find(key);
    return it != j.end() && it->is_boolean() ? it->get<bool>() : fallback;
}

double number(const json& j, const char* key, double fallback = 0) {
    if (!j.is_object()) return fallback;
    auto it = j.find(key);
    return it != j.end() && it->is_number() ? it->get<double>() : fallback;
}

const json& field(const json& j, const char* key) {
    static const json none;
    if (!j.is_object()) return none;
    auto it = j.find(key);
    return it != j.end() ? *it : none;
}

json error(const string& code, const string& message) { return {{"code", code}, {"message", message}}; }

string lower(string s) {
    for (auto& c : s) c = (char) std::tolower((unsigned char) c);
    return s;
}

string trim(const string& s) {
    size_t a = s.find_first_not_of(" \t\r\n");
    if (a == string::npos) return "";
    size_t b = s.find_last_not_of(" \t\r\n");
    return s.substr(a, b - a + 1);
}

string squeeze(const string& s) {
    string out;
    bool space = false;
    for (char c : s) {
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            space = true;
        } else {
            if (space && !out.empty()) out += ' ';
            space = false;
            out += c;
        }
    }
    return out;
}

/** The first [n] bytes of [s], backed off to a whole UTF-8 character. */
string cut(const string& s, size_t n) {
    if (s.size() <= n) return s;
    while (n > 0 && ((unsigned char) s[n] & 0xC0) == 0x80) n--;
    return s.substr(0, n);
}

/** JSON text; bytes that are not UTF-8 become U+FFFD rather than failing. */
string dumps(const json& j) { return j.dump(-1, ' ', false, json::error_handler_t::replace); }

bool endsWith(const string& s, const string& suffix) {
    return s.size() >= suffix.size() && s.compare(s.size() - suffix.size(), suffix.size(), suffix) == 0;
}

string baseName(const string& path) {
    size_t slash = path.find_last_of("/\\");
    return slash == string::npos ? path : path.substr(slash + 1);
}

string stem(const string& path) {
    string name = baseName(path);
    size_t dot = name.find_last_of('.');
    return dot == string::npos ? name : name.substr(0, dot);
}

bool readFile(const string& path, string& out) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::ostringstream s;
    s << in.rdbuf();
    out = s.str();
    return true;
}

string nowIso(bool fixedClock) {
    if (fixedClock) return "2001-01-01T00:00:00Z";
    std::time_t t = std::time(nullptr);
    std::tm tm{};
    gmtime_r(&t, &tm);
    char buf[32];
    std::strftime(buf, sizeof buf, "%Y-%m-%dT%H:%M:%SZ", &tm);
    return buf;
}

string newId() {
    static std::mt19937_64 rng{std::random_device{}()};
    char buf[40];
    uint64_t a = rng(), b = rng();
    std::snprintf(buf, sizeof buf, "%08X-%04X-%04X-%04X-%012llX", (unsigned) (a >> 32), (unsigned) (a >> 16) & 0xffff,
                  (unsigned) (a & 0x0fff) | 0x4000, (unsigned) (((b >> 48) & 0x3fff) | 0x8000),
                  (unsigned long long) (b & 0xffffffffffffULL));
    return buf;
}

// SHA-256, for claim hashes, input hashes and own-key body hashes ("sha256:" + lowercase hex).
string sha256(const string& data) {
    static const uint32_t k[64] = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    string m = data;
    uint64_t bits = (uint64_t) data.size() * 8;
    m += (char) 0x80;
    while (m.size() % 64 != 56) m += (char) 0;
    for (int i = 7; i >= 0; i--) m += (char) ((bits >> (i * 8)) & 0xff);
    auto rotr = [](uint32_t x, int n) { return (x >> n) | (x << (32 - n)); };
    for (size_t off = 0; off < m.size(); off += 64) {
        uint32_t w[64];
        for (int i = 0; i < 16; i++)
            w[i] = (uint32_t) (unsigned char) m[off + i * 4] << 24 | (uint32_t) (unsigned char) m[off + i * 4 + 1] << 16 |
                   (uint32_t) (unsigned char) m[off + i * 4 + 2] << 8 | (uint32_t) (unsigned char) m[off + i * 4 + 3];
        for (int i = 16; i < 64; i++) {
            uint32_t s0 = rotr(w[i - 15], 7) ^ rotr(w[i - 15], 18) ^ (w[i - 15] >> 3);
            uint32_t s1 = rotr(w[i - 2], 17) ^ rotr(w[i - 2], 19) ^ (w[i - 2] >> 10);
            w[i] = w[i - 16] + s0 + w[i - 7] + s1;
        }
        uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
        for (int i = 0; i < 64; i++) {
            uint32_t t1 = hh + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + ((e & f) ^ (~e & g)) + k[i] + w[i];
            uint32_t t2 = (rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
            hh = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += hh;
    }
    char hex[65];
    for (int i = 0; i < 8; i++) std::snprintf(hex + i * 8, 9, "%08x", h[i]);
    return string("sha256:") + hex;
}

// ---------------------------------------------------------------------------------------------
// Words: lowercase runs of letters and digits (any non-ASCII byte counts as a letter).

bool wordByte(unsigned char c) { return std::isalnum(c) || c >= 0x80; }

vector<string> words(const string& text) {
    vector<string> out;
    string cur;
    for (unsigned char c : text) {
        if (wordByte(c)) cur += (char) std::tolower(c);
        else if (!cur.empty()) out.push_back(cur), cur.clear();
    }
    if (!cur.empty()) out.push_back(cur);
    return out;
}

/** The words that carry content: four bytes or longer, or containing a digit. */
std::set<string> terms(const string& text) {
    std::set<string> out;
    for (auto& w : words(text))
        if (w.size() >= 4 || std::any_of(w.begin(), w.end(), [](char c) { return std::isdigit((unsigned char) c); }))
            out.insert(w);
    return out;
}

vector<string> numbersIn(const string& text) {
    vector<string> out;
    static const std::regex n(R"(\d+(?:\.\d+)?)");
    for (auto it = std::sregex_iterator(text.begin(), text.end(), n); it != std::sregex_iterator(); ++it) {
        string s = it->str();
        if (std::find(out.begin(), out.end(), s) == out.end()) out.push_back(s);
    }
    return out;
}

string claimHash(const string& text, vector<string> keys) {
    string joined;
    for (auto& w : words(text)) joined += (joined.empty() ? "" : " ") + w;
    std::sort(keys.begin(), keys.end());
    keys.erase(std::unique(keys.begin(), keys.end()), keys.end());
    string k;
    for (auto& key : keys) k += (k.empty() ? "" : ",") + key;
    return sha256(joined + "\n" + k);
}

// ---------------------------------------------------------------------------------------------
// Sentences

const std::set<string> ABBREVIATIONS = {"e.g", "i.e", "al", "fig", "figs", "eq", "eqs", "ref", "refs", "vs", "cf",
                                        "dr", "mr", "ms", "no", "vol", "pp", "p", "approx", "etc", "sec", "ch"};

/** Whether the '.', '!' or '?' at [i] ends a sentence: followed by space and an uppercase letter,
 *  a backslash or the end, and not closing a known abbreviation. */
bool endsSentence(const string& t, size_t i) {
    char c = t[i];
    if (c != '.' && c != '!' && c != '?') return false;
    size_t j = i + 1;
    while (j < t.size() && (t[j] == ')' || t[j] == '"' || t[j] == '\'' || t[j] == '}')) j++;
    if (j < t.size() && !std::isspace((unsigned char) t[j])) return false;
    while (j < t.size() && std::isspace((unsigned char) t[j])) j++;
    if (j < t.size() && !(std::isupper((unsigned char) t[j]) || t[j] == '\\' || t[j] == '`' || t[j] == '"' || (unsigned char) t[j] >= 0x80)) return false;
    if (c == '.') {
        size_t s = i;
        while (s > 0 && (std::isalpha((unsigned char) t[s - 1]) || t[s - 1] == '.')) s--;
        if (ABBREVIATIONS.count(lower(t.substr(s, i - s)))) return false;
    }
    return true;
}

struct Piece {
    string raw;
    size_t start;
};

/** Splits [t] into sentences. Boundaries are sentence ends outside groups, blank lines and the
 *  offsets in [breaks]; [t] holds spaces where nothing is to be read. */
vector<Piece> sentences(const string& t, const std::set<size_t>& breaks, char open, char close) {
    vector<Piece> out;
    size_t start = 0;
    int depth = 0;
    auto flush = [&](size_t end) {
        string raw = t.substr(start, end - start);
        if (!trim(raw).empty()) {
            size_t lead = raw.find_first_not_of(" \t\r\n");
            out.push_back({raw.substr(lead), start + lead});
        }
        start = end;
    };
    for (size_t i = 0; i < t.size(); i++) {
        if (breaks.count(i)) flush(i);
        char c = t[i];
        if (c == open) depth++;
        else if (c == close && depth > 0) depth--;
        else if (c == '\n') {
            size_t j = i + 1;
            while (j < t.size() && (t[j] == ' ' || t[j] == '\t' || t[j] == '\r')) j++;
            if (j < t.size() && t[j] == '\n') { flush(i); depth = 0; }
        } else if (depth == 0 && endsSentence(t, i)) {
            flush(i + 1);
        }
    }
    flush(t.size());
    return out;
}

/** Where a stretch of the assembled text came from: its first byte's file and line. */
struct Segment {
    size_t start;
    string file;
    int line;
};

/** The file and line of [offset] in [t], assembled from [segments]. */
std::pair<string, int> locate(const string& t, const vector<Segment>& segments, size_t offset) {
    const Segment* at = &segments.front();
    for (auto& seg : segments) if (seg.start <= offset) at = &seg;
    return {at->file, at->line + (int) std::count(t.begin() + (long) at->start, t.begin() + (long) std::min(offset, t.size()), '\n')};
}

/** Blanks [from, to) of [t], keeping line breaks so offsets still give lines. */
void blank(string& t, size_t from, size_t to) {
    for (size_t i = from; i < to && i < t.size(); i++)
        if (t[i] != '\n') t[i] = ' ';
}

string tidy(string s) {
    s = squeeze(s);
    s = std::regex_replace(s, std::regex(R"(\(\s*[,;]?\s*\))"), "");
    s = std::regex_replace(s, std::regex(R"(\[\s*\])"), "");
    s = std::regex_replace(s, std::regex(R"(\s+([.,;:!?)\]]))"), "$1");
    s = std::regex_replace(s, std::regex(R"(([(\[])\s+)"), "$1");
    return trim(squeeze(s));
}

// ---------------------------------------------------------------------------------------------
// Manuscripts

struct Work {
    string key, locator;
};

struct Claim {
    string text, source, file;
    int line = 0;
    int paragraph = 0, page = 0;  // Word and PDF manuscripts
    vector<Work> works;
    vector<string> keys() const {
        vector<string> k;
        for (auto& w : works) k.push_back(w.key);
        return k;
    }
};

struct Ref {
    string key, title, doi, year, author, journal;
    string familyRef;  // the matching item's ref in a reader's catalogue
};

struct Manuscript {
    string format, mainFile;
    vector<string> files, warnings;
    vector<Claim> claims;
    vector<string> cited;
    vector<Ref> refs;
    json error;  // null when read
};

string stripTexComments(const string& text) {
    string out;
    out.reserve(text.size());
    bool cut = false;
    char previous = ' ';
    for (char c : text) {
        if (c == '\n') { cut = false; out += c; previous = ' '; continue; }
        if (!cut && c == '%' && previous != '\\') cut = true;
        out += cut ? ' ' : c;
        previous = c;
    }
    return out;
}

/** LaTeX markup to plain text: commands dropped, their arguments kept. */
string texPlain(string s) {
    static const std::regex drop(R"(\\(?:label|ref|eqref|cref|Cref|autoref|pageref|url|includegraphics|vspace|hspace)\*?(?:\[[^\]]*\])?\{[^}]*\})");
    s = std::regex_replace(s, drop, "");
    s = std::regex_replace(s, std::regex(R"(\\\\)"), " ");
    static const std::regex escaped(R"(\\([%&#$_{}]))");
    s = std::regex_replace(s, escaped, "$1");
    s = std::regex_replace(s, std::regex(R"(\\[ ,;:!@/])"), " ");
    s = std::regex_replace(s, std::regex(R"(\\[a-zA-Z]+\*?(?:\[[^\]]*\])?)"), " ");
    string out;
    for (size_t i = 0; i < s.size(); i++) {
        char c = s[i];
        if (c == '{' || c == '}' || c == '$') continue;
        if (c == '~') { out += ' '; continue; }
        if ((c == '`' || c == '\'') && i + 1 < s.size() && s[i + 1] == c) { out += '"'; i++; continue; }
        if (c == '`') { out += '\''; continue; }
        out += c;
    }
    return tidy(out);
}

void addWork(Claim& claim, vector<string>& cited, const string& key, const string& locator) {
    string k = trim(key);
    if (k.empty()) return;
    claim.works.push_back({k, locator});
    if (std::find(cited.begin(), cited.end(), k) == cited.end()) cited.push_back(k);
}

/** Reads the file at [name]: from the request's files, else from disk beside [base]. */
bool fetchFile(const json& files, const string& name, const string& base, string& out) {
    if (files.is_object()) {
        auto it = files.find(name);
        if (it != files.end() && it->is_string()) { out = it->get<string>(); return true; }
    }
    if (!name.empty() && name[0] == '/') return readFile(name, out);
    size_t slash = base.find_last_of('/');
    return readFile(slash == string::npos ? name : base.substr(0, slash + 1) + name, out);
}

/** Appends [text] to [out], with each \input or \include replaced by its file's text, a few
 *  levels deep; [segments] record where every stretch came from. */
void assemble(const string& text, const string& file, int depth, const json& files, const string& main, string& out,
              vector<Segment>& segments, Manuscript& m) {
    static const std::regex input(R"(\\(?:input|include)\s*\{([^}]+)\})");
    size_t pos = 0;
    int line = 1;
    for (auto it = std::sregex_iterator(text.begin(), text.end(), input); it != std::sregex_iterator(); ++it) {
        size_t at = (size_t) it->position(), after = at + (size_t) it->length();
        segments.push_back({out.size(), file, line});
        out += text.substr(pos, at - pos);
        line += (int) std::count(text.begin() + (long) pos, text.begin() + (long) after, '\n');
        pos = after;
        string name = trim((*it)[1].str());
        if (!endsWith(name, ".tex")) name += ".tex";
        string body;
        if (depth < 4 && fetchFile(files, name, main, body)) {
            if (std::find(m.files.begin(), m.files.end(), name) == m.files.end()) m.files.push_back(name);
            assemble(stripTexComments(body), name, depth + 1, files, main, out, segments, m);
        } else {
            m.warnings.push_back("missing_input:" + name);
        }
    }
    segments.push_back({out.size(), file, line});
    out += text.substr(pos);
}

void readLatex(const string& source, const vector<Segment>& segments, Manuscript& m) {
    string t = source;
    size_t begin = t.find("\\begin{document}");
    if (begin != string::npos) blank(t, 0, begin + 16);
    size_t end = t.find("\\end{document}");
    if (end != string::npos) blank(t, end, t.size());

    // Sectioning and structure commands end a sentence; headings are not read as claims.
    std::set<size_t> breaks;
    static const std::regex structure(
        R"(\\(?:part|chapter|section|subsection|subsubsection|paragraph|subparagraph|title|author|date)\*?(?:\[[^\]]*\])?\{[^}]*\}|\\(?:begin|end)\{[^}]*\}|\\item\b|\\(?:maketitle|bibliography|bibliographystyle|printbibliography|addbibresource)\b(?:\{[^}]*\})?)");
    for (auto it = std::sregex_iterator(t.begin(), t.end(), structure); it != std::sregex_iterator(); ++it) {
        size_t at = (size_t) it->position();
        breaks.insert(at);
        breaks.insert(at + (size_t) it->length());
        blank(t, at, at + (size_t) it->length());
    }
    // A caption starts a sentence of its own; its text is read.
    for (size_t at = t.find("\\caption"); at != string::npos; at = t.find("\\caption", at + 1)) breaks.insert(at);

    static const std::regex cite(R"(\\([a-zA-Z]*cite[a-zA-Z]*)\*?\s*(?:\[([^\]]*)\])?\s*(?:\[([^\]]*)\])?\s*\{([^}]*)\})");
    for (auto& piece : sentences(t, breaks, '{', '}')) {
        Claim claim;
        for (auto it = std::sregex_iterator(piece.raw.begin(), piece.raw.end(), cite); it != std::sregex_iterator(); ++it) {
            string command = (*it)[1].str();
            if (command == "nocite") continue;
            string locator = texPlain((*it)[3].matched ? (*it)[3].str() : (*it)[2].str());
            std::stringstream keys((*it)[4].str());
            string key;
            while (std::getline(keys, key, ',')) addWork(claim, m.cited, key, locator);
        }
        if (claim.works.empty()) continue;
        claim.source = trim(piece.raw);
        claim.text = texPlain(std::regex_replace(piece.raw, cite, ""));
        std::tie(claim.file, claim.line) = locate(t, segments, piece.start);
        m.claims.push_back(claim);
    }
}

void readMarkdown(const string& source, const string& file, Manuscript& m) {
    string t = source;
    // Metadata block, fenced code, HTML comments and headings are not prose.
    if (t.rfind("---", 0) == 0) {
        std::smatch close;
        string rest = t.substr(3);
        if (std::regex_search(rest, close, std::regex(R"(\n(---|\.\.\.)[ \t]*(\n|$))"))) blank(t, 0, 3 + (size_t) close.position() + close.length());
    }
    std::set<size_t> breaks;
    // Scanned by hand: a long code block would take a regex too deep.
    for (auto& marks : vector<std::pair<string, string>>{{"```", "```"}, {"<!--", "-->"}, {"\n#", "\n"}}) {
        for (size_t at = t.find(marks.first); at != string::npos; at = t.find(marks.first, at)) {
            size_t end = t.find(marks.second, at + marks.first.size());
            end = end == string::npos ? t.size() : end + (marks.second == "\n" ? 0 : marks.second.size());
            breaks.insert(at);
            breaks.insert(end);
            blank(t, at, end);
            at = end;
        }
    }
    if (t.rfind("#", 0) == 0) {
        size_t end = std::min(t.find('\n'), t.size());
        breaks.insert(end);
        blank(t, 0, end);
    }
    // A list item starts a new sentence.
    static const std::regex item(R"(\n[ \t]*(?:[-*+]|\d+[.)])[ \t]+)");
    for (auto it = std::sregex_iterator(t.begin(), t.end(), item); it != std::sregex_iterator(); ++it) {
        breaks.insert((size_t) it->position() + 1);
        blank(t, (size_t) it->position() + 1, (size_t) (it->position() + it->length()));
    }

    static const std::regex group(R"(\[([^\[\]]*@[^\[\]]*)\])");
    static const std::regex key(R"(-?@([A-Za-z0-9_][A-Za-z0-9_:.#$%&+?<>~/-]*))");
    for (auto& piece : sentences(t, breaks, '[', ']')) {
        Claim claim;
        for (auto it = std::sregex_iterator(piece.raw.begin(), piece.raw.end(), group); it != std::sregex_iterator(); ++it) {
            std::stringstream items((*it)[1].str());
            string one;
            while (std::getline(items, one, ';')) {
                std::smatch k;
                if (!std::regex_search(one, k, key)) continue;
                string name = k[1].str();
                while (!name.empty() && (name.back() == '.' || name.back() == ':' || name.back() == ',')) name.pop_back();
                string after = trim(k.suffix().str());
                if (!after.empty() && after[0] == ',') after = trim(after.substr(1));
                addWork(claim, m.cited, name, after);
            }
        }
        if (claim.works.empty()) continue;
        string text = std::regex_replace(piece.raw, group, "");
        text = std::regex_replace(text, std::regex(R"(!?\[([^\]]*)\]\([^)]*\))"), "$1");
        text.erase(std::remove_if(text.begin(), text.end(), [](char c) { return c == '*' || c == '`'; }), text.end());
        claim.source = trim(piece.raw);
        claim.text = tidy(text);
        std::tie(claim.file, claim.line) = locate(t, {{0, file, 1}}, piece.start);
        m.claims.push_back(claim);
    }
}

// ---------------------------------------------------------------------------------------------
// Word and PDF manuscripts: their paragraphs, numbered ([1], [1-3]) and author–year ((Name, 2020),
// Name et al. (2020)) citations, and the reference list after their "References" heading.

/** One paragraph of a Word or PDF manuscript. */
struct Block {
    string text;
    bool heading;
    int page;
};

/** A citation as written: a number, or a first author's name and a year. */
struct Cite {
    size_t at;
    int number;
    string name, year, locator;
};

string unbase64(const string& s) {
    static const string alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    string out;
    int bits = 0;
    uint32_t value = 0;
    for (char c : s) {
        size_t v = alphabet.find(c);
        if (v == string::npos) continue;
        value = (value << 6 | (uint32_t) v) & 0xffffff;
        bits += 6;
        if (bits >= 8) bits -= 8, out += (char) ((value >> bits) & 0xff);
    }
    return out;
}

uint32_t le(const string& s, size_t at, int bytes) {
    uint32_t v = 0;
    for (int i = bytes - 1; i >= 0; i--) v = v << 8 | (unsigned char) s[at + (size_t) i];
    return v;
}

/** The file [name] of the zip archive [zip], stored or deflated. */
bool unzip(const string& zip, const string& name, string& out) {
    size_t end = zip.rfind(string("PK\x05\x06", 4));
    if (end == string::npos || end + 22 > zip.size()) return false;
    size_t at = le(zip, end + 16, 4);
    for (uint32_t n = le(zip, end + 10, 2); n > 0 && at + 46 <= zip.size() && le(zip, at, 4) == 0x02014b50; n--) {
        uint32_t method = le(zip, at + 10, 2), size = le(zip, at + 20, 4), full = le(zip, at + 24, 4), local = le(zip, at + 42, 4);
        string entry = zip.substr(at + 46, le(zip, at + 28, 2));
        at += 46 + entry.size() + le(zip, at + 30, 2) + le(zip, at + 32, 2);
        if (entry != name) continue;
        if ((size_t) local + 30 > zip.size()) return false;
        size_t data = local + 30 + le(zip, local + 26, 2) + le(zip, local + 28, 2);
        if (data + size > zip.size()) return false;
        if (method == 0) return out = zip.substr(data, size), true;
        if (method != 8) return false;
        out.assign(full, '\0');
        z_stream z{};
        if (inflateInit2(&z, -MAX_WBITS) != Z_OK) return false;
        z.next_in = reinterpret_cast<Bytef*>(const_cast<char*>(zip.data())) + data;
        z.avail_in = size;
        z.next_out = reinterpret_cast<Bytef*>(&out[0]);
        z.avail_out = full;
        int rc = inflate(&z, Z_FINISH);
        inflateEnd(&z);
        return rc == Z_STREAM_END;
    }
    return false;
}

string utf8(uint32_t c) {
    string out;
    if (c < 0x80) out += (char) c;
    else if (c < 0x800) out += (char) (0xC0 | c >> 6), out += (char) (0x80 | (c & 0x3F));
    else if (c < 0x10000) out += (char) (0xE0 | c >> 12), out += (char) (0x80 | (c >> 6 & 0x3F)), out += (char) (0x80 | (c & 0x3F));
    else out += (char) (0xF0 | c >> 18), out += (char) (0x80 | (c >> 12 & 0x3F)), out += (char) (0x80 | (c >> 6 & 0x3F)), out += (char) (0x80 | (c & 0x3F));
    return out;
}

string xmlText(const string& s) {
    static const std::map<string, string> named = {{"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}};
    string out;
    for (size_t i = 0; i < s.size(); i++) {
        size_t semi = s[i] == '&' ? s.find(';', i) : string::npos;
        if (semi == string::npos) { out += s[i]; continue; }
        string e = s.substr(i + 1, semi - i - 1);
        if (named.count(e)) out += named.at(e);
        else if (e.size() > 1 && e[0] == '#') out += utf8((uint32_t) std::strtoul(e.c_str() + (e[1] == 'x' ? 2 : 1), nullptr, e[1] == 'x' ? 16 : 10));
        else out += s.substr(i, semi - i + 1);
        i = semi;
    }
    return out;
}

/** The paragraphs of a .docx: word/document.xml's w:p, headings by their Heading or Title style. */
vector<Block> docxBlocks(const string& bytes, Manuscript& m) {
    vector<Block> out;
    string xml;
    if (!unzip(bytes, "word/document.xml", xml)) {
        m.error = error("unreadable", "no word/document.xml in " + m.mainFile);
        return out;
    }
    static const std::regex style(R"x(<w:pStyle\s+w:val="([^"]*)")x");
    for (size_t at = xml.find("<w:p"); at != string::npos; at = xml.find("<w:p", at + 1)) {
        size_t end = xml.find("</w:p>", at);
        if (end == string::npos || (xml[at + 4] != '>' && xml[at + 4] != ' ')) continue;
        string p = xml.substr(at, end - at), text;
        for (size_t i = p.find('<'); i != string::npos; i = p.find('<', i + 1)) {
            if (p.compare(i, 5, "<w:t>") == 0 || p.compare(i, 5, "<w:t ") == 0) {
                size_t open = p.find('>', i), close = p.find("</w:t>", i);
                if (p[open - 1] == '/' || close == string::npos) continue;
                text += xmlText(p.substr(open + 1, close - open - 1));
                i = close;
            } else if (p.compare(i, 7, "<w:tab/") == 0 || p.compare(i, 6, "<w:br/") == 0 || p.compare(i, 6, "<w:cr/") == 0) {
                text += ' ';
            }
        }
        std::smatch s;
        string name = std::regex_search(p, s, style) ? lower(s[1].str()) : "";
        text = trim(squeeze(text));
        if (!text.empty()) out.push_back({text, name.rfind("heading", 0) == 0 || name == "title" || name == "subtitle", 0});
        at = end;
    }
    return out;
}

/** The paragraphs of a PDF manuscript; defined with the PDF lines below. */
vector<Block> pdfBlocks(const json& lines, Manuscript& m);

bool referencesHeading(const string& text) {
    string t = std::regex_replace(lower(trim(text)), std::regex(R"(^[\divxlc]+[.)]?\s+|[:.]$)"), "");
    return t == "references" || t == "bibliography" || t == "reference list" || t == "literature cited" || t == "works cited";
}

/** Whether [w] is a name's initials: "L.", "J.-P.", "LY". */
bool initials(const string& w) {
    string letters;
    for (char c : w) if (c != '.' && c != '-') letters += c;
    return !letters.empty() && letters.size() <= 3 && std::all_of(letters.begin(), letters.end(), [](char c) { return std::isupper((unsigned char) c); });
}

/** The first author's surname, spaces dropped: "Wang, L., Chen, Y.", "L. Wang and Y. Chen" and (when
 *  [givenFirst]) "Li Wang" give "Wang". */
string surname(string author, bool givenFirst = true) {
    for (const char* cut : {" and ", "&", ";", " et al"}) author = author.substr(0, author.find(cut));
    size_t comma = author.find(',');
    std::stringstream split(author.substr(0, comma));
    vector<string> names;
    bool initialsFirst = false;
    for (string w; split >> w;) {
        if (initials(w)) initialsFirst = initialsFirst || names.empty();
        else names.push_back(w);
    }
    if (names.empty()) return "";
    if (comma == string::npos && !initialsFirst && givenFirst) return names.back();
    string out;
    for (auto& n : names) out += n;
    return out;
}

/** A reference list's paragraph split into entries: at the next number, or at "Surname, I." after an entry's end. */
vector<string> splitEntries(const string& text) {
    vector<string> out;
    size_t start = 0;
    std::smatch m;
    if (std::regex_search(text, m, std::regex(R"(^\[?(\d+)[\].)])"))) {
        for (int n = std::stoi(m[1].str()) + 1;; n++) {
            size_t next = std::min(text.find(" [" + std::to_string(n) + "]", start), text.find(" " + std::to_string(n) + ". ", start));
            if (next == string::npos) break;
            out.push_back(trim(text.substr(start, next - start)));
            start = next;
        }
    } else {
        static const std::regex boundary(R"((?:[.\d]|/\S*)(\s+)(?=[A-Z\x80-\xff][A-Za-z\x80-\xff'-]+(?:\s[A-Z\x80-\xff][A-Za-z\x80-\xff'-]+)?,\s[A-Z]\.))");
        for (auto it = std::sregex_iterator(text.begin(), text.end(), boundary); it != std::sregex_iterator(); ++it) {
            out.push_back(trim(text.substr(start, (size_t) it->position(1) - start)));
            start = (size_t) it->position(1);
        }
    }
    out.push_back(trim(text.substr(start)));
    return out;
}

/** One entry of the manuscript's own reference list; its key is its number, else surname and year. */
Ref parseEntry(string e, int ordinal, bool numbered) {
    Ref r;
    std::smatch m;
    if (std::regex_search(e, m, std::regex(R"(^\[?(\d+)[\].)]\s*)"))) r.key = m[1].str(), e = m.suffix().str();
    else if (numbered) r.key = std::to_string(ordinal);
    if (std::regex_search(e, m, std::regex(R"(10\.\d{4,9}/[^\s"<>]+)"))) {
        r.doi = m.str();
        while (std::strchr(".,;)", r.doi.back())) r.doi.pop_back();
    }
    string rest, suffix;
    if (std::regex_search(e, m, std::regex(R"(\(((?:19|20)\d{2})([a-z]?)\)\.?\s*)")))
        r.author = m.prefix().str(), r.year = m[1].str(), suffix = m[2].str(), rest = m.suffix().str();
    else if (std::regex_search(e, m, std::regex(R"((?:"|“)(.+?)(?:"|”))")))
        r.author = m.prefix().str(), r.title = m[1].str(), rest = m.suffix().str();
    else
        r.author = e.substr(0, e.find(". ")), rest = e.find(". ") == string::npos ? "" : e.substr(e.find(". ") + 2);
    rest = trim(rest);
    while (!rest.empty() && (rest[0] == ',' || rest[0] == '.')) rest = trim(rest.substr(1));
    if (r.title.empty()) r.title = rest.substr(0, rest.find(". ")), rest = rest.find(". ") == string::npos ? "" : rest.substr(rest.find(". ") + 2);
    // The journal runs to a comma or semicolon, or to a full stop before a number ("Landsc. Equity. 2026;4").
    string journal = trim(std::regex_search(rest, m, std::regex(R"([,;]|\.\s*(?=\d|$))")) ? m.prefix().str() : rest);
    if (lower(journal).find("doi") == string::npos && lower(journal).find("http") == string::npos && std::regex_search(journal, std::regex("[A-Za-z]{3}")))
        r.journal = journal;
    if (r.year.empty() && std::regex_search(rest.empty() ? e : rest, m, std::regex(R"(\b((?:19|20)\d{2})([a-z]?)\b)")))
        r.year = m[1].str(), suffix = m[2].str();
    auto clean = [](string s) {
        s = trim(s);
        while (!s.empty() && std::strchr(",.;:", s.back())) s.pop_back();
        return trim(s);
    };
    r.author = clean(r.author);
    r.title = clean(r.title);
    if (r.key.empty()) r.key = surname(r.author) + r.year + suffix;
    if (r.key.empty()) r.key = "ref" + std::to_string(ordinal);
    return r;
}

/** The key of reference number [n]: the list entry so numbered, else the n-th reference. */
string numberKey(const vector<Ref>& refs, int n) {
    string key = std::to_string(n);
    for (auto& r : refs) if (r.key == key) return key;
    return n >= 1 && n <= (int) refs.size() ? refs[(size_t) n - 1].key : key;
}

/** The key of the reference by [name] from [year] ("2020" or "2020b"): by list key, else by first author and year. */
string authorKey(const vector<Ref>& refs, const string& name, const string& year) {
    string key = surname(name, false) + year;
    for (auto& r : refs) if (lower(r.key) == lower(key)) return r.key;
    vector<string> matches;
    for (auto& r : refs)
        if (lower(surname(r.author)) == lower(surname(name, false)) && r.year == year.substr(0, 4)) matches.push_back(r.key);
    size_t which = year.size() > 4 ? (size_t) (year[4] - 'a') : 0;
    return which < matches.size() ? matches[which] : key;
}

/** Claims from the paragraphs of a Word or PDF manuscript, cut into sentences as Markdown's are;
 *  without .bib files the list after the "References" heading gives the references. */
void readDocument(const vector<Block>& blocks, Manuscript& m) {
    int refStart = -1, refEnd = (int) blocks.size();
    for (int i = 0; i < (int) blocks.size(); i++) if (referencesHeading(blocks[(size_t) i].text)) refStart = i;
    for (int i = refStart + 1; refStart >= 0 && i < (int) blocks.size(); i++) if (blocks[(size_t) i].heading) { refEnd = i; break; }
    string t;
    vector<Segment> segments;
    for (int i = 0; i < (int) blocks.size(); i++) {
        if (blocks[(size_t) i].heading || (refStart >= 0 && i >= refStart && i < refEnd)) continue;
        segments.push_back({t.size(), m.mainFile, i + 1});
        t += blocks[(size_t) i].text + "\n\n";
    }

    static const string name = R"([A-Z\x80-\xff][A-Za-z\x80-\xff'-]*)";
    static const std::regex numbered(R"(\[(\d+(?:\s*(?:-|–|—)\s*\d+)?(?:\s*,\s*\d+(?:\s*(?:-|–|—)\s*\d+)?)*)\])");
    static const std::regex group(R"(\(([^()]*(?:19|20)\d{2}[^()]*)\))");
    static const std::regex item(R"(^\s*(?:(?:see|e\.g\.|cf\.|i\.e\.),?\s+)?()" + name + R"((?:(?:\s+|,\s*|\s*&\s*)(?:et al\.?|and|)" + name +
                                 R"())*),?\s+((?:19|20)\d{2}[a-z]?)(?:\s*,\s*(.+?))?\s*$)");
    static const std::regex narrative("(" + name + R"((?:\s+et al\.|\s+(?:and|&)\s+)" + name + R"()?)\s+\(((?:19|20)\d{2}[a-z]?)\))");
    vector<std::pair<Claim, vector<Cite>>> found;
    bool byNumber = false;
    for (auto& piece : sentences(t, {}, '(', ')')) {
        const string& raw = piece.raw;
        vector<Cite> cites;
        vector<std::pair<size_t, size_t>> cuts;
        for (auto it = std::sregex_iterator(raw.begin(), raw.end(), numbered); it != std::sregex_iterator(); ++it) {
            std::stringstream parts((*it)[1].str());
            for (string part; std::getline(parts, part, ',');) {
                std::smatch r;
                std::regex_search(part, r, std::regex(R"((\d+)(?:\D+(\d+))?)"));
                int a = std::stoi(r[1].str()), b = r[2].matched ? std::stoi(r[2].str()) : a;
                for (int n = a; n <= b && n < a + 100; n++) cites.push_back({(size_t) it->position(), n, "", "", ""});
            }
            cuts.push_back({(size_t) it->position(), (size_t) (it->position() + it->length())});
            byNumber = true;
        }
        for (auto it = std::sregex_iterator(raw.begin(), raw.end(), group); it != std::sregex_iterator(); ++it) {
            std::stringstream items((*it)[1].str());
            size_t before = cites.size();
            for (string one; std::getline(items, one, ';');) {
                std::smatch r;
                if (std::regex_search(one, r, item)) cites.push_back({(size_t) it->position(), 0, r[1].str(), r[2].str(), trim(r[3].str())});
            }
            if (cites.size() > before) cuts.push_back({(size_t) it->position(), (size_t) (it->position() + it->length())});
        }
        for (auto it = std::sregex_iterator(raw.begin(), raw.end(), narrative); it != std::sregex_iterator(); ++it) {
            cites.push_back({(size_t) it->position(), 0, (*it)[1].str(), (*it)[2].str(), ""});
            cuts.push_back({(size_t) it->position(2) - 1, (size_t) (it->position() + it->length())});
        }
        if (cites.empty()) continue;
        std::stable_sort(cites.begin(), cites.end(), [](const Cite& a, const Cite& b) { return a.at < b.at; });
        string text;
        for (size_t i = 0; i < raw.size(); i++)
            if (std::none_of(cuts.begin(), cuts.end(), [i](auto& c) { return i >= c.first && i < c.second; })) text += raw[i];
        Claim claim;
        claim.source = trim(raw);
        claim.text = tidy(std::regex_replace(text, std::regex(R"([,;]\s*([.,;!?]))"), "$1"));
        std::tie(claim.file, claim.paragraph) = locate(t, segments, piece.start);
        claim.page = blocks[(size_t) claim.paragraph - 1].page;
        found.push_back({claim, cites});
    }

    if (m.refs.empty() && refStart >= 0) {
        int ordinal = 0;
        for (int i = refStart + 1; i < refEnd; i++)
            for (auto& entry : splitEntries(blocks[(size_t) i].text)) {
                Ref r = parseEntry(entry, ++ordinal, byNumber);
                string key = r.key;
                for (char extra = 'b'; std::any_of(m.refs.begin(), m.refs.end(), [&](const Ref& o) { return o.key == r.key; }); extra++) r.key = key + extra;
                m.refs.push_back(r);
            }
    }
    for (auto& f : found) {
        for (auto& c : f.second) addWork(f.first, m.cited, c.number ? numberKey(m.refs, c.number) : authorKey(m.refs, c.name, c.year), c.locator);
        m.claims.push_back(f.first);
    }
}

// ---------------------------------------------------------------------------------------------
// BibTeX

string bibPlain(const string& value) { return texPlain(value); }

string cleanDoi(string doi) {
    doi = trim(doi);
    for (const char* prefix : {"https://doi.org/", "http://doi.org/", "https://dx.doi.org/", "http://dx.doi.org/", "doi:", "DOI:"})
        if (doi.rfind(prefix, 0) == 0) doi = doi.substr(strlen(prefix));
    return trim(doi);
}

/** Reads one value at [i]: braced, quoted, or a bare word; `#` joins parts. */
string bibValue(const string& s, size_t& i) {
    string out;
    while (i < s.size()) {
        while (i < s.size() && std::isspace((unsigned char) s[i])) i++;
        if (i >= s.size()) break;
        if (s[i] == '{') {
            int depth = 0;
            size_t start = i;
            for (; i < s.size(); i++) {
                if (s[i] == '{') depth++;
                else if (s[i] == '}' && --depth == 0) { i++; break; }
            }
            out += s.substr(start + 1, i - start - 2);
        } else if (s[i] == '"') {
            int depth = 0;
            size_t start = ++i;
            for (; i < s.size(); i++) {
                if (s[i] == '{') depth++;
                else if (s[i] == '}') depth--;
                else if (s[i] == '"' && depth == 0) break;
            }
            out += s.substr(start, i - start);
            i++;
        } else {
            size_t start = i;
            while (i < s.size() && s[i] != ',' && s[i] != '}' && s[i] != ')' && s[i] != '#' && !std::isspace((unsigned char) s[i])) i++;
            out += s.substr(start, i - start);
        }
        while (i < s.size() && std::isspace((unsigned char) s[i])) i++;
        if (i < s.size() && s[i] == '#') { i++; continue; }
        break;
    }
    return out;
}

void readBib(const string& s, vector<Ref>& refs) {
    size_t i = 0;
    while ((i = s.find('@', i)) != string::npos) {
        size_t j = ++i;
        while (j < s.size() && std::isalpha((unsigned char) s[j])) j++;
        string type = lower(s.substr(i, j - i));
        while (j < s.size() && std::isspace((unsigned char) s[j])) j++;
        if (j >= s.size() || (s[j] != '{' && s[j] != '(')) { i = j; continue; }
        if (type == "comment" || type == "string" || type == "preamble") {
            size_t k = j;
            bibValue(s, k);
            i = k;
            continue;
        }
        size_t comma = s.find(',', j);
        if (comma == string::npos) break;
        Ref ref;
        ref.key = trim(s.substr(j + 1, comma - j - 1));
        i = comma + 1;
        while (i < s.size()) {
            while (i < s.size() && (std::isspace((unsigned char) s[i]) || s[i] == ',')) i++;
            if (i >= s.size() || s[i] == '}' || s[i] == ')') { i++; break; }
            size_t eq = s.find('=', i);
            if (eq == string::npos) { i = s.size(); break; }
            string name = lower(trim(s.substr(i, eq - i)));
            i = eq + 1;
            string value = bibValue(s, i);
            if (name == "title") ref.title = bibPlain(value);
            else if (name == "doi") ref.doi = cleanDoi(value);
            else if (name == "year") ref.year = trim(value);
            else if (name == "author") ref.author = bibPlain(value);
            else if (name == "journal" || name == "journaltitle" || (name == "booktitle" && ref.journal.empty())) ref.journal = bibPlain(value);
            else if (name == "date" && ref.year.empty()) ref.year = trim(value).substr(0, 4);
        }
        if (!ref.key.empty()) refs.push_back(ref);
    }
}

json refJson(const Ref& r) {
    json j = {{"key", r.key}};
    if (!r.title.empty()) j["title"] = r.title;
    if (!r.doi.empty()) j["doi"] = r.doi;
    if (!r.familyRef.empty()) j["familyRef"] = r.familyRef;
    return j;
}

/** Sets each reference's familyRef from the readers' catalogues; defined with the health checks below. */
void matchCatalogs(const json& request, vector<Ref>& refs);

/** Reads the request's manuscript and bibliographies. */
Manuscript readManuscript(const json& request) {
    Manuscript m;
    const json& input = field(request, "manuscript");
    const json& files = field(input, "files");
    string main = str(input, "main");
    m.mainFile = baseName(main);
    m.format = lower(str(input, "format"));
    string ext = lower(main.substr(main.find_last_of('.') == string::npos ? main.size() : main.find_last_of('.') + 1));
    if (m.format.empty()) m.format = ext == "md" || ext == "markdown" ? "markdown" : ext == "docx" ? "docx" : ext == "pdf" ? "pdf" : "latex";
    string unreadable = str(field(input, "pdfLines"), "unreadable");
    if ((m.format != "latex" && m.format != "markdown" && m.format != "docx" && m.format != "pdf") || !unreadable.empty()) {
        // A PDF that could not be read keeps its reason ("encrypted", "no_text_layer") as the code.
        m.error = !unreadable.empty() ? error(unreadable, "the PDF could not be read")
                                      : error("unsupported_format", "this core reads LaTeX, Markdown, Word and PDF manuscripts, not " + m.format);
        return m;
    }
    string text;
    if (field(input, "text").is_string()) text = str(input, "text");
    else if (field(input, "base64").is_string()) text = unbase64(str(input, "base64"));
    else if (m.format != "pdf" && !fetchFile(files, main, "", text)) {
        m.error = error("unreadable", "cannot read " + main);
        return m;
    }
    m.files.push_back(m.mainFile);
    if (m.format == "latex") {
        string assembled;
        vector<Segment> segments;
        assemble(stripTexComments(text), m.mainFile, 0, files, main, assembled, segments, m);
        readLatex(assembled, segments, m);
    } else if (m.format == "markdown") {
        readMarkdown(text, m.mainFile, m);
    }

    std::set<string> seenPaths;
    for (auto& bib : field(request, "bibs")) {
        readBib(str(bib, "text"), m.refs);
        string path = str(bib, "path");
        if (!path.empty()) seenPaths.insert(path), m.files.push_back(baseName(path));
    }
    if (files.is_object())
        for (auto it = files.begin(); it != files.end(); ++it)
            if (endsWith(lower(it.key()), ".bib") && !seenPaths.count(it.key()) && it->is_string()) {
                readBib(it->get<string>(), m.refs);
                m.files.push_back(baseName(it.key()));
            }
    if (m.format == "docx" || m.format == "pdf")
        readDocument(m.format == "docx" ? docxBlocks(text, m) : pdfBlocks(field(input, "pdfLines"), m), m);
    matchCatalogs(request, m.refs);
    return m;
}

json claimJson(const Claim& c, int index) {
    json works = json::array();
    for (auto& w : c.works) {
        json work = {{"key", w.key}};
        if (!w.locator.empty()) work["locator"] = w.locator;
        works.push_back(work);
    }
    json location = {{"file", c.file}, {"line", c.line}};
    if (c.paragraph) location = {{"file", c.file}, {"paragraph", c.paragraph}};
    if (c.page) location["page"] = c.page;
    return {{"index", index}, {"text", c.text}, {"sourceText", c.source}, {"works", works}, {"location", location}};
}

json manuscriptInfo(const Manuscript& m) {
    json info = {{"format", m.format}, {"mainFile", m.mainFile}};
    if (!m.error.is_null()) {
        info["error"] = m.error;
        return info;
    }
    json claims = json::array(), refs = json::array();
    for (size_t i = 0; i < m.claims.size(); i++) claims.push_back(claimJson(m.claims[i], (int) i));
    for (auto& r : m.refs) refs.push_back(refJson(r));
    info["files"] = m.files;
    info["warnings"] = m.warnings;
    info["claims"] = claims;
    info["citedKeys"] = m.cited;
    info["references"] = refs;
    info["libraryType"] = "bibtex";
    info["hasHealthInput"] = !m.refs.empty();
    return info;
}

// ---------------------------------------------------------------------------------------------
// PDF lines to paragraphs

struct Para {
    int index, page;
    string kind, text, section;
};

struct PaperText {
    int pageCount = 0;
    vector<Para> paras;
    string unreadable;
};

json paperJson(const PaperText& p) {
    json paras = json::array();
    for (auto& q : p.paras) {
        json j = {{"index", q.index}, {"page", q.page}, {"kind", q.kind}, {"text", q.text}};
        if (!q.section.empty()) j["section"] = q.section;
        paras.push_back(j);
    }
    json j = {{"source", "pdf"}, {"pageCount", p.pageCount}, {"paragraphs", paras}};
    if (!p.unreadable.empty()) j["unreadable"] = p.unreadable;
    return j;
}

/** Lines become paragraphs: a new one starts where the gap to the previous line is wider than
 *  usual, the type size changes, or the page turns. Lines in larger type than the page's body
 *  are headings. */
PaperText paragraphs(const json& lines) {
    PaperText out;
    out.pageCount = (int) number(lines, "pageCount");
    out.unreadable = str(lines, "unreadable");
    if (!out.unreadable.empty()) return out;
    string section;
    for (auto& page : field(lines, "pages")) {
        const json& ls = field(page, "lines");
        if (!ls.is_array() || ls.empty()) continue;
        vector<double> sizes;
        for (auto& l : ls) sizes.push_back(number(l, "size"));
        std::sort(sizes.begin(), sizes.end());
        double body = sizes[sizes.size() / 2];
        int pageNumber = (int) number(page, "page");
        Para current{0, pageNumber, "", "", section};
        const json* previous = nullptr;
        auto flush = [&]() {
            current.text = squeeze(current.text);
            if (!current.text.empty()) {
                current.index = (int) out.paras.size();
                if (current.kind == "heading") section = current.text;
                out.paras.push_back(current);
            }
            current = Para{0, pageNumber, "", "", section};
        };
        for (auto& l : ls) {
            string text = str(l, "text");
            double size = number(l, "size");
            string kind = size > body * 1.15 ? "heading" : "body";
            if (previous) {
                double gap = std::fabs(number(l, "y") - number(*previous, "y"));
                double height = std::max(number(*previous, "h"), number(*previous, "size"));
                if (kind != current.kind || gap > height * 1.8 || std::fabs(size - number(*previous, "size")) > 1.0) flush();
            }
            current.kind = kind;
            if (!current.text.empty() && current.text.back() == '-' && !text.empty() && std::islower((unsigned char) text[0]))
                current.text.pop_back();
            else if (!current.text.empty()) current.text += ' ';
            current.text += text;
            previous = &l;
        }
        flush();
    }
    if (out.paras.empty()) out.unreadable = "no_text_layer";
    return out;
}

/** The paragraphs of a PDF manuscript from the lines PDFium read; a paragraph cut by a page turn goes on. */
vector<Block> pdfBlocks(const json& lines, Manuscript& m) {
    vector<Block> out;
    PaperText paper = paragraphs(lines);
    if (!paper.unreadable.empty()) m.error = error(paper.unreadable, "the PDF could not be read");
    for (auto& p : paper.paras) {
        if (std::all_of(p.text.begin(), p.text.end(), [](char c) { return std::isdigit((unsigned char) c); })) continue;  // page numbers
        bool heading = p.kind == "heading";
        if (!heading && !out.empty() && !out.back().heading && out.back().page < p.page && !std::strchr(".!?:", out.back().text.back()))
            out.back().text += " " + p.text;
        else
            out.push_back({p.text, heading, p.page});
    }
    return out;
}

PaperText fromParagraphs(const json& input) {
    PaperText out;
    out.pageCount = (int) number(input, "pageCount");
    for (auto& p : field(input, "paragraphs"))
        out.paras.push_back({(int) out.paras.size(), (int) number(p, "page"), str(p, "kind", "body"), str(p, "text"), str(p, "section")});
    return out;
}

/** A paper's text as a family edition read it: one paragraph a page. */
PaperText fromPageTexts(const json& text) {
    PaperText out;
    for (auto& page : field(text, "pages"))
        if (page.is_string()) out.paras.push_back({(int) out.paras.size(), (int) out.paras.size() + 1, "body", page.get<string>(), ""});
    out.pageCount = (int) out.paras.size();
    return out;
}

// ---------------------------------------------------------------------------------------------
// Trails

json decisionJson(const json& input, bool fixedClock) {
    string status = str(input, "status", "pending");
    string note = trim(str(input, "note"));
    if (note.size() > 280) note = note.substr(0, 280);
    json d = {{"status", status}, {"note", note}};
    bool pending = status == "pending";
    d["date"] = pending ? json() : json(str(input, "date", nowIso(fixedClock)));
    const json& evidence = field(input, "evidence");
    if (!pending && evidence.is_object()) {
        // The quote is the paragraph's sentence pair nearest the claim, at most 400 bytes.
        string text = str(evidence, "text");
        auto want = terms(str(evidence, "claim"));
        vector<Piece> parts = sentences(text, {}, 0, 0);
        string quote = text;
        int best = -1;
        for (size_t i = 0; parts.size() > 2 && i < parts.size(); i++) {
            string window = trim(parts[i].raw) + (i + 1 < parts.size() ? " " + trim(parts[i + 1].raw) : "");
            int score = 0;
            for (auto& w : terms(window)) score += (int) want.count(w);
            if (score > best) best = score, quote = window;
        }
        quote = cut(quote, 400);
        d["evidence"] = {{"page", (int) number(evidence, "page")}, {"quote", quote},
                         {"paragraph", (int) number(evidence, "paragraph")}, {"text_hash", sha256(text)}};
    }
    return d;
}

bool decided(const json& d) { return d.is_object() && str(d, "status", "pending") != "pending"; }

/** Non-pending decisions by claim hash; the first check with a hash wins. */
json decisionsOf(const json& trail) {
    json out = json::object();
    for (auto& c : field(trail, "checks")) {
        string hash = str(c, "claim_hash");
        if (!out.contains(hash) && decided(field(c, "user_decision"))) out[hash] = c["user_decision"];
    }
    return out;
}

void applyDecisions(json& trail, const json& decisions, bool fixedClock) {
    if (!trail.is_object() || !trail["checks"].is_array()) return;
    for (auto& input : decisions)
        for (auto& c : trail["checks"])
            if (c.is_object() && str(c, "claim_hash") == str(input, "claimHash")) c["user_decision"] = decisionJson(input, fixedClock);
}

json parseTrail(const string& text) {
    json t = json::parse(text, nullptr, false);
    if (!t.is_object() || !field(t, "schema_version").is_number_integer()) return json();
    return t;
}

/** [mine] with [theirs] folded in: matched checks take the newer decision, the rest are appended. */
json mergeTrails(json mine, const json& theirs) {
    json out = json::array();
    std::map<string, vector<size_t>> queue;
    const json& other = field(theirs, "checks");
    for (size_t j = 0; j < other.size(); j++)
        if (other[j].is_object()) queue[str(other[j], "claim_hash")].push_back(j);
    std::set<size_t> matched;
    std::set<string> used;
    int maxNumber = 0;
    auto number = [](const string& id) { return id.size() > 1 && std::all_of(id.begin() + 1, id.end(), ::isdigit) ? std::atoi(id.c_str() + 1) : 0; };
    for (auto& c : field(mine, "checks")) {
        if (!c.is_object()) continue;
        json check = c;
        auto& q = queue[str(c, "claim_hash")];
        if (!q.empty()) {
            size_t j = q.front();
            q.erase(q.begin());
            matched.insert(j);
            string a = str(field(check, "user_decision"), "date"), b = str(field(other[j], "user_decision"), "date");
            // ISO dates in one format compare as text.
            if (!b.empty() && (a.empty() || b > a)) check["user_decision"] = other[j]["user_decision"];
        }
        used.insert(str(check, "id"));
        maxNumber = std::max(maxNumber, number(str(check, "id")));
        out.push_back(check);
    }
    for (auto& c : other) if (c.is_object()) maxNumber = std::max(maxNumber, number(str(c, "id")));
    for (size_t j = 0; j < other.size(); j++) {
        if (!other[j].is_object() || matched.count(j)) continue;
        json check = other[j];
        string id = str(check, "id");
        while (id.empty() || used.count(id)) {
            char buf[16];
            std::snprintf(buf, sizeof buf, "c%03d", ++maxNumber);
            id = buf;
        }
        used.insert(id);
        check["id"] = id;
        out.push_back(check);
    }
    mine["checks"] = out;
    if (mine["manuscript"].is_object() && !mine["manuscript"].contains("id") && field(field(theirs, "manuscript"), "id").is_string())
        mine["manuscript"]["id"] = theirs["manuscript"]["id"];
    if (!mine.contains("health") && theirs.contains("health")) mine["health"] = theirs["health"];
    return mine;
}

/** The summary of a trail that the family folder publishes: the manuscript and its counts. */
json trailSummary(const json& trail) {
    json counts = {{"checks", 0}, {"supported", 0}, {"needs_review", 0}, {"not_found", 0}, {"unverifiable", 0}};
    json decisions = json::object();
    for (auto& c : field(trail, "checks")) {
        counts["checks"] = counts["checks"].get<int>() + 1;
        string verdict = str(c, "verdict");
        if (counts.contains(verdict)) counts[verdict] = counts[verdict].get<int>() + 1;
        string status = str(field(c, "user_decision"), "status", "pending");
        decisions[status] = decisions.value(status, 0) + 1;
    }
    const json& manuscript = field(trail, "manuscript");
    const json& run = field(trail, "run");
    json summary = {{"schema_version", TRAIL_SCHEMA},
                    {"manuscript", {{"id", str(manuscript, "id")}, {"main_file", str(manuscript, "main_file")}}},
                    {"verdicts", counts}, {"decisions", decisions}};
    if (run.is_object()) summary["run"] = {{"complete", flag(run, "complete")}, {"finished_at", str(run, "finished_at")}, {"engine", str(run, "engine")}};
    return summary;
}

// ---------------------------------------------------------------------------------------------
// Sessions

struct Paper {
    string key, pdf;        // pdf: the path or id asked of the app
    bool pending = false;   // a pdf request is out
    bool read = false;      // text is here (or it is known unreadable)
    PaperText text;
};

struct Lookup {
    string key, doi, title;   // title: looked up by it when there is no DOI
    bool pending = false, done = false;
    int status = 0;
    json record;       // the catalogue's work, when found
    string reason;     // why not checked
};

struct Session {
    string id;
    Manuscript m;
    json request;
    string judge = "rules", modelName, provider;
    double limitUSD = 0;
    bool confirmed = false, network = false, healthOnly = false, fixedClock = false;
    string catalogue;
    std::map<string, Paper> papers;       // by reference key
    std::map<string, string> pdfIds;      // request id -> key
    vector<Lookup> lookups;
    std::map<string, size_t> httpIds;     // request id -> lookup
    json healthCache = json::object();
    bool healthDone = false, papersAsked = false, rulesDone = false, judgingAsked = false;
    json health;
    string stopReason, retryAfter;
    vector<json> results;                 // per claim, null until ruled
    vector<vector<json>> candidates;      // per claim, best first
    std::map<string, int> judgeIds;       // request id -> claim
    std::map<string, json> judgeBodies;   // request id -> {system,user,inputHash}
    int judgeTotal = 0, judgeDone = 0, reused = 0;
    json quote;
    bool quoteSent = false, declined = false, stopped = false, finished = false, complete = false;
    json report = {{"answered", 0}, {"refused", 0}, {"spentUSD", 0.0}, {"failures", json::object()},
                   {"skippedByLimit", 0}, {"skippedAfterStop", 0}};
    bool ownKeyUsed = false;
    json previous;                        // the earlier trail, if any
    json trail;
    json pendingDecisions = json::array();
    string manuscriptId, startedAt;
    int step = 0;
};

std::mutex lock;
std::map<string, std::shared_ptr<Session>> sessions;

/** Own-key prices in USD per million tokens (input, output), by model family. */
std::pair<double, double> prices(const string& model) {
    string m = lower(model);
    if (m.find("haiku") != string::npos) return {1.0, 5.0};
    if (m.find("sonnet") != string::npos) return {3.0, 15.0};
    if (m.find("opus") != string::npos) return {5.0, 25.0};
    return {25.0, 125.0};
}

string catalogueUrl() {
    const char* url = std::getenv("BRADANIA_CHECK_CATALOGUE_URL");
    string u = url ? trim(url) : "";
    while (!u.empty() && u.back() == '/') u.pop_back();
    return u;
}

string urlEncode(const string& s) {
    string out;
    for (unsigned char c : s) {
        if (std::isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') out += (char) c;
        else {
            char buf[4];
            std::snprintf(buf, sizeof buf, "%%%02X", c);
            out += buf;
        }
    }
    return out;
}

const Ref* refOf(const Session& s, const string& key) {
    for (auto& r : s.m.refs) if (r.key == key) return &r;
    return nullptr;
}

// --- health ----------------------------------------------------------------------------------

/** [s] with TeX accents (\"u) dropped and Latin-1 letters (ü) folded to ASCII, for comparing. */
string folded(const string& s) {
    static const char* latin = "AAAAAAACEEEEIIIIDNOOOOOxOUUUUYTsaaaaaaaceeeeiiiidnooooo/ouuuuyty";
    string out;
    for (size_t i = 0; i < s.size(); i++) {
        unsigned char c = s[i];
        if (c == '\\' && i + 1 < s.size() && s[i + 1] && std::strchr("\"'^`~=.", s[i + 1])) { i++; continue; }
        if (c == 0xC3 && i + 1 < s.size() && ((unsigned char) s[i + 1] & 0xC0) == 0x80) { out += latin[(unsigned char) s[++i] - 0x80]; continue; }
        out += (char) c;
    }
    return out;
}

/** The words of [s], folded and joined by spaces. */
string skeleton(const string& s) {
    string out;
    for (auto& w : words(folded(s))) out += (out.empty() ? "" : " ") + w;
    return out;
}

/** Whether journal name [ours] is [theirs], or its abbreviation ("J Urban Health Stud"): word by word, each of ours
 *  begins the record's, small words such as "of" and "and" aside. */
bool sameJournal(const string& ours, const string& theirs) {
    auto significant = [](const string& name) {
        vector<string> out;
        for (auto& w : words(folded(name)))
            if (w != "of" && w != "and" && w != "the" && w != "for" && w != "in" && w != "on") out.push_back(w);
        return out;
    };
    vector<string> a = significant(ours), b = significant(theirs);
    if (a.size() != b.size()) return false;
    for (size_t i = 0; i < a.size(); i++)
        if (b[i].compare(0, a[i].size(), a[i]) != 0) return false;
    return true;
}

/** The family names of an author list, as skeletons: BibTeX's "Family, Given and Given Family", or a reference
 *  list's names with initials ("Family I, Family I" or "Family, I., & Family, I."), where "et al." reads "others". */
vector<string> familyNames(const string& authors) {
    vector<string> out;
    static const std::regex initialled(R"((^|[\s,])[A-Z]\.?(\s|,|$))");
    if (std::regex_search(authors, initialled)) {
        std::stringstream pieces(std::regex_replace(authors, std::regex(R"(\s*(?:&|;|\band\b)\s*)"), ","));
        for (string piece; std::getline(pieces, piece, ',');) {
            string family;
            std::stringstream tokens(piece);
            for (string token; tokens >> token;)
                if (!initials(token)) family += (family.empty() ? "" : " ") + token;
            family = skeleton(family);
            if (!family.empty()) out.push_back(family == "et al" ? "others" : family);
        }
        return out;
    }
    for (size_t from = 0;;) {
        size_t at = authors.find(" and ", from);
        string name = trim(authors.substr(from, at == string::npos ? string::npos : at - from));
        size_t comma = name.find(','), space = name.find_last_of(' ');
        string family = comma != string::npos ? name.substr(0, comma) : space != string::npos ? name.substr(space + 1) : name;
        if (!skeleton(family).empty()) out.push_back(skeleton(family));
        if (at == string::npos) return out;
        from = at + 5;
    }
}

/** "YYYY-MM-DD" (or shorter) of a Crossref date's date-parts, or "". */
string dateOf(const json& date) {
    const json& parts = field(date, "date-parts");
    if (!parts.is_array() || parts.empty() || !parts[0].is_array()) return "";
    string out;
    for (auto& p : parts[0])
        if (p.is_number()) {
            char buf[8];
            std::snprintf(buf, sizeof buf, out.empty() ? "%04d" : "-%02d", p.get<int>());
            out += buf;
        }
    return out;
}

/** The key a lookup's answer is kept under in the health cache: the DOI, or the title. */
string cacheKey(const Lookup& l) {
    if (!l.doi.empty()) return lower(l.doi);
    return l.title.empty() ? "" : "title:" + skeleton(l.title);
}

/** Sets each reference's familyRef from the readers' catalogues in [request]: the item with its DOI,
 *  else the one with its citation key, else the one with its title. */
void matchCatalogs(const json& request, vector<Ref>& refs) {
    vector<json> items;
    for (auto& c : field(request, "catalogs")) {
        json catalogue = json::parse(str(c, "text"), nullptr, false);
        for (auto& item : field(catalogue, "items")) if (!str(item, "ref").empty()) items.push_back(item);
    }
    for (auto& r : refs)
        for (int pass = 0; pass < 3 && r.familyRef.empty(); pass++)
            for (auto& item : items) {
                bool same = pass == 0 ? !r.doi.empty() && lower(cleanDoi(str(item, "doi"))) == lower(r.doi)
                          : pass == 1 ? str(item, "key") == r.key
                                      : !r.title.empty() && skeleton(str(item, "title")) == skeleton(r.title);
                if (same) { r.familyRef = str(item, "ref"); break; }
            }
}

json itemHealth(const Session& s, const Lookup& l) {
    json item = {{"key", l.key}};
    json findings = json::array();
    if (l.doi.empty() && l.title.empty()) {
        item["existence"] = "not_checked";
        item["reason"] = "no_doi";
    } else if (!l.done || l.status == 0 || (l.status != 200 && l.status != 404)) {
        item["existence"] = "not_checked";
        item["reason"] = l.reason.empty() ? "lookup_failed" : l.reason;
    } else if (l.status == 404) {
        item["existence"] = "not_found";
        findings.push_back({{"kind", l.doi.empty() ? "not_found" : "doi_not_found"}, {"severity", 2}, {"sources", {"catalogue"}}});
    } else {
        const Ref* ref = refOf(s, l.key);
        const json& w = l.record;
        json record = {{"source", "crossref"}};
        // A work found by its title gives its DOI as a suggestion, not as the reference's own.
        if (!l.doi.empty()) record["doi"] = str(w, "DOI", l.doi);
        string title = field(w, "title").is_array() && !w["title"].empty() && w["title"][0].is_string() ? w["title"][0].get<string>() : "";
        string journal = field(w, "container-title").is_array() && !w["container-title"].empty() && w["container-title"][0].is_string()
                             ? w["container-title"][0].get<string>() : "";
        int year = 0;
        const json& parts = field(field(w, "issued"), "date-parts");
        if (parts.is_array() && !parts.empty() && parts[0].is_array() && !parts[0].empty() && parts[0][0].is_number()) year = parts[0][0].get<int>();
        json authors = json::array();
        for (auto& a : field(w, "author")) authors.push_back(trim(str(a, "given") + " " + str(a, "family")));
        if (!title.empty()) record["title"] = title;
        if (!journal.empty()) record["journal"] = journal;
        if (year) record["year"] = year;
        record["authors"] = authors;
        item["existence"] = "found";
        item["record"] = record;
        // Notices on the work: Crossref lists them as the works that update it.
        for (auto& u : field(w, "updated-by")) {
            string type = str(u, "type");
            string kind = type == "retraction" || type == "withdrawal" || type == "removal" ? "retracted"
                        : type == "expression_of_concern" ? "concern"
                        : type == "correction" || type == "erratum" || type == "corrigendum" ? "corrected" : "";
            if (kind.empty()) continue;
            json notice = {{"kind", type}, {"sources", {"crossref"}}};
            if (!str(u, "label").empty()) notice["label"] = str(u, "label");
            if (!dateOf(field(u, "updated")).empty()) notice["date"] = dateOf(field(u, "updated"));
            if (!str(u, "DOI").empty()) notice["noticeDOI"] = str(u, "DOI");
            findings.push_back({{"kind", kind}, {"severity", kind == "retracted" ? 3 : kind == "concern" ? 2 : 1}, {"notice", notice}, {"sources", {"catalogue"}}});
        }
        json differences = json::array();
        if (ref && !title.empty() && !ref->title.empty() && skeleton(title) != skeleton(ref->title))
            differences.push_back({{"field", "title"}, {"ours", ref->title}, {"theirs", title}});
        if (ref && !authors.empty() && !ref->author.empty()) {
            vector<string> ours = familyNames(ref->author), theirs;
            for (auto& a : field(w, "author")) theirs.push_back(skeleton(str(a, "family")));
            // "and others" leaves the rest of the record's authors uncompared.
            if (!ours.empty() && ours.back() == "others") ours.pop_back(), theirs.resize(std::min(theirs.size(), ours.size()));
            string list;
            for (auto& a : authors) list += (list.empty() ? "" : ", ") + a.get<string>();
            if (ours != theirs) differences.push_back({{"field", "authors"}, {"ours", ref->author}, {"theirs", list}});
        }
        if (ref && year && !ref->year.empty() && ref->year != std::to_string(year))
            differences.push_back({{"field", "year"}, {"ours", ref->year}, {"theirs", std::to_string(year)}});
        if (ref && !journal.empty() && !ref->journal.empty() && !sameJournal(ref->journal, journal))
            differences.push_back({{"field", "journal"}, {"ours", ref->journal}, {"theirs", journal}});
        if (!differences.empty()) findings.push_back({{"kind", "metadata_differs"}, {"severity", 1}, {"differences", differences}, {"sources", {"catalogue"}}});
        if (l.doi.empty() && !str(w, "DOI").empty())
            findings.push_back({{"kind", "missing_doi"}, {"severity", 1}, {"suggestedDOI", str(w, "DOI")}, {"sources", {"catalogue"}}});
    }
    item["findings"] = findings;
    return item;
}

json buildHealth(const Session& s) {
    json items = json::array(), duplicates = json::array(), undefinedKeys = json::array(), unusedKeys = json::array();
    bool online = false;
    for (auto& l : s.lookups) {
        items.push_back(itemHealth(s, l));
        online = online || (l.done && l.status != 0);
    }
    // Entries that share a DOI or a title are duplicates.
    std::map<string, vector<string>> byDoi, byTitle;
    for (auto& r : s.m.refs) {
        if (!r.doi.empty()) byDoi[lower(r.doi)].push_back(r.key);
        string t;
        for (auto& w : words(r.title)) t += w + " ";
        if (!t.empty()) byTitle[t].push_back(r.key);
    }
    std::set<vector<string>> seen;
    for (auto* groups : {&byDoi, &byTitle})
        for (auto& g : *groups)
            if (g.second.size() > 1 && seen.insert(g.second).second)
                duplicates.push_back({{"kind", "duplicate"}, {"severity", 1}, {"keys", g.second}, {"detail", groups == &byDoi ? "doi" : "title"}});
    for (auto& k : s.m.cited) if (!refOf(s, k)) undefinedKeys.push_back(k);
    for (auto& r : s.m.refs)
        if (std::find(s.m.cited.begin(), s.m.cited.end(), r.key) == s.m.cited.end()) unusedKeys.push_back(r.key);
    json h = {{"items", items}, {"duplicates", duplicates}, {"undefinedKeys", undefinedKeys}, {"unusedKeys", unusedKeys}, {"online", online}};
    if (!s.stopReason.empty()) h["stop"] = s.stopReason;
    if (!s.retryAfter.empty()) h["retryAfter"] = s.retryAfter;
    return h;
}

void answerHttp(Session& s, const json& answer) {
    auto it = s.httpIds.find(str(answer, "id"));
    if (it == s.httpIds.end()) return;
    Lookup& l = s.lookups[it->second];
    if (!l.pending) return;
    l.pending = false;
    l.done = true;
    l.status = (int) number(answer, "status");
    if (l.status == 200) {
        json body = json::parse(str(answer, "body"), nullptr, false);
        l.record = body.is_object() && field(body, "message").is_object() ? body["message"] : json::object();
        if (l.doi.empty()) {
            // A title query answers a list; its first work counts when most of its title's words are ours.
            const json& items = field(l.record, "items");
            json best = items.is_array() && !items.empty() ? items[0] : json::object();
            const json& titles = field(best, "title");
            auto a = words(folded(l.title)), b = words(folded(titles.is_array() && !titles.empty() && titles[0].is_string() ? titles[0].get<string>() : ""));
            std::set<string> ours(a.begin(), a.end()), theirs(b.begin(), b.end()), both;
            for (auto& w : ours) if (theirs.count(w)) both.insert(w);
            bool same = !both.empty() && (double) both.size() / (double) (ours.size() + theirs.size() - both.size()) >= 0.8;
            l.record = same ? best : json::object();
            if (!same) l.status = 404;
        }
    } else if (l.status == 429) {
        s.stopReason = "rate_limited";
        s.retryAfter = str(field(answer, "headers"), "retry-after");
    } else if (l.status == 0) {
        l.reason = str(answer, "kind", "network");
    }
    if (l.status == 200 || l.status == 404) s.healthCache[cacheKey(l)] = {{"status", l.status}, {"record", l.record}};
}

/** Sends the lookups still to make, or settles them when lookups cannot run. True once all are in. */
bool advanceHealth(Session& s, json& out) {
    if (s.healthDone) return true;
    const json& given = field(field(s.request, "health"), "report");
    if (given.is_object()) {
        s.health = given;
    } else {
        for (size_t i = 0; i < s.lookups.size(); i++) {
            Lookup& l = s.lookups[i];
            if (l.done || l.pending || (l.doi.empty() && l.title.empty())) continue;
            if (!s.network || s.catalogue.empty() || s.stopped) {
                l.done = true;
                l.reason = s.stopped ? "stopped" : !s.network ? "network_off" : "no_catalogue";
                if (s.stopped && s.stopReason.empty()) s.stopReason = "stopped";
                continue;
            }
            string id = "h" + std::to_string(i);
            s.httpIds[id] = i;
            l.pending = true;
            string url = !l.doi.empty() ? s.catalogue + "/works/" + urlEncode(l.doi)
                                        : s.catalogue + "/works?query.bibliographic=" + urlEncode(l.title) + "&rows=1";
            out["requests"]["http"].push_back({{"id", id}, {"url", url}, {"service", "catalogue"},
                                               {"headers", {{"accept", "application/json"}}}});
        }
        for (auto& l : s.lookups)
            if (l.pending) {
                // Switched off or stopped while lookups were out: their answers no longer count.
                if (!s.network || s.stopped) {
                    l.pending = false;
                    l.done = true;
                    l.reason = s.stopped ? "stopped" : "network_off";
                    if (s.stopReason.empty()) s.stopReason = l.reason;
                }
                else return false;
            }
        s.health = buildHealth(s);
    }
    s.healthDone = true;
    out["health"] = s.health;
    if (!given.is_object()) out["healthCache"] = s.healthCache;
    return true;
}

// --- papers ----------------------------------------------------------------------------------

string safeName(const string& key) {
    string out;
    for (char c : key) out += std::isalnum((unsigned char) c) || c == '.' || c == '_' || c == '-' ? (char) std::tolower((unsigned char) c) : '_';
    return out;
}

/** Finds each cited paper in the request's papers and folders and asks for the PDFs to read. */
void askPapers(Session& s, json& out) {
    s.papersAsked = true;
    for (auto& key : s.m.cited) {
        const Ref* ref = refOf(s, key);
        if (!ref) continue;
        Paper p;
        p.key = key;
        for (auto& given : field(s.request, "papers")) {
            bool mine = str(given, "key") == key || (!ref->doi.empty() && lower(str(given, "doi")) == lower(ref->doi));
            if (!mine) continue;
            if (!str(given, "unreadable").empty()) { p.read = true; p.text.unreadable = str(given, "unreadable"); }
            else if (field(given, "paragraphs").is_array()) { p.read = true; p.text = fromParagraphs(given); }
            else if (field(given, "pdfLines").is_object()) { p.read = true; p.text = paragraphs(given["pdfLines"]); }
            else if (!str(given, "pageTexts").empty()) { p.read = true; p.text = fromPageTexts(json::parse(str(given, "pageTexts"), nullptr, false)); }
            else if (!str(given, "pdf").empty()) p.pdf = str(given, "pdf");
            break;
        }
        for (auto& folder : field(s.request, "folders")) {
            if (p.read || !p.pdf.empty()) break;
            for (auto& f : field(folder, "files")) {
                string path = str(f, "path");
                if (!endsWith(lower(path), ".pdf")) continue;
                bool byName = safeName(stem(path)) == safeName(key);
                bool byDoi = false;
                if (!ref->doi.empty() && field(f, "probe").is_object())
                    for (auto& page : f["probe"]["pages"])
                        for (auto& l : field(page, "lines"))
                            byDoi = byDoi || lower(str(l, "text")).find(lower(ref->doi)) != string::npos;
                if (byName || byDoi) { p.pdf = str(f, "id", path); break; }
            }
        }
        if (!p.read && !p.pdf.empty()) {
            string id = "p" + std::to_string(s.pdfIds.size());
            s.pdfIds[id] = key;
            p.pending = true;
            out["requests"]["pdf"].push_back({{"id", id}, {"pdf", p.pdf}, {"maxPages", PDF_MAX_PAGES}, {"purpose", "evidence"}});
        }
        s.papers[key] = p;
    }
}

void answerPdf(Session& s, const json& answer) {
    auto it = s.pdfIds.find(str(answer, "id"));
    if (it == s.pdfIds.end()) return;
    Paper& p = s.papers[it->second];
    if (!p.pending) return;
    p.pending = false;
    p.read = true;
    p.text = paragraphs(field(answer, "lines"));
}

// --- judging ---------------------------------------------------------------------------------

json candidate(const string& key, const Para& para, double score, double coverage, const vector<string>& numbers) {
    json p = {{"index", para.index}, {"page", para.page}, {"kind", para.kind}, {"text", para.text}};
    if (!para.section.empty()) p["section"] = para.section;
    return {{"key", key}, {"paragraph", p}, {"score", score}, {"coverage", coverage}, {"matchedNumbers", numbers}};
}

/** The rules verdict of claim [i]: word overlap between the claim and its papers' paragraphs. */
json rule(Session& s, int i) {
    const Claim& c = s.m.claims[(size_t) i];
    auto want = terms(c.text);
    auto numbers = numbersIn(c.text);
    json issues = json::array(), refs = json::array();
    vector<json> found;
    bool anyPaper = false, unreadable = false;
    for (auto& key : c.keys()) {
        const Ref* ref = refOf(s, key);
        if (!ref) { issues.push_back("unknown_key"); continue; }
        refs.push_back(refJson(*ref));
        for (auto& item : field(s.health, "items")) {
            if (str(item, "key") != key) continue;
            if (str(item, "existence") == "not_found") issues.push_back("reference_not_found");
            for (auto& f : field(item, "findings")) if (str(f, "kind") == "retracted") issues.push_back("retracted");
        }
        auto p = s.papers.find(key);
        if (p == s.papers.end() || !p->second.read) continue;
        if (!p->second.text.unreadable.empty()) { unreadable = true; continue; }
        anyPaper = true;
        for (auto& para : p->second.text.paras) {
            if (para.kind == "heading" || para.kind == "reference") continue;
            auto have = terms(para.text);
            int shared = 0;
            for (auto& w : want) shared += (int) have.count(w);
            if (shared == 0) continue;
            double coverage = want.empty() ? 0 : (double) shared / (double) want.size();
            double score = (double) shared / std::sqrt((double) std::max<size_t>(1, have.size()) * (double) std::max<size_t>(1, want.size()));
            vector<string> matched;
            for (auto& n : numbers) if (have.count(n)) matched.push_back(n);
            found.push_back(candidate(key, para, score, coverage, matched));
        }
    }
    std::stable_sort(found.begin(), found.end(), [](const json& a, const json& b) {
        return a["coverage"].get<double>() + a["score"].get<double>() > b["coverage"].get<double>() + b["score"].get<double>();
    });
    if (found.size() > 3) found.resize(3);
    s.candidates[(size_t) i] = found;

    string verdict;
    json signals = json::object();
    double confidence = 0;
    if (found.empty() && !anyPaper) {
        verdict = "unverifiable";
        issues.push_back(unreadable ? "unreadable_pdf" : "no_pdf");
    } else if (found.empty()) {
        verdict = "not_found";
        issues.push_back("low_overlap");
    } else {
        confidence = found[0]["coverage"].get<double>();
        vector<string> missing;
        for (auto& n : numbers)
            if (std::find(found[0]["matchedNumbers"].begin(), found[0]["matchedNumbers"].end(), n) == found[0]["matchedNumbers"].end()) missing.push_back(n);
        verdict = confidence >= 0.5 ? "supported" : confidence >= 0.25 ? "needs_review" : "not_found";
        if (confidence < 0.5) issues.push_back("low_overlap");
        if (!missing.empty()) {
            issues.push_back("number_mismatch");
            signals["missing_numbers"] = missing;
            if (verdict == "supported") verdict = "needs_review";
        }
    }
    json judgment = {{"verdict", verdict}, {"issues", issues}, {"confidence", confidence}, {"engine", "rule"}, {"method", {{"rules", 1}}}};
    if (!found.empty()) judgment["evidence"] = found[0];
    if (!signals.empty()) judgment["signals"] = signals;
    return {{"claim", claimJson(c, i)}, {"references", refs}, {"candidates", found}, {"judgment", judgment},
            {"stage", "final"}, {"claimHash", claimHash(c.text, c.keys())}};
}

json counts(const Session& s) {
    json n = {{"supported", 0}, {"needs_review", 0}, {"not_found", 0}, {"unverifiable", 0}};
    for (auto& r : s.results)
        if (r.is_object()) {
            string v = r["judgment"]["verdict"];
            n[v] = n[v].get<int>() + 1;
        }
    return n;
}

const char* SYSTEM =
    "You check whether a cited paper supports a sentence of a manuscript. Read the numbered passages from the paper and "
    "answer with one JSON object and nothing else: {\"verdict\": \"supports\" | \"partial\" | \"no_support\", \"passage\": "
    "<the number of the passage that supports the sentence best, 0 if none>, \"reason\": <one short sentence>}.";

const char* SCHEMA =
    R"({"type":"object","properties":{"verdict":{"type":"string","enum":["supports","partial","no_support"]},"passage":{"type":"integer"},"reason":{"type":"string"}},"required":["verdict","passage"]})";

string userPrompt(const Session& s, int i) {
    string user = "Sentence: " + s.m.claims[(size_t) i].text + "\n\nPassages:\n";
    int n = 1;
    for (auto& c : s.candidates[(size_t) i])
        user += "[" + std::to_string(n++) + "] (" + c["key"].get<string>() + ", page " + std::to_string(c["paragraph"]["page"].get<int>()) + ") " +
                cut(c["paragraph"]["text"].get<string>(), 1500) + "\n";
    return user;
}

string modelOf(const Session& s) { return s.judge == "ownKey" ? str(field(s.request, "judge"), "model") : s.modelName; }

/** A model answer folded into claim [i]'s result; a reply that is not a verdict leaves the rules result. */
json judged(Session& s, int i, const json& answer, const string& inputHash, bool reused) {
    json result = s.results[(size_t) i];
    result["stage"] = "final";
    string verdict = str(answer, "verdict");
    const char* mapped = verdict == "supports" ? "supported" : verdict == "partial" ? "needs_review" : verdict == "no_support" ? "not_found" : nullptr;
    if (!mapped) return result;
    json& j = result["judgment"];
    json issues = json::array();
    for (auto& issue : j["issues"])
        if (issue == "unknown_key" || issue == "reference_not_found" || issue == "retracted") issues.push_back(issue);
    issues.push_back(verdict == "supports" ? "model_supports" : verdict == "partial" ? "model_partial" : "model_no_support");
    int passage = (int) number(answer, "passage");
    auto& found = s.candidates[(size_t) i];
    json modelAnswer = {{"verdict", verdict}, {"passage", passage}};
    if (!str(answer, "reason").empty()) modelAnswer["reason"] = str(answer, "reason");
    if (passage >= 1 && passage <= (int) found.size()) {
        j["evidence"] = found[(size_t) passage - 1];
        modelAnswer["paragraphs"] = {found[(size_t) passage - 1]["paragraph"]["index"]};
        modelAnswer["paper"] = found[(size_t) passage - 1]["key"];
    }
    j["verdict"] = mapped;
    j["issues"] = issues;
    j["engine"] = "model";
    j["method"] = {{"rules", 1}, {"model", modelOf(s)}, {"prompt", PROMPT}};
    j["modelAnswer"] = modelAnswer;
    j["inputHash"] = inputHash;
    j["reused"] = reused;
    return result;
}

json parseAnswer(const string& text) {
    size_t a = text.find('{'), b = text.rfind('}');
    if (a == string::npos || b == string::npos || b < a) return json();
    return json::parse(text.substr(a, b - a + 1), nullptr, false);
}

/** The earlier trail's model answer for this input, if the same model gave one. */
json reusable(const Session& s, const string& inputHash) {
    for (auto& c : field(s.previous, "checks"))
        if (str(c, "input_hash") == inputHash && str(field(c, "judged_by"), "model") == modelOf(s) && field(c, "model_answer").is_object())
            return c["model_answer"];
    return json();
}

void finishJudgment(Session& s, json& out, int i, const json& result, bool reused) {
    s.results[(size_t) i] = result;
    s.judgeDone++;
    out["events"].push_back({{"type", "judged"}, {"index", i}, {"result", result}, {"reused", reused}});
}

/** Builds the model or own-key request of each claim that has evidence; answers from the earlier trail are reused. */
void askJudges(Session& s, json& out) {
    s.judgingAsked = true;
    bool ownKey = s.judge == "ownKey";
    auto price = prices(modelOf(s));
    for (size_t i = 0; i < s.results.size(); i++) {
        if (s.results[i]["stage"] != "rules") continue;
        string user = userPrompt(s, (int) i);
        string inputHash = sha256(modelOf(s) + "\n" + PROMPT + "\n" + user);
        json earlier = reusable(s, inputHash);
        if (earlier.is_object()) {
            s.reused++;
            s.judgeTotal++;
            finishJudgment(s, out, (int) i, judged(s, (int) i, earlier, inputHash, true), true);
            continue;
        }
        string id = (ownKey ? "k" : "m") + std::to_string(i);
        s.judgeIds[id] = (int) i;
        s.judgeBodies[id] = {{"inputHash", inputHash}};
        s.judgeTotal++;
        if (!ownKey) {
            out["requests"]["model"].push_back({{"id", id}, {"claim", (int) i}, {"system", SYSTEM}, {"user", user}, {"schema", SCHEMA}, {"maxTokens", MODEL_MAX_TOKENS}});
            continue;
        }
        string body = json({{"model", modelOf(s)}, {"max_tokens", MODEL_MAX_TOKENS}, {"system", SYSTEM},
                            {"messages", {{{"role", "user"}, {"content", user}}}}}).dump(-1, ' ', false, json::error_handler_t::replace);
        double worst = (double) body.size() * price.first / 1e6 + MODEL_MAX_TOKENS * price.second / 1e6;
        out["requests"]["ownKey"].push_back({{"id", id}, {"claim", (int) i}, {"url", "messages"}, {"method", "POST"},
                                              {"headers", {{"content-type", "application/json"}}}, {"keyHeader", "x-api-key"},
                                              {"body", body}, {"hash", sha256(body)}, {"worstCaseUSD", worst}});
    }
}

/** The cost of the own-key calls the run would make, from the bodies it would send. */
json makeQuote(Session& s) {
    json probe = {{"requests", {{"ownKey", json::array()}}}, {"events", json::array()}};
    Session copy = s;
    askJudges(copy, probe);
    auto price = prices(modelOf(s));
    double inputTokens = 0, upper = 0, maxWorst = 0;
    json worstCase = json::object();
    std::set<string> papers;
    for (auto& r : probe["requests"]["ownKey"]) {
        inputTokens += (double) r["body"].get<string>().size() / 4;
        double w = r["worstCaseUSD"].get<double>();
        worstCase[r["hash"].get<string>()] = w;
        upper += w;
        maxWorst = std::max(maxWorst, w);
        for (auto& c : s.candidates[(size_t) r["claim"].get<int>()]) papers.insert(c["key"].get<string>());
    }
    int calls = (int) probe["requests"]["ownKey"].size();
    int outputTokens = calls * MODEL_MAX_TOKENS / 2;
    double usd = inputTokens * price.first / 1e6 + outputTokens * price.second / 1e6;
    json estimate = {{"model", modelOf(s)}, {"calls", calls}, {"papers", (int) papers.size()}, {"inputTokens", (int) inputTokens},
                     {"outputTokens", outputTokens}, {"outputTokensPerCall", MODEL_MAX_TOKENS}, {"tokenScale", 0.25}, {"usd", usd}, {"upperUSD", upper}};
    string display = str(field(s.request, "judge"), "displayName", modelOf(s));
    return {{"modelName", display}, {"estimate", estimate}, {"sentences", calls}, {"papers", (int) papers.size()}, {"reused", copy.reused},
            {"worstCase", worstCase}, {"limitUSD", s.limitUSD}, {"maxWorstCase", maxWorst}, {"capUSD", s.limitUSD},
            {"exceedsLimit", upper > s.limitUSD}, {"isFree", calls == 0}};
}

void answerModel(Session& s, json& out, const json& answer, bool ownKey) {
    string id = str(answer, "id");
    auto it = s.judgeIds.find(id);
    if (it == s.judgeIds.end()) return;
    int i = it->second;
    s.judgeIds.erase(it);
    string inputHash = str(s.judgeBodies[id], "inputHash");
    json reply;
    if (!ownKey) {
        reply = parseAnswer(str(answer, "text"));
    } else {
        json& r = s.report;
        s.ownKeyUsed = true;
        int status = (int) number(answer, "status");
        string kind = str(answer, "kind");
        string failure;
        if (kind == "not_sent") {
            string reason = str(answer, "reason");
            if (reason == "limit") r["skippedByLimit"] = r["skippedByLimit"].get<int>() + 1;
            else r["skippedAfterStop"] = r["skippedAfterStop"].get<int>() + 1;
        } else if (status == 0) {
            failure = kind == "network" ? "offline" : "unreadable";
        } else if (status < 200 || status >= 300) {
            failure = status == 401 ? "invalidKey" : status == 403 ? "forbidden" : status == 402 ? "billing" : status == 429 ? "rateLimited"
                    : status == 408 || status == 409 || status >= 500 ? "overloaded" : "badRequest";
        } else {
            json body = json::parse(str(answer, "body"), nullptr, false);
            string text;
            for (auto& part : field(body, "content")) text += str(part, "text");
            const json& usage = field(body, "usage");
            auto price = prices(str(body, "model", modelOf(s)));
            r["spentUSD"] = r["spentUSD"].get<double>() + number(usage, "input_tokens") * price.first / 1e6 + number(usage, "output_tokens") * price.second / 1e6;
            if (str(body, "stop_reason") == "refusal") r["refused"] = r["refused"].get<int>() + 1;
            else if (!body.is_object()) failure = "unreadable";
            else r["answered"] = r["answered"].get<int>() + 1;
            reply = parseAnswer(text);
        }
        if (!failure.empty()) {
            r["failures"][failure] = r["failures"].value(failure, 0) + 1;
            bool permanent = failure == "invalidKey" || failure == "forbidden" || failure == "billing" || failure == "badRequest";
            if (permanent && !r.contains("stoppedBy")) r["stoppedBy"] = failure;
        }
        out["ownKey"] = r;
    }
    finishJudgment(s, out, i, judged(s, i, reply, inputHash, false), false);
}

// --- the trail -------------------------------------------------------------------------------

json buildTrail(Session& s) {
    json checks = json::array();
    json earlier = field(s.previous, "checks");
    for (size_t i = 0; i < s.results.size(); i++) {
        const json& r = s.results[i];
        if (!r.is_object()) continue;
        const Claim& c = s.m.claims[i];
        char id[16];
        std::snprintf(id, sizeof id, "c%03d", (int) i + 1);
        auto keys = c.keys();
        const json& j = r["judgment"];
        json check = {{"id", id}, {"claim_hash", r["claimHash"]}, {"claim_text", c.text}, {"cite_key", keys.empty() ? "" : keys[0]},
                      {"cite_keys", keys}, {"location", r["claim"]["location"]}, {"verdict", j["verdict"]}, {"issues", j["issues"]},
                      {"judged_by", {{"engine", j["engine"]}}}};
        if (j.contains("evidence")) {
            const json& p = j["evidence"]["paragraph"];
            check["evidence"] = {{"page", p["page"]}, {"quote", cut(p["text"].get<string>(), 400)}, {"paragraph", p["index"]},
                                 {"text_hash", sha256(p["text"].get<string>())}};
        }
        if (j.contains("modelAnswer")) {
            check["judged_by"]["model"] = j["method"]["model"];
            check["input_hash"] = j["inputHash"];
            check["model_answer"] = j["modelAnswer"];
        }
        // A decision made on this claim in the earlier trail carries over: by its hash, or from a
        // check of the same works whose text is nearly the same.
        json decision = {{"status", "pending"}, {"note", ""}, {"date", nullptr}};
        auto mine = words(c.text);
        std::set<string> mineSet(mine.begin(), mine.end());
        double best = 0;
        for (auto& e : earlier) {
            if (!decided(field(e, "user_decision"))) continue;
            if (str(e, "claim_hash") == r["claimHash"].get<string>()) { decision = e["user_decision"]; decision.erase("carried_over"); best = 2; break; }
            vector<string> theirKeys;
            for (auto& k : field(e, "cite_keys")) if (k.is_string()) theirKeys.push_back(k);
            auto a = keys, b = theirKeys;
            std::sort(a.begin(), a.end());
            std::sort(b.begin(), b.end());
            if (a != b) continue;
            auto theirs = words(str(e, "claim_text"));
            std::set<string> theirSet(theirs.begin(), theirs.end()), both;
            for (auto& w : mineSet) if (theirSet.count(w)) both.insert(w);
            double similarity = (double) both.size() / (double) std::max<size_t>(1, mineSet.size() + theirSet.size() - both.size());
            if (similarity >= 0.8 && similarity > best) {
                best = similarity;
                decision = e["user_decision"];
                decision["carried_over"] = {{"from_claim_hash", str(e, "claim_hash")}, {"from_text", str(e, "claim_text")}, {"similarity", similarity}};
            }
        }
        check["user_decision"] = decision;
        checks.push_back(check);
    }
    string engine = s.judge == "rules" ? "rules" : s.judge == "ownKey" ? "byok" : "model";
    json run = {{"id", str(field(s.request, "run"), "id", s.id)}, {"tool_version", str(field(s.request, "run"), "toolVersion")},
                {"core", CORE_VERSION}, {"engine", engine}, {"started_at", s.startedAt}, {"complete", s.complete}};
    if (s.finished) run["finished_at"] = nowIso(s.fixedClock);
    if (s.judge != "rules") run["model"] = modelOf(s);
    json trail = {{"schema_version", TRAIL_SCHEMA},
                  {"manuscript", {{"id", s.manuscriptId}, {"main_file", s.m.mainFile}, {"format", s.m.format}}},
                  {"run", run}, {"checks", checks}};
    if (s.healthDone) trail["health"] = s.health;
    applyDecisions(trail, s.pendingDecisions, s.fixedClock);
    return trail;
}

void putTrail(Session& s, json& out) {
    s.trail = buildTrail(s);
    out["trail"] = dumps(s.trail);
    out["decisions"] = decisionsOf(s.trail);
}

// --- the session loop ------------------------------------------------------------------------

void finish(Session& s, json& out, bool complete) {
    s.finished = true;
    s.complete = complete;
    json results = json::array();
    for (auto& r : s.results) if (r.is_object()) results.push_back(r);
    out["events"].push_back({{"type", "finished"}, {"complete", complete}, {"results", results}});
    if (!s.healthOnly) putTrail(s, out);
    if (s.ownKeyUsed) out["ownKey"] = s.report;
}

void rulePass(Session& s, json& out) {
    s.rulesDone = true;
    bool judging = s.judge != "rules";
    for (size_t i = 0; i < s.m.claims.size(); i++) {
        json r = rule(s, (int) i);
        // Claims with evidence go on to the judge and stay at the rules stage until it answers.
        if (judging && !s.candidates[i].empty() && !s.stopped) r["stage"] = "rules";
        s.results[i] = r;
        out["events"].push_back({{"type", "ruled"}, {"index", (int) i}, {"result", r}});
    }
    out["events"].push_back({{"type", "rulesFinished"}, {"counts", counts(s)}});
    putTrail(s, out);
}

/** Moves the session on as far as its answers allow. */
void advance(Session& s, json& out) {
    if (s.finished) return;
    if (s.stopped) {
        for (auto& p : s.papers) if (p.second.pending) p.second.pending = false;
        for (auto& id : s.judgeIds) s.results[(size_t) id.second]["stage"] = "rules";
        s.judgeIds.clear();
    }
    bool healthIn = advanceHealth(s, out);
    if (s.healthOnly) {
        if (healthIn) finish(s, out, !s.stopped);
        return;
    }
    if (!s.papersAsked && !s.stopped) askPapers(s, out);
    bool papersIn = std::none_of(s.papers.begin(), s.papers.end(), [](auto& p) { return p.second.pending; });
    if (!healthIn || !papersIn) {
        out["phase"] = {{"name", "preparing"}};
        return;
    }
    if (!s.rulesDone) rulePass(s, out);
    if (s.stopped) return finish(s, out, false);
    if (s.judge == "rules") return finish(s, out, true);
    if (s.judge == "ownKey" && !s.confirmed && !s.declined) {
        if (!s.quoteSent) {
            s.quote = makeQuote(s);
            s.quoteSent = true;
            out["quote"] = s.quote;
        }
        out["phase"] = {{"name", "confirming"}};
        // Nothing is out while the user decides; the driver looks in again after this long.
        out["wakeMs"] = 250;
        return;
    }
    if (s.declined) {
        for (auto& r : s.results) if (r.is_object()) r["stage"] = "final";
        out["declined"] = true;
        return finish(s, out, true);
    }
    if (!s.judgingAsked) askJudges(s, out);
    if (!s.judgeIds.empty()) {
        out["phase"] = {{"name", "model"}, {"done", s.judgeDone}, {"total", s.judgeTotal}};
        return;
    }
    finish(s, out, true);
}

json stepOutput(Session& s) {
    return {{"api", API}, {"session", s.id}, {"step", s.step++}, {"idle", true}, {"events", json::array()}, {"reusedAnswers", s.reused},
            {"requests", {{"model", json::array()}, {"ownKey", json::array()}, {"http", json::array()}, {"pdf", json::array()}}}};
}

void settle(Session& s, json& out) {
    if (s.finished) out["phase"] = {{"name", "finished"}, {"complete", s.complete}};
    else if (!out.contains("phase")) out["phase"] = {{"name", "rules"}, {"done", (int) s.results.size()}, {"total", (int) s.results.size()}};
    out["done"] = s.finished;
    out["reusedAnswers"] = s.reused;
}

json start(const string& id, const json& request) {
    auto s = std::make_shared<Session>();
    s->id = id;
    s->request = request;
    s->m = readManuscript(request);
    const json& judge = field(request, "judge");
    s->judge = str(judge, "kind", "rules");
    s->modelName = str(judge, "modelName", "local");
    s->limitUSD = number(judge, "limitUSD");
    s->confirmed = flag(judge, "confirmed");
    s->network = flag(field(request, "health"), "network");
    s->healthOnly = flag(request, "healthOnly");
    s->fixedClock = flag(field(request, "test"), "fixedClock");
    s->catalogue = catalogueUrl();
    s->startedAt = nowIso(s->fixedClock);
    const json& cache = field(field(request, "health"), "cache");
    if (cache.is_object()) s->healthCache = cache;
    if (field(request, "trail").is_string()) s->previous = parseTrail(request["trail"].get<string>());
    s->manuscriptId = str(field(s->previous, "manuscript"), "id", str(field(request, "run"), "manuscriptID", newId()));
    json out = stepOutput(*s);
    if (!s->m.error.is_null()) {
        out["error"] = s->m.error;
        out["done"] = true;
        return out;
    }
    for (auto& r : s->m.refs) {
        Lookup l;
        l.key = r.key;
        l.doi = r.doi;
        if (r.doi.empty()) l.title = r.title;
        auto hit = s->healthCache.find(cacheKey(l));
        if (!cacheKey(l).empty() && hit != s->healthCache.end() && hit->is_object()) {
            l.done = true;
            l.status = (int) number(*hit, "status");
            l.record = field(*hit, "record");
        }
        s->lookups.push_back(l);
    }
    s->results.assign(s->m.claims.size(), json());
    s->candidates.assign(s->m.claims.size(), {});
    string mode = s->judge == "rules" || s->healthOnly ? "rules" : "model";
    out["events"].push_back({{"type", "started"}, {"claims", (int) s->m.claims.size()}, {"mode", mode}});
    if (s->healthOnly) out["events"][0]["reason"] = "healthOnly";
    sessions[id] = s;
    advance(*s, out);
    settle(*s, out);
    return out;
}

json step(Session& s, const json& input) {
    json out = stepOutput(s);
    const json& answers = field(input, "answers");
    if (field(input, "network").is_boolean()) s.network = input["network"].get<bool>();
    if (flag(input, "stop")) s.stopped = true;
    if (field(input, "confirm").is_boolean() && s.quoteSent && !s.confirmed && !s.declined) {
        if (input["confirm"].get<bool>()) s.confirmed = true;
        else s.declined = true;
    }
    for (auto& a : field(answers, "http")) answerHttp(s, a);
    for (auto& a : field(answers, "pdf")) answerPdf(s, a);
    for (auto& a : field(answers, "model")) answerModel(s, out, a, false);
    for (auto& a : field(answers, "ownKey")) answerModel(s, out, a, true);
    const json& decisions = field(input, "decisions");
    advance(s, out);
    if (decisions.is_array() && !decisions.empty()) {
        for (auto& d : decisions) s.pendingDecisions.push_back(d);
        // Once the trail exists, decisions land in it at once.
        if (s.trail.is_object()) {
            applyDecisions(s.trail, decisions, s.fixedClock);
            out["trail"] = dumps(s.trail);
            out["decisions"] = decisionsOf(s.trail);
        }
    }
    settle(s, out);
    return out;
}

// ---------------------------------------------------------------------------------------------
// Dispatch

json versionInfo() {
#if defined(__aarch64__)
    const char* arch = "arm64";
#else
    const char* arch = "x64";
#endif
    return {{"api", API}, {"apis", {API}}, {"core", CORE_VERSION}, {"trailSchema", TRAIL_SCHEMA}, {"platform", "linux"}, {"arch", arch}};
}

json dispatch(const json& request) {
    string op = str(request, "op");
    string id = str(request, "session");
    if (op == "version") return versionInfo();
    if (request.contains("api") && number(request, "api") != API) return {{"error", error("unsupported_api", "this core speaks api 2")}};
    std::lock_guard<std::mutex> guard(lock);
    if (op == "manuscript.read") return manuscriptInfo(readManuscript(request));
    if (op == "session.start") return start(id, request);
    if (op == "pdf.text") {
        const json& lines = field(request, "lines");
        if (!lines.is_object()) return {{"error", error("bad_request", "no lines")}};
        return {{"text", paperJson(paragraphs(lines))}};
    }
    if (op == "trail.decide" || op == "trail.summary" || op == "trail.merge") {
        json trail = parseTrail(str(request, op == "trail.merge" ? "mine" : "trail"));
        if (trail.is_null()) return {{"error", error("bad_trail", "the trail does not read")}};
        if (op == "trail.summary") {
            json summary = trailSummary(trail);
            return {{"summary", dumps(summary)}, {"path", "trails/" + str(summary["manuscript"], "id") + ".json"}};
        }
        if (op == "trail.decide") applyDecisions(trail, field(request, "decisions"), false);
        else {
            json theirs = parseTrail(str(request, "theirs"));
            if (theirs.is_null()) return {{"error", error("bad_trail", "their trail does not read")}};
            trail = mergeTrails(trail, theirs);
        }
        return {{"trail", dumps(trail)}, {"decisions", decisionsOf(trail)}};
    }
    auto it = sessions.find(id);
    if (op == "session.close") {
        if (it != sessions.end()) sessions.erase(it);
        return json::object();
    }
    if (it == sessions.end()) return {{"error", error("no_session", "no session " + id)}, {"done", true}};
    Session& s = *it->second;
    if (op == "session.step") return step(s, request);
    if (op == "session.stop") {
        s.stopped = true;
        return json::object();
    }
    if (op == "session.paper") {
        const json& ref = field(request, "reference");
        for (auto& p : s.papers) {
            const Ref* r = refOf(s, p.first);
            bool mine = p.first == str(ref, "key") || (r && !r->doi.empty() && lower(r->doi) == lower(str(ref, "doi")));
            if (mine && p.second.read) return {{"text", paperJson(p.second.text)}};
        }
        return {{"error", error("no_paper", "no paper read for " + str(ref, "key"))}};
    }
    return {{"error", error("unknown_op", "unknown op " + op)}};
}

char* reply(const json& value, int* outLength) {
    string text = dumps(value);
    char* out = (char*) std::malloc(text.size() + 1);
    if (!out) return nullptr;
    std::memcpy(out, text.data(), text.size());
    out[text.size()] = 0;
    if (outLength) *outLength = (int) text.size();
    return out;
}

char* call(const char* request, int length, int* outLength) {
    json parsed = json::parse(string(request ? request : "", request && length > 0 ? (size_t) length : 0), nullptr, false);
    if (!parsed.is_object()) return reply({{"error", error("bad_request", "the request is not a JSON object")}}, outLength);
    try {
        return reply(dispatch(parsed), outLength);
    } catch (const std::exception& e) {
        return reply({{"error", error("internal", e.what())}, {"done", true}}, outLength);
    }
}

}  // namespace

extern "C" {

__attribute__((visibility("default"))) char* bradania_check_call(const char* request, int length, int* outLength) {
    return call(request, length, outLength);
}

__attribute__((visibility("default"))) char* bradania_check_run(const char* request, int length, int* outLength) {
    return call(request, length, outLength);
}

__attribute__((visibility("default"))) char* bradania_check_version(int* outLength) { return reply(versionInfo(), outLength); }

__attribute__((visibility("default"))) void bradania_check_free(void* replyBytes) { std::free(replyBytes); }
}
