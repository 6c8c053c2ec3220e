/* Stand-in for the device maker's libcputils-jni.so, the native side of com.ralvidor.cputils: CPCmd
   (runs commands on this machine), LedBar, Brightness, Buzzer and UsbSwitch (kept state; the buzzer
   prints), AdcReader (reads the channel from $CPDEVICE_DIR/adc<N>) and CPUtilsConfig. The services
   live in this process and are never lost. See cpdevice.h. */
#define _GNU_SOURCE
#include "cpdevice.h"
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define F(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ralvidor_cputils_##cls##_native_1##name

/* Listeners by id. Ids are never reused, so deleting a freed id again does nothing. */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct Listener { struct Listener *next; jlong id; jobject ref; } *listeners;
static jlong lastId;

static jlong reg(JNIEnv *e, jlong objId, jobject listener) {
    if (!obj(objId, "register") || !listener) return 0;
    struct Listener *l = malloc(sizeof *l);
    l->ref = (*e)->NewGlobalRef(e, listener);
    pthread_mutex_lock(&lock);
    l->id = ++lastId;
    l->next = listeners;
    listeners = l;
    pthread_mutex_unlock(&lock);
    return l->id;
}

static void unreg(JNIEnv *e, jlong id) {
    pthread_mutex_lock(&lock);
    for (struct Listener **l = &listeners; *l; l = &(*l)->next) {
        if ((*l)->id == id) {
            struct Listener *gone = *l;
            *l = gone->next;
            (*e)->DeleteGlobalRef(e, gone->ref);
            free(gone);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* A local reference to the listener with that id, or NULL. */
static jobject listener(JNIEnv *e, jlong id) {
    jobject ref = NULL;
    pthread_mutex_lock(&lock);
    for (struct Listener *l = listeners; l; l = l->next)
        if (l->id == id) ref = (*e)->NewLocalRef(e, l->ref);
    pthread_mutex_unlock(&lock);
    return ref;
}

static void set_level(jlong id, jint level) {
    Obj *o = obj(id, "set_service_log_level");
    if (o) o->level = level;
}

#define SERVICE(cls, prefix)                                                                        \
    F(jlong, cls, prefix##_1reg_1servicelost_1listener)(JNIEnv *e, jobject t, jlong id, jobject l) { \
        return reg(e, id, l);                                                                       \
    }                                                                                               \
    F(void, cls, prefix##_1set_1service_1log_1level)(JNIEnv *e, jobject t, jlong id, jint level) {  \
        set_level(id, level);                                                                       \
    }
#define DELETE(cls, prefix) \
    F(void, cls, prefix##_1listener_1delete)(JNIEnv *e, jobject t, jlong id) { unreg(e, id); }

/* CPCmd: /bin/sh -c on this machine. */

typedef struct { Obj o; jlong result; int status; } Cmd;

F(void, CPCmd, cmd_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Cmd)); }

static long elapsed_ms(struct timespec *start) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - start->tv_sec) * 1000 + (now.tv_nsec - start->tv_nsec) / 1000000;
}

/* Runs the command, kills it (status -1) after timeout ms, then hands each output line to the
   ResultListener with the status. */
F(jboolean, CPCmd, cmd_1execute)(JNIEnv *e, jobject t, jlong id, jstring cmd, jint timeout) {
    Cmd *c = obj(id, __func__);
    if (!c) return JNI_FALSE;
    int fd[2] = {-1, -1}, eof = 0, ws, status = -1;
    char *out = NULL, buf[4096];
    size_t len = 0;
    pid_t pid;
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t at;
    posix_spawn_file_actions_init(&fa);
    posix_spawnattr_init(&at);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETPGROUP);
    int ok = !pipe2(fd, O_CLOEXEC) && !posix_spawn_file_actions_adddup2(&fa, fd[1], 1);
    const char *s = (*e)->GetStringUTFChars(e, cmd, NULL);
    char *argv[] = {"sh", "-c", (char *)s, NULL};
    ok = ok && !posix_spawn(&pid, "/bin/sh", &fa, &at, argv, environ);
    (*e)->ReleaseStringUTFChars(e, cmd, s);
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&at);
    close(fd[1]);
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    while (ok) {
        struct pollfd p = {fd[0], POLLIN, 0};
        if (eof) usleep(1000);
        else if (poll(&p, 1, 10) > 0) {
            ssize_t n = read(fd[0], buf, sizeof buf);
            if (n <= 0) eof = 1;
            else {
                out = realloc(out, len + n + 1);
                memcpy(out + len, buf, n);
                len += n;
            }
        }
        if (eof && waitpid(pid, &ws, WNOHANG) == pid) {
            status = WIFEXITED(ws) ? WEXITSTATUS(ws) : -1;
            break;
        }
        if (elapsed_ms(&start) > timeout) {
            kill(-pid, SIGKILL);
            waitpid(pid, &ws, 0);
            break;
        }
    }
    close(fd[0]);
    c->status = status;
    jobject l = listener(e, c->result);
    jmethodID onResult = l ? (*e)->GetMethodID(e, (*e)->GetObjectClass(e, l), "onResult", "(Ljava/lang/String;I)V") : NULL;
    if (out) out[len] = 0;
    for (char *line = out, *nl; onResult && line < out + len && !(*e)->ExceptionCheck(e); line = nl + 1) {
        if ((nl = memchr(line, '\n', out + len - line))) *nl = 0;
        else nl = out + len;
        jstring text = (*e)->NewStringUTF(e, line);
        (*e)->CallVoidMethod(e, l, onResult, text, status);
        (*e)->DeleteLocalRef(e, text);
    }
    free(out);
    return status == 0;
}

F(jint, CPCmd, cmd_1getStatus)(JNIEnv *e, jobject t, jlong id) {
    Cmd *c = obj(id, __func__);
    return c ? c->status : -1;
}

F(jlong, CPCmd, cmd_1setOnResult)(JNIEnv *e, jobject t, jlong id, jobject l) {
    Cmd *c = obj(id, __func__);
    return c ? c->result = reg(e, id, l) : 0;
}

DELETE(CPCmd, cmd)
SERVICE(CPCmd, cmd)

/* LedBar: 8 LEDs, each on or off with a brightness 0..255. */

#define LEDS 8
typedef struct { Obj o; jboolean on[LEDS]; jint brightness[LEDS]; } Leds;

static Leds *led(jlong id, int index, const char *call) {
    return index >= 0 && index < LEDS ? obj(id, call) : NULL;
}

F(void, LedBar, ledbar_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Leds)); }

F(jint, LedBar, ledbar_1get_1number)(JNIEnv *e, jobject t, jlong id) { return obj(id, __func__) ? LEDS : 0; }

F(jboolean, LedBar, ledbar_1get_1status)(JNIEnv *e, jobject t, jlong id, jint index) {
    Leds *l = led(id, index, __func__);
    return l ? l->on[index] : JNI_FALSE;
}

F(void, LedBar, ledbar_1set_1status)(JNIEnv *e, jobject t, jlong id, jint index, jboolean on) {
    Leds *l = led(id, index, __func__);
    if (l) l->on[index] = on;
}

F(void, LedBar, ledbar_1set_1brightness)(JNIEnv *e, jobject t, jlong id, jint index, jint brightness) {
    Leds *l = led(id, index, __func__);
    if (l) l->brightness[index] = brightness < 0 ? 0 : brightness > 255 ? 255 : brightness;
}

F(jint, LedBar, ledbar_1get_1brightness)(JNIEnv *e, jobject t, jlong id, jint index) {
    Leds *l = led(id, index, __func__);
    return l ? l->brightness[index] : 0;
}

DELETE(LedBar, ledbar)
SERVICE(LedBar, ledbar)

/* Brightness: the level, 0..255. */

typedef struct { Obj o; jint level; } Level;

F(void, Brightness, brightness_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Level)); }

F(void, Brightness, brightness_1set_1level)(JNIEnv *e, jobject t, jlong id, jint level) {
    Level *b = obj(id, __func__);
    if (b) b->level = level < 0 ? 0 : level > 255 ? 255 : level;
}

F(jint, Brightness, brightness_1get_1level)(JNIEnv *e, jobject t, jlong id) {
    Level *b = obj(id, __func__);
    return b ? b->level : -1;
}

DELETE(Brightness, brightness)
SERVICE(Brightness, brightness)

/* Buzzer: no sound here, a line on stderr. */

F(void, Buzzer, buzzer_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Obj)); }

F(void, Buzzer, buzzer_1on)(JNIEnv *e, jobject t, jlong id, jint millis) {
    if (obj(id, __func__)) fprintf(stderr, "buzzer: on for %d ms\n", millis);
}

F(void, Buzzer, buzzer_1off)(JNIEnv *e, jobject t, jlong id) {
    if (obj(id, __func__)) fprintf(stderr, "buzzer: off\n");
}

DELETE(Buzzer, buzzer)
SERVICE(Buzzer, buzzer)

/* UsbSwitch: the role, peripheral at start. */

typedef struct { Obj o; jboolean host; } Usb;

F(void, UsbSwitch, usbswitch_1init)(JNIEnv *e, jobject t) { create(e, t, sizeof(Usb)); }

F(void, UsbSwitch, usbswitch_1to_1host)(JNIEnv *e, jobject t, jlong id) {
    Usb *u = obj(id, __func__);
    if (u) u->host = JNI_TRUE;
}

F(void, UsbSwitch, usbswitch_1to_1peripheral)(JNIEnv *e, jobject t, jlong id) {
    Usb *u = obj(id, __func__);
    if (u) u->host = JNI_FALSE;
}

F(jboolean, UsbSwitch, usbswitch_1is_1host)(JNIEnv *e, jobject t, jlong id) {
    Usb *u = obj(id, __func__);
    return u && u->host;
}

F(jboolean, UsbSwitch, usbswitch_1is_1peripheral)(JNIEnv *e, jobject t, jlong id) {
    Usb *u = obj(id, __func__);
    return u && !u->host;
}

DELETE(UsbSwitch, usbswitch)
SERVICE(UsbSwitch, usbswitch)

/* AdcReader: while enabled, a thread reads $CPDEVICE_DIR/adc<channel> every delay ms. */

typedef struct {
    Obj o;
    JavaVM *vm;
    jint channel, delay;
    jlong changed;
    volatile int enabled;
    pthread_t thread;
} Adc;

static void *adc_read(void *arg) {
    Adc *a = arg;
    JNIEnv *e;
    char path[4096];
    float value, last = 0;
    int seen = 0;
    const char *dir = getenv("CPDEVICE_DIR");
    snprintf(path, sizeof path, "%s/adc%d", dir ? dir : ".", a->channel);
    (*a->vm)->AttachCurrentThread(a->vm, (void **)&e, NULL);
    while (a->enabled) {
        FILE *f = fopen(path, "r");
        if (f && fscanf(f, "%f", &value) == 1 && (!seen || value != last)) {
            seen = 1;
            last = value;
            jobject l = listener(e, a->changed);
            if (l) {
                jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, l), "onValueChanged", "(F)V");
                (*e)->CallVoidMethod(e, l, m, value);
                (*e)->ExceptionClear(e);
                (*e)->DeleteLocalRef(e, l);
            }
        }
        if (f) fclose(f);
        usleep(a->delay * 1000);
    }
    (*a->vm)->DetachCurrentThread(a->vm);
    return NULL;
}

static void adc_stop(Obj *o) {
    Adc *a = (Adc *)o;
    if (!a->enabled) return;
    a->enabled = 0;
    pthread_join(a->thread, NULL);
}

F(void, AdcReader, adc_1reader_1init)(JNIEnv *e, jobject t, jint channel) {
    if (channel < 0 || channel > 3) {
        (*e)->ThrowNew(e, (*e)->FindClass(e, "com/ralvidor/cpbase/CPSDKException"), "no such ADC channel");
        return;
    }
    Adc *a = create(e, t, sizeof(Adc));
    (*e)->GetJavaVM(e, &a->vm);
    a->o.drop = adc_stop;
    a->channel = channel;
    a->delay = 200;
}

F(jint, AdcReader, adc_1reader_1get_1channel)(JNIEnv *e, jobject t, jlong id) {
    Adc *a = obj(id, __func__);
    return a ? a->channel : -1;
}

F(jint, AdcReader, adc_1reader_1get_1mode)(JNIEnv *e, jobject t, jlong id) {
    return obj(id, __func__) ? 1 : 0; /* ADC_MODE_RAW, or ADC_MODE_NONE once released */
}

F(jlong, AdcReader, adc_1reader_1reg_1valchange_1listener)(JNIEnv *e, jobject t, jlong id, jobject l) {
    Adc *a = obj(id, __func__);
    return a ? a->changed = reg(e, id, l) : 0;
}

SERVICE(AdcReader, adc_1reader)

F(void, SensorBase, sensor_1enable)(JNIEnv *e, jobject t, jlong id, jboolean enable) {
    Adc *a = obj(id, __func__);
    if (!a) return;
    if (!enable) adc_stop(&a->o);
    else if (!a->enabled) {
        a->enabled = 1;
        pthread_create(&a->thread, NULL, adc_read, a);
    }
}

F(jboolean, SensorBase, sensor_1is_1activated)(JNIEnv *e, jobject t, jlong id) {
    Adc *a = obj(id, __func__);
    return a && a->enabled;
}

F(void, SensorBase, sensor_1set_1delay)(JNIEnv *e, jobject t, jlong id, jint delay) {
    Adc *a = obj(id, __func__);
    if (a && delay > 0) a->delay = delay;
}

F(void, SensorBase, sensor_1listener_1delete)(JNIEnv *e, jobject t, jlong id) { unreg(e, id); }

/* CPUtilsConfig: the services that this stand-in gives; the SDK has no keypad class. */

F(jboolean, CPUtilsConfig, is_1use_1cpsensor_1service)(JNIEnv *e, jclass c) { return JNI_TRUE; }
F(jboolean, CPUtilsConfig, is_1use_1hardware_1widget_1service)(JNIEnv *e, jclass c) { return JNI_TRUE; }
F(jboolean, CPUtilsConfig, is_1use_1keypad_1service)(JNIEnv *e, jclass c) { return JNI_FALSE; }
F(jboolean, CPUtilsConfig, is_1use_1cpcmd_1service)(JNIEnv *e, jclass c) { return JNI_TRUE; }
F(jstring, CPUtilsConfig, get_1cputils_1lib_1version)(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, "1.0.0-stand-in");
}
