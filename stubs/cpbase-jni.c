/* Stand-in for the device maker's libcpbase-jni.so, the native side of com.ralvidor.cpbase: JavaBase,
   Gpio (files at the given paths, as sysfs), Properties (one store for the process) and RalviDorInfo
   (this machine). See cpdevice.h. */
#include "cpdevice.h"
#include <errno.h>
#include <pthread.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

#define F(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ralvidor_cpbase_##cls##_native_1##name

F(void, JavaBase, delete)(JNIEnv *e, jobject t, jlong id, jlong jniObjId) {
    Obj *o = obj(id, __func__);
    if (!o) return;
    if (o->drop) o->drop(o);
    free(o);
}

F(void, JavaBase, debug)(JNIEnv *e, jobject t, jlong id, jboolean debug) {
    Obj *o = obj(id, __func__);
    if (o) o->debug = debug;
}

/* Gpio */

F(void, Gpio, gpio_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Obj)); }

F(void, Gpio, gpio_1releaseInstance)(JNIEnv *e, jclass c) {}

F(void, Gpio, gpio_1set)(JNIEnv *e, jobject t, jlong id, jstring path, jint value) {
    if (!obj(id, __func__)) return;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "w");
    if (f) {
        fprintf(f, "%d\n", value);
        fclose(f);
    }
    (*e)->ReleaseStringUTFChars(e, path, p);
}

F(jint, Gpio, gpio_1get)(JNIEnv *e, jobject t, jlong id, jstring path) {
    int value = -1;
    if (!obj(id, __func__)) return value;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "r");
    if (f) {
        if (fscanf(f, "%d", &value) != 1) value = -1;
        fclose(f);
    }
    (*e)->ReleaseStringUTFChars(e, path, p);
    return value;
}

/* Properties: one key/value store for the process, shared by all Properties objects. */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct Prop { struct Prop *next; char *key, *value; } *props;

static void set_prop(JNIEnv *e, jlong id, jstring key, const char *value) {
    if (!obj(id, "setProperty")) return;
    const char *k = (*e)->GetStringUTFChars(e, key, NULL);
    pthread_mutex_lock(&lock);
    struct Prop *p = props;
    while (p && strcmp(p->key, k)) p = p->next;
    if (!p) {
        p = calloc(1, sizeof *p);
        p->key = strdup(k);
        p->next = props;
        props = p;
    }
    free(p->value);
    p->value = strdup(value);
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, key, k);
}

/* A copy of the value, or NULL when the key is unset or empty. */
static char *get_prop(JNIEnv *e, jlong id, jstring key) {
    char *value = NULL;
    if (!obj(id, "getProperty")) return value;
    const char *k = (*e)->GetStringUTFChars(e, key, NULL);
    pthread_mutex_lock(&lock);
    for (struct Prop *p = props; p; p = p->next)
        if (!strcmp(p->key, k) && *p->value) value = strdup(p->value);
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, key, k);
    return value;
}

static jstring get_string(JNIEnv *e, jlong id, jstring key, jstring def) {
    char *v = get_prop(e, id, key);
    jstring r = v ? (*e)->NewStringUTF(e, v) : def;
    free(v);
    return r;
}

/* As Android's property getters: 1, y, yes, on, true and 0, n, no, off, false; else the default. */
static jboolean get_bool(JNIEnv *e, jlong id, jstring key, jboolean def) {
    static const char *yes[] = {"1", "y", "yes", "on", "true"}, *no[] = {"0", "n", "no", "off", "false"};
    char *v = get_prop(e, id, key);
    for (int i = 0; v && i < 5; i++) {
        if (!strcmp(v, yes[i])) def = JNI_TRUE;
        if (!strcmp(v, no[i])) def = JNI_FALSE;
    }
    free(v);
    return def;
}

/* A decimal integer within min..max; else the default. */
static jlong get_int(JNIEnv *e, jlong id, jstring key, jlong def, jlong min, jlong max) {
    char *v = get_prop(e, id, key), *end = NULL;
    errno = 0;
    long long n = v ? strtoll(v, &end, 10) : 0;
    if (v && !*end && !errno && n >= min && n <= max) def = n;
    free(v);
    return def;
}

#define P(ret, name, args) JNIEXPORT ret JNICALL \
    Java_com_ralvidor_cpbase_Properties_native_1##name##__JLjava_lang_String_2##args

F(void, Properties, property_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Obj)); }

P(void, setProperty, Ljava_lang_String_2)(JNIEnv *e, jobject t, jlong id, jstring key, jstring value) {
    const char *v = (*e)->GetStringUTFChars(e, value, NULL);
    set_prop(e, id, key, v);
    (*e)->ReleaseStringUTFChars(e, value, v);
}

P(void, setProperty, Z)(JNIEnv *e, jobject t, jlong id, jstring key, jboolean value) {
    set_prop(e, id, key, value ? "true" : "false");
}

P(void, setProperty, I)(JNIEnv *e, jobject t, jlong id, jstring key, jint value) {
    char v[24];
    snprintf(v, sizeof v, "%d", value);
    set_prop(e, id, key, v);
}

P(void, setProperty, J)(JNIEnv *e, jobject t, jlong id, jstring key, jlong value) {
    char v[24];
    snprintf(v, sizeof v, "%lld", (long long)value);
    set_prop(e, id, key, v);
}

P(jstring, getProperty, )(JNIEnv *e, jobject t, jlong id, jstring key) {
    return get_string(e, id, key, (*e)->NewStringUTF(e, ""));
}

P(jstring, getProperty, Ljava_lang_String_2)(JNIEnv *e, jobject t, jlong id, jstring key, jstring def) {
    return get_string(e, id, key, def);
}

P(jboolean, getboolProperty, )(JNIEnv *e, jobject t, jlong id, jstring key) {
    return get_bool(e, id, key, JNI_FALSE);
}

P(jboolean, getboolProperty, Z)(JNIEnv *e, jobject t, jlong id, jstring key, jboolean def) {
    return get_bool(e, id, key, def);
}

P(jint, getInt32Property, )(JNIEnv *e, jobject t, jlong id, jstring key) {
    return (jint)get_int(e, id, key, 0, INT32_MIN, INT32_MAX);
}

P(jint, getInt32Property, I)(JNIEnv *e, jobject t, jlong id, jstring key, jint def) {
    return (jint)get_int(e, id, key, def, INT32_MIN, INT32_MAX);
}

P(jlong, getInt64Property, )(JNIEnv *e, jobject t, jlong id, jstring key) {
    return get_int(e, id, key, 0, INT64_MIN, INT64_MAX);
}

P(jlong, getInt64Property, J)(JNIEnv *e, jobject t, jlong id, jstring key, jlong def) {
    return get_int(e, id, key, def, INT64_MIN, INT64_MAX);
}

/* RalviDorInfo: this machine, which is none of the listed chips and devices. */

F(void, RalviDorInfo, cpdeviceinfo_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Obj)); }

F(void, RalviDorInfo, cpdeviceinfo_1releaseInstance)(JNIEnv *e, jclass c) {}

F(jint, RalviDorInfo, getChipType)(JNIEnv *e, jobject t, jlong id) {
    obj(id, __func__);
    return -1;
}

F(jint, RalviDorInfo, getDeviceType)(JNIEnv *e, jobject t, jlong id) {
    obj(id, __func__);
    return -1;
}

F(jint, RalviDorInfo, getOSType)(JNIEnv *e, jobject t, jlong id) {
    struct utsname u;
    return obj(id, __func__) && !uname(&u) && !strcmp(u.sysname, "Linux") ? 1 : -1;
}

/* navite_: the name that RalviDorInfo declares. */
JNIEXPORT jstring JNICALL Java_com_ralvidor_cpbase_RalviDorInfo_navite_1getCpuId(JNIEnv *e, jobject t, jlong id) {
    char cpuId[64] = "";
    if (!obj(id, __func__)) return NULL;
    FILE *f = fopen("/etc/machine-id", "r");
    if (f) {
        if (fscanf(f, "%63s", cpuId) != 1) cpuId[0] = 0;
        fclose(f);
    }
    return (*e)->NewStringUTF(e, cpuId);
}

F(jstring, RalviDorInfo, getDeviceName)(JNIEnv *e, jobject t, jlong id) {
    char name[256] = "";
    if (!obj(id, __func__)) return NULL;
    gethostname(name, sizeof name - 1);
    return (*e)->NewStringUTF(e, name);
}
