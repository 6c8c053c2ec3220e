/* Stand-in for the device maker's native libraries libcpbase-jni.so and libcputils-jni.so: the part
   that both share. No device can be had here, so each native object does the device's work on this
   machine; JavaBase's native_delete (cpbase) frees the objects that either library creates. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct Obj {
    void (*drop)(struct Obj *); /* stops what the object runs, before native_delete frees it */
    int debug, level;
} Obj;

/* The object behind a proxy id (NULL once released); traces the call when its debug is on. */
static inline void *obj(jlong id, const char *call) {
    Obj *o = (Obj *)(intptr_t)id;
    if (o && o->debug) fprintf(stderr, "cpdevice %p: %s\n", (void *)o, call);
    return o;
}

/* Creates a native object of the given size and stores its handle in the Java object's mProxyId. */
static inline void *create(JNIEnv *e, jobject thiz, size_t size) {
    Obj *o = calloc(1, size);
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, thiz), "mProxyId", "J");
    (*e)->SetLongField(e, thiz, f, (jlong)(intptr_t)o);
    return o;
}
