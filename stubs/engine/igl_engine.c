/*
 * Stand-in for the game's native IGL engine (libknights.so), which is not part of this project.
 * It implements every native method that iglHelper, iglRenderer and iglIAPManager declare and
 * only records each call: one line with the method's name and its arguments, appended to the
 * file named by IGL_ENGINE_LOG, or written to standard error when that is unset.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *text; size_t len, cap; } line_t;

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

static void put(line_t *l, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (l->len + n + 1 > l->cap) {
		l->cap = (l->len + n + 1) * 2;
		l->text = realloc(l->text, l->cap);
	}
	va_start(ap, fmt);
	vsnprintf(l->text + l->len, n + 1, fmt, ap);
	va_end(ap);
	l->len += n;
}

static line_t begin(const char *name)
{
	line_t l = { NULL, 0, 0 };
	put(&l, "%s", name);
	return l;
}

static void str(JNIEnv *env, line_t *l, jstring s)
{
	if (s == NULL) {
		put(l, " null");
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	put(l, " \"%s\"", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void strs(JNIEnv *env, line_t *l, jobjectArray a)
{
	jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
	put(l, " [");
	for (jsize i = 0; i < n; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
		str(env, l, s);
		(*env)->DeleteLocalRef(env, s);
	}
	put(l, " ]");
}

/* Writes a primitive array's elements, each with fmt. */
#define ARRAY_WRITER(name, jarr, jelem, Type, fmt, cast) \
	static void name(JNIEnv *env, line_t *l, jarr a) \
	{ \
		jsize n = a ? (*env)->GetArrayLength(env, a) : 0; \
		jelem *v = a ? (*env)->Get##Type##ArrayElements(env, a, NULL) : NULL; \
		put(l, " ["); \
		for (jsize i = 0; i < n; i++) \
			put(l, fmt, (cast)v[i]); \
		put(l, " ]"); \
		if (v) \
			(*env)->Release##Type##ArrayElements(env, a, v, JNI_ABORT); \
	}

ARRAY_WRITER(ints, jintArray, jint, Int, " %d", int)
ARRAY_WRITER(floats, jfloatArray, jfloat, Float, " %g", double)
ARRAY_WRITER(bytes, jbyteArray, jbyte, Byte, " %d", int)

static void end(line_t *l)
{
	put(l, "\n");
	pthread_mutex_lock(&s_lock);
	const char *path = getenv("IGL_ENGINE_LOG");
	FILE *f = path && *path ? fopen(path, "a") : NULL;
	fputs(l->text, f ? f : stderr);
	if (f)
		fclose(f);
	else
		fflush(stderr);
	pthread_mutex_unlock(&s_lock);
	free(l->text);
}

#define HELPER(m) Java_com_evrevel_igl_iglHelper_##m
#define RENDERER(m) Java_com_evrevel_igl_iglRenderer_##m
#define IAP(m) Java_com_evrevel_igl_iglIAPManager_##m

/* A method whose only argument is one string. */
#define STRING_CALL(fn, name) \
	JNIEXPORT void JNICALL fn(JNIEnv *env, jclass c, jstring s) \
	{ line_t l = begin(name); str(env, &l, s); end(&l); }

/* A method with no arguments. */
#define PLAIN_CALL(fn, name) \
	JNIEXPORT void JNICALL fn(JNIEnv *env, jclass c) \
	{ line_t l = begin(name); end(&l); }

/* A touch of one pointer. */
#define TOUCH_CALL(fn, name) \
	JNIEXPORT void JNICALL fn(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) \
	{ line_t l = begin(name); put(&l, " %d %g %g", (int)id, (double)x, (double)y); end(&l); }

/* A touch of every pointer. */
#define TOUCHES_CALL(fn, name) \
	JNIEXPORT void JNICALL fn(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) \
	{ line_t l = begin(name); ints(env, &l, ids); floats(env, &l, xs); floats(env, &l, ys); end(&l); }

STRING_CALL(HELPER(nativeSetApkPath), "nativeSetApkPath")
STRING_CALL(HELPER(nativeSetInternalAssetPath), "nativeSetInternalAssetPath")
STRING_CALL(HELPER(nativeSetInternalDocPath), "nativeSetInternalDocPath")
STRING_CALL(HELPER(nativeSetInternalLibPath), "nativeSetInternalLibPath")
STRING_CALL(HELPER(nativeSetInternalCachePath), "nativeSetInternalCachePath")

JNIEXPORT void JNICALL HELPER(nativeSetEditTextDialogResult)(JNIEnv *env, jclass c, jbyteArray b)
{
	line_t l = begin("nativeSetEditTextDialogResult");
	bytes(env, &l, b);
	end(&l);
}

JNIEXPORT void JNICALL HELPER(nativeDialogCallback)(JNIEnv *env, jclass c, jint result)
{
	line_t l = begin("nativeDialogCallback");
	put(&l, " %d", (int)result);
	end(&l);
}

JNIEXPORT void JNICALL RENDERER(nativeInit)(JNIEnv *env, jclass c, jint w, jint h)
{
	line_t l = begin("nativeInit");
	put(&l, " %d %d", (int)w, (int)h);
	end(&l);
}

PLAIN_CALL(RENDERER(nativeHandleBack), "nativeHandleBack")
PLAIN_CALL(RENDERER(nativeOnPause), "nativeOnPause")
PLAIN_CALL(RENDERER(nativeOnResume), "nativeOnResume")
PLAIN_CALL(RENDERER(nativeOnDestroy), "nativeOnDestroy")
PLAIN_CALL(RENDERER(nativeKeyboardClosed), "nativeKeyboardClosed")
PLAIN_CALL(RENDERER(nativeRender), "nativeRender")
TOUCH_CALL(RENDERER(nativeTouchesBegin), "nativeTouchesBegin")
TOUCH_CALL(RENDERER(nativeTouchesEnd), "nativeTouchesEnd")
TOUCHES_CALL(RENDERER(nativeTouchesMove), "nativeTouchesMove")
TOUCHES_CALL(RENDERER(nativeTouchesCancel), "nativeTouchesCancel")
STRING_CALL(RENDERER(nativeUpdateText), "nativeUpdateText")

/* The arguments that describe a purchase. */
static void purchase(JNIEnv *env, line_t *l, jstring product, jstring orderId, jlong time,
		jstring token, jstring sig, jstring data)
{
	str(env, l, product);
	str(env, l, orderId);
	put(l, " %lld", (long long)time);
	str(env, l, token);
	str(env, l, sig);
	str(env, l, data);
}

JNIEXPORT void JNICALL IAP(purchaseProductSucceeded)(JNIEnv *env, jclass c, jstring product,
		jstring orderId, jlong time, jstring token, jstring sig, jstring data)
{
	line_t l = begin("purchaseProductSucceeded");
	purchase(env, &l, product, orderId, time, token, sig, data);
	end(&l);
}

PLAIN_CALL(IAP(purchaseProductFailed), "purchaseProductFailed")
STRING_CALL(IAP(consumeProductSucceeded), "consumeProductSucceeded")
PLAIN_CALL(IAP(consumeProductFailed), "consumeProductFailed")
PLAIN_CALL(IAP(requestProductsFailed), "requestProductsFailed")

JNIEXPORT void JNICALL IAP(requestProductsRecived)(JNIEnv *env, jclass c, jobjectArray ids,
		jobjectArray names, jobjectArray descriptions, jobjectArray prices)
{
	line_t l = begin("requestProductsRecived");
	strs(env, &l, ids);
	strs(env, &l, names);
	strs(env, &l, descriptions);
	strs(env, &l, prices);
	end(&l);
}

JNIEXPORT void JNICALL IAP(claimUnconsume)(JNIEnv *env, jclass c, jstring product, jstring orderId,
		jlong time, jstring token, jstring sig, jstring data, jint type, jint gem, jint gold,
		jint sale, jint cost)
{
	line_t l = begin("claimUnconsume");
	purchase(env, &l, product, orderId, time, token, sig, data);
	put(&l, " %d %d %d %d %d", (int)type, (int)gem, (int)gold, (int)sale, (int)cost);
	end(&l);
}
