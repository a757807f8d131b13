/* Native audio for expo.modules.ekwenative.EkweNativeModule: FFmpeg decoding, Ogg Opus
   encoding through libopusenc, waveform peaks, and one global PCM capture (live Opus or WAV). */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <opusenc.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>

#define BINS 64                     /* waveform size on every path */
#define PEAK_MS 50                  /* audio covered by one stored peak */
#define BITRATE 32000               /* Opus bits per second per channel */
#define DEFAULT_MAX_BYTES (25LL * 1024 * 1024)
#define VAD_SPEECH 0.02f            /* chunk RMS that counts as sound */
#define VAD_SILENCE 0.01f           /* chunk RMS below this counts as silence */
#define VAD_SILENCE_MS 1500         /* silence needed, counted in samples at the capture rate */
#define IO_BUF 32768
/* Demuxers accepted for decoding; playlist formats (hls, concat...) that open other files are left out. */
#define FORMATS "wav,w64,ogg,mp3,mov,aac,flac,matroska,amr,aiff,caf"

static jclass g_cls, g_obj_cls, g_bool_cls, g_int_cls;
static jmethodID g_emit_packet, g_emit_vad, g_bool_of, g_int_of;

/* ---- waveform: one peak per PEAK_MS block, regrouped into BINS at the end ---- */

typedef struct { float *v; size_t n, cap; long block, fill; float cur; } peaks_t;

static void pk_init(peaks_t *p, long samples_per_sec) {
    memset(p, 0, sizeof *p);
    p->block = samples_per_sec * PEAK_MS / 1000;
    if (p->block < 1) p->block = 1;
}

static void pk_flush(peaks_t *p) {
    if (p->n == p->cap) {
        size_t cap = p->cap ? p->cap * 2 : 256;
        float *v = realloc(p->v, cap * sizeof *v);
        if (v) { p->v = v; p->cap = cap; }
    }
    if (p->n < p->cap) p->v[p->n++] = p->cur;
    p->cur = 0;
    p->fill = 0;
}

static void pk_add(peaks_t *p, float a) {
    if (a < 0) a = -a;
    if (a > 1) a = 1;
    if (a > p->cur) p->cur = a;
    if (++p->fill >= p->block) pk_flush(p);
}

/* Fills out[BINS] with the highest peak of each stretch and frees the peaks. */
static void pk_bins(peaks_t *p, float *out) {
    if (p->fill) pk_flush(p);
    for (size_t b = 0; b < BINS; b++) {
        size_t lo = b * p->n / BINS, hi = (b + 1) * p->n / BINS;
        float m = 0;
        if (hi <= lo) hi = lo + 1;      /* fewer peaks than bins: repeat them */
        for (size_t i = lo; i < hi && i < p->n; i++)
            if (p->v[i] > m) m = p->v[i];
        out[b] = m;
    }
    free(p->v);
    memset(p, 0, sizeof *p);
}

/* ---- JNI helpers ---- */

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jclass global_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name), g = NULL;
    if (c) {
        g = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    (*env)->ExceptionClear(env);
    return g;
}

static void bind_callbacks(JNIEnv *env, jclass c) {
    g_emit_packet = (*env)->GetStaticMethodID(env, c, "emitOpusPacketFromNative", "([BF)V");
    (*env)->ExceptionClear(env);
    g_emit_vad = (*env)->GetStaticMethodID(env, c, "emitVadSilenceFromNative", "()V");
    (*env)->ExceptionClear(env);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    av_log_set_level(AV_LOG_ERROR);
    g_obj_cls = global_class(env, "java/lang/Object");
    g_bool_cls = global_class(env, "java/lang/Boolean");
    g_int_cls = global_class(env, "java/lang/Integer");
    if (!g_obj_cls || !g_bool_cls || !g_int_cls) return JNI_ERR;
    g_bool_of = (*env)->GetStaticMethodID(env, g_bool_cls, "valueOf", "(Z)Ljava/lang/Boolean;");
    g_int_of = (*env)->GetStaticMethodID(env, g_int_cls, "valueOf", "(I)Ljava/lang/Integer;");
    if (!g_bool_of || !g_int_of) return JNI_ERR;
    /* Runs in the context of the class loader that loads the module class. */
    g_cls = global_class(env, "expo/modules/ekwenative/EkweNativeModule");
    if (g_cls) bind_callbacks(env, g_cls);
    return JNI_VERSION_1_6;
}

/* Positional result: {Boolean success, String error, Integer durationMs, float[] waveform}. */
static jobjectArray make_result(JNIEnv *env, const char *err, long ms, const float *wave) {
    jobjectArray r = (*env)->NewObjectArray(env, 4, g_obj_cls, NULL);
    jfloatArray w = (*env)->NewFloatArray(env, err ? 0 : BINS);
    if (!r || !w) return r;
    if (!err) (*env)->SetFloatArrayRegion(env, w, 0, BINS, wave);
    (*env)->SetObjectArrayElement(env, r, 0,
        (*env)->CallStaticObjectMethod(env, g_bool_cls, g_bool_of, (jboolean)(err == NULL)));
    (*env)->SetObjectArrayElement(env, r, 1, (*env)->NewStringUTF(env, err ? err : ""));
    (*env)->SetObjectArrayElement(env, r, 2,
        (*env)->CallStaticObjectMethod(env, g_int_cls, g_int_of, (jint)(err ? 0 : ms)));
    (*env)->SetObjectArrayElement(env, r, 3, w);
    return r;
}

/* ---- mono Ogg Opus output, written to "<path>.part" and renamed when complete ---- */

typedef struct { OggOpusEnc *enc; char *tmp; peaks_t pk; long long frames; int rate; } out_t;

static const char *out_open(out_t *o, const char *path, int rate) {
    int error;
    OggOpusComments *cm = ope_comments_create();
    o->rate = rate;
    pk_init(&o->pk, rate);
    o->tmp = malloc(strlen(path) + 6);
    if (!cm || !o->tmp) {
        if (cm) ope_comments_destroy(cm);
        return "Out of memory";
    }
    sprintf(o->tmp, "%s.part", path);
    o->enc = ope_encoder_create_file(o->tmp, cm, rate, 1, 0, &error);
    ope_comments_destroy(cm);
    if (!o->enc) return "Cannot create output";
    ope_encoder_ctl(o->enc, OPUS_SET_BITRATE(BITRATE));
    return NULL;
}

static const char *out_write(out_t *o, const float *x, int n) {
    for (int i = 0; i < n; i++) pk_add(&o->pk, x[i]);
    o->frames += n;
    return ope_encoder_write_float(o->enc, x, n) == OPE_OK ? NULL : "Encode failed";
}

/* Ends the output (renamed into place on success, removed on failure) and builds the result. */
static jobjectArray out_finish(JNIEnv *env, out_t *o, const char *path, const char *err) {
    float wave[BINS];
    if (!err && o->frames == 0) err = "No audio decoded";
    if (o->enc) {
        if (!err && ope_encoder_drain(o->enc) != OPE_OK) err = "Encode failed";
        ope_encoder_destroy(o->enc);
    }
    if (!err && rename(o->tmp, path) != 0) err = "Cannot write output";
    if (err && o->tmp) unlink(o->tmp);
    free(o->tmp);
    pk_bins(&o->pk, wave);
    return make_result(env, err, o->rate ? (long)(o->frames * 1000 / o->rate) : 0, wave);
}

/* ---- decoding with FFmpeg ---- */

typedef struct { const uint8_t *p; int64_t n, pos; } mem_t;

static int mem_read(void *opaque, uint8_t *buf, int size) {
    mem_t *m = opaque;
    if (m->pos >= m->n) return AVERROR_EOF;
    if (size > m->n - m->pos) size = (int)(m->n - m->pos);
    memcpy(buf, m->p + m->pos, size);
    m->pos += size;
    return size;
}

static int64_t mem_seek(void *opaque, int64_t off, int whence) {
    mem_t *m = opaque;
    switch (whence & ~AVSEEK_FORCE) {
    case AVSEEK_SIZE: return m->n;
    case SEEK_SET: break;
    case SEEK_CUR: off += m->pos; break;
    case SEEK_END: off += m->n; break;
    default: return AVERROR(EINVAL);
    }
    if (off < 0 || off > m->n) return AVERROR(EINVAL);
    return m->pos = off;
}

typedef struct { SwrContext *swr; AVChannelLayout layout; int fmt, rate; float *buf; int cap; } conv_t;

/* Downmixes one decoded frame to mono float at the output rate (set by the first frame). */
static const char *convert(conv_t *c, AVFrame *fr, out_t *o, const char *path) {
    const char *err;
    int n;
    if (fr->ch_layout.nb_channels < 1 || fr->sample_rate <= 0) return NULL;
    if (!o->enc && (err = out_open(o, path, fr->sample_rate))) return err;
    if (!c->swr || fr->format != c->fmt || fr->sample_rate != c->rate
            || av_channel_layout_compare(&fr->ch_layout, &c->layout)) {
        AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO, in;
        swr_free(&c->swr);
        av_channel_layout_uninit(&c->layout);
        av_channel_layout_copy(&c->layout, &fr->ch_layout);
        c->fmt = fr->format;
        c->rate = fr->sample_rate;
        if (fr->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
            av_channel_layout_default(&in, fr->ch_layout.nb_channels);
        else
            av_channel_layout_copy(&in, &fr->ch_layout);
        n = swr_alloc_set_opts2(&c->swr, &mono, AV_SAMPLE_FMT_FLT, o->rate,
                                &in, fr->format, fr->sample_rate, 0, NULL);
        av_channel_layout_uninit(&in);
        if (n < 0 || swr_init(c->swr) < 0) return "Unsupported audio format";
    }
    n = swr_get_out_samples(c->swr, fr->nb_samples);
    if (n > c->cap) {
        float *b = realloc(c->buf, n * sizeof *b);
        if (!b) return "Out of memory";
        c->buf = b;
        c->cap = n;
    }
    n = swr_convert(c->swr, (uint8_t **)&c->buf, c->cap, (const uint8_t **)fr->extended_data, fr->nb_samples);
    return n < 0 ? "Resample failed" : out_write(o, c->buf, n);
}

/* Decodes the best audio stream of an opened input into the Opus output. */
static const char *decode_all(AVFormatContext *fmt, out_t *o, const char *path) {
    const AVCodec *codec = NULL;
    AVCodecContext *dec = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *fr = av_frame_alloc();
    conv_t c = {0};
    const char *err = NULL;
    int si = -1, eof = 0;

    if (!pkt || !fr) err = "Out of memory";
    else if (avformat_find_stream_info(fmt, NULL) < 0) err = "Unreadable input";
    else if ((si = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0) err = "No audio stream";
    else if (!(dec = avcodec_alloc_context3(codec))
             || avcodec_parameters_to_context(dec, fmt->streams[si]->codecpar) < 0
             || avcodec_open2(dec, codec, NULL) < 0) err = "Unsupported audio codec";
    while (!err && !eof) {
        if (av_read_frame(fmt, pkt) < 0) {
            avcodec_send_packet(dec, NULL);     /* end of input: flush the decoder */
            eof = 1;
        } else {
            if (pkt->stream_index == si) avcodec_send_packet(dec, pkt);   /* bad packets are skipped */
            av_packet_unref(pkt);
        }
        while (!err && avcodec_receive_frame(dec, fr) == 0) {
            err = convert(&c, fr, o, path);
            av_frame_unref(fr);
        }
    }
    while (!err && c.swr) {                     /* samples still held by the resampler */
        int n = swr_convert(c.swr, (uint8_t **)&c.buf, c.cap, NULL, 0);
        if (n <= 0) break;
        err = out_write(o, c.buf, n);
    }
    swr_free(&c.swr);
    av_channel_layout_uninit(&c.layout);
    free(c.buf);
    avcodec_free_context(&dec);
    av_frame_free(&fr);
    av_packet_free(&pkt);
    return err;
}

static jlong byte_limit(jlong max) { return max > 0 ? max : DEFAULT_MAX_BYTES; }

static AVDictionary *open_options(int local_file) {
    AVDictionary *d = NULL;
    av_dict_set(&d, "format_whitelist", FORMATS, 0);
    if (local_file) av_dict_set(&d, "protocol_whitelist", "file", 0);
    return d;
}

JNIEXPORT jobjectArray JNICALL Java_expo_modules_ekwenative_EkweNativeModule_transcodeToOpusWithWaveformJNI(
        JNIEnv *env, jclass cls, jstring jin, jstring jout, jlong max) {
    out_t o = {0};
    const char *in, *out, *err = NULL;
    struct stat st;
    jobjectArray r;
    (void)cls;
    if (!jin || !jout) return make_result(env, "Invalid arguments", 0, NULL);
    in = (*env)->GetStringUTFChars(env, jin, NULL);
    out = (*env)->GetStringUTFChars(env, jout, NULL);
    if (stat(in, &st) != 0 || !S_ISREG(st.st_mode)) err = "Cannot open input";
    else if (st.st_size > byte_limit(max)) err = "FILE_TOO_LARGE";
    else {
        AVFormatContext *fmt = NULL;
        AVDictionary *opt = open_options(1);
        if (avformat_open_input(&fmt, in, NULL, &opt) < 0) err = "Cannot open input";
        else err = decode_all(fmt, &o, out);
        avformat_close_input(&fmt);
        av_dict_free(&opt);
    }
    r = out_finish(env, &o, out, err);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_expo_modules_ekwenative_EkweNativeModule_transcodeFromMemoryJNI(
        JNIEnv *env, jclass cls, jbyteArray bytes, jstring jout, jlong max) {
    out_t o = {0};
    const char *out, *err = NULL;
    jsize n;
    jobjectArray r;
    (void)cls;
    if (!bytes || !jout) return make_result(env, "Invalid arguments", 0, NULL);
    n = (*env)->GetArrayLength(env, bytes);
    out = (*env)->GetStringUTFChars(env, jout, NULL);
    if (n > byte_limit(max)) err = "FILE_TOO_LARGE";
    else {
        mem_t m = { malloc(n ? n : 1), n, 0 };
        uint8_t *iobuf = av_malloc(IO_BUF);
        AVIOContext *io = NULL;
        AVFormatContext *fmt = avformat_alloc_context();
        AVDictionary *opt = open_options(0);
        if (m.p) (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)m.p);
        if (m.p && iobuf) io = avio_alloc_context(iobuf, IO_BUF, 0, &m, mem_read, NULL, mem_seek);
        if (!io || !fmt) {
            err = "Out of memory";
            avformat_free_context(fmt);
            if (!io) av_free(iobuf);
        } else {
            fmt->pb = io;
            fmt->flags |= AVFMT_FLAG_CUSTOM_IO;
            if (avformat_open_input(&fmt, NULL, NULL, &opt) < 0) err = "Cannot open input";
            else err = decode_all(fmt, &o, out);
            avformat_close_input(&fmt);
        }
        if (io) av_freep(&io->buffer);     /* FFmpeg may have replaced the buffer */
        avio_context_free(&io);
        av_dict_free(&opt);
        free((void *)m.p);
    }
    r = out_finish(env, &o, out, err);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_expo_modules_ekwenative_EkweNativeModule_encodePcmToOpusJNI(
        JNIEnv *env, jclass cls, jshortArray pcm, jint rate, jint ch, jstring jout) {
    out_t o = {0};
    const char *out, *err;
    jshort *s;
    jsize frames;
    float buf[1024];
    jobjectArray r;
    (void)cls;
    if (!pcm || !jout || rate <= 0 || ch < 1 || ch > 8) return make_result(env, "Invalid arguments", 0, NULL);
    frames = (*env)->GetArrayLength(env, pcm) / ch;
    out = (*env)->GetStringUTFChars(env, jout, NULL);
    s = (*env)->GetShortArrayElements(env, pcm, NULL);
    err = s ? out_open(&o, out, rate) : "Out of memory";
    for (jsize f = 0; !err && f < frames; ) {
        int k = frames - f < 1024 ? frames - f : 1024;
        for (int i = 0; i < k; i++) {           /* average the channels */
            float sum = 0;
            for (int j = 0; j < ch; j++) sum += s[(f + i) * ch + j];
            buf[i] = sum / ch / 32768.0f;
        }
        err = out_write(&o, buf, k);
        f += k;
    }
    if (s) (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    r = out_finish(env, &o, out, err);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return r;
}

/* ---- capture ---- */

typedef struct {
    int live, rate, ch, headers, heard, vad_done;
    long long quiet;                /* frames of silence since the last sound */
    OggOpusEnc *enc;
    FILE *wav;
    uint32_t bytes;
    peaks_t pk;
    unsigned char *q;               /* packets made under the lock: [int32 len][bytes]... */
    size_t qlen, qcap;
} capture_t;

/* Guards the capture state. Never held while Java code runs, so Java may call back in. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static capture_t *g_cap;
static float g_amp, g_rms, g_wave[BINS];

static void put16(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, uint32_t v) { put16(p, v); put16(p + 2, v >> 16); }

static int wav_header(capture_t *c) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + c->bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);
    put16(h + 22, c->ch);
    put32(h + 24, c->rate);
    put32(h + 28, c->rate * c->ch * 2);
    put16(h + 32, c->ch * 2);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, c->bytes);
    return fseek(c->wav, 0, SEEK_SET) == 0 && fwrite(h, 1, 44, c->wav) == 44;
}

static void on_packet(void *user, const unsigned char *p, opus_int32 len, opus_uint32 flags) {
    capture_t *c = user;
    size_t need = c->qlen + sizeof len + len;
    (void)flags;
    if (c->headers < 2) {           /* OpusHead and OpusTags come through here too */
        c->headers++;
        return;
    }
    if (need > c->qcap) {
        unsigned char *q = realloc(c->q, need * 2);
        if (!q) return;
        c->q = q;
        c->qcap = need * 2;
    }
    memcpy(c->q + c->qlen, &len, sizeof len);
    memcpy(c->q + c->qlen + sizeof len, p, len);
    c->qlen = need;
}

/* Hands queued packets to Java; called without the lock. */
static void send_packets(JNIEnv *env, unsigned char *q, size_t qlen, float rms) {
    for (size_t i = 0; g_cls && g_emit_packet && i < qlen; ) {
        opus_int32 len;
        jbyteArray a;
        memcpy(&len, q + i, sizeof len);
        i += sizeof len;
        if ((a = (*env)->NewByteArray(env, len))) {
            (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)(q + i));
            (*env)->CallStaticVoidMethod(env, g_cls, g_emit_packet, a, (jfloat)rms);
            (*env)->DeleteLocalRef(env, a);
        }
        clear_exception(env);
        i += len;
    }
    free(q);
}

JNIEXPORT jboolean JNICALL Java_expo_modules_ekwenative_EkweNativeModule_nativeInitCapture(
        JNIEnv *env, jclass cls, jstring jpath, jint rate, jint ch, jboolean live) {
    const char *path;
    capture_t *c = NULL;
    int error;
    if (!jpath || rate <= 0 || ch < 1 || ch > 8) return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&g_lock);
    if (!g_cls) {                   /* JNI_OnLoad could not see the class */
        g_cls = (*env)->NewGlobalRef(env, cls);
        bind_callbacks(env, g_cls);
    }
    if (!g_cap && (c = calloc(1, sizeof *c))) {
        c->live = live;
        c->rate = rate;
        c->ch = ch;
        pk_init(&c->pk, (long)rate * ch);
        if (live) {
            OggOpusComments *cm = ope_comments_create();
            c->enc = cm ? ope_encoder_create_file(path, cm, rate, ch, ch > 2, &error) : NULL;
            if (cm) ope_comments_destroy(cm);
            if (c->enc) {
                ope_encoder_ctl(c->enc, OPUS_SET_BITRATE(BITRATE * ch));
                ope_encoder_ctl(c->enc, OPE_SET_DECISION_DELAY(0));     /* packets as soon as possible */
                ope_encoder_ctl(c->enc, OPE_SET_PACKET_CALLBACK(on_packet, c));
            }
        } else if ((c->wav = fopen(path, "wb")) && !wav_header(c)) {
            fclose(c->wav);
            c->wav = NULL;
        }
        if (c->enc || c->wav) {
            g_cap = c;
            g_amp = g_rms = 0;
        } else {
            free(c);
            c = NULL;
        }
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_expo_modules_ekwenative_EkweNativeModule_nativeFeedPcm(
        JNIEnv *env, jclass cls, jshortArray pcm, jint n) {
    jsize len = pcm ? (*env)->GetArrayLength(env, pcm) : 0;
    jshort *s;
    capture_t *c;
    unsigned char *q = NULL;
    size_t qlen = 0;
    int ok, vad = 0, frames, peak = 0;
    double sum = 0;
    float rms;
    (void)cls;
    if (n > len) n = len;
    if (n < 0) n = 0;
    if (!(s = malloc(n ? n * sizeof *s : 1))) return JNI_FALSE;
    if (n) (*env)->GetShortArrayRegion(env, pcm, 0, n, s);
    pthread_mutex_lock(&g_lock);
    if (!(c = g_cap)) {
        pthread_mutex_unlock(&g_lock);
        free(s);
        return JNI_FALSE;
    }
    frames = n / c->ch;
    n = frames * c->ch;
    for (int i = 0; i < n; i++) {
        int a = abs(s[i]);
        if (a > peak) peak = a;
        sum += (double)s[i] * s[i];
        pk_add(&c->pk, a / 32768.0f);
    }
    rms = n ? (float)(sqrt(sum / n) / 32768.0) : 0;
    g_amp = n ? peak / 32768.0f : g_amp;
    g_rms = n ? rms : g_rms;
    if (c->live) {
        ok = ope_encoder_write(c->enc, s, frames) == OPE_OK;
        if (n && rms >= VAD_SPEECH) c->heard = 1;
        if (n && rms >= VAD_SILENCE) c->quiet = 0;
        else if (c->heard && !c->vad_done
                 && (c->quiet += frames) >= (long long)c->rate * VAD_SILENCE_MS / 1000)
            c->vad_done = vad = 1;
        q = c->q;                   /* take the packets out; c may be freed once unlocked */
        qlen = c->qlen;
        c->q = NULL;
        c->qlen = c->qcap = 0;
    } else {
        ok = fwrite(s, sizeof *s, n, c->wav) == (size_t)n;     /* host is little-endian */
        c->bytes += n * sizeof *s;
    }
    rms = g_rms;
    pthread_mutex_unlock(&g_lock);
    free(s);
    send_packets(env, q, qlen, rms);
    if (vad && g_cls && g_emit_vad) {
        /* Java normally calls nativeStopCapture from inside this call. */
        (*env)->CallStaticVoidMethod(env, g_cls, g_emit_vad);
        clear_exception(env);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_expo_modules_ekwenative_EkweNativeModule_nativeStopCapture(JNIEnv *env, jclass cls) {
    capture_t *c;
    int ok;
    float rms;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    if (!(c = g_cap)) {
        pthread_mutex_unlock(&g_lock);
        return JNI_FALSE;
    }
    g_cap = NULL;
    if (c->live) {
        ok = ope_encoder_drain(c->enc) == OPE_OK;   /* last packets and end of stream */
        ope_encoder_destroy(c->enc);
    } else {
        ok = wav_header(c);
        ok = fclose(c->wav) == 0 && ok;
    }
    pk_bins(&c->pk, g_wave);
    rms = g_rms;
    g_amp = g_rms = 0;
    pthread_mutex_unlock(&g_lock);
    send_packets(env, c->q, c->qlen, rms);
    free(c);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL Java_expo_modules_ekwenative_EkweNativeModule_nativeGetLastWaveform(JNIEnv *env, jclass cls) {
    float wave[BINS];
    jfloatArray a = (*env)->NewFloatArray(env, BINS);
    (void)cls;
    pthread_mutex_lock(&g_lock);
    memcpy(wave, g_wave, sizeof wave);
    pthread_mutex_unlock(&g_lock);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, BINS, wave);
    return a;
}

JNIEXPORT jfloat JNICALL Java_expo_modules_ekwenative_EkweNativeModule_nativeGetAmplitude(JNIEnv *env, jclass cls) {
    float a;
    (void)env;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    a = g_amp;
    pthread_mutex_unlock(&g_lock);
    return a;
}
