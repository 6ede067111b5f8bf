/*
 * Stand-in for the phone's libmot_atcmd_mflex.so, the baseband's flex version reader: readBpFlex()
 * returns the version that the setting atcmd.flex gives (a Java system property), or null.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_motorola_atcmd_plugin_MotoMflex_readBpFlex(JNIEnv *env, jobject self)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "atcmd.flex");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, name);
}
