/*
 * Replacement for libWarai, the laughter engine behind pellaVia.Warai, whose maker's build can't
 * be had here. It does the work that Warai's callers expect: MFCC features as MfccParam sets them,
 * MAP adaptation of the means of a diagonal Gaussian mixture UBM (ubm_param.ini) over the first
 * mapSection frames, and the decision value of a libsvm model (svm_model.ini) for their
 * supervector; above 0 is laughter.
 *
 * ubm_param.ini is plain text: "mixtures dimension", then for each mixture its weight, its
 * dimension means and its dimension variances.
 */
#include <jni.h>
#include <libsvm/svm.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define CALC_ENERGY 0x0001
#define CALC_ENERGY_RAW 0x0002
#define CALC_DELTA 0x0004
#define CALC_ACCEL 0x0008
#define RELEVANCE 8.0

typedef struct {
	int frameLen, shift, fftLen, channelNum, cepNum, deltaWin, type, sampleNum, mapSection;
	int base, dim, mixtures;
	double *cosTab, *sinTab, *mel; /* mel: channelNum x (fftLen / 2 + 1) filter weights */
	double *weight, *mean, *var;   /* the UBM */
	double *frame, *power, *feat, *delta, *accel, *sv;
	struct svm_model *model;
	struct svm_node *nodes;
} Warai;

static double melScale(double hz) { return 1127.0 * log(1.0 + hz / 700.0); }

static void release(Warai *w)
{
	if (w->model) svm_free_and_destroy_model(&w->model);
	free(w->cosTab); free(w->sinTab); free(w->mel); free(w->weight); free(w->mean); free(w->var);
	free(w->frame); free(w->power); free(w->feat); free(w->delta); free(w->accel); free(w->sv);
	free(w->nodes);
	free(w);
}

/* Reads the UBM; 0 on success, -11 when it is missing, unreadable or not of w->dim. */
static int loadUbm(Warai *w, const char *path)
{
	FILE *f = fopen(path, "r");
	int m, d, i, ok;
	if (!f) return -11;
	ok = fscanf(f, "%d %d", &m, &d) == 2 && m > 0 && d == w->dim;
	if (ok) {
		w->mixtures = m;
		w->weight = malloc(m * sizeof(double));
		w->mean = malloc(m * d * sizeof(double));
		w->var = malloc(m * d * sizeof(double));
		if (!w->weight || !w->mean || !w->var) {
			fclose(f);
			return -12;
		}
		for (i = 0; ok && i < m; i++) {
			double *mean = w->mean + i * d, *var = w->var + i * d;
			int j;
			ok = fscanf(f, "%lf", &w->weight[i]) == 1 && w->weight[i] > 0;
			for (j = 0; ok && j < d; j++) ok = fscanf(f, "%lf", &mean[j]) == 1;
			for (j = 0; ok && j < d; j++) ok = fscanf(f, "%lf", &var[j]) == 1 && var[j] > 0;
		}
	}
	fclose(f);
	return ok ? 0 : -11;
}

static int create(Warai *w, JNIEnv *env, jobject mp, const char *ubm, const char *svm)
{
	jclass c = (*env)->GetObjectClass(env, mp);
	int rate = (*env)->GetIntField(env, mp, (*env)->GetFieldID(env, c, "samplingrate", "I"));
	float section = (*env)->GetFloatField(env, mp, (*env)->GetFieldID(env, c, "section", "F"));
	float interval = (*env)->GetFloatField(env, mp, (*env)->GetFieldID(env, c, "interval", "F"));
	int bins, frames, i, k, r;
	w->channelNum = (*env)->GetIntField(env, mp, (*env)->GetFieldID(env, c, "channelNum", "I"));
	w->cepNum = (*env)->GetIntField(env, mp, (*env)->GetFieldID(env, c, "cepNum", "I"));
	w->deltaWin = (*env)->GetIntField(env, mp, (*env)->GetFieldID(env, c, "deltaWin", "I"));
	w->type = (*env)->GetIntField(env, mp, (*env)->GetFieldID(env, c, "calcDataType", "I"));
	if (rate <= 0) return -1;
	if (section <= 0) return -2;
	if (interval <= 0) return -3;
	if (w->channelNum <= 0) return -4;
	if (w->cepNum <= 0) return -5;
	if ((w->type & (CALC_ENERGY | CALC_ENERGY_RAW)) == (CALC_ENERGY | CALC_ENERGY_RAW)) return -6;
	if (w->mapSection <= 0) return -2;
	/* base: the cepstra and the log energy that the deltas are taken of */
	w->base = w->cepNum + ((w->type & (CALC_ENERGY | CALC_ENERGY_RAW)) ? 1 : 0);
	w->dim = w->cepNum + ((w->type & CALC_ENERGY) ? 1 : 0)
		+ ((w->type & CALC_DELTA) ? w->base : 0) + ((w->type & CALC_ACCEL) ? w->base : 0);
	if ((r = loadUbm(w, ubm)) != 0) return r;
	w->frameLen = (int)(section * rate + 0.5f);
	w->shift = (int)(interval * rate + 0.5f);
	for (w->fftLen = 1; w->fftLen < w->frameLen; w->fftLen *= 2);
	bins = w->fftLen / 2 + 1;
	frames = w->sampleNum >= w->frameLen ? (w->sampleNum - w->frameLen) / w->shift + 1 : 0;
	w->cosTab = malloc(w->fftLen * sizeof(double));
	w->sinTab = malloc(w->fftLen * sizeof(double));
	w->mel = calloc(w->channelNum * bins, sizeof(double));
	w->frame = malloc(w->frameLen * sizeof(double));
	w->power = malloc(bins * sizeof(double));
	w->feat = malloc((frames + 1) * w->base * sizeof(double));
	w->delta = malloc((frames + 1) * w->base * sizeof(double));
	w->accel = malloc((frames + 1) * w->base * sizeof(double));
	w->sv = malloc(w->mixtures * (w->dim + 1) * sizeof(double));
	w->nodes = malloc((w->mixtures * w->dim + 1) * sizeof(struct svm_node));
	if (!w->cosTab || !w->sinTab || !w->mel || !w->frame || !w->power || !w->feat || !w->delta
			|| !w->accel || !w->sv || !w->nodes) return -12;
	for (i = 0; i < w->fftLen; i++) {
		w->cosTab[i] = cos(2 * M_PI * i / w->fftLen);
		w->sinTab[i] = sin(2 * M_PI * i / w->fftLen);
	}
	/* triangular filters spaced evenly on the mel scale from 0 Hz to half the rate */
	for (k = 0; k < bins; k++) {
		double m = melScale((double)k * rate / w->fftLen), step = melScale(rate / 2.0) / (w->channelNum + 1);
		for (i = 0; i < w->channelNum; i++) {
			double d = 1.0 - fabs(m - (i + 1) * step) / step;
			if (d > 0) w->mel[i * bins + k] = d;
		}
	}
	w->model = svm_load_model(svm);
	return w->model ? 0 : -21;
}

JNIEXPORT jlongArray JNICALL Java_pellaVia_Warai_create(JNIEnv *env, jclass cls, jobject mp,
		jstring ubmFilePath, jint mapSection, jstring svmModelFilePath, jint sampleNum)
{
	Warai *w = calloc(1, sizeof(Warai));
	jlong results[2] = { -12, 0 };
	jlongArray array = (*env)->NewLongArray(env, 2);
	if (w) {
		const char *ubm = (*env)->GetStringUTFChars(env, ubmFilePath, NULL);
		const char *svm = (*env)->GetStringUTFChars(env, svmModelFilePath, NULL);
		w->mapSection = mapSection;
		w->sampleNum = sampleNum;
		results[0] = create(w, env, mp, ubm, svm);
		(*env)->ReleaseStringUTFChars(env, ubmFilePath, ubm);
		(*env)->ReleaseStringUTFChars(env, svmModelFilePath, svm);
		if (results[0] == 0) results[1] = (jlong)(intptr_t)w;
		else release(w);
	}
	(*env)->SetLongArrayRegion(env, array, 0, 2, results);
	return array;
}

JNIEXPORT void JNICALL Java_pellaVia_Warai_release(JNIEnv *env, jclass cls, jlong pointer)
{
	release((Warai *)(intptr_t)pointer);
}

/* out[t] = sum over i of i * (in[t + i] - in[t - i]) / (2 * sum of i * i), frames clamped at the ends */
static void regression(Warai *w, const double *in, double *out, int frames)
{
	int t, j, i;
	double norm = 0;
	for (i = 1; i <= w->deltaWin; i++) norm += 2.0 * i * i;
	for (t = 0; t < frames; t++)
		for (j = 0; j < w->base; j++) {
			double s = 0;
			for (i = 1; i <= w->deltaWin; i++) {
				int a = t + i < frames ? t + i : frames - 1, b = t - i > 0 ? t - i : 0;
				s += i * (in[a * w->base + j] - in[b * w->base + j]);
			}
			out[t * w->base + j] = s / norm;
		}
}

JNIEXPORT jdouble JNICALL Java_pellaVia_Warai_getSvm(JNIEnv *env, jclass cls, jlong pointer, jshortArray src)
{
	Warai *w = (Warai *)(intptr_t)pointer;
	int n = (*env)->GetArrayLength(env, src), bins = w->fftLen / 2 + 1, frames, t, i, j, k;
	int statics = w->cepNum + ((w->type & CALC_ENERGY) ? 1 : 0);
	double *count = w->sv + w->mixtures * w->dim, dec;
	jshort *s = (*env)->GetShortArrayElements(env, src, NULL);
	if (n > w->sampleNum) n = w->sampleNum;
	frames = n >= w->frameLen ? (n - w->frameLen) / w->shift + 1 : 0;
	for (t = 0; t < frames; t++) {
		double *f = w->feat + t * w->base, energy = 0;
		for (i = 0; i < w->frameLen; i++) {
			w->frame[i] = s[t * w->shift + i];
			energy += w->frame[i] * w->frame[i];
		}
		/* pre-emphasis and a Hamming window */
		for (i = w->frameLen - 1; i > 0; i--) w->frame[i] -= 0.97 * w->frame[i - 1];
		w->frame[0] *= 0.03;
		for (i = 0; i < w->frameLen; i++) w->frame[i] *= 0.54 - 0.46 * cos(2 * M_PI * i / (w->frameLen - 1));
		for (k = 0; k < bins; k++) {
			double re = 0, im = 0;
			for (i = 0; i < w->frameLen; i++) {
				re += w->frame[i] * w->cosTab[(k * i) % w->fftLen];
				im -= w->frame[i] * w->sinTab[(k * i) % w->fftLen];
			}
			w->power[k] = re * re + im * im;
		}
		/* log mel filter bank, then the cepstra c1..cepNum by the DCT */
		for (j = 0; j < w->channelNum; j++) {
			double e = 0;
			for (k = 0; k < bins; k++) e += w->mel[j * bins + k] * w->power[k];
			w->frame[j] = log(e > 1.0 ? e : 1.0);
		}
		for (i = 0; i < w->cepNum; i++) {
			f[i] = 0;
			for (j = 0; j < w->channelNum; j++) f[i] += w->frame[j] * cos(M_PI * (i + 1) * (j + 0.5) / w->channelNum);
			f[i] *= sqrt(2.0 / w->channelNum);
		}
		if (w->base > w->cepNum) f[w->cepNum] = log(energy > 1.0 ? energy : 1.0);
	}
	(*env)->ReleaseShortArrayElements(env, src, s, JNI_ABORT);
	regression(w, w->feat, w->delta, frames);
	regression(w, w->delta, w->accel, frames);
	/* MAP adaptation of the UBM means over the first mapSection frames */
	for (i = 0; i < w->mixtures * (w->dim + 1); i++) w->sv[i] = 0;
	for (t = 0; t < frames && t < w->mapSection; t++) {
		double x[w->dim], p[w->mixtures], max = -INFINITY, sum = 0;
		for (i = 0; i < statics; i++) x[i] = w->feat[t * w->base + i];
		if (w->type & CALC_DELTA) for (j = 0; j < w->base; j++) x[i++] = w->delta[t * w->base + j];
		if (w->type & CALC_ACCEL) for (j = 0; j < w->base; j++) x[i++] = w->accel[t * w->base + j];
		for (k = 0; k < w->mixtures; k++) {
			p[k] = log(w->weight[k]);
			for (i = 0; i < w->dim; i++) {
				double d = x[i] - w->mean[k * w->dim + i], v = w->var[k * w->dim + i];
				p[k] -= 0.5 * (log(2 * M_PI * v) + d * d / v);
			}
			if (p[k] > max) max = p[k];
		}
		for (k = 0; k < w->mixtures; k++) sum += p[k] = exp(p[k] - max);
		for (k = 0; k < w->mixtures; k++) {
			count[k] += p[k] / sum;
			for (i = 0; i < w->dim; i++) w->sv[k * w->dim + i] += p[k] / sum * x[i];
		}
	}
	for (k = 0; k < w->mixtures; k++)
		for (i = 0; i < w->dim; i++) {
			w->nodes[k * w->dim + i].index = k * w->dim + i + 1;
			w->nodes[k * w->dim + i].value = (w->sv[k * w->dim + i] + RELEVANCE * w->mean[k * w->dim + i]) / (count[k] + RELEVANCE);
		}
	w->nodes[w->mixtures * w->dim].index = -1;
	svm_predict_values(w->model, w->nodes, &dec);
	return dec;
}
