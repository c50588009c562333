/* JNI ConvertYinbiao: turns the ASCII phonetic codes of the pron column into IPA characters. */
#include <jni.h>
#include <stdlib.h>

static jchar yinbiao_char(jchar c)
{
    switch (c) {
    case '1': return 0x0251; /* ɑ */
    case '2': return 0x0259; /* ə */
    case '3': return 0x028C; /* ʌ */
    case '4': return 0x0283; /* ʃ */
    case '5': return 0x0292; /* ʒ */
    case '6': return 0x03B8; /* θ */
    case '7': return 0x00F0; /* ð */
    case '8': return 0x014B; /* ŋ */
    case '9': return 0x00E6; /* æ */
    case '0': return 0x0254; /* ɔ */
    case '`': return 0x02C8; /* ˈ primary stress */
    case ',': return 0x02CC; /* ˌ secondary stress */
    case ':': return 0x02D0; /* ː length mark */
    default:  return c;
    }
}

JNIEXPORT jstring JNICALL
Java_com_norririo_efs_wordsend4android_NdkJniUtils_ConvertYinbiao(JNIEnv *env, jclass clazz, jstring src)
{
    const jchar *in;
    jchar *out;
    jsize len, i;
    jstring result;

    (void)clazz;
    if (src == NULL)
        return NULL;

    len = (*env)->GetStringLength(env, src);
    in = (*env)->GetStringChars(env, src, NULL);
    if (in == NULL)
        return NULL; /* OutOfMemoryError already pending */

    out = (jchar *)malloc((len > 0 ? len : 1) * sizeof(jchar));
    if (out == NULL) {
        (*env)->ReleaseStringChars(env, src, in);
        return NULL;
    }
    for (i = 0; i < len; i++)
        out[i] = yinbiao_char(in[i]);
    (*env)->ReleaseStringChars(env, src, in);

    result = (*env)->NewString(env, out, len);
    free(out);
    return result;
}
