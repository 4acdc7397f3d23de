/*
 * Stand-in for the HSM client library libcaviumjca (see README, "The HSM stand-in").
 * Each JNI function declared native in com/brivira/cfm2 only forwards its arguments, without
 * the receiver, to the static method of the same name and descriptor in hsmstub.HsmStandIn,
 * which does the HSM's work in Java. No logic lives here.
 */
#include <jni.h>

static jclass standIn(JNIEnv *env)
{
	static jclass cls;
	if (cls == NULL) {
		cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "hsmstub/HsmStandIn"));
	}
	return cls;
}

static jmethodID method(JNIEnv *env, jmethodID *cached, const char *name, const char *sig)
{
	if (*cached == NULL) {
		*cached = (*env)->GetStaticMethodID(env, standIn(env), name, sig);
	}
	return *cached;
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_LoginManager_validSession(JNIEnv *env, jobject self, jint a0)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "validSession", "(I)I"), a0);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_LoginManager_login(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jintArray a3, jintArray a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "login", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[I[I)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_LoginManager_logout(JNIEnv *env, jobject self, jint a0, jint a1)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "logout", "(II)I"), a0, a1);
}

JNIEXPORT jstring JNICALL Java_com_brivira_cfm2_Util_getCfmErrorText(JNIEnv *env, jclass cls, jint a0)
{
	static jmethodID m;
	return (jstring) (*env)->CallStaticObjectMethod(env, standIn(env), method(env, &m, "getCfmErrorText", "(I)Ljava/lang/String;"), a0);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_setenv(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "setenv", "(Ljava/lang/String;Ljava/lang/String;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_generateHash(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jbyteArray a3)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateHash", "(II[B[B)I"), a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_generateHmac(JNIEnv *env, jclass cls, jint a0, jint a1, jlong a2, jbyteArray a3, jbyteArray a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateHmac", "(IIJ[B[B)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_deleteKey(JNIEnv *env, jclass cls, jint a0, jlong a1)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "deleteKey", "(IJ)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_persistKey(JNIEnv *env, jclass cls, jint a0, jlong a1)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "persistKey", "(IJ)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_getECKeyDomainParameters(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jintArray a8)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "getECKeyDomainParameters", "(I[B[B[B[B[B[B[B[I)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_findKey(JNIEnv *env, jclass cls, jint a0, jstring a1, jlongArray a2)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "findKey", "(ILjava/lang/String;[J)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_searchKeyStore2(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jint a3, jint a4, jbyte a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jlongArray a10, jintArray a11)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "searchKeyStore2", "(IIIIIB[B[B[B[B[J[I)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_searchKeyStore(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jint a3, jint a4, jbyte a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jlongArray a9, jintArray a10)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "searchKeyStore", "(IIIIIB[B[B[B[J[I)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_getKeyAttributes(JNIEnv *env, jclass cls, jint a0, jlong a1, jbyteArray a2, jintArray a3)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "getKeyAttributes", "(IJ[B[I)I"), a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_secureRandom(JNIEnv *env, jclass cls, jint a0, jboolean a1, jbyteArray a2)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "secureRandom", "(IZ[B)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_exportPublicKey(JNIEnv *env, jclass cls, jint a0, jlong a1, jbyteArray a2, jintArray a3)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "exportPublicKey", "(IJ[B[I)I"), a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_exportKey(JNIEnv *env, jclass cls, jint a0, jlong a1, jbyteArray a2, jintArray a3, jint a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "exportKey", "(IJ[B[II)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_getRSAPrivateKeyComponents(JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jintArray a2, jintArray a3)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "getRSAPrivateKeyComponents", "([B[B[I[I)I"), a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_brivira_cfm2_Util_isPointOnCurve(JNIEnv *env, jclass cls, jint a0, jstring a1, jstring a2)
{
	static jmethodID m;
	return (*env)->CallStaticBooleanMethod(env, standIn(env), method(env, &m, "isPointOnCurve", "(ILjava/lang/String;Ljava/lang/String;)Z"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_wrapKey(JNIEnv *env, jclass cls, jint a0, jlong a1, jlong a2, jbyteArray a3, jintArray a4, jint a5, jbyteArray a6, jint a7, jbyteArray a8)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "wrapKey", "(IJJ[B[II[BI[B)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_unwrapKey(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jstring a3, jboolean a4, jboolean a5, jlongArray a6, jlong a7, jint a8, jbyteArray a9, jint a10, jint a11, jint a12)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "unwrapKey", "(II[BLjava/lang/String;ZZ[JJI[BIII)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_getECPublicPoint(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "getECPublicPoint", "(IJI[B[B)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_getKeyCount(JNIEnv *env, jclass cls, jint a0, jstring a1, jintArray a2)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "getKeyCount", "(ILjava/lang/String;[I)I"), a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_brivira_cfm2_Util_isClientMode(JNIEnv *env, jclass cls)
{
	static jmethodID m;
	return (*env)->CallStaticBooleanMethod(env, standIn(env), method(env, &m, "isClientMode", "()Z"));
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Util_getFipsState(JNIEnv *env, jclass cls, jint a0, jstring a1, jintArray a2)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "getFipsState", "(ILjava/lang/String;[I)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_processAESDES(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jlong a4, jint a5)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "processAESDES", "(I[B[B[BJI)I"), a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_aesWrap(JNIEnv *env, jclass cls, jint a0, jlong a1, jbyteArray a2, jbyteArray a3, jintArray a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "aesWrap", "(IJ[B[B[I)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_processAESGCM(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jintArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jlong a9)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "processAESGCM", "(II[B[B[I[B[B[B[BJ)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_modExpEnc(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "modExpEnc", "(IJI[B[B)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_modExpDec(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "modExpDec", "(IJI[B[B)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_pkcs1v15Enc(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "pkcs1v15Enc", "(IJII[B[B)I"), a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_pkcs1v15Dec(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jintArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "pkcs1v15Dec", "(IJII[B[B[I)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_pkcs1v22Enc(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "pkcs1v22Enc", "(IJII[B[B)I"), a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_pkcs1v22Dec(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jintArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "pkcs1v22Dec", "(IJII[B[B[I)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Cryptography_ecdhAgreement(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jlong a5, jbyteArray a6, jbyteArray a7)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "ecdhAgreement", "(II[B[B[BJ[B[B)I"), a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Signatures_rsaSign(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jlong a3, jbyteArray a4, jintArray a5)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "rsaSign", "(II[BJ[B[I)I"), a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Signatures_rsaVerify(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jlong a4)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "rsaVerify", "(II[B[BJ)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Signatures_rsaSignPSS(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "rsaSignPSS", "(IJII[B[BI)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Signatures_rsaVerifyPSS(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jint a7, jint a8)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "rsaVerifyPSS", "(IJII[B[B[BII)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Signatures_ecdsaSign(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "ecdsaSign", "(IJI[B[B[B[B)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Signatures_ecdsaVerify(JNIEnv *env, jclass cls, jint a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "ecdsaVerify", "(IJI[B[B[B)I"), a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_ImportKey_importSymmetricKey(JNIEnv *env, jclass cls, jint a0, jint a1, jbyteArray a2, jstring a3, jboolean a4, jboolean a5, jbyteArray a6, jlongArray a7, jint a8)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "importSymmetricKey", "(II[BLjava/lang/String;ZZ[B[JI)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_ImportKey_importRSAPrivateKey(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jstring a2, jint a3, jint a4, jboolean a5, jboolean a6, jbyteArray a7, jlongArray a8, jint a9)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "importRSAPrivateKey", "(I[BLjava/lang/String;IIZZ[B[JI)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_ImportKey_importECPrivateKey(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jstring a2, jint a3, jboolean a4, jboolean a5, jbyteArray a6, jlongArray a7, jint a8)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "importECPrivateKey", "(I[BLjava/lang/String;IZZ[B[JI)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_ImportKey_importRSAPublicKey(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2, jstring a3, jboolean a4, jbyteArray a5, jlongArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "importRSAPublicKey", "(I[BILjava/lang/String;Z[B[J)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_ImportKey_importECPublicKey(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jint a2, jstring a3, jboolean a4, jbyteArray a5, jlongArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "importECPublicKey", "(I[BILjava/lang/String;Z[B[J)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Generator_generateECKeyPair(JNIEnv *env, jclass cls, jint a0, jint a1, jstring a2, jstring a3, jboolean a4, jboolean a5, jbyteArray a6, jlongArray a7, jlongArray a8)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateECKeyPair", "(IILjava/lang/String;Ljava/lang/String;ZZ[B[J[J)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Generator_generateRSAKeyPair(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jstring a3, jstring a4, jboolean a5, jboolean a6, jbyteArray a7, jlongArray a8, jlongArray a9)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateRSAKeyPair", "(IIILjava/lang/String;Ljava/lang/String;ZZ[B[J[J)I"), a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Generator_generateAESKey(JNIEnv *env, jclass cls, jint a0, jint a1, jstring a2, jboolean a3, jboolean a4, jbyteArray a5, jlongArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateAESKey", "(IILjava/lang/String;ZZ[B[J)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Generator_generateDESKey(JNIEnv *env, jclass cls, jint a0, jstring a1, jboolean a2, jboolean a3, jbyteArray a4, jlongArray a5)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateDESKey", "(ILjava/lang/String;ZZ[B[J)I"), a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_brivira_cfm2_Generator_generateGenericSecretKey(JNIEnv *env, jclass cls, jint a0, jint a1, jstring a2, jboolean a3, jboolean a4, jbyteArray a5, jlongArray a6)
{
	static jmethodID m;
	return (*env)->CallStaticIntMethod(env, standIn(env), method(env, &m, "generateGenericSecretKey", "(IILjava/lang/String;ZZ[B[J)I"), a0, a1, a2, a3, a4, a5, a6);
}
