/* Stand-in for libaetherjni: the JNI entry points of AwgNative, calling the engine stand-in. */
#include <jni.h>
#include <sys/socket.h>

int awg_turn_on(int tun, const char *conf);
void awg_turn_off(int h);
int awg_handshake(int h);
int awg_socket(int h, int family);

JNIEXPORT jint JNICALL Java_top_obvalor_aether_tunnel_AwgNative_turnOn(JNIEnv *env, jobject o, jint fd, jstring conf) {
    const char *c = (*env)->GetStringUTFChars(env, conf, 0);
    int h = awg_turn_on(fd, c);
    (*env)->ReleaseStringUTFChars(env, conf, c);
    return h;
}

JNIEXPORT void JNICALL Java_top_obvalor_aether_tunnel_AwgNative_turnOff(JNIEnv *env, jobject o, jint h) { awg_turn_off(h); }
JNIEXPORT jint JNICALL Java_top_obvalor_aether_tunnel_AwgNative_handshake(JNIEnv *env, jobject o, jint h) { return awg_handshake(h); }
JNIEXPORT jint JNICALL Java_top_obvalor_aether_tunnel_AwgNative_socketV4(JNIEnv *env, jobject o, jint h) { return awg_socket(h, AF_INET); }
JNIEXPORT jint JNICALL Java_top_obvalor_aether_tunnel_AwgNative_socketV6(JNIEnv *env, jobject o, jint h) { return awg_socket(h, AF_INET6); }
