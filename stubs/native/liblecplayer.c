/*
 * Stand-in for the LEC player core (the native side of com.letv.lecplayer.LecPlayer).
 *
 * A real decoder/renderer is NOT rebuilt here. This library only does what the Java class needs
 * to run on a desktop JVM: it keeps one player struct per LecPlayer (pointer in mNativeConetxt),
 * opens the source on prepare (a local file, or http:// with a plain HTTP/1.0 GET that follows
 * one redirect; an rtsp:// URL of the local CDE with the same GET, as the CDE serves its paths over
 * HTTP too), reads duration/size/fps/rotation hints from the URL query (duration=, width=,
 * height=, fps=, rotate=; for a local CDE URL, from the source URL it carries as url=), hands an
 * m3u8 playlist text to Java as event 12, keeps reading an http body to measure a download speed
 * and how much of the source is read (cache, buffering start/end, download finished), and moves
 * the play position with the monotonic clock, from 0 again at the end when looping.
 * In hard mode (PARAMETER_DECODER_SOFTWARE 0) it looks for the H.264 parameter sets (Annex B SPS
 * and PPS) in the first bytes read, starts a com.letv.lecplayer.LecAndroidMediaCodec on the
 * surface with them, and hands it the following slices at the pace of the play clock, keeping the
 * source bytes for it; the frames that gave a picture make the frames-per-second figure. Without
 * the parameter sets, or when the codec will not start, it posts event 7 and goes on in soft mode,
 * which decodes and renders nothing.
 * Events and native log lines reach Java from one worker thread per player, which never holds
 * the player mutex while it calls into Java.
 *
 * The build compiles it with gcc into the assets as liblecplayer.so.<abi>.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdarg.h>
#include <stdint.h>
#include <ctype.h>
#include <errno.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>
#include <poll.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/stat.h>

#define VERSION "standin-1.0.0"
#define NPARAM 512
#define NOPT 32
#define MAX_TEXT (64 * 1024)
#define EV_LOG (-1) /* internal "what" of a queued log line */
#define PEEK 4096   /* the first bytes of an http body looked at in hard mode */
#define FPS(p) ((p)->fps > 0 ? (p)->fps : 25)

enum { ST_IDLE = 0, ST_PREPARED = 1, ST_PLAYING = 2, ST_PAUSED = 3, ST_COMPLETED = 4,
       ST_ERROR = 5, ST_PREPARING = 6 };
enum { K_NULL, K_SIZE, K_TEXT };

typedef struct event {
    int what, kind, a, b;
    char *text;
    size_t len;
    struct event *next;
} event;

typedef struct player {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    jobject target;                 /* global ref to the Java LecPlayer */
    int quit, gen, prep_req, status, prepared, render_posted;
    int suspended, was_playing, is_http, width, height, fps;
    char *url;
    long long body_read, body_len;            /* bytes of the source read, its length (-1 unknown) */
    int body_done, dl_posted, buffering, rotate;
    jobject surface, codec;                   /* global refs; codec while hard decoding */
    unsigned char *data;                      /* the source bytes kept for the codec */
    size_t dlen, dcap, data_start, cursor;    /* the frames start after the parameter sets */
    long long frame_no, pics, pic_fps;        /* next frame, pictures in this second, last second's */
    int flush_req, pass;                      /* pass changes with every move of the position */
    long long dur, pos_base, clock_base;      /* ms */
    long long speed, win_bytes, win_start;    /* download speed, bytes/s */
    int param_v1[NPARAM], param_v2[NPARAM];
    long long comp_a[NPARAM], comp_b[NPARAM];
    int comp_c[NPARAM];
    float volume;
    char *opt_key[NOPT], *opt_val[NOPT];
    event *head, *tail;
} player;

typedef struct {
    int fd, is_http, playlist, hard, done;
    char *text, *final_url;
    size_t tlen;
    long long length;
    char err[512];
} source;

static JavaVM *g_vm;
static jclass g_cls, g_str_cls, g_codec_cls;
static jfieldID g_fid_ctx, g_fid_status, g_fid_width, g_fid_height;
static jmethodID g_mid_post, g_mid_log, g_mid_str;
static jmethodID g_mid_codec_init, g_mid_create, g_mid_set_surface, g_mid_config, g_mid_start, g_mid_decode,
                 g_mid_flush, g_mid_stop;
static jobject g_utf8;
static char *g_dmp_path;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* ---- JNI ids ---------------------------------------------------------------------------- */

static int init_ids(JNIEnv *env, jclass cls)
{
    int rc = 0;
    pthread_mutex_lock(&g_mu);
    if (!g_fid_ctx) {
        (*env)->GetJavaVM(env, &g_vm);
        jfieldID ctx_fid = (*env)->GetFieldID(env, cls, "mNativeConetxt", "J");
        jmethodID post = ctx_fid ? (*env)->GetMethodID(env, cls, "postEventFromNative",
                                                        "(ILjava/lang/Object;)V") : NULL;
        jmethodID log = post ? (*env)->GetStaticMethodID(env, cls, "nativeLogCallBack",
                                                          "(ILjava/lang/String;)V") : NULL;
        jclass str_cls = log ? (*env)->FindClass(env, "java/lang/String") : NULL;
        jmethodID str_init = str_cls ? (*env)->GetMethodID(env, str_cls, "<init>", "([BLjava/lang/String;)V") : NULL;
        jstring utf8 = str_init ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
        /* The codec wrapper of hard decoding, which this core drives. */
        jclass codec_cls = utf8 ? (*env)->FindClass(env, "com/letv/lecplayer/LecAndroidMediaCodec") : NULL;
        if (codec_cls && (g_mid_codec_init = (*env)->GetMethodID(env, codec_cls, "<init>", "()V"))
              && (g_mid_create = (*env)->GetMethodID(env, codec_cls, "createMediaCodec", "()V"))
              && (g_mid_set_surface = (*env)->GetMethodID(env, codec_cls, "setSurface", "(Landroid/view/Surface;)V"))
              && (g_mid_config = (*env)->GetMethodID(env, codec_cls, "configMediaCodec", "(Ljava/lang/String;[B[BII)I"))
              && (g_mid_start = (*env)->GetMethodID(env, codec_cls, "start", "()I"))
              && (g_mid_decode = (*env)->GetMethodID(env, codec_cls, "decode", "([BJI)J"))
              && (g_mid_flush = (*env)->GetMethodID(env, codec_cls, "flush", "()V"))
              && (g_mid_stop = (*env)->GetMethodID(env, codec_cls, "stop", "()V"))
              && (g_fid_status = (*env)->GetFieldID(env, codec_cls, "status", "I"))
              && (g_fid_width = (*env)->GetFieldID(env, codec_cls, "width", "I"))
              && (g_fid_height = (*env)->GetFieldID(env, codec_cls, "height", "I"))) {
            g_codec_cls = (*env)->NewGlobalRef(env, codec_cls);
            g_cls = (*env)->NewGlobalRef(env, cls);
            g_str_cls = (*env)->NewGlobalRef(env, str_cls);
            g_utf8 = (*env)->NewGlobalRef(env, utf8);
            g_mid_post = post;
            g_mid_log = log;
            g_mid_str = str_init;
            g_fid_ctx = ctx_fid;
        } else {
            rc = -1; /* a NoSuchFieldError / NoSuchMethodError is pending for Java */
        }
    }
    pthread_mutex_unlock(&g_mu);
    return rc;
}

static player *get_p(JNIEnv *env, jobject thiz)
{
    /* The JVM may bind a native to another loaded copy of this library, whose ids are not set yet. */
    if (!g_fid_ctx && init_ids(env, (*env)->GetObjectClass(env, thiz)))
        return NULL;
    return (player *)(intptr_t)(*env)->GetLongField(env, thiz, g_fid_ctx);
}

/* Java String from arbitrary bytes (decoded as UTF-8, malformed input replaced). */
static jobject mk_string(JNIEnv *env, const char *s, size_t n)
{
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)n);
    if (!bytes)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)n, (const jbyte *)s);
    jobject str = (*env)->NewObject(env, g_str_cls, g_mid_str, bytes, g_utf8);
    (*env)->DeleteLocalRef(env, bytes);
    return str;
}

/* ---- event queue (callers hold p->mu) --------------------------------------------------- */

static void qev(player *p, int what, int kind, int a, int b, const char *text, size_t len)
{
    event *e = calloc(1, sizeof *e);
    if (!e)
        return;
    e->what = what; e->kind = kind; e->a = a; e->b = b;
    if (text && (e->text = malloc(len + 1)) != NULL) {
        memcpy(e->text, text, len);
        e->len = len;
    }
    if (p->tail)
        p->tail->next = e;
    else
        p->head = e;
    p->tail = e;
    pthread_cond_signal(&p->cv);
}

static void qlog(player *p, int prio, const char *fmt, ...)
{
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    qev(p, EV_LOG, K_TEXT, prio, 0, buf, strlen(buf));
}

/* Drops queued events (log lines too unless keep_logs). */
static void clear_queue(player *p, int keep_logs)
{
    event *e = p->head, *next;
    p->head = p->tail = NULL;
    for (; e; e = next) {
        next = e->next;
        e->next = NULL;
        if (keep_logs && e->what == EV_LOG) {
            if (p->tail)
                p->tail->next = e;
            else
                p->head = e;
            p->tail = e;
        } else {
            free(e->text);
            free(e);
        }
    }
}

/* Calls into Java; run on the worker thread without p->mu held. */
static void deliver(JNIEnv *env, jobject target, event *e)
{
    jobject obj = NULL;
    if (e->kind == K_SIZE) {
        jint v[2] = { e->a, e->b };
        jintArray arr = (*env)->NewIntArray(env, 2);
        if (arr)
            (*env)->SetIntArrayRegion(env, arr, 0, 2, v);
        obj = arr;
    } else if (e->kind == K_TEXT) {
        obj = mk_string(env, e->text ? e->text : "", e->len);
    }
    if (e->what == EV_LOG)
        (*env)->CallStaticVoidMethod(env, g_cls, g_mid_log, e->a, obj);
    else if (target)
        (*env)->CallVoidMethod(env, target, g_mid_post, e->what, obj);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env); /* prints and clears */
    if (obj)
        (*env)->DeleteLocalRef(env, obj);
}

/* ---- H.264 Annex B ----------------------------------------------------------------------- */

/* A slice: NAL types 1 to 5, the units that make a frame. */
static int is_slice(unsigned char nal_header)
{
    return (nal_header & 0x1f) >= 1 && (nal_header & 0x1f) <= 5;
}

static size_t start_code(const unsigned char *d, size_t i, size_t n)
{
    while (i + 3 <= n && !(d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1))
        i++;
    return i + 3 <= n ? i : n;
}

/* The NAL unit at or after *at in d[0..n): bytes b..e, without start codes; *at moves past it. A
 * unit counts once the next start code follows it, or at the end of a source read in full. */
static int next_nal(const unsigned char *d, size_t n, size_t *at, int all, size_t *b, size_t *e)
{
    size_t i = start_code(d, *at, n), j;
    if (i == n || ((j = start_code(d, i + 3, n)) == n && !all))
        return 0;
    *b = i + 3;
    for (*e = j; *e > *b && d[*e - 1] == 0;) /* a 4-byte start code's first zero */
        (*e)--;
    *at = j;
    return *e > *b;
}

/* The first SPS (NAL type 7) and PPS (8) in d[0..n); *after is where the later one ends. */
static int find_param_sets(const unsigned char *d, size_t n, int all, size_t sps[2], size_t pps[2],
                           size_t *after)
{
    int got = 0;
    for (size_t at = 0, b, e; got != 3 && next_nal(d, n, &at, all, &b, &e);) {
        size_t *set = (d[b] & 0x1f) == 7 ? sps : (d[b] & 0x1f) == 8 ? pps : NULL;
        int bit = set == sps ? 1 : 2;
        if (set && !(got & bit)) {
            set[0] = b;
            set[1] = e;
            got |= bit;
            *after = at;
        }
    }
    return got == 3;
}

/* ---- clock ------------------------------------------------------------------------------ */

static long long pos_now(player *p)
{
    long long pos = p->pos_base;
    if (p->status == ST_PLAYING && !p->suspended && !p->buffering)
        pos += now_ms() - p->clock_base;
    if (p->dur > 0 && pos > p->dur)
        pos = p->dur;
    return pos;
}

/* How far the source is read, in ms of play: its share of the length (all of a local file). */
static long long read_ms(player *p)
{
    if (p->body_done || p->dur <= 0)
        return p->dur;
    return p->body_len > 0 ? p->dur * p->body_read / p->body_len : 0;
}

/* Moves the position; the codec is flushed and goes on from the frame there. */
static void reposition(player *p, long long pos)
{
    p->pos_base = pos;
    p->clock_base = now_ms();
    p->pass++;
    if (!p->codec)
        return;
    p->flush_req = 1;
    p->frame_no = 0;
    p->cursor = p->data_start;
    for (size_t at = p->cursor, b, e; p->frame_no * 1000 / FPS(p) < pos &&
                                       next_nal(p->data, p->dlen, &at, p->body_done, &b, &e);)
        if (is_slice(p->data[b])) {
            p->frame_no++;
            p->cursor = at;
        }
}

/* ---- source opening (worker thread, without p->mu) ---------------------------------------- */

static int alive(player *p, int g)
{
    pthread_mutex_lock(&p->mu);
    int r = !p->quit && p->gen == g;
    pthread_mutex_unlock(&p->mu);
    return r;
}

/* 1 ready, 0 timed out, -1 aborted (stop, release, newer prepare) or poll error. */
static int wait_fd(player *p, int g, int fd, short ev, long long timeout_ms)
{
    for (long long t = 0; t < timeout_ms; t += 100) {
        if (!alive(p, g))
            return -1;
        struct pollfd pf = { fd, ev, 0 };
        int r = poll(&pf, 1, 100);
        if (r > 0)
            return 1;
        if (r < 0 && errno != EINTR)
            return -1;
    }
    return 0;
}

/* >0 bytes read, 0 end of stream, -1 error or aborted, -2 timed out. */
static ssize_t recv_wait(player *p, int g, int fd, char *buf, size_t cap, long long timeout_ms)
{
    int r = wait_fd(p, g, fd, POLLIN, timeout_ms);
    if (r <= 0)
        return r == 0 ? -2 : -1;
    ssize_t n = recv(fd, buf, cap, 0);
    if (n < 0)
        return (errno == EAGAIN || errno == EINTR) ? -2 : -1;
    return n;
}

static void count_bytes(player *p, long long n)
{
    pthread_mutex_lock(&p->mu);
    p->win_bytes += n;
    pthread_mutex_unlock(&p->mu);
}

static int tcp_connect(player *p, int g, const char *host, const char *port, char *err, size_t elen)
{
    struct addrinfo hints, *res, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, port, &hints, &res);
    if (rc) {
        snprintf(err, elen, "cannot resolve %s: %s", host, gai_strerror(rc));
        return -1;
    }
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        if ((fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol)) < 0)
            continue;
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        int e = 0;
        socklen_t el = sizeof e;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        if (errno != EINPROGRESS)
            e = errno;
        else if (wait_fd(p, g, fd, POLLOUT, 10000) != 1)
            e = ETIMEDOUT;
        else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &el) != 0)
            e = errno;
        if (e == 0)
            break;
        snprintf(err, elen, "cannot connect to %s:%s: %s", host, port, strerror(e));
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Splits http://host[:port]/path?query; *rest points at the path (or '?'/end). */
static int split_url(const char *url, char *host, size_t hl, char *port, size_t pl, const char **rest)
{
    const char *h = url + 7, *end = h + strcspn(h, "/?#"), *colon = NULL;
    const char *at = memchr(h, '@', end - h);
    if (at)
        h = at + 1;
    if (*h == '[') {
        const char *rb = memchr(h, ']', end - h);
        if (!rb)
            return -1;
        snprintf(host, hl, "%.*s", (int)(rb - h - 1), h + 1);
        colon = rb[1] == ':' ? rb + 1 : NULL;
    } else {
        colon = memchr(h, ':', end - h);
        snprintf(host, hl, "%.*s", (int)((colon ? colon : end) - h), h);
    }
    snprintf(port, pl, "%.*s", colon ? (int)(end - colon - 1) : 2, colon ? colon + 1 : "80");
    *rest = end;
    return *host ? 0 : -1;
}

static int ends_m3u8(const char *url)
{
    size_t n = strcspn(url, "?#");
    return n >= 5 && !strncasecmp(url + n - 5, ".m3u8", 5);
}

static char *header_value(char *hb, const char *name)
{
    size_t nl = strlen(name);
    for (char *l = strstr(hb, "\r\n"); l && l[2] != '\r'; l = strstr(l + 2, "\r\n")) {
        if (!strncasecmp(l + 2, name, nl) && l[2 + nl] == ':') {
            char *v = l + 3 + nl;
            v += strspn(v, " \t");
            return strndup(v, strcspn(v, "\r\n"));
        }
    }
    return NULL;
}

static int http_open(player *p, int g, const char *url0, source *s)
{
    char hb[16385], *url = strdup(url0), *end = NULL;
    int fd = -1;
    size_t n = 0;
    for (int hop = 0;; hop++) {
        char host[256], port[16], *req;
        const char *rest;
        if (!url || strncasecmp(url, "http://", 7) ||
            split_url(url, host, sizeof host, port, sizeof port, &rest)) {
            snprintf(s->err, sizeof s->err, "unsupported or malformed URL: %s", url ? url : "");
            goto fail;
        }
        if ((fd = tcp_connect(p, g, host, port, s->err, sizeof s->err)) < 0)
            goto fail;
        size_t rl = strlen(url) + 300;
        if (!(req = malloc(rl)))
            goto fail;
        snprintf(req, rl, "GET %s%.*s HTTP/1.0\r\nHost: %.*s\r\nUser-Agent: lecplayer-standin\r\n"
                 "Accept: */*\r\nConnection: close\r\n\r\n", *rest == '/' ? "" : "/",
                 (int)strcspn(rest, "#"), rest, (int)(rest - url - 7), url + 7);
        size_t sent = 0, len = strlen(req);
        while (sent < len) {
            ssize_t w = send(fd, req + sent, len - sent, MSG_NOSIGNAL);
            if (w > 0)
                sent += w;
            else if (w < 0 && errno != EAGAIN && errno != EINTR)
                break;
            else if (wait_fd(p, g, fd, POLLOUT, 10000) != 1)
                break;
        }
        free(req);
        if (sent < len) {
            snprintf(s->err, sizeof s->err, "cannot send request to %s:%s", host, port);
            goto fail;
        }
        for (n = 0, end = NULL; !end; end = strstr(hb, "\r\n\r\n")) {
            ssize_t r = n < sizeof hb - 1 ? recv_wait(p, g, fd, hb + n, sizeof hb - 1 - n, 15000) : -1;
            if (r <= 0) {
                snprintf(s->err, sizeof s->err, "no HTTP response from %s:%s", host, port);
                goto fail;
            }
            n += r;
            hb[n] = 0;
        }
        int code = 0;
        sscanf(hb, "HTTP/%*s %d", &code);
        char *loc = (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && hop == 0
                    ? header_value(hb, "Location") : NULL;
        if (loc) {
            char *next_url = malloc(strlen(loc) + (rest - url) + 2);
            if (next_url && strstr(loc, "://"))
                strcpy(next_url, loc);
            else if (next_url)
                sprintf(next_url, "%.*s%s%s", (int)(rest - url), url, *loc == '/' ? "" : "/", loc);
            free(loc);
            free(url);
            url = next_url;
            close(fd);
            fd = -1;
            continue;
        }
        if (code != 200) {
            snprintf(s->err, sizeof s->err, "HTTP status %d for %s", code, url);
            goto fail;
        }
        break;
    }
    char *length = header_value(hb, "Content-Length");
    s->length = length ? atoll(length) : -1;
    free(length);
    if (!(s->text = malloc(MAX_TEXT + 1)))
        goto fail;
    s->tlen = hb + n - (end + 4);
    memcpy(s->text, end + 4, s->tlen);
    count_bytes(p, s->tlen);
    s->playlist = ends_m3u8(url0 + 7) || ends_m3u8(url + 7);
    /* Peek at the body start (3 s at most), then read a playlist up to MAX_TEXT. */
    long long deadline = now_ms() + (s->playlist ? 10000 : 3000);
    for (;;) {
        if (!s->playlist && s->tlen >= 7 && !memcmp(s->text, "#EXTM3U", 7)) {
            s->playlist = 1;
            deadline = now_ms() + 10000;
        }
        if (fd < 0 || s->tlen >= (s->playlist ? MAX_TEXT : s->hard ? PEEK : 7) || now_ms() >= deadline)
            break;
        ssize_t r = recv_wait(p, g, fd, s->text + s->tlen, MAX_TEXT - s->tlen, deadline - now_ms());
        if (r > 0) {
            s->tlen += r;
            count_bytes(p, r);
        } else if (r == -2) {
            break;
        } else {
            close(fd); /* end of body (or error): nothing more to read */
            fd = -1;
            s->done = r == 0;
        }
    }
    s->fd = fd;
    s->final_url = url;
    return 0;
fail:
    if (fd >= 0)
        close(fd);
    free(url);
    return -1;
}

static int file_open(const char *url, source *s)
{
    const char *path = url;
    int is_uri = !strncasecmp(url, "file://", 7);
    if (is_uri) {
        path += 7;
        if (*path != '/')
            path += strcspn(path, "/"); /* file://host/path */
    }
    size_t n = strcspn(path, "?"), j = 0;
    char *fn = malloc(n + 1);
    if (!fn)
        return -1;
    for (size_t i = 0; i < n; i++) {
        if (is_uri && path[i] == '%' && i + 2 < n && isxdigit((unsigned char)path[i + 1]) &&
            isxdigit((unsigned char)path[i + 2])) {
            char hex[3] = { path[i + 1], path[i + 2], 0 };
            fn[j++] = (char)strtol(hex, NULL, 16);
            i += 2;
        } else {
            fn[j++] = path[i];
        }
    }
    fn[j] = 0;
    struct stat st;
    int fd = open(fn, O_RDONLY);
    if (fd < 0 || fstat(fd, &st) || S_ISDIR(st.st_mode)) {
        snprintf(s->err, sizeof s->err, "cannot open %s: %s", fn,
                 fd < 0 ? strerror(errno) : "not a regular file");
        if (fd >= 0)
            close(fd);
        free(fn);
        return -1;
    }
    /* All of it in hard mode, where the codec gets its frames from it. */
    size_t cap = s->hard ? (size_t)st.st_size : MAX_TEXT;
    s->text = malloc(cap + 1);
    s->length = st.st_size;
    s->done = 1;
    ssize_t r;
    while (s->text && s->tlen < cap && (r = read(fd, s->text + s->tlen, cap - s->tlen)) > 0)
        s->tlen += r;
    s->playlist = ends_m3u8(fn) || (s->tlen >= 7 && !memcmp(s->text, "#EXTM3U", 7));
    close(fd);
    free(fn);
    return 0;
}

static int open_source(player *p, int g, const char *url, source *s)
{
    if (!*url) {
        snprintf(s->err, sizeof s->err, "no data source set");
        return -1;
    }
    if (!strncasecmp(url, "http://", 7)) {
        s->is_http = 1;
        return http_open(p, g, url, s);
    }
    /* The local CDE serves its rtsp paths over HTTP too, on the same port. */
    if (!strncasecmp(url, "rtsp://127.0.0.1", 16) && (url[16] == ':' || url[16] == '/')) {
        char *http = malloc(strlen(url) + 1);
        if (!http)
            return -1;
        sprintf(http, "http%s", url + 4);
        s->is_http = 1;
        int rc = http_open(p, g, http, s);
        free(http);
        return rc;
    }
    if (strstr(url, "://") && strncasecmp(url, "file://", 7)) {
        snprintf(s->err, sizeof s->err, "unsupported protocol: %s", url);
        return -1;
    }
    return file_open(url, s);
}

static long long qval(const char *url, const char *key, long long def)
{
    const char *q = url ? strchr(url, '?') : NULL;
    const char *inner = NULL, *inner_end = NULL;
    size_t kl = strlen(key);
    for (const char *s = q ? q + 1 : NULL; s && *s;) {
        const char *e = s + strcspn(s, "&#");
        if ((size_t)(e - s) > kl && !strncmp(s, key, kl) && s[kl] == '=')
            return strtoll(s + kl + 1, NULL, 10);
        if (!strncmp(s, "url=", 4)) {
            inner = s + 4;
            inner_end = e;
        }
        s = *e == '&' ? e + 1 : NULL;
    }
    /* A local CDE URL carries its source URL, encoded, as url=; that URL's values count too. */
    if (inner) {
        char *decoded = malloc(inner_end - inner + 1), *d = decoded;
        for (const char *c = inner; c < inner_end; c++) {
            if (*c == '%' && c + 2 < inner_end && isxdigit((unsigned char)c[1]) &&
                isxdigit((unsigned char)c[2])) {
                char hex[3] = {c[1], c[2], 0};
                *d++ = (char)strtol(hex, NULL, 16);
                c += 2;
            } else {
                *d++ = *c == '+' ? ' ' : *c;
            }
        }
        *d = 0;
        long long v = qval(decoded, key, def);
        free(decoded);
        return v;
    }
    return def;
}

static long long qval2(const char *url, const char *url2, const char *key, long long def)
{
    long long v = qval(url, key, -1);
    return v >= 0 ? v : qval(url2, key, def);
}

/* ---- hard decoding ----------------------------------------------------------------------- */

enum { GOT_PIC = 0x01, FORMAT_CHANGED = 0x02, RETRY_INPUT = 0x08, DECODER_ERROR = 0x10 }; /* its status */

/* On the worker, without p->mu: a global ref to a new LecAndroidMediaCodec configured with the parameter sets among the first bytes of the source
 * and started on the surface; NULL, with the reason in s->err, where either cannot be had. */
static jobject start_codec(JNIEnv *env, jobject surface, const char *url, source *s, size_t *after)
{
    size_t sps[2], pps[2];
    const jbyte *d = (const jbyte *)s->text;
    if (!find_param_sets((const unsigned char *)d, s->tlen, s->done, sps, pps, after)) {
        snprintf(s->err, sizeof s->err, "no H.264 parameter sets in the first %zu bytes", s->tlen);
        return NULL;
    }
    jobject codec = (*env)->NewObject(env, g_codec_cls, g_mid_codec_init);
    jbyteArray sps_bytes = codec ? (*env)->NewByteArray(env, (jsize)(sps[1] - sps[0])) : NULL;
    jbyteArray pps_bytes = sps_bytes ? (*env)->NewByteArray(env, (jsize)(pps[1] - pps[0])) : NULL;
    jstring mime = pps_bytes ? (*env)->NewStringUTF(env, "video/avc") : NULL;
    int rc = -1;
    if (mime) {
        (*env)->SetByteArrayRegion(env, sps_bytes, 0, (jsize)(sps[1] - sps[0]), d + sps[0]);
        (*env)->SetByteArrayRegion(env, pps_bytes, 0, (jsize)(pps[1] - pps[0]), d + pps[0]);
        (*env)->CallVoidMethod(env, codec, g_mid_create);
        if (!(*env)->ExceptionCheck(env))
            (*env)->CallVoidMethod(env, codec, g_mid_set_surface, surface);
        if (!(*env)->ExceptionCheck(env))
            rc = (*env)->CallIntMethod(env, codec, g_mid_config, mime, sps_bytes, pps_bytes,
                                       (jint)qval2(url, s->final_url, "width", 0),
                                       (jint)qval2(url, s->final_url, "height", 0));
        if (!rc && !(*env)->ExceptionCheck(env))
            rc = (*env)->CallIntMethod(env, codec, g_mid_start);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env); /* prints and clears */
        rc = -1;
    }
    jobject ref = !rc ? (*env)->NewGlobalRef(env, codec) : NULL;
    if (rc) {
        snprintf(s->err, sizeof s->err, "the H.264 decoder did not start (%d)", rc);
        if (codec)
            (*env)->CallVoidMethod(env, codec, g_mid_stop);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteLocalRef(env, codec);
    (*env)->DeleteLocalRef(env, sps_bytes);
    (*env)->DeleteLocalRef(env, pps_bytes);
    (*env)->DeleteLocalRef(env, mime);
    return ref;
}

/* Takes the codec and the kept source bytes off the player (p->mu held). */
static jobject drop_codec(player *p)
{
    jobject codec = p->codec;
    p->codec = NULL;
    p->pass++;
    free(p->data);
    p->data = NULL;
    p->dlen = p->dcap = 0;
    return codec;
}

/* Stops a codec taken off a player and drops the global ref, without p->mu. */
static void stop_codec(JNIEnv *env, jobject codec)
{
    if (!codec)
        return;
    (*env)->CallVoidMethod(env, codec, g_mid_stop);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteGlobalRef(env, codec);
}

static void keep_bytes(player *p, const char *bytes, size_t n)
{
    if (p->dlen + n > p->dcap) {
        unsigned char *d = realloc(p->data, (p->dlen + n) * 2);
        if (!d)
            return;
        p->data = d;
        p->dcap = (p->dlen + n) * 2;
    }
    memcpy(p->data + p->dlen, bytes, n);
    p->dlen += n;
}

/* With p->mu held, dropped around the calls into Java: flushes the codec where the position
 * moved, and hands it each slice (NAL types 1 to 5) whose time the play clock has reached. */
static void feed_codec(JNIEnv *env, player *p)
{
    static const jbyte start[4] = { 0, 0, 0, 1 };
    while (env && p->codec && !p->quit) {
        int pass = p->pass, flush = p->flush_req, found = 0, st = 0, w = 0, h = 0;
        size_t at = p->cursor, b = 0, e = 0;
        if (!flush) {
            if (p->status != ST_PLAYING || p->suspended || p->buffering || p->frame_no * 1000 / FPS(p) > pos_now(p))
                return;
            while (!found && next_nal(p->data, p->dlen, &at, p->body_done, &b, &e))
                found = is_slice(p->data[b]);
            if (!found) {
                p->cursor = at; /* what is left is read later, or is not a frame */
                return;
            }
        }
        jobject codec = (*env)->NewLocalRef(env, p->codec);
        jbyteArray frame = flush ? NULL : (*env)->NewByteArray(env, (jsize)(e - b + 4));
        if (frame) {
            (*env)->SetByteArrayRegion(env, frame, 0, 4, start);
            (*env)->SetByteArrayRegion(env, frame, 4, (jsize)(e - b), (const jbyte *)p->data + b);
        }
        jlong ts = p->frame_no * 1000000 / FPS(p); /* us */
        p->flush_req = 0;
        pthread_mutex_unlock(&p->mu);
        if (flush)
            (*env)->CallVoidMethod(env, codec, g_mid_flush);
        else if (frame)
            (*env)->CallLongMethod(env, codec, g_mid_decode, frame, ts, 0);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            st = DECODER_ERROR;
        } else if (frame) {
            st = (*env)->GetIntField(env, codec, g_fid_status);
            w = (*env)->GetIntField(env, codec, g_fid_width);
            h = (*env)->GetIntField(env, codec, g_fid_height);
        }
        (*env)->DeleteLocalRef(env, frame);
        (*env)->DeleteLocalRef(env, codec);
        pthread_mutex_lock(&p->mu);
        if (flush || p->pass != pass)
            continue;
        if (!frame || (st & RETRY_INPUT)) /* no input buffer was free: the same frame next time */
            return;
        p->cursor = at;
        p->frame_no++;
        if (st & GOT_PIC)
            p->pics++;
        if ((st & FORMAT_CHANGED) && w > 0 && h > 0 && (w != p->width || h != p->height)) {
            p->width = w;
            p->height = h;
            qev(p, 2, K_SIZE, w, h, NULL, 0);
        }
        if (st & DECODER_ERROR)
            qlog(p, 6, "decoder error at frame %lld", p->frame_no - 1);
    }
}

/* ---- worker thread ---------------------------------------------------------------------- */

/* Called with p->mu held after the source was opened for generation g; codec is the started
 * codec of hard mode, if any, whose frames begin at after. */
static void finish_prepare(player *p, const char *url, source *s, int rc, jobject codec, size_t after)
{
    if (rc) {
        p->status = ST_ERROR;
        qlog(p, 6, "prepare failed: %s", s->err);
        qev(p, 201, K_TEXT, 0, 0, s->err, strlen(s->err));
        return;
    }
    p->dur = qval2(url, s->final_url, "duration", 0);
    p->width = (int)qval2(url, s->final_url, "width", 0);
    p->height = (int)qval2(url, s->final_url, "height", 0);
    p->fps = (int)qval2(url, s->final_url, "fps", 25);
    p->rotate = (int)qval2(url, s->final_url, "rotate", -1);
    p->is_http = s->is_http;
    p->body_read = s->is_http ? (long long)s->tlen : s->length;
    p->body_len = s->length;
    p->body_done = s->done;
    p->prepared = 1;
    if (p->status == ST_PREPARING)
        p->status = ST_PREPARED;
    qlog(p, 4, "prepared %s: duration %lld ms, size %dx%d%s", url, p->dur, p->width, p->height,
         s->playlist ? ", m3u8 playlist" : "");
    if (p->width > 0 && p->height > 0)
        qev(p, 2, K_SIZE, p->width, p->height, NULL, 0);
    if (p->rotate >= 0)
        qev(p, 11, K_SIZE, p->rotate, 0, NULL, 0);
    if (s->playlist)
        qev(p, 12, K_TEXT, 0, 0, s->text, s->tlen);
    if (codec) {
        p->codec = codec;
        p->data = (unsigned char *)s->text;
        p->dlen = p->dcap = s->tlen;
        s->text = NULL;
        p->data_start = after;
        reposition(p, p->pos_base);
        qlog(p, 4, "hard decoding, frames from byte %zu", after);
    } else if (s->hard && !s->playlist) {
        p->param_v1[3] = 1; /* PARAMETER_DECODER_SOFTWARE */
        qlog(p, 5, "trying soft decoding: %s", s->err);
        qev(p, 7, K_NULL, 0, 0, NULL, 0);
    }
    qev(p, 0, K_NULL, 0, 0, NULL, 0);
    if (p->status == ST_PLAYING && !p->render_posted) { /* start() came during prepare */
        p->clock_base = now_ms();
        p->render_posted = 1;
        qev(p, 3, K_NULL, 0, 0, NULL, 0);
    }
}

static void free_player(player *p)
{
    clear_queue(p, 0);
    for (int i = 0; i < NOPT; i++) {
        free(p->opt_key[i]);
        free(p->opt_val[i]);
    }
    free(p->url);
    free(p->data);
    pthread_cond_destroy(&p->cv);
    pthread_mutex_destroy(&p->mu);
    free(p);
}

static void *worker(void *arg)
{
    player *p = arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs aa = { JNI_VERSION_1_6, "LecPlayerCore", NULL };
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &aa) != JNI_OK)
        env = NULL;
    int conn = -1, conn_gen = -1;
    char sink[16384];

    pthread_mutex_lock(&p->mu);
    p->win_start = now_ms();
    while (!p->quit) {
        if (p->prep_req) {
            int g = p->gen;
            char *url = strdup(p->url ? p->url : "");
            source s;
            memset(&s, 0, sizeof s);
            s.fd = -1;
            s.hard = p->param_v1[3] == 0 && env; /* PARAMETER_DECODER_SOFTWARE */
            jobject surface = s.hard ? (*env)->NewLocalRef(env, p->surface) : NULL;
            jobject codec = NULL;
            size_t after = 0;
            p->prep_req = 0;
            pthread_mutex_unlock(&p->mu);
            if (conn >= 0)
                close(conn);
            conn = -1;
            int rc = url ? open_source(p, g, url, &s) : -1;
            if (!rc && s.hard && !s.playlist)
                codec = start_codec(env, surface, url, &s, &after);
            if (s.hard)
                (*env)->DeleteLocalRef(env, surface);
            pthread_mutex_lock(&p->mu);
            if (!p->quit && p->gen == g) {
                finish_prepare(p, url ? url : "", &s, rc, codec, after);
                conn = rc ? -1 : s.fd;
                conn_gen = g;
                s.fd = -1;
            } else if (codec) {
                pthread_mutex_unlock(&p->mu);
                stop_codec(env, codec);
                pthread_mutex_lock(&p->mu);
            }
            if (s.fd >= 0)
                close(s.fd);
            free(s.text);
            free(s.final_url);
            free(url);
            continue;
        }
        long long now = now_ms();
        if (p->status == ST_PLAYING && !p->suspended && p->dur > 0 && pos_now(p) >= p->dur) {
            if (p->param_v1[7]) { /* PARAMETER_LOOP_PLAY */
                qlog(p, 4, "looping at %lld ms", p->dur);
                reposition(p, 0);
            } else {
                p->status = ST_COMPLETED;
                p->pos_base = p->dur;
                qlog(p, 4, "playback complete at %lld ms", p->dur);
                qev(p, 1, K_NULL, 0, 0, NULL, 0);
            }
        }
        /* The position waits at the end of what is read, until that is ahead again by the low
         * watermark (PARAMETER_CACHE_WATERMARK_MS, second value). */
        long long ahead = read_ms(p) - pos_now(p);
        if (!p->buffering && p->prepared && p->body_len > 0 && ahead <= 0 && !p->body_done &&
            p->status == ST_PLAYING && !p->suspended) {
            p->pos_base = pos_now(p);
            p->buffering = 1;
            qlog(p, 4, "buffering at %lld ms", p->pos_base);
            qev(p, 4, K_NULL, 0, 0, NULL, 0);
        } else if (p->buffering && (p->body_done || ahead >= p->param_v2[1])) {
            p->buffering = 0;
            p->clock_base = now_ms();
            qlog(p, 4, "buffered %lld ms ahead", ahead);
            qev(p, 5, K_NULL, 0, 0, NULL, 0);
        }
        if (p->prepared && p->body_done && !p->dl_posted) {
            p->dl_posted = 1;
            qlog(p, 4, "download finished, %lld bytes", p->body_read);
            qev(p, 9, K_NULL, 0, 0, NULL, 0);
        }
        if (now - p->win_start >= 1000) {
            p->speed = p->is_http ? p->win_bytes * 1000 / (now - p->win_start) : 0;
            p->pic_fps = p->pics * 1000 / (now - p->win_start);
            p->win_bytes = p->pics = 0;
            p->win_start = now;
        }
        feed_codec(env, p);
        while (p->head && !p->quit) {
            event *e = p->head;
            if (!(p->head = e->next))
                p->tail = NULL;
            jobject t = env && p->target ? (*env)->NewLocalRef(env, p->target) : NULL;
            pthread_mutex_unlock(&p->mu);
            if (env && g_fid_ctx)
                deliver(env, t, e);
            if (t)
                (*env)->DeleteLocalRef(env, t);
            free(e->text);
            free(e);
            pthread_mutex_lock(&p->mu);
        }
        if (p->quit || p->prep_req)
            continue;
        if (conn >= 0 && conn_gen != p->gen) { /* stopped or re-prepared */
            close(conn);
            conn = -1;
        }
        long long wait = p->codec ? 20 : 100;
        if (p->status == ST_PLAYING && !p->suspended && p->dur > 0 && p->dur - pos_now(p) < wait)
            wait = p->dur - pos_now(p) < 1 ? 1 : p->dur - pos_now(p);
        if (conn >= 0) { /* keep draining the http body, counting bytes */
            pthread_mutex_unlock(&p->mu);
            struct pollfd pf = { conn, POLLIN, 0 };
            ssize_t r = poll(&pf, 1, wait < 20 ? (int)wait : 20) > 0 ? recv(conn, sink, sizeof sink, 0) : -2;
            if (r == 0 || (r == -1 && errno != EAGAIN && errno != EINTR)) {
                close(conn);
                conn = -1;
            }
            pthread_mutex_lock(&p->mu);
            if (r > 0)
                p->win_bytes += r;
            if (r > 0 && conn_gen == p->gen) {
                p->body_read += r;
                if (p->codec)
                    keep_bytes(p, sink, r);
            } else if (r == 0 && conn_gen == p->gen) {
                p->body_done = 1;
            }
        } else {
            struct timespec ts;
            clock_gettime(CLOCK_MONOTONIC, &ts);
            ts.tv_sec += wait / 1000;
            ts.tv_nsec += (wait % 1000) * 1000000;
            if (ts.tv_nsec >= 1000000000) {
                ts.tv_sec++;
                ts.tv_nsec -= 1000000000;
            }
            pthread_cond_timedwait(&p->cv, &p->mu, &ts);
        }
    }
    pthread_mutex_unlock(&p->mu);
    if (conn >= 0)
        close(conn);
    free_player(p); /* released: the worker owns the struct from here */
    if (env)
        (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---- natives ---------------------------------------------------------------------------- */

#define FN(name) Java_com_letv_lecplayer_LecPlayer_##name
#define LOCKED(p, body) do { pthread_mutex_lock(&(p)->mu); body; pthread_mutex_unlock(&(p)->mu); } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL FN(_1native_1setup)(JNIEnv *env, jclass cls)
{
    init_ids(env, cls);
}

JNIEXPORT void JNICALL FN(print_1native)(JNIEnv *env, jclass cls, jint prio, jstring tag, jstring msg)
{
    const char *t = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    fprintf(stderr, "[%d] %s: %s\n", prio, t ? t : "", m ? m : "");
    if (t)
        (*env)->ReleaseStringUTFChars(env, tag, t);
    if (m)
        (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT jstring JNICALL FN(_1getVersion)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL FN(_1set_1dmp_1path)(JNIEnv *env, jclass cls, jstring path)
{
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&g_mu);
    free(g_dmp_path);
    g_dmp_path = s ? strdup(s) : NULL;
    pthread_mutex_unlock(&g_mu);
    if (s)
        (*env)->ReleaseStringUTFChars(env, path, s);
}

static jint create(JNIEnv *env, jobject thiz)
{
    if ((!g_fid_ctx && init_ids(env, (*env)->GetObjectClass(env, thiz))) || !g_vm)
        return -1;
    if (get_p(env, thiz))
        return 0;
    player *p = calloc(1, sizeof *p);
    pthread_condattr_t ca;
    pthread_attr_t ta;
    pthread_t th;
    if (!p)
        return -1;
    pthread_mutex_init(&p->mu, NULL);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&p->cv, &ca);
    pthread_condattr_destroy(&ca);
    p->volume = 1.0f;
    pthread_attr_init(&ta);
    pthread_attr_setdetachstate(&ta, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&th, &ta, worker, p);
    pthread_attr_destroy(&ta);
    if (rc) {
        free_player(p);
        return -1;
    }
    (*env)->SetLongField(env, thiz, g_fid_ctx, (jlong)(intptr_t)p);
    return 0;
}

JNIEXPORT jint JNICALL FN(_1create__)(JNIEnv *env, jobject thiz)
{
    return create(env, thiz);
}

/* A codec wrapper handed in is not used: hard decoding makes its own at prepare. */
JNIEXPORT jint JNICALL FN(_1create__Lcom_letv_lecplayer_LecAndroidMediaCodec_2)(JNIEnv *env, jobject thiz,
                                                                               jobject codec)
{
    return create(env, thiz);
}

JNIEXPORT void JNICALL FN(_1setNavieListener)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    if (!p)
        return;
    jobject ref = (*env)->NewGlobalRef(env, thiz), old;
    LOCKED(p, old = p->target; p->target = ref);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL FN(_1release)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jobject ref, codec, surface;
    if (!p)
        return;
    (*env)->SetLongField(env, thiz, g_fid_ctx, 0);
    /* The worker sees quit, drops what is queued, closes its connection and frees p. It is not
     * joined, so a Java callback in progress on it can never deadlock with this call. */
    LOCKED(p, p->quit = 1; clear_queue(p, 0); ref = p->target; p->target = NULL; codec = drop_codec(p);
           surface = p->surface; p->surface = NULL;
           pthread_cond_signal(&p->cv));
    stop_codec(env, codec);
    if (ref)
        (*env)->DeleteGlobalRef(env, ref);
    if (surface)
        (*env)->DeleteGlobalRef(env, surface);
}

JNIEXPORT void JNICALL FN(_1setSurface)(JNIEnv *env, jobject thiz, jobject surface)
{
    player *p = get_p(env, thiz);
    jobject ref = surface ? (*env)->NewGlobalRef(env, surface) : NULL, old = ref;
    if (p)
        LOCKED(p, old = p->surface; p->surface = ref);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL FN(_1setUrl)(JNIEnv *env, jobject thiz, jstring url)
{
    player *p = get_p(env, thiz);
    if (!p)
        return;
    const char *s = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    LOCKED(p, free(p->url); p->url = s ? strdup(s) : NULL; qlog(p, 4, "set url %s", s ? s : "(null)"));
    if (s)
        (*env)->ReleaseStringUTFChars(env, url, s);
}

JNIEXPORT jint JNICALL FN(_1prepare)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jobject codec;
    if (!p)
        return -1;
    LOCKED(p, p->gen++; clear_queue(p, 1); p->prep_req = 1; p->status = ST_PREPARING;
           p->prepared = p->render_posted = p->suspended = p->is_http = 0;
           /* A seek made before prepare (a start position) is kept. */
           p->dur = p->speed = p->win_bytes = 0; p->width = p->height = 0; codec = drop_codec(p);
           p->body_read = p->body_done = p->dl_posted = p->buffering = 0;
           qlog(p, 4, "prepare %s", p->url ? p->url : "(null)"); pthread_cond_signal(&p->cv));
    stop_codec(env, codec);
    return 0;
}

JNIEXPORT jint JNICALL FN(_1start)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    if (!p)
        return -1;
    pthread_mutex_lock(&p->mu);
    if (p->status == ST_COMPLETED)
        reposition(p, 0);
    if (p->status != ST_PLAYING || p->suspended) {
        p->status = ST_PLAYING;
        p->suspended = 0;
        p->clock_base = now_ms();
    }
    if (p->prepared && !p->render_posted) {
        p->render_posted = 1;
        qev(p, 3, K_NULL, 0, 0, NULL, 0);
    }
    qlog(p, 4, "start at %lld ms", p->pos_base);
    pthread_mutex_unlock(&p->mu);
    return 0;
}

JNIEXPORT void JNICALL FN(_1stop)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jobject codec = NULL;
    if (p)
        LOCKED(p, p->gen++; clear_queue(p, 1); p->prep_req = p->prepared = p->suspended = 0;
               p->status = ST_IDLE; p->pos_base = 0; p->speed = p->win_bytes = 0; p->is_http = 0;
               p->body_read = p->body_done = p->buffering = 0; codec = drop_codec(p); qlog(p, 4, "stop"));
    stop_codec(env, codec);
}

JNIEXPORT void JNICALL FN(_1pause)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&p->mu);
    if (p->status == ST_PLAYING) {
        p->pos_base = pos_now(p);
        p->status = ST_PAUSED;
    }
    p->was_playing = 0;
    qlog(p, 4, "pause at %lld ms", p->pos_base);
    pthread_mutex_unlock(&p->mu);
}

JNIEXPORT jint JNICALL FN(_1suspend)(JNIEnv *env, jobject thiz, jint suspend)
{
    player *p = get_p(env, thiz);
    if (!p)
        return -1;
    pthread_mutex_lock(&p->mu);
    if (suspend && !p->suspended) {
        p->was_playing = p->status == ST_PLAYING;
        p->pos_base = pos_now(p);
        p->suspended = 1;
        if (p->was_playing)
            p->status = ST_PAUSED;
    } else if (!suspend && p->suspended) {
        p->suspended = 0;
        if (p->was_playing) {
            p->status = ST_PLAYING;
            p->clock_base = now_ms();
        }
    }
    qlog(p, 4, "%s at %lld ms", suspend ? "suspend" : "resume", p->pos_base);
    pthread_mutex_unlock(&p->mu);
    return 0;
}

JNIEXPORT void JNICALL FN(_1seek)(JNIEnv *env, jobject thiz, jlong msec, jint flag)
{
    player *p = get_p(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&p->mu);
    long long pos = msec < 0 ? 0 : msec;
    if (p->dur > 0 && pos > p->dur)
        pos = p->dur;
    reposition(p, pos);
    if (p->status == ST_COMPLETED)
        p->status = ST_PAUSED;
    qlog(p, 4, "seek to %lld ms (flag %d)", pos, (int)flag);
    qev(p, 6, K_NULL, 0, 0, NULL, 0);
    pthread_mutex_unlock(&p->mu);
}

JNIEXPORT jlong JNICALL FN(_1getCacheDuration)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jlong r = 0;
    if (p)
        LOCKED(p, r = read_ms(p) - pos_now(p));
    if (r < 0)
        r = 0;
    return r;
}

JNIEXPORT jlong JNICALL FN(_1getDuration)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jlong r = 0;
    if (p)
        LOCKED(p, r = p->dur);
    return r;
}

JNIEXPORT jlong JNICALL FN(_1getPosition)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jlong r = 0;
    if (p)
        LOCKED(p, r = pos_now(p));
    return r;
}

JNIEXPORT jint JNICALL FN(_1getStatus)(JNIEnv *env, jobject thiz)
{
    player *p = get_p(env, thiz);
    jint r = ST_IDLE;
    if (p)
        LOCKED(p, r = p->suspended ? ST_PAUSED : p->status);
    return r;
}

JNIEXPORT jint JNICALL FN(_1set_1volume)(JNIEnv *env, jobject thiz, jfloat volume)
{
    player *p = get_p(env, thiz);
    if (p)
        LOCKED(p, p->volume = volume);
    return 0;
}

JNIEXPORT void JNICALL FN(_1setParameter)(JNIEnv *env, jobject thiz, jint id, jint v1, jint v2)
{
    player *p = get_p(env, thiz);
    if (p && id >= 0 && id < NPARAM)
        LOCKED(p, p->param_v1[id] = v1; p->param_v2[id] = v2);
}

JNIEXPORT void JNICALL FN(_1setComponent)(JNIEnv *env, jobject thiz, jint id, jlong a, jlong b, jint c)
{
    player *p = get_p(env, thiz);
    if (p && id >= 0 && id < NPARAM)
        LOCKED(p, p->comp_a[id] = a; p->comp_b[id] = b; p->comp_c[id] = c);
}

JNIEXPORT jlong JNICALL FN(_1getParameter)(JNIEnv *env, jobject thiz, jint id)
{
    player *p = get_p(env, thiz);
    jlong r = 0;
    if (!p)
        return 0;
    pthread_mutex_lock(&p->mu);
    if (id == 100 && p->codec)
        r = p->pic_fps;
    else if (id == 100)
        r = p->status == ST_PLAYING && !p->suspended && p->width > 0 && p->height > 0 ? p->fps : 0;
    else if (id == 101)
        r = p->is_http ? p->speed : 0;
    else if (id == 102)
        r = 0;
    else if (id >= 0 && id < NPARAM)
        r = p->param_v1[id];
    pthread_mutex_unlock(&p->mu);
    return r;
}

JNIEXPORT void JNICALL FN(_1setOpt)(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
    player *p = get_p(env, thiz);
    if (!p || !key)
        return;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&p->mu);
    int i = 0;
    while (i < NOPT && p->opt_key[i] && strcmp(p->opt_key[i], k))
        i++;
    if (i < NOPT) {
        if (!p->opt_key[i])
            p->opt_key[i] = strdup(k);
        free(p->opt_val[i]);
        p->opt_val[i] = v ? strdup(v) : NULL;
        qlog(p, 4, "option %s=%s", k, v ? v : "(null)");
    }
    pthread_mutex_unlock(&p->mu);
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (v)
        (*env)->ReleaseStringUTFChars(env, value, v);
}
