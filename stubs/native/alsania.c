/*
 * Plain stand-in for the maker's native face SDK (library "alsania", class
 * com.alsania.androidsdk.FaceCompare), which cannot be had. It finds faces as bright ovals with
 * two dark eyes and a dark mouth (face_find.h), describes a face by its proportions, and scores
 * two faces by the cosine of their descriptions (0..1; the same face scores near 1).
 */
#include <jni.h>
#include <stdio.h>
#include "face_find.h"

#define FEATURE_LEN 128
#define MEASURES 8
#define BINS (FEATURE_LEN / MEASURES)
#define MAX_FACES 64

static int inited = 0;
static float min_face = 0.1f;

static float *gallery = NULL;
static int *gallery_ids = NULL;
static int gallery_len = 0;

/* Reads <work_path>/face.txt ("key value" lines, # comments). 0 when read, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_alsania_androidsdk_FaceCompare_nativeInit(JNIEnv *env, jclass cls,
        jstring work_path, jint thread_count)
{
    char file[4096], key[64];
    float value;
    const char *path = (*env)->GetStringUTFChars(env, work_path, NULL);
    snprintf(file, sizeof(file), "%s/face.txt", path);
    (*env)->ReleaseStringUTFChars(env, work_path, path);
    FILE *in = fopen(file, "r");
    if (in == NULL) return -1;
    char line[256];
    while (fgets(line, sizeof(line), in) != NULL) {
        if (sscanf(line, "%63s %f", key, &value) == 2 && strcmp(key, "min_face") == 0) {
            min_face = value;
        }
    }
    fclose(in);
    inited = 1;
    return 0;
}

/* Shrunk-picture coordinate to the caller's picture, and back. */
static float to_input(const Gray *im, float v) { return (v + 0.5f) * im->factor - 0.5f; }
static float to_work(const Gray *im, float v) { return (v + 0.5f) / im->factor - 0.5f; }

/*
 * Fills count[0] faces: 4 box ints each (left, top, right, bottom), 10 landmark ints (x,y of left
 * eye, right eye, nose, mouth left, mouth right) and a score 0.6..1. As many faces as the arrays
 * hold. -1 before nativeInit or on a bad picture.
 */
JNIEXPORT jint JNICALL Java_com_alsania_androidsdk_FaceCompare_nativeDetectAndLandmark(JNIEnv *env,
        jclass cls, jint width, jint height, jint channel, jbyteArray image, jintArray faces,
        jintArray landmarks, jintArray count, jfloatArray scores)
{
    jint zero = 0;
    if (count != NULL && (*env)->GetArrayLength(env, count) > 0) {
        (*env)->SetIntArrayRegion(env, count, 0, 1, &zero);
    }
    if (!inited || image == NULL || faces == NULL || landmarks == NULL || scores == NULL
            || (*env)->GetArrayLength(env, image) < (jlong)width * height * channel) {
        return -1;
    }
    int max = (*env)->GetArrayLength(env, faces) / 4, i, k;
    if ((*env)->GetArrayLength(env, landmarks) / 10 < max) max = (*env)->GetArrayLength(env, landmarks) / 10;
    if ((*env)->GetArrayLength(env, scores) < max) max = (*env)->GetArrayLength(env, scores);
    if (max > MAX_FACES) max = MAX_FACES;

    Gray im;
    jbyte *px = (*env)->GetByteArrayElements(env, image, NULL);
    int bad = gray_make(&im, (unsigned char *)px, width, height, channel);
    (*env)->ReleaseByteArrayElements(env, image, px, JNI_ABORT);
    if (bad) return -1;
    Face found[MAX_FACES];
    int n = find_faces(&im, min_face, found, max);
    for (i = 0; i < n; i++) {
        jint box[4], lm[10];
        box[0] = (jint)found[i].box[0] * im.factor;
        box[1] = (jint)found[i].box[1] * im.factor;
        box[2] = (jint)found[i].box[2] * im.factor + im.factor - 1;
        box[3] = (jint)found[i].box[3] * im.factor + im.factor - 1;
        for (k = 0; k < 10; k++) lm[k] = (jint)lroundf(to_input(&im, found[i].lm[k]));
        (*env)->SetIntArrayRegion(env, faces, i * 4, 4, box);
        (*env)->SetIntArrayRegion(env, landmarks, i * 10, 10, lm);
        (*env)->SetFloatArrayRegion(env, scores, i, 1, &found[i].score);
    }
    if (count != NULL && (*env)->GetArrayLength(env, count) > 0) {
        jint nn = n;
        (*env)->SetIntArrayRegion(env, count, 0, 1, &nn);
    }
    gray_free(&im);
    return 0;
}

static float pixel(const Gray *im, int x, int y)
{
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x >= im->w) x = im->w - 1;
    if (y >= im->h) y = im->h - 1;
    return im->g[y * im->w + x];
}

/* How far from (x,y) stepping by (dx,dy) the brightness crosses T (leaving dark, or bright). */
static float run(const Gray *im, float T, int x, int y, int dx, int dy, int dark)
{
    float prev = pixel(im, x, y);
    int s;
    for (s = 1; s < 4096; s++) {
        int xx = x + s * dx, yy = y + s * dy;
        if (xx < 0 || yy < 0 || xx >= im->w || yy >= im->h) return s - 0.5f;
        float v = pixel(im, xx, yy);
        if (dark ? v > T : v <= T) return (s - 1) + (T - prev) / (v - prev);
        prev = v;
    }
    return s;
}

/* Width (horizontal) or height of the dark spot through (x,y). */
static float spot(const Gray *im, float T, float x, float y, int vertical)
{
    int xi = (int)lroundf(x), yi = (int)lroundf(y);
    if (vertical) return run(im, T, xi, yi, 0, -1, 1) + run(im, T, xi, yi, 0, 1, 1);
    return run(im, T, xi, yi, -1, 0, 1) + run(im, T, xi, yi, 1, 0, 1);
}

/*
 * Eight proportions of the face around the landmarks (in the shrunk picture): the bright region
 * holding the nose gives the face's width W and height H; then H/W, eye distance/W, eye line and
 * mouth line from the top /H, mouth width, eye width, eye height and mouth height /W.
 */
static int measure(const Gray *im, const float *lm, float *m)
{
    float ey = (lm[1] + lm[3]) / 2;
    float mx = (lm[6] + lm[8]) / 2, my = (lm[7] + lm[9]) / 2;
    float d = hypotf(lm[2] - lm[0], lm[3] - lm[1]);
    int nx = (int)lroundf(lm[4]), ny = (int)lroundf(lm[5]);
    if (d < 2 || nx < 0 || ny < 0 || nx >= im->w || ny >= im->h) return -1;
    int r = (int)(2.5f * d);
    int x0 = nx - r < 0 ? 0 : nx - r, y0 = ny - r < 0 ? 0 : ny - r;
    int x1 = nx + r >= im->w ? im->w - 1 : nx + r, y1 = ny + r >= im->h ? im->h - 1 : ny + r;
    float T = otsu(im, x0, y0, x1, y1);
    if (im->g[ny * im->w + nx] <= T) return -1;

    int ww = x1 - x0 + 1, hh = y1 - y0 + 1, head = 0, tail = 0;
    char *seen = calloc((size_t)ww * hh, 1);
    int *queue = malloc(sizeof(int) * ww * hh);
    int minx = nx, maxx = nx, miny = ny, maxy = ny;
    seen[(ny - y0) * ww + nx - x0] = 1;
    queue[tail++] = (ny - y0) * ww + nx - x0;
    while (head < tail) {
        int p = queue[head++], x = p % ww + x0, y = p / ww + y0, k;
        if (x < minx) minx = x;
        if (x > maxx) maxx = x;
        if (y < miny) miny = y;
        if (y > maxy) maxy = y;
        for (k = 0; k < 4; k++) {
            int xx = x + (k == 0) - (k == 1), yy = y + (k == 2) - (k == 3);
            if (xx < x0 || yy < y0 || xx > x1 || yy > y1) continue;
            int q = (yy - y0) * ww + xx - x0;
            if (!seen[q] && im->g[yy * im->w + xx] > T) { seen[q] = 1; queue[tail++] = q; }
        }
    }
    free(seen);
    free(queue);
    float W = maxx - minx + 1, H = maxy - miny + 1, top = miny - 0.5f;
    m[0] = H / W;
    m[1] = d / W;
    m[2] = (ey - top) / H;
    m[3] = (my - top) / H;
    m[4] = spot(im, T, mx, my, 0) / W;
    m[5] = (spot(im, T, lm[0], lm[1], 0) + spot(im, T, lm[2], lm[3], 0)) / 2 / W;
    m[6] = (spot(im, T, lm[0], lm[1], 1) + spot(im, T, lm[2], lm[3], 1)) / 2 / W;
    m[7] = spot(im, T, mx, my, 1) / W;
    return 0;
}

/* Usual range of each proportion; each is coded over BINS soft bins spread across its range. */
static const float LOW[MEASURES] = {1.10f, 0.31f, 0.34f, 0.68f, 0.17f, 0.10f, 0.045f, 0.03f};
static const float HIGH[MEASURES] = {1.50f, 0.55f, 0.50f, 0.84f, 0.41f, 0.26f, 0.165f, 0.11f};

/*
 * 128 floats: for each of the 8 proportions, 16 soft bins (a bump of width 0.8 bin around the
 * value), each block of unit length, the whole of unit length. 0 when filled, -1 when the
 * landmarks do not sit on a face.
 */
JNIEXPORT jint JNICALL Java_com_alsania_androidsdk_FaceCompare_nativeFeature(JNIEnv *env, jclass cls,
        jint width, jint height, jint channel, jbyteArray image, jintArray landmarks, jfloatArray feature)
{
    float out[FEATURE_LEN], lm[10], m[MEASURES];
    jint raw[10];
    int i, j, k;
    if (image == NULL || landmarks == NULL || feature == NULL
            || (*env)->GetArrayLength(env, landmarks) < 10
            || (*env)->GetArrayLength(env, image) < (jlong)width * height * channel) {
        return -1;
    }
    Gray im;
    jbyte *px = (*env)->GetByteArrayElements(env, image, NULL);
    int bad = gray_make(&im, (unsigned char *)px, width, height, channel);
    (*env)->ReleaseByteArrayElements(env, image, px, JNI_ABORT);
    if (bad) return -1;
    (*env)->GetIntArrayRegion(env, landmarks, 0, 10, raw);
    for (i = 0; i < 10; i++) lm[i] = to_work(&im, raw[i]);
    bad = measure(&im, lm, m);
    gray_free(&im);
    if (bad) return -1;
    for (j = 0; j < MEASURES; j++) {
        float pos = (m[j] - LOW[j]) / (HIGH[j] - LOW[j]) * (BINS - 1), norm = 0;
        for (k = 0; k < BINS; k++) {
            float t = (k - pos) / 0.8f;
            out[j * BINS + k] = expf(-t * t / 2);
            norm += out[j * BINS + k] * out[j * BINS + k];
        }
        norm = sqrtf(norm) * sqrtf(MEASURES);
        for (k = 0; k < BINS; k++) out[j * BINS + k] = norm > 0 ? out[j * BINS + k] / norm : 0;
    }
    int len = (*env)->GetArrayLength(env, feature);
    (*env)->SetFloatArrayRegion(env, feature, 0, len < FEATURE_LEN ? len : FEATURE_LEN, out);
    return 0;
}

/* Cosine of the two 128-float features, below 0 taken as 0. */
static float similarity(const float *a, const float *b)
{
    double ab = 0, aa = 0, bb = 0;
    int i;
    for (i = 0; i < FEATURE_LEN; i++) {
        ab += a[i] * b[i];
        aa += a[i] * a[i];
        bb += b[i] * b[i];
    }
    if (aa <= 0 || bb <= 0 || ab <= 0) return 0;
    return (float)(ab / sqrt(aa * bb));
}

/* result[0] = similarity of the two features (0..1). */
JNIEXPORT jint JNICALL Java_com_alsania_androidsdk_FaceCompare_nativeCompare(JNIEnv *env, jclass cls,
        jfloatArray feature1, jfloatArray feature2, jfloatArray result)
{
    float a[FEATURE_LEN], b[FEATURE_LEN];
    if (feature1 == NULL || feature2 == NULL || result == NULL
            || (*env)->GetArrayLength(env, feature1) < FEATURE_LEN
            || (*env)->GetArrayLength(env, feature2) < FEATURE_LEN
            || (*env)->GetArrayLength(env, result) < 1) {
        return -1;
    }
    (*env)->GetFloatArrayRegion(env, feature1, 0, FEATURE_LEN, a);
    (*env)->GetFloatArrayRegion(env, feature2, 0, FEATURE_LEN, b);
    float s = similarity(a, b);
    (*env)->SetFloatArrayRegion(env, result, 0, 1, &s);
    return 0;
}

/* Keeps a copy of the gallery: length features of 128 floats, identities[i] naming the i-th. */
JNIEXPORT jint JNICALL Java_com_alsania_androidsdk_FaceCompare_nativeSearchInit(JNIEnv *env, jclass cls,
        jstring work_path, jfloatArray features, jintArray identities, jint length)
{
    if (length < 0 || features == NULL || identities == NULL
            || (*env)->GetArrayLength(env, features) < (jlong)length * FEATURE_LEN
            || (*env)->GetArrayLength(env, identities) < length) {
        return -1;
    }
    free(gallery);
    free(gallery_ids);
    gallery = malloc(sizeof(float) * FEATURE_LEN * (length > 0 ? length : 1));
    gallery_ids = malloc(sizeof(int) * (length > 0 ? length : 1));
    (*env)->GetFloatArrayRegion(env, features, 0, length * FEATURE_LEN, gallery);
    (*env)->GetIntArrayRegion(env, identities, 0, length, gallery_ids);
    gallery_len = length;
    return 0;
}

/*
 * Scores the query (the first 128 floats of features) against the gallery: search_result[i] is the
 * similarity (0..1) to the gallery face named identities[i], 0 for a name not in the gallery,
 * for i below length (and the arrays' sizes).
 */
JNIEXPORT jint JNICALL Java_com_alsania_androidsdk_FaceCompare_nativeSearch(JNIEnv *env, jclass cls,
        jfloatArray features, jint length, jintArray identities, jfloatArray search_result)
{
    float query[FEATURE_LEN];
    int i, k;
    if (features == NULL || identities == NULL || search_result == NULL
            || (*env)->GetArrayLength(env, features) < FEATURE_LEN) {
        return -1;
    }
    int n = length;
    if ((*env)->GetArrayLength(env, identities) < n) n = (*env)->GetArrayLength(env, identities);
    if ((*env)->GetArrayLength(env, search_result) < n) n = (*env)->GetArrayLength(env, search_result);
    (*env)->GetFloatArrayRegion(env, features, 0, FEATURE_LEN, query);
    for (i = 0; i < n; i++) {
        jint id;
        float s = 0;
        (*env)->GetIntArrayRegion(env, identities, i, 1, &id);
        for (k = 0; k < gallery_len; k++) {
            if (gallery_ids[k] == id) {
                s = similarity(query, gallery + (long)k * FEATURE_LEN);
                break;
            }
        }
        (*env)->SetFloatArrayRegion(env, search_result, i, 1, &s);
    }
    return 0;
}
