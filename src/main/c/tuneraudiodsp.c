/*
 * tuneraudiodsp: the native analysis engine of the Harmonic Tuner (JNI library of
 * de.prinelio.harmonictuner.TunerAudioDsp).
 * All times are counted in samples received, never the wall clock.
 *
 * Opcodes of the Java wrappers (the constants TunerAudioDsp.OP_*):
 *   102 clearBuffers     clears the protocol entries and the sample window
 *   103 resetTuner       clears every measurement (note, histograms, temperament, key, decay)
 *   104 resetHistograms  clears the cents and note histograms (17 18 21 36 16 19)
 *   105 resetLevels      clears the decay measurement (88 89 90 101 12:i); the next note is an onset
 *   106 reset            clears the note smoothing, the short histograms and the decay measurement
 *   107 refresh          publishes the current results to the getters (as tunerTune does)
 *   108 setProtocolOrder setValUInt(108, order): 0 by pitch, 1 in the order played
 * resetProtocol and stopProtocol are the existing commands 43 and 40.
 * 76 (key): 0..11 major keys by tonic pitch class (C = 0), 12..23 minor keys (12 + tonic), -1 none.
 * Inharmonicity c/h: d(n) = k (n^2 - 1), d(n) the cents of partial n from n times the fundamental;
 * 85[n-1] = d(n) / (n^2 - 1), 9 = the amplitude weighted fit of k (a stiff string: k = 866 B).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NP 16           /* partials */
#define HB 101          /* cents histogram bins: -50 .. +50 c */
#define HMAX 1024       /* points of a decay history */
#define MAXENT 256      /* protocol entries */
#define MAXTAB 128      /* temperament table entries */
#define RING (1 << 16)  /* sample ring (mono) */
#define MAXFFT (1 << 15)

typedef struct {
    int note; long id;
    double cents, hz, inh, stretch, pcents[NP], pstretch[NP];
} Entry;

/* everything a getter reads */
typedef struct {
    double rms, peakDb, note, cents, freq, hzOff, inh;
    double pdev[NP], pamp[NP], pinh[NP], pfreq[NP], pweight[NP];
    double hShort[HB], hLong[HB], nShort[12], nLong[12], hPc[12][HB], keyHist[12];
    double tw[12], twc[12];
    int tempIdx, tempRoot, key;
    Entry ent[MAXENT]; int nent;
    int dNote, dn; double dT[HMAX], dL[NP][HMAX], dTot[HMAX];
    long buffers, analyses; double secs;
} Out;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* settings (kept across createTuner/deleteTuner) */
static int bytesPerSample = 2, channelMode = 1, autoGain = 1, channel = 0, rate = 48000;
static double ref = 440.0, stretch = 0.0, extra = 0.0, threshold = -50.0, fLow = 25.0, fHigh = 5000.0;
static double tTune = 0.4, tHist = 0.02, tSlow = 2.0, tTemp = 5.0;
static int tempIndex = 0, tempRoot = 0, transposeLimit = 2, mode = 0, flag = 0, order = 0;
static double tempRatio = 1.0;
static double table[MAXTAB][12]; static int ntab = 0;

/* engine state */
static int created = 0, capturing = 1, published = 0;
static float ring[RING]; /* silence before the first samples */
static long long wpos = 0, sinceAnalysis = 0;
static int W = 0, N2 = 0, hop = 0, Wn = 0; /* Wn: the partials' window, 8 periods of the note */
static double *xs, *hw, *dhw, *re, *im, *mag; static double hwSum;
static int curNote = 0, candidate = -1, candidates = 0, steadyFrames = 0, lastRecorded = 0, stopped = 0; static double steadyTime = 0;
static double sCents = 0, sFreq = 0, prevRmsDb = -200;
static double accN, accCents, accHz, accInh, accStretch, accPc[NP], accPs[NP], accPw[NP];
/* frames wait one window before they count for the protocol, so that the next note's attack never does */
typedef struct { double cents, cET, hz, inh, stretch, pc[NP], ps[NP], pw[NP]; } Frame;
#define PEND 64
static Frame pend[PEND]; static int npend = 0;
static long recId = -1, nextId = 1; static long long onsetSample = 0;
static int decayOpen = 0;
static Out live = {.key = -1}, snap = {.key = -1};

static Out *out(void) { return published ? &snap : &live; }
static void publish(void) { if (published) memcpy(&snap, &live, sizeof(Out)); }

/* ---------- small helpers ---------- */
static void fft(double *r, double *i, int n, int inverse) {
    int j = 0;
    for (int k = 1; k < n; k++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (k < j) { double t = r[k]; r[k] = r[j]; r[j] = t; t = i[k]; i[k] = i[j]; i[j] = t; }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double a = (inverse ? 2 : -2) * M_PI / len, wr = cos(a), wi = sin(a);
        for (int s = 0; s < n; s += len) {
            double cr = 1, ci = 0;
            for (int k = 0; k < len / 2; k++) {
                int p = s + k, q = p + len / 2;
                double tr = r[q] * cr - i[q] * ci, ti = r[q] * ci + i[q] * cr;
                r[q] = r[p] - tr; i[q] = i[p] - ti; r[p] += tr; i[p] += ti;
                double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
            }
        }
    }
}

static double db(double a) { return a > 1e-10 ? 20 * log10(a) : -200; }
static double alpha(double dt, double tc) { return tc > 0 ? exp(-dt / tc) : 0; }

/* temperament table entry idx transposed to root, scaled by ratio (TemperamentLibrary.temperamentCentsAt) */
static void tempCents(int idx, int root, double ratio, double *c) {
    if (idx < 0 || idx >= ntab) { for (int i = 0; i < 12; i++) c[i] = 0; return; }
    double *t = table[idx], off = -t[(21 - root % 12 + 12) % 12] + t[9];
    for (int i = 0; i < 12; i++) c[i] = (t[((i - root) % 12 + 12) % 12] + off) * ratio;
}

/* cents of note n's target above the reference, with or without the temperament */
static double targetCents(int n, int withTemperament) {
    double c = (stretch / 12.0 + 100.0) * (n - 69) + extra;
    if (withTemperament) { double t[12]; tempCents(tempIndex, tempRoot, tempRatio, t); c += t[n % 12]; }
    return c;
}

static void clearHist(int shortToo, int longToo) {
    if (shortToo) { memset(live.hShort, 0, sizeof live.hShort); memset(live.nShort, 0, sizeof live.nShort); }
    if (longToo) { memset(live.hLong, 0, sizeof live.hLong); memset(live.nLong, 0, sizeof live.nLong); }
}
static void clearTemperament(void) {
    memset(live.hPc, 0, sizeof live.hPc); memset(live.tw, 0, sizeof live.tw); memset(live.twc, 0, sizeof live.twc);
    live.tempIdx = 0; live.tempRoot = 0;
}
static void clearDecay(void) { live.dn = 0; live.dNote = 0; decayOpen = 0; prevRmsDb = -200; }
static void clearNote(void) {
    live.note = live.cents = live.freq = live.hzOff = live.inh = 0;
    memset(live.pdev, 0, sizeof live.pdev); memset(live.pamp, 0, sizeof live.pamp);
    memset(live.pinh, 0, sizeof live.pinh); memset(live.pfreq, 0, sizeof live.pfreq);
    memset(live.pweight, 0, sizeof live.pweight);
    curNote = 0; steadyFrames = 0; steadyTime = 0; recId = -1; npend = 0; accN = 0;
}
static void clearProtocol(void) { live.nent = 0; lastRecorded = 0; recId = -1; }

/* ---------- analysis ---------- */
static void setupWindow(void) {
    int w = (int)(8.0 * rate / (fLow > 5 ? fLow : 5));
    if (w < rate / 10) w = rate / 10;
    if (w > MAXFFT / 2) w = MAXFFT / 2;
    if (w > RING / 2) w = RING / 2;
    int n = 1; while (n < 2 * w) n <<= 1;
    free(xs); free(hw); free(dhw); free(re); free(im); free(mag);
    W = w; N2 = n; hop = rate / 40; if (hop < 1) hop = 1;
    xs = calloc(W, sizeof(double)); hw = calloc(W, sizeof(double)); dhw = calloc(W, sizeof(double));
    re = calloc(N2, sizeof(double)); im = calloc(N2, sizeof(double));
    mag = calloc(N2 / 2 + 1, sizeof(double));
    Wn = 0;
}

/* coarse f0: McLeod's normalised square difference over the window (autocorrelation by FFT) */
static double coarsePitch(void) {
    /* over the last 4 periods of the lowest f0 (at least 0.1 s) */
    int wc = (int)(4.0 * rate / fLow), nc = 1;
    if (wc < rate / 10) wc = rate / 10;
    if (wc > W) wc = W;
    while (nc < 2 * wc) nc <<= 1;
    const double *x = xs + W - wc;
    for (int j = 0; j < nc; j++) { re[j] = j < wc ? x[j] : 0; im[j] = 0; }
    fft(re, im, nc, 0);
    for (int j = 0; j < nc; j++) { re[j] = re[j] * re[j] + im[j] * im[j]; im[j] = 0; }
    fft(re, im, nc, 1);
    int tmin = (int)(rate / fHigh), tmax = (int)(rate / fLow) + 2;
    if (tmin < 2) tmin = 2;
    if (tmax > wc / 2) tmax = wc / 2;
    double m = 0; for (int j = 0; j < wc; j++) m += 2 * x[j] * x[j];
    static double nsdf[MAXFFT / 2];
    for (int t = 0; t <= tmax + 1; t++) {
        nsdf[t] = m > 0 ? 2 * re[t] / nc / m : 0;
        m -= x[t] * x[t] + x[wc - 1 - t] * x[wc - 1 - t];
    }
    /* key maxima between a positive and a negative zero crossing, after the first negative one */
    int t = 1; while (t < tmax && nsdf[t] > 0) t++;
    int nk = 0; double pos[256], val[256], best = 0;
    while (t < tmax && nk < 256) {
        while (t < tmax && nsdf[t] <= 0) t++;
        int km = -1;
        while (t < tmax && nsdf[t] > 0) { if (km < 0 || nsdf[t] > nsdf[km]) km = t; t++; }
        if (km >= tmin && km > 0 && nsdf[km] >= nsdf[km + 1]) { /* a true maximum, not a region cut off at tmax */
            double a = nsdf[km - 1], b = nsdf[km], c = nsdf[km + 1], d = a - 2 * b + c, o = d < 0 ? 0.5 * (a - c) / d : 0;
            pos[nk] = km + o; val[nk] = b - 0.25 * (a - c) * o;
            if (val[nk] > best) best = val[nk];
            nk++;
        }
    }
    if (best < 0.5) return 0;
    for (int k = 0; k < nk; k++) if (val[k] >= 0.9 * best) return rate / pos[k];
    return 0;
}

/* windowed DTFT of the last Wn samples at f with the Hann window and its derivative */
static void dtft(double f, double *hr, double *hi, double *dr, double *di) {
    double w = 2 * M_PI * f / rate, cr = 1, ci = 0, wr = cos(w), wi = -sin(w);
    double a = 0, b = 0, c = 0, d = 0;
    const double *xn = xs + W - Wn;
    for (int j = 0; j < Wn; j++) {
        double x = xn[j];
        a += x * hw[j] * cr; b += x * hw[j] * ci; c += x * dhw[j] * cr; d += x * dhw[j] * ci;
        double t = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = t;
    }
    *hr = a; *hi = b; *dr = c; *di = d;
}

/* measures the partials of the tone near f0; returns the fundamental (0: none) */
static double measurePartials(double f0, double *pf, double *pa) {
    /* the last 8 periods (at least 0.1 s) under a Hann window, zero padded twice for the peak search */
    int wn = (int)(8.0 * rate / f0), nn = 1;
    if (wn < rate / 10) wn = rate / 10;
    if (wn > W) wn = W;
    if (wn != Wn) {
        Wn = wn; hwSum = 0;
        for (int j = 0; j < Wn; j++) {
            hw[j] = 0.5 - 0.5 * cos(2 * M_PI * j / Wn);
            dhw[j] = M_PI / Wn * sin(2 * M_PI * j / Wn);
            hwSum += hw[j];
        }
    }
    while (nn < 2 * Wn) nn <<= 1;
    for (int j = 0; j < nn; j++) { re[j] = j < Wn ? xs[W - Wn + j] * hw[j] : 0; im[j] = 0; }
    fft(re, im, nn, 0);
    for (int j = 0; j < nn / 2; j++) mag[j] = sqrt(re[j] * re[j] + im[j] * im[j]);
    double bin = (double)rate / nn, f1 = 0, k = 0, sw = 0, swd = 0, amax = 0;
    for (int n = 1; n <= NP; n++) {
        pf[n - 1] = pa[n - 1] = 0;
        double base = f1 > 0 ? f1 : f0;
        double fp = n * base * pow(2, k * (n * n - 1) / 1200.0);
        if (fp > 0.45 * rate) break;
        int lo = (int)((fp - 0.3 * f0) / bin), hi = (int)((fp + 0.3 * f0) / bin) + 1, km = -1;
        if (lo < 1) lo = 1;
        if (hi > nn / 2 - 2) hi = nn / 2 - 2;
        for (int j = lo; j <= hi; j++) if (km < 0 || mag[j] > mag[km]) km = j;
        if (km <= lo || km >= hi || mag[km] <= 0) continue;
        double a = log(mag[km - 1] + 1e-30), b = log(mag[km] + 1e-30), c = log(mag[km + 1] + 1e-30), q = a - 2 * b + c;
        double f = (km + (q < 0 ? 0.5 * (a - c) / q : 0)) * bin, hr = 0, hi2 = 0, dr, di;
        for (int it = 0; it < 2; it++) { /* frequency reassignment: f - Im(Xdh / Xh) */
            dtft(f, &hr, &hi2, &dr, &di);
            double mag2 = hr * hr + hi2 * hi2;
            if (mag2 <= 0) break;
            f -= (di * hr - dr * hi2) / mag2 * rate / (2 * M_PI);
        }
        if (fabs(f - fp) > 0.35 * f0) continue;
        pf[n - 1] = f; pa[n - 1] = 2 * sqrt(hr * hr + hi2 * hi2) / hwSum;
        if (pa[n - 1] > amax) amax = pa[n - 1];
        if (n == 1) f1 = f;
        else if (f1 > 0) {
            double d = 1200 * log2(f / (n * f1)), q = n * n - 1;
            sw += pa[n - 1] * q * q; swd += pa[n - 1] * q * d; k = swd / sw;
        }
    }
    for (int n = 0; n < NP; n++) if (pa[n] < amax * 1e-3) pa[n] = pf[n] = 0;
    if (pa[0] > 0) return pf[0];
    for (int n = 1; n < NP; n++) if (pa[n] > 0) return pf[n] / (n + 1);
    return 0;
}

static void addHist(double *h, int bins, int idx, double a) {
    for (int i = 0; i < bins; i++) h[i] *= a;
    if (idx >= 0 && idx < bins) h[idx] += 1 - a;
}

static void recordProtocol(void) {
    Entry *e = 0;
    for (int i = 0; i < live.nent; i++) if (live.ent[i].id == recId) e = &live.ent[i];
    if (!e) {
        if (recId >= 0) return; /* removed while sounding */
        if (order == 0) for (int i = 0; i < live.nent; i++) if (live.ent[i].note == curNote) {
            memmove(&live.ent[i], &live.ent[i + 1], (live.nent - i - 1) * sizeof(Entry)); live.nent--; break;
        }
        if (live.nent == MAXENT) { memmove(&live.ent[0], &live.ent[1], (MAXENT - 1) * sizeof(Entry)); live.nent--; }
        e = &live.ent[live.nent++];
        e->id = recId = nextId++; e->note = curNote; lastRecorded = curNote;
    }
    e->cents = accCents; e->hz = accHz; e->inh = accInh; e->stretch = accStretch;
    for (int n = 0; n < NP; n++) {
        e->pcents[n] = accPw[n] > 0 ? accPc[n] / accPw[n] : 0;
        e->pstretch[n] = accPw[n] > 0 ? accPs[n] / accPw[n] : 0;
    }
}

static void decayStep(double level) {
    if (!decayOpen || live.dn >= HMAX) return;
    int i = live.dn++;
    live.dT[i] = (double)(wpos - onsetSample) / rate;
    live.dTot[i] = db(level);
    for (int n = 0; n < NP; n++) live.dL[n][i] = db(live.pamp[n]);
}

static void estimateTemperament(void) {
    double wmax = 0; int used = 0;
    for (int p = 0; p < 12; p++) if (live.tw[p] > wmax) wmax = live.tw[p];
    for (int p = 0; p < 12; p++) if (live.tw[p] > wmax * 1e-4) used++;
    if (used < 2) return;
    double bestErr = 1e300; int bi = 0, br = 0;
    for (int idx = 0; idx < ntab; idx++)
        for (int s = 0; s <= 2 * transposeLimit && s < 12; s++) {
            int fifths = (s + 1) / 2 * (s % 2 ? 1 : -1), root = ((7 * fifths) % 12 + 12) % 12;
            double c[12], sw = 0, sd = 0, err = 0;
            tempCents(idx, root, 1.0, c);
            for (int p = 0; p < 12; p++) if (live.tw[p] > wmax * 1e-4) {
                sw += live.tw[p]; sd += live.tw[p] * (live.twc[p] / live.tw[p] - c[p]);
            }
            for (int p = 0; p < 12; p++) if (live.tw[p] > wmax * 1e-4) {
                double d = live.twc[p] / live.tw[p] - c[p] - sd / sw; err += live.tw[p] * d * d;
            }
            if (err < bestErr - 1e-9) { bestErr = err; bi = idx; br = root; }
        }
    live.tempIdx = bi; live.tempRoot = br;
}

static void estimateKey(void) {
    static const double maj[12] = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    static const double min[12] = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};
    double s = 0, mh = 0; for (int p = 0; p < 12; p++) { s += live.keyHist[p]; mh += live.keyHist[p] / 12; }
    if (s <= 0) { live.key = -1; return; }
    double best = -2; int bk = -1;
    for (int k = 0; k < 24; k++) {
        const double *pr = k < 12 ? maj : min; double mp = 0, sxy = 0, sxx = 0, syy = 0;
        for (int p = 0; p < 12; p++) mp += pr[p] / 12;
        for (int p = 0; p < 12; p++) {
            double x = live.keyHist[(p + k) % 12] - mh, y = pr[p] - mp;
            sxy += x * y; sxx += x * x; syy += y * y;
        }
        double r = sxx > 0 ? sxy / sqrt(sxx * syy) : -1;
        if (r > best) { best = r; bk = k; }
    }
    live.key = bk;
}

static void analyse(void) {
    long long start = wpos - W;
    double mean = 0, ss = 0, pk = 0, dt = (double)hop / rate;
    for (int j = 0; j < W; j++) { xs[j] = ring[(start + j) & (RING - 1)]; mean += xs[j]; }
    mean /= W;
    int lv = rate / 10 < W ? rate / 10 : W; /* the level of the last 0.1 s */
    for (int j = 0; j < W; j++) {
        xs[j] -= mean;
        if (j >= W - lv) { ss += xs[j] * xs[j]; if (fabs(xs[j]) > pk) pk = fabs(xs[j]); }
    }
    live.rms = sqrt(ss / lv); live.peakDb = db(pk); live.analyses++;
    double rmsDb = db(live.rms), pf[NP], pa[NP], f1 = 0;
    if (rmsDb >= threshold) {
        double f0 = coarsePitch();
        if (f0 > 0) f1 = measurePartials(f0, pf, pa);
        if (f1 < fLow || f1 > fHigh) f1 = 0;
    }
    /* nearest note under reference, stretch and temperament */
    double c0 = f1 > 0 ? 1200 * log2(f1 / ref) : 0;
    int n = (int)floor(69 + c0 / 100 + 0.5), bn = n; double bc = 1e9;
    for (int m = n - 1; m <= n + 1; m++) { double c = c0 - targetCents(m, 1); if (fabs(c) < fabs(bc)) { bc = c; bn = m; } }
    if (f1 <= 0 || bn < 0 || bn > 127) bn = 0;
    /* a new note counts from its second frame, silence from the third: single odd frames are skipped */
    if (bn != curNote && curNote > 0) {
        if (bn == candidate) candidates++; else { candidate = bn; candidates = 1; }
        if (candidates < (bn ? 2 : 3)) return;
    }
    candidate = -1;
    if (bn == 0) {
        clearNote(); lastRecorded = 0; prevRmsDb = -200; decayOpen = 0;
        return;
    }
    double cET = c0 - targetCents(bn, 0);
    int newNote = bn != curNote;
    if (newNote) { curNote = bn; recId = -1; }
    if (newNote || fabs(bc - sCents) > 20) { steadyFrames = 0; steadyTime = 0; accN = 0; npend = 0; } /* a new note or a jump */
    else { steadyFrames++; steadyTime += dt; }
    if ((double)steadyFrames * hop < Wn) { sCents = bc; sFreq = f1; } /* the window still holds the attack */
    else { double a = alpha(dt, tTune); sCents = a * sCents + (1 - a) * bc; sFreq = a * sFreq + (1 - a) * f1; }
    /* partials */
    double sw = 0, swd = 0, amax = 0, st = 0, stw = 0;
    for (int i = 0; i < NP; i++) if (pa[i] > amax) amax = pa[i];
    for (int i = 0; i < NP; i++) {
        live.pfreq[i] = pf[i]; live.pamp[i] = pa[i]; live.pweight[i] = amax > 0 ? pa[i] / amax : 0;
        live.pdev[i] = i == 0 && pa[0] > 0 ? 1e-300 : 0; live.pinh[i] = 0; /* a fundamental: 0 c, yet 0 reads "no partial" */
        if (i > 0 && pa[i] > 0 && pa[0] > 0) {
            double d = 1200 * log2(pf[i] / ((i + 1) * f1)), q = (i + 1) * (i + 1) - 1;
            live.pdev[i] = d; live.pinh[i] = d / q; sw += pa[i] * q * q; swd += pa[i] * q * d;
            st += pa[i] * d / log2(i + 1); stw += pa[i];
        }
    }
    double inh = sw > 0 ? swd / sw : 0, stretchNow = stw > 0 ? st / stw : 0;
    live.note = bn; live.cents = sCents; live.freq = sFreq; live.inh = inh;
    live.hzOff = sFreq - ref * pow(2, targetCents(bn, 1) / 1200);
    /* onset: a new note, a note after silence, or a jump of the level */
    if (newNote || prevRmsDb <= -199 || rmsDb > prevRmsDb + 6) {
        decayOpen = 1; live.dn = 0; live.dNote = bn; onsetSample = wpos;
    }
    prevRmsDb = rmsDb;
    if (decayOpen && bn == live.dNote) decayStep(live.rms); else decayOpen = 0;
    if ((double)steadyFrames * hop < Wn) return; /* skip the attack */
    /* histograms from frames one window old (never the next note's attack, never a note's end) */
    int pc = bn % 12;
    double as = alpha(dt, tHist), al = alpha(dt, tSlow), at = alpha(dt, tTemp);
    /* protocol: a note steady for the tuning time constant */
    Frame *fr = &pend[npend++];
    fr->cents = bc; fr->cET = cET; fr->hz = f1; fr->inh = inh; fr->stretch = stretchNow;
    for (int i = 0; i < NP; i++) {
        fr->pw[i] = pa[i]; fr->pc[i] = bc + live.pdev[i]; fr->ps[i] = i ? live.pdev[i] / log2(i + 1) : 0;
    }
    if (npend * hop > Wn || npend == PEND) {
        Frame *o = &pend[0];
        double a = accN++ == 0 ? 0 : alpha(dt, tTune); /* averages over the tuning time constant */
        accCents = a * accCents + (1 - a) * o->cents; accHz = a * accHz + (1 - a) * o->hz;
        accInh = a * accInh + (1 - a) * o->inh; accStretch = a * accStretch + (1 - a) * o->stretch;
        for (int i = 0; i < NP; i++) {
            accPc[i] = a * accPc[i] + (1 - a) * o->pw[i] * o->pc[i];
            accPs[i] = a * accPs[i] + (1 - a) * o->pw[i] * o->ps[i];
            accPw[i] = a * accPw[i] + (1 - a) * o->pw[i];
        }
        int binET = (int)floor(o->cET + 50.5);
        addHist(live.hShort, HB, (int)floor(o->cents + 50.5), as); addHist(live.nShort, 12, pc, as);
        addHist(live.hLong, HB, (int)floor(o->cents + 50.5), al); addHist(live.nLong, 12, pc, al);
        for (int p = 0; p < 12; p++) addHist(live.hPc[p], HB, p == pc ? binET : -1, at);
        for (int p = 0; p < 12; p++) { live.tw[p] *= at; live.twc[p] *= at; }
        live.tw[pc] += 1 - at; live.twc[pc] += (1 - at) * o->cET;
        addHist(live.keyHist, 12, pc, at);
        estimateTemperament(); estimateKey();
        memmove(&pend[0], &pend[1], --npend * sizeof(Frame));
    }
    if (!stopped && accN > 0 && steadyTime >= tTune && (recId >= 0 || bn != lastRecorded)) recordProtocol();
}

static void feed(const jbyte *b, int len) {
    int ch = channelMode == 1 ? 1 : 2, bps = bytesPerSample == 1 ? 1 : 2, frame = ch * bps;
    int c = channel > 0 && ch == 2 ? 1 : 0;
    for (int i = 0; i + frame <= len; i += frame) {
        const unsigned char *p = (const unsigned char *)b + i + c * bps;
        double v = bps == 2 ? (short)(p[0] | (p[1] << 8)) / 32768.0 : ((int)p[0] - 128) / 128.0;
        ring[wpos & (RING - 1)] = (float)v; wpos++; sinceAnalysis++;
        if (sinceAnalysis >= hop) { sinceAnalysis = 0; analyse(); }
    }
    live.secs = (double)wpos / rate;
}

/* ---------- outputs ---------- */
static int ordered(int *idx) {
    Out *o = out();
    for (int i = 0; i < o->nent; i++) idx[i] = i;
    if (order == 0)
        for (int i = 1; i < o->nent; i++)
            for (int j = i; j > 0 && o->ent[idx[j]].note < o->ent[idx[j - 1]].note; j--) { int t = idx[j]; idx[j] = idx[j - 1]; idx[j - 1] = t; }
    return o->nent;
}

static double peakOf(const double *h) {
    int m = 0; for (int i = 1; i < HB; i++) if (h[i] > h[m]) m = i;
    if (h[m] <= 0) return 0;
    double p = m;
    if (m > 0 && m < HB - 1) { double a = h[m - 1], b = h[m], c = h[m + 1], d = a - 2 * b + c; if (d < 0) p += 0.5 * (a - c) / d; }
    return p - 50;
}

static double slope(const double *t, const double *y, int from, int to) {
    double n = 0, st = 0, sy = 0, stt = 0, sty = 0;
    for (int i = from; i < to; i++) if (y[i] > -150) { n++; st += t[i]; sy += y[i]; stt += t[i] * t[i]; sty += t[i] * y[i]; }
    double d = n * stt - st * st;
    return n >= 5 && d > 0 ? (n * sty - st * sy) / d : -200;
}
static int decayFrom(Out *o) { int m = 0; for (int i = 1; i < o->dn; i++) if (o->dTot[i] > o->dTot[m]) m = i; return m; }
static int decayValid(Out *o) { return o->dn >= 5 && o->dT[o->dn - 1] - o->dT[decayFrom(o)] >= 0.1; }

static int fillArray(int op, int idx, double *v) {
    Out *o = out(); int k[MAXENT], n = 0;
    switch (op) {
    case 11: memcpy(v, o->pdev, sizeof o->pdev); return NP;
    case 12:
        if (idx < 0) { memcpy(v, o->pamp, sizeof o->pamp); return NP; }
        if (idx >= NP) return 0;
        memcpy(v, o->dL[idx], o->dn * sizeof(double)); return o->dn;
    case 85: memcpy(v, o->pinh, sizeof o->pinh); return NP;
    case 67: memcpy(v, o->pweight, sizeof o->pweight); return NP;
    case 73: memcpy(v, o->pfreq, sizeof o->pfreq); return NP;
    case 17: case 18: {
        const double *h = op == 17 ? o->hShort : o->hLong; double m = 0;
        for (int i = 0; i < HB; i++) if (h[i] > m) m = h[i];
        for (int i = 0; i < HB; i++) v[i] = m > 0 ? h[i] / m : 0;
        return HB;
    }
    case 21: case 36: {
        if (op == 36 && idx >= 0) {
            if (idx >= 12) return 0;
            double m = 0; for (int i = 0; i < HB; i++) if (o->hPc[idx][i] > m) m = o->hPc[idx][i];
            for (int i = 0; i < HB; i++) v[i] = m > 0 ? o->hPc[idx][i] / m : 0;
            return HB;
        }
        const double *h = op == 21 ? o->nShort : o->nLong; double m = 0;
        for (int i = 0; i < 12; i++) if (h[i] > m) m = h[i];
        for (int i = 0; i < 12; i++) v[i] = m > 0 ? h[i] / m : 0;
        return 12;
    }
    case 47: case 72: {
        double m = 0; for (int p = 0; p < 12; p++) if (o->tw[p] > m) m = o->tw[p];
        for (int p = 0; p < 12; p++) {
            int ok = m > 0 && o->tw[p] > m * 1e-4;
            v[p] = op == 47 ? (ok ? o->twc[p] / o->tw[p] : 0) : (ok ? o->tw[p] / m : 0);
        }
        return 12;
    }
    case 81: tempCents(idx >= 0 ? idx : o->tempIdx, idx >= 0 ? 0 : o->tempRoot, 1.0, v); return idx >= ntab ? 0 : 12;
    case 88: case 89:
        if (!decayValid(o)) { for (int i = 0; i < NP; i++) v[i] = -200; return NP; }
        for (int i = 0; i < NP; i++) v[i] = op == 88 ? o->dL[i][o->dn - 1] : slope(o->dT, o->dL[i], decayFrom(o), o->dn);
        return NP;
    case 90: memcpy(v, o->dT, o->dn * sizeof(double)); return o->dn;
    case 31: case 30: case 100: case 68: case 92:
        n = ordered(k);
        for (int i = 0; i < n; i++) {
            Entry *e = &o->ent[k[i]];
            int p = idx >= 0 && idx < NP ? idx : -1;
            v[i] = op == 31 ? e->note : op == 100 ? e->hz : op == 68 ? e->inh
                 : op == 30 ? (p >= 0 ? e->pcents[p] : e->cents) : (p >= 0 ? e->pstretch[p] : e->stretch);
        }
        return n;
    case 84:
        v[0] = rate; v[1] = channelMode == 1 ? 1 : 2; v[2] = bytesPerSample; v[3] = channel;
        v[4] = o->buffers; v[5] = o->secs; v[6] = o->analyses; v[7] = db(o->rms);
        return 8;
    }
    return 0;
}

static double value(int op, int idx) {
    Out *o = out();
    switch (op) {
    case 70: return o->rms;
    case 93: return o->peakDb;
    case 4: return o->note;
    case 8: return o->cents;
    case 9: return o->inh;
    case 3: return o->hzOff;
    case 5: return idx <= 0 ? o->freq : 0;
    case 16: return peakOf(o->hShort);
    case 19: return peakOf(o->hLong);
    case 79: return db(o->rms);
    case 32: {
        int k[MAXENT], n = ordered(k); double s = 0, x = 0, y = 0, xx = 0, xy = 0;
        for (int i = 0; i < n; i++) { double a = (o->ent[k[i]].note - 69) / 12.0, b = o->ent[k[i]].cents; s++; x += a; y += b; xx += a * a; xy += a * b; }
        double d = s * xx - x * x;
        return d > 1e-9 ? (s * xy - x * y) / d : 0;
    }
    case 89: { if (!decayValid(o)) return -200; return slope(o->dT, o->dTot, decayFrom(o), o->dn); }
    case 101: return o->dn > 0 ? o->dNote : 0;
    }
    return 0;
}

static int command(int op, int arg) {
    switch (op) {
    case 25: case 27: clearProtocol(); stopped = 0; break;
    case 28: { /* arg < 0: the last recorded entry, else entry arg in the order shown */
        int k[MAXENT], n = ordered(k); long id = -1;
        if (arg < 0) { for (int j = 0; j < live.nent; j++) if (live.ent[j].id > id) id = live.ent[j].id; }
        else if (arg < n) id = out()->ent[k[arg]].id;
        for (int i = 0; i < live.nent; i++) if (live.ent[i].id == id) {
            memmove(&live.ent[i], &live.ent[i + 1], (live.nent - i - 1) * sizeof(Entry)); live.nent--; break;
        }
        break;
    }
    case 40: stopped = 1; break;
    case 43: clearProtocol(); stopped = 0; break;
    case 39: clearTemperament(); break;
    case 80: clearTemperament(); memset(live.keyHist, 0, sizeof live.keyHist); live.key = -1; break;
    case 45: clearHist(0, 1); break;
    case 42: capturing = 1; break;
    case 26: capturing = 0; break;
    case 104: clearHist(1, 1); break;
    case 105: clearDecay(); break;
    case 108: order = arg > 0 ? 1 : 0; break;
    case 102: clearProtocol(); memset(ring, 0, sizeof ring); clearNote(); break;
    case 103: clearNote(); clearHist(1, 1); clearTemperament(); clearDecay(); memset(live.keyHist, 0, sizeof live.keyHist); live.key = -1; break;
    case 106: clearNote(); clearHist(1, 0); clearDecay(); break;
    case 107: break;
    default: return 0;
    }
    publish();
    return 1;
}

/* ---------- JNI ---------- */
#define FN(name) JNICALL Java_de_prinelio_harmonictuner_TunerAudioDsp_##name

JNIEXPORT jboolean FN(setValUInt)(JNIEnv *env, jclass c, jint op, jint v) {
    int ok = 1;
    pthread_mutex_lock(&lock);
    switch (op) {
    case 95: bytesPerSample = v; break;
    case 96: channelMode = v; break;
    case 97: autoGain = v; break;
    case 98: if (v > 0 && v != rate) { rate = v; if (created) setupWindow(); } break;
    case 99: channel = v; break;
    case 83: if (v == 0) ntab = 0; break;
    case 82: transposeLimit = v < 0 ? 0 : v > 6 ? 6 : v; break;
    case 29: mode = v; break;
    case 86: flag = v; break;
    default: ok = command(op, op == 28 || op == 108 ? v : -1);
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(setValDouble)(JNIEnv *env, jclass c, jint op, jdouble v) {
    int ok = 1;
    pthread_mutex_lock(&lock);
    switch (op) {
    case 13: ref = v; break;
    case 14: threshold = v; break;
    case 69: extra = v; break;
    case 33: tTune = v; break;
    case 34: tHist = v; break;
    case 35: tSlow = v; break;
    case 41: tTemp = v; break;
    default: ok = 0;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(setValDouble2)(JNIEnv *env, jclass c, jint op, jdouble v, jdouble v2) {
    int ok = 1;
    pthread_mutex_lock(&lock);
    if (op == 13) { if (v > 0) ref = v; stretch = v2; }
    else if (op == 23 && v > 0 && v2 > v) { fLow = v; fHigh = v2; if (created) setupWindow(); }
    else ok = 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(setValDouble3)(JNIEnv *env, jclass c, jint op, jdouble v, jdouble v2, jdouble v3) {
    if (op != 74) return 0;
    pthread_mutex_lock(&lock);
    tempIndex = (int)v; tempRatio = v2; tempRoot = ((int)v3 % 12 + 12) % 12;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jdouble FN(getValDouble)(JNIEnv *env, jclass c, jint op) {
    pthread_mutex_lock(&lock); double v = value(op, -1); pthread_mutex_unlock(&lock); return v;
}

JNIEXPORT jdouble FN(getValDoubleIdx)(JNIEnv *env, jclass c, jint op, jint idx) {
    pthread_mutex_lock(&lock); double v = value(op, idx); pthread_mutex_unlock(&lock); return v;
}

JNIEXPORT jint FN(getValUInt)(JNIEnv *env, jclass c, jint op) {
    pthread_mutex_lock(&lock);
    Out *o = out(); int v = 0;
    switch (op) {
    case 24: v = (int)o->buffers; break;
    case 75: v = o->tempIdx; break;
    case 77: v = o->tempRoot; break;
    case 76: v = o->key; break;
    case 83: v = ntab; break;
    case 82: v = transposeLimit; break;
    case 108: v = order; break;
    }
    pthread_mutex_unlock(&lock);
    return v;
}

static jdoubleArray array(JNIEnv *env, int op, int idx) {
    static double v[HMAX > MAXENT ? HMAX : MAXENT];
    pthread_mutex_lock(&lock); int n = fillArray(op, idx, v);
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a && n > 0) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    pthread_mutex_unlock(&lock);
    return a;
}

JNIEXPORT jdoubleArray FN(getArrayDouble)(JNIEnv *env, jclass c, jint op) { return array(env, op, -1); }
JNIEXPORT jdoubleArray FN(getArrayDoubleIdx)(JNIEnv *env, jclass c, jint op, jint idx) { return array(env, op, idx); }

JNIEXPORT jdouble FN(tunerTune)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    published = 1; memcpy(&snap, &live, sizeof(Out));
    double f = live.freq;
    pthread_mutex_unlock(&lock);
    return f;
}

JNIEXPORT jboolean FN(triggerCommand)(JNIEnv *env, jclass c, jint op) {
    pthread_mutex_lock(&lock); int ok = command(op, -1); pthread_mutex_unlock(&lock); return ok;
}

JNIEXPORT jboolean FN(tunerIsReady)(JNIEnv *env, jclass c) { return created; }

JNIEXPORT jboolean FN(createTuner)(JNIEnv *env, jclass c, jint sampleRate) {
    pthread_mutex_lock(&lock);
    if (sampleRate > 0) rate = sampleRate;
    memset(&live, 0, sizeof live); memset(&snap, 0, sizeof snap); live.key = snap.key = -1;
    clearNote(); clearDecay(); clearProtocol();
    memset(ring, 0, sizeof ring); wpos = 0; sinceAnalysis = 0; published = 0; stopped = 0; capturing = 1;
    setupWindow(); created = 1;
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void FN(deleteTuner)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock); created = 0; pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean FN(setArrayDouble)(JNIEnv *env, jclass c, jint op, jdoubleArray a) {
    if (op != 83 || !a || (*env)->GetArrayLength(env, a) < 12) return 0;
    double t[12]; (*env)->GetDoubleArrayRegion(env, a, 0, 12, t);
    pthread_mutex_lock(&lock);
    int ok = ntab < MAXTAB; if (ok) memcpy(table[ntab++], t, sizeof t);
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean FN(setArrayByte)(JNIEnv *env, jclass c, jint op, jbyteArray a) {
    if (op != 94 || !a) return 0;
    int len = (*env)->GetArrayLength(env, a);
    jbyte *b = malloc(len > 0 ? len : 1);
    if (!b) return 0;
    (*env)->GetByteArrayRegion(env, a, 0, len, b);
    pthread_mutex_lock(&lock);
    int ok = created && capturing;
    if (ok) { feed(b, len); live.buffers++; }
    pthread_mutex_unlock(&lock);
    free(b);
    return ok;
}
