/*
 * Plain stand-in code shared by the two native stand-ins (alsania.c for the face SDK,
 * alsania_predict.c for the model runtime): turns the packed 3-byte pixels the app hands over
 * into brightness, and finds faces as bright ovals holding two dark eyes and a dark mouth.
 * It never asks which byte is which colour, only how bright a pixel is.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Brightness picture, possibly shrunk by an integer factor. */
typedef struct {
    int w, h, factor;
    float *g;
    float spread; /* mean difference between a pixel's brightest and darkest varying channel */
} Gray;

/* One face, in the shrunk picture's coordinates: box x0,y0,x1,y1; eyes, nose, mouth corners. */
typedef struct {
    float box[4];
    float lm[10];
    float score;
} Face;

#define WORK_SIDE 640

/*
 * Mean of the channels that vary (a channel holding one value over the whole picture is padding,
 * e.g. alpha), shrunk so the longer side is at most WORK_SIDE, then smoothed by a 3x3 box.
 */
static int gray_make(Gray *im, const unsigned char *px, int w, int h, int c)
{
    int use[4] = {1, 1, 1, 1}, used = 0, k, x, y;
    if (w <= 0 || h <= 0 || c <= 0 || c > 4) return -1;
    for (k = 0; k < c; k++) {
        long i, n = (long)w * h;
        unsigned char first = px[k];
        use[k] = 0;
        for (i = 1; i < n; i++) {
            if (px[i * c + k] != first) { use[k] = 1; break; }
        }
        used += use[k];
    }
    if (used == 0) {
        for (k = 0; k < c; k++) use[k] = 1;
        used = c;
    }
    double spread = 0;
    long i, n = (long)w * h;
    for (i = 0; i < n; i++) {
        int lo = 255, hi = 0;
        for (k = 0; k < c; k++) {
            if (!use[k]) continue;
            if (px[i * c + k] < lo) lo = px[i * c + k];
            if (px[i * c + k] > hi) hi = px[i * c + k];
        }
        spread += hi - lo;
    }
    im->spread = (float)(spread / n);
    int f = ((w > h ? w : h) + WORK_SIDE - 1) / WORK_SIDE;
    if (f < 1) f = 1;
    im->factor = f;
    im->w = w / f;
    im->h = h / f;
    if (im->w < 3 || im->h < 3) return -1;
    float *tmp = malloc(sizeof(float) * im->w * im->h);
    im->g = malloc(sizeof(float) * im->w * im->h);
    for (y = 0; y < im->h; y++) {
        for (x = 0; x < im->w; x++) {
            float sum = 0;
            int dx, dy;
            for (dy = 0; dy < f; dy++) {
                const unsigned char *p = px + ((long)(y * f + dy) * w + x * f) * c;
                for (dx = 0; dx < f; dx++, p += c) {
                    for (k = 0; k < c; k++) if (use[k]) sum += p[k];
                }
            }
            tmp[y * im->w + x] = sum / (f * f * used);
        }
    }
    for (y = 0; y < im->h; y++) {
        for (x = 0; x < im->w; x++) {
            float sum = 0;
            int n = 0, dx, dy;
            for (dy = -1; dy <= 1; dy++) {
                for (dx = -1; dx <= 1; dx++) {
                    int xx = x + dx, yy = y + dy;
                    if (xx < 0 || yy < 0 || xx >= im->w || yy >= im->h) continue;
                    sum += tmp[yy * im->w + xx];
                    n++;
                }
            }
            im->g[y * im->w + x] = sum / n;
        }
    }
    free(tmp);
    return 0;
}

static void gray_free(Gray *im)
{
    free(im->g);
    im->g = NULL;
}

/* Otsu's threshold over the window x0..x1, y0..y1 (inclusive). */
static float otsu(const Gray *im, int x0, int y0, int x1, int y1)
{
    double hist[256] = {0}, total = 0, sum = 0, sumB = 0, wB = 0, best = -1;
    int x, y, t, th = 128;
    for (y = y0; y <= y1; y++) {
        for (x = x0; x <= x1; x++) {
            int v = (int)(im->g[y * im->w + x] + 0.5f);
            hist[v < 0 ? 0 : v > 255 ? 255 : v]++;
        }
    }
    for (t = 0; t < 256; t++) { total += hist[t]; sum += t * hist[t]; }
    for (t = 0; t < 256; t++) {
        wB += hist[t];
        if (wB == 0) continue;
        if (total - wB == 0) break;
        sumB += t * hist[t];
        double mB = sumB / wB, mF = (sum - sumB) / (total - wB);
        double between = wB * (total - wB) * (mB - mF) * (mB - mF);
        if (between > best) { best = between; th = t; }
    }
    return th + 0.5f;
}

typedef struct {
    int area, minx, maxx, miny, maxy;
    double sx, sy;
} Blob;

/*
 * Faces: bright (above Otsu) connected regions that keep clear of the picture's edge, are at
 * least min_face of the shorter side tall and wide, are oval (filled share of their box near
 * pi/4, height/width 0.7..2.2), and hold two dark spots side by side in their upper part (eyes)
 * and a larger-spread dark spot below between them (mouth). Sorted left to right.
 */
static int find_faces(const Gray *im, float min_face, Face *out, int max_out)
{
    int w = im->w, h = im->h, n = w * h, found = 0, i;
    float T = otsu(im, 0, 0, w - 1, h - 1);
    int *lab = malloc(sizeof(int) * n), *queue = malloc(sizeof(int) * n);
    int *hole = malloc(sizeof(int) * n), *hq = malloc(sizeof(int) * n);
    int *left = malloc(sizeof(int) * h), *right = malloc(sizeof(int) * h);
    int cid = 0, minside = (int)(min_face * (w < h ? w : h));
    for (i = 0; i < n; i++) { lab[i] = -1; hole[i] = -1; }
    for (i = 0; i < n && found < max_out; i++) {
        if (lab[i] >= 0 || im->g[i] <= T) continue;
        int head = 0, tail = 0, touches = 0, y;
        Blob b = {0, w, -1, h, -1, 0, 0};
        lab[i] = cid;
        queue[tail++] = i;
        while (head < tail) {
            int p = queue[head++], x = p % w, yy = p / w, d;
            if (x < b.minx) b.minx = x;
            if (x > b.maxx) b.maxx = x;
            if (yy < b.miny) b.miny = yy;
            if (yy > b.maxy) b.maxy = yy;
            if (x == 0 || yy == 0 || x == w - 1 || yy == h - 1) touches = 1;
            for (d = 0; d < 4; d++) {
                int xx = x + (d == 0) - (d == 1), y2 = yy + (d == 2) - (d == 3);
                if (xx < 0 || y2 < 0 || xx >= w || y2 >= h) continue;
                int q = y2 * w + xx;
                if (lab[q] < 0 && im->g[q] > T) { lab[q] = cid; queue[tail++] = q; }
            }
        }
        int bw = b.maxx - b.minx + 1, bh = b.maxy - b.miny + 1;
        cid++;
        if (touches || bw < minside || bh < minside) continue;
        float aspect = (float)bh / bw;
        if (aspect < 0.7f || aspect > 2.2f) continue;
        /* row spans: the oval with its holes filled */
        long filled = 0;
        for (y = b.miny; y <= b.maxy; y++) { left[y] = w; right[y] = -1; }
        for (head = 0; head < tail; head++) {
            int p = queue[head], x = p % w, yy = p / w;
            if (x < left[yy]) left[yy] = x;
            if (x > right[yy]) right[yy] = x;
        }
        for (y = b.miny; y <= b.maxy; y++) if (right[y] >= left[y]) filled += right[y] - left[y] + 1;
        float fill = (float)filled / ((float)bw * bh);
        if (fill < 0.62f || fill > 0.92f) continue;
        /* dark spots inside the spans */
        Blob spots[64];
        int ns = 0, x;
        for (y = b.miny; y <= b.maxy && ns < 64; y++) {
            for (x = left[y]; x <= right[y] && ns < 64; x++) {
                int p = y * w + x;
                if (im->g[p] > T || hole[p] == cid - 1) continue;
                Blob s = {0, w, -1, h, -1, 0, 0};
                int hh = 0, ht = 0;
                hole[p] = cid - 1;
                hq[ht++] = p;
                while (hh < ht) {
                    int r = hq[hh++], rx = r % w, ry = r / w, d;
                    s.area++; s.sx += rx; s.sy += ry;
                    if (rx < s.minx) s.minx = rx;
                    if (rx > s.maxx) s.maxx = rx;
                    if (ry < s.miny) s.miny = ry;
                    if (ry > s.maxy) s.maxy = ry;
                    for (d = 0; d < 4; d++) {
                        int xx = rx + (d == 0) - (d == 1), y2 = ry + (d == 2) - (d == 3);
                        if (y2 < b.miny || y2 > b.maxy || xx < left[y2] || xx > right[y2]) continue;
                        int q = y2 * w + xx;
                        if (hole[q] != cid - 1 && im->g[q] <= T) { hole[q] = cid - 1; hq[ht++] = q; }
                    }
                }
                if (s.area >= 0.0005f * bw * bh) spots[ns++] = s;
            }
        }
        /* eyes: the largest pair side by side in the upper part */
        int ei = -1, ej = -1, mi = -1, a, c;
        float bestPair = 0, cxBox = b.minx + bw / 2.0f;
        for (a = 0; a < ns; a++) {
            for (c = 0; c < ns; c++) {
                float ya = spots[a].sy / spots[a].area, yc = spots[c].sy / spots[c].area;
                float xa = spots[a].sx / spots[a].area, xc = spots[c].sx / spots[c].area;
                float ra = (float)spots[a].area / spots[c].area;
                if (a == c || !(xa < cxBox && xc > cxBox)) continue;
                if (ya > b.miny + 0.6f * bh || yc > b.miny + 0.6f * bh) continue;
                if (fabsf(ya - yc) > 0.12f * bh || xc - xa < 0.2f * bw) continue;
                if (ra > 3 || ra < 1 / 3.0f) continue;
                if (spots[a].area + spots[c].area > bestPair) {
                    bestPair = spots[a].area + spots[c].area;
                    ei = a;
                    ej = c;
                }
            }
        }
        if (ei < 0) continue;
        float lx = spots[ei].sx / spots[ei].area, ly = spots[ei].sy / spots[ei].area;
        float rx = spots[ej].sx / spots[ej].area, ry = spots[ej].sy / spots[ej].area;
        float eyeY = ly > ry ? ly : ry;
        for (a = 0; a < ns; a++) {
            float xa = spots[a].sx / spots[a].area, ya = spots[a].sy / spots[a].area;
            if (a == ei || a == ej || ya < eyeY + 0.12f * bh || xa < lx || xa > rx) continue;
            if (mi < 0 || spots[a].area > spots[mi].area) mi = a;
        }
        if (mi < 0) continue;
        float my = spots[mi].sy / spots[mi].area;
        Face *f = &out[found++];
        f->box[0] = b.minx; f->box[1] = b.miny; f->box[2] = b.maxx; f->box[3] = b.maxy;
        f->lm[0] = lx; f->lm[1] = ly; f->lm[2] = rx; f->lm[3] = ry;
        f->lm[4] = ((lx + rx) / 2 + spots[mi].sx / spots[mi].area) / 2;
        f->lm[5] = ((ly + ry) / 2 + my) / 2;
        f->lm[6] = spots[mi].minx; f->lm[7] = my;
        f->lm[8] = spots[mi].maxx; f->lm[9] = my;
        float ratio = (float)spots[ei].area / spots[ej].area;
        if (ratio > 1) ratio = 1 / ratio;
        f->score = 0.6f + 0.4f * ratio * (1 - fabsf(ly - ry) / (0.12f * bh));
    }
    /* left to right */
    for (i = 1; i < found; i++) {
        Face t = out[i];
        int j = i - 1;
        while (j >= 0 && out[j].box[0] > t.box[0]) { out[j + 1] = out[j]; j--; }
        out[j + 1] = t;
    }
    free(lab); free(queue); free(hole); free(hq); free(left); free(right);
    return found;
}
