/* Stand-in for the game's native engine libarmor.so: logs each call under the tag "armor". */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *e, const char *f, jstring a, jstring b, const char *v) {
  const char *x = a ? (*e)->GetStringUTFChars(e, a, 0) : "null";
  const char *y = b ? (*e)->GetStringUTFChars(e, b, 0) : "null";
  char m[4096];
  snprintf(m, sizeof m, b ? "%s(%s,%s)" : "%s(%s)", f, v ? v : x, y);
  if (a) (*e)->ReleaseStringUTFChars(e, a, x);
  if (b) (*e)->ReleaseStringUTFChars(e, b, y);
  jclass c = (*e)->FindClass(e, "android/util/Log");
  jmethodID i = (*e)->GetStaticMethodID(e, c, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*e)->CallStaticIntMethod(e, c, i, (*e)->NewStringUTF(e, "armor"), (*e)->NewStringUTF(e, m));
}

#define F(r, n, ...) JNIEXPORT r JNICALL Java_com_branerix_armor_ArmorActivity_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define L(a, b, v) say(e, __func__ + sizeof "Java_com_branerix_armor_ArmorActivity_" - 1, a, b, v)
F(void, setFilesPath, jstring s) { L(s, 0, 0); }
F(void, setLibsPath, jstring s) { L(s, 0, 0); }
F(void, setCountryCode, jstring s) { L(s, 0, 0); }
F(jboolean, setModelName, jstring a, jstring b) { L(a, b, 0); return JNI_TRUE; }
F(jboolean, snr, jstring s) { L(s, 0, 0); return JNI_FALSE; }
F(void, setAssetManager, jobject m) { L(0, 0, m ? "set" : "null"); }
F(void, assertDialogDismissed) { L(0, 0, ""); }
F(void, enablePremium) { L(0, 0, ""); }
F(void, disablePremium) { L(0, 0, ""); }
F(void, enableBuyButton) { L(0, 0, ""); }
F(void, setScreenDiagonal, jfloat d) { char v[32]; snprintf(v, 32, "%.2f", d); L(0, 0, v); }
F(void, nativeOnActivityResult, jobject a, jint rq, jint rs, jobject d) { char v[32]; snprintf(v, 32, "%d,%d", rq, rs); L(0, 0, v); }
