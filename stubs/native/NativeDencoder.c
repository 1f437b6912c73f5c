/*
 * Stand-in for the NativeDencoder library that LockerSelectionActivity loads: the real library
 * guards theme authentication (a licence check) and is not available. This stand-in always
 * refuses: getKey gives an empty key, encode and decode give "" (never null), so no stored
 * certificate ever matches a package name. It encodes and decodes nothing.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_velsanex_atom_locker_settings_LockerSelectionActivity_encode(JNIEnv *env, jobject self, jstring pkgName, jbyteArray key)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_velsanex_atom_locker_settings_LockerSelectionActivity_decode(JNIEnv *env, jobject self, jstring pkgName, jbyteArray key)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jbyteArray JNICALL
Java_com_velsanex_atom_locker_settings_LockerSelectionActivity_getKey(JNIEnv *env, jobject self)
{
	return (*env)->NewByteArray(env, 0);
}
