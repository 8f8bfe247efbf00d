/*
 * Plain stand-in for the maker's native model runtime (library "alsania_predict", class
 * com.lib.alsania.Predictor), which cannot be had. A "model" is a text file of prototypes: each
 * names a run of output classes and the simple picture statistics typical of them (brightness,
 * contrast, texture, where the bright part lies, colourfulness, dark and bright share, faces).
 * A picture scores each prototype by how close its statistics are; inside the best runs the
 * statistics also pick which class comes first.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include "face_find.h"

#define STATS 11
#define MAX_PROTOS 256

typedef struct {
    int outputs, protos;
    float weights[STATS], scale_rel, scale_abs, min_face;
    int first[MAX_PROTOS], count[MAX_PROTOS];
    float stats[MAX_PROTOS][STATS];
} Model;

/* Parses the model text; NULL when it holds no prototypes. */
static Model *parse(const char *text)
{
    Model *m = calloc(1, sizeof(Model));
    int i;
    m->scale_rel = 0.05f;
    m->scale_abs = 2.0f;
    m->min_face = 0.1f;
    for (i = 0; i < STATS; i++) m->weights[i] = 1;
    while (*text) {
        const char *end = strchr(text, '\n');
        char line[1024], word[32];
        size_t len = end ? (size_t)(end - text) : strlen(text);
        if (len >= sizeof(line)) len = sizeof(line) - 1;
        memcpy(line, text, len);
        line[len] = 0;
        text = end ? end + 1 : text + len;
        if (sscanf(line, "%31s", word) != 1 || word[0] == '#') continue;
        char *p = line + strspn(line, " \t") + strlen(word);
        if (strcmp(word, "outputs") == 0) {
            m->outputs = atoi(p);
        } else if (strcmp(word, "scale_rel") == 0) {
            m->scale_rel = strtof(p, NULL);
        } else if (strcmp(word, "scale_abs") == 0) {
            m->scale_abs = strtof(p, NULL);
        } else if (strcmp(word, "min_face") == 0) {
            m->min_face = strtof(p, NULL);
        } else if (strcmp(word, "weights") == 0) {
            for (i = 0; i < STATS; i++) m->weights[i] = strtof(p, &p);
        } else if (m->protos < MAX_PROTOS) {
            int k = m->protos++;
            m->first[k] = (int)strtol(line, &p, 10);
            m->count[k] = (int)strtol(p, &p, 10);
            for (i = 0; i < STATS; i++) m->stats[k][i] = strtof(p, &p);
        }
    }
    if (m->protos == 0 || m->outputs <= 0) {
        free(m);
        return NULL;
    }
    return m;
}

/* Returns a handle (non-zero) for the model bytes, 0 when they are no model. */
JNIEXPORT jlong JNICALL Java_com_lib_alsania_Predictor_nativeLoadModels(JNIEnv *env, jclass cls,
        jbyteArray modelParams)
{
    if (modelParams == NULL) return 0;
    jsize len = (*env)->GetArrayLength(env, modelParams);
    char *text = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, modelParams, 0, len, (jbyte *)text);
    text[len] = 0;
    Model *m = parse(text);
    free(text);
    return (jlong)(intptr_t)m;
}

static float clip01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

/*
 * The picture's statistics, each 0..1: mean brightness, contrast, texture, top brighter than
 * bottom, centre brighter than surround, colourfulness, dark share, bright share, faces (1/3 per
 * face up to 3), face height share, face height/width / 2.
 */
static void statistics(const Gray *im, float min_face, float *s)
{
    int w = im->w, h = im->h, x, y, n = w * h;
    double sum = 0, sq = 0, edge = 0, top = 0, bottom = 0, centre = 0, rest = 0;
    int dark = 0, bright = 0, nt = 0, nb = 0, nc = 0, nr = 0;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            float v = im->g[y * w + x];
            sum += v;
            sq += v * v;
            if (x + 1 < w) edge += fabsf(im->g[y * w + x + 1] - v);
            if (y + 1 < h) edge += fabsf(im->g[(y + 1) * w + x] - v);
            if (v < 64) dark++;
            if (v > 192) bright++;
            if (y < h / 3) { top += v; nt++; }
            if (y >= h - h / 3) { bottom += v; nb++; }
            if (x >= w / 4 && x < w - w / 4 && y >= h / 4 && y < h - h / 4) { centre += v; nc++; }
            else { rest += v; nr++; }
        }
    }
    double mean = sum / n;
    s[0] = (float)(mean / 255);
    s[1] = clip01((float)(sqrt(fmax(sq / n - mean * mean, 0)) / 128));
    s[2] = clip01((float)(edge / n / 64));
    s[3] = clip01((float)(0.5 + (top / nt - bottom / nb) / 510));
    s[4] = clip01((float)(0.5 + (centre / nc - rest / nr) / 510));
    s[5] = clip01(im->spread / 255);
    s[6] = (float)dark / n;
    s[7] = (float)bright / n;
    Face faces[3];
    int nf = find_faces(im, min_face, faces, 3), i;
    s[8] = nf / 3.0f;
    s[9] = s[10] = 0;
    for (i = 0; i < nf; i++) {
        float fw = faces[i].box[2] - faces[i].box[0] + 1, fh = faces[i].box[3] - faces[i].box[1] + 1;
        s[9] += fh / h / nf;
        s[10] += fh / fw / 2 / nf;
    }
}

/* A number in 0..1 that moves with every statistic, to spread scores inside a run. */
static float jitter(const float *s, int k)
{
    double v = (k + 1) * (s[0] * 31.7 + s[1] * 17.3 + s[2] * 11.1 + s[3] * 7.9 + s[5] * 5.3 + 0.123);
    return (float)(v - floor(v));
}

/*
 * Fills result with one score (0..1) per output class for a w x h picture of c bytes a pixel.
 * Prototype p scores 0.95 * exp(-(d_p - d_best) / scale_rel) * exp(-d_best / scale_abs), d being
 * the weighted squared distance of the statistics; inside its run one class (chosen by the
 * statistics) gets that score and the others less; classes in no run score below 0.03.
 */
JNIEXPORT jint JNICALL Java_com_lib_alsania_Predictor_nativePredict(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray img, jint w, jint h, jint c, jfloatArray result)
{
    Model *m = (Model *)(intptr_t)handle;
    float s[STATS], dist[MAX_PROTOS], best = 1e30f;
    int p, i, k;
    if (m == NULL || img == NULL || result == NULL
            || (*env)->GetArrayLength(env, img) < (jlong)w * h * c) {
        return -1;
    }
    Gray im;
    jbyte *px = (*env)->GetByteArrayElements(env, img, NULL);
    int bad = gray_make(&im, (unsigned char *)px, w, h, c);
    (*env)->ReleaseByteArrayElements(env, img, px, JNI_ABORT);
    if (bad) return -1;
    statistics(&im, m->min_face, s);
    gray_free(&im);

    for (p = 0; p < m->protos; p++) {
        dist[p] = 0;
        for (i = 0; i < STATS; i++) {
            float d = s[i] - m->stats[p][i];
            dist[p] += m->weights[i] * d * d;
        }
        if (dist[p] < best) best = dist[p];
    }
    int len = (*env)->GetArrayLength(env, result);
    if (len > m->outputs) len = m->outputs;
    float *out = malloc(sizeof(float) * (len > 0 ? len : 1));
    for (i = 0; i < len; i++) out[i] = 0.01f + 0.02f * jitter(s, i);
    int top = 0;
    for (i = 0; i < STATS; i++) top += (int)(s[i] * 1000) * (2 * i + 3);
    for (p = 0; p < m->protos; p++) {
        float score = 0.95f * expf(-(dist[p] - best) / m->scale_rel) * expf(-best / m->scale_abs);
        for (k = 0; k < m->count[p]; k++) {
            int cl = m->first[p] + k;
            if (cl < 0 || cl >= len) continue;
            out[cl] = k == top % m->count[p] ? score : score * (0.4f + 0.5f * jitter(s, cl));
        }
    }
    (*env)->SetFloatArrayRegion(env, result, 0, len, out);
    free(out);
    return 0;
}
