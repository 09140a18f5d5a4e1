/*
 * JNI glue for com.obbevel.callrecorder.recording.libnative.lame.Encoder over libmp3lame.
 * The Java side keeps an int handle: an index into a small table of LAME encoders.
 */
#include <jni.h>
#include <pthread.h>
#include <lame/lame.h>

#define MAX_ENCODERS 16

static lame_global_flags *encoders[MAX_ENCODERS];
static pthread_mutex_t encoders_lock = PTHREAD_MUTEX_INITIALIZER;

static lame_global_flags *lookup(jint handle)
{
    if (handle < 0 || handle >= MAX_ENCODERS)
        return NULL;
    return encoders[handle];
}

/* Sets one ID3 field when the Java string is not null; LAME keeps its own copy. */
static void set_tag(JNIEnv *env, lame_global_flags *gf, jstring value,
                    void (*setter)(lame_global_flags *, const char *))
{
    const char *chars;

    if (value == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL)
        return;
    setter(gf, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Returns the new encoder's handle, or -1 when the table is full or LAME rejects the settings. */
JNIEXPORT jint JNICALL
Java_com_obbevel_callrecorder_recording_libnative_lame_Encoder_init(
        JNIEnv *env, jclass clazz, jint sampleRate, jint channels, jint bitrate,
        jint outputSampleRate, jint quality, jstring title, jstring artist,
        jstring album, jstring year, jstring comment)
{
    lame_global_flags *gf;
    jint handle = -1;
    int i;

    gf = lame_init();
    if (gf == NULL)
        return -1;
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_num_channels(gf, channels);
    lame_set_brate(gf, bitrate);
    lame_set_out_samplerate(gf, outputSampleRate);
    lame_set_quality(gf, quality);
    id3tag_init(gf);
    set_tag(env, gf, title, id3tag_set_title);
    set_tag(env, gf, artist, id3tag_set_artist);
    set_tag(env, gf, album, id3tag_set_album);
    set_tag(env, gf, year, id3tag_set_year);
    set_tag(env, gf, comment, id3tag_set_comment);
    if (lame_init_params(gf) < 0) {
        lame_close(gf);
        return -1;
    }

    pthread_mutex_lock(&encoders_lock);
    for (i = 0; i < MAX_ENCODERS; i++) {
        if (encoders[i] == NULL) {
            encoders[i] = gf;
            handle = i;
            break;
        }
    }
    pthread_mutex_unlock(&encoders_lock);
    if (handle < 0)
        lame_close(gf);
    return handle;
}

/* Encodes sampleSize samples per channel; returns the MP3 bytes written, or a negative error. */
JNIEXPORT jint JNICALL
Java_com_obbevel_callrecorder_recording_libnative_lame_Encoder_encode(
        JNIEnv *env, jclass clazz, jint handle, jshortArray leftChannel,
        jshortArray rightChannel, jint sampleSize, jbyteArray outputBuffer)
{
    lame_global_flags *gf = lookup(handle);
    jshort *left;
    jshort *right;
    jbyte *out;
    jint result;

    if (gf == NULL)
        return -1;
    left = (*env)->GetShortArrayElements(env, leftChannel, NULL);
    right = (*env)->GetShortArrayElements(env, rightChannel, NULL);
    out = (*env)->GetByteArrayElements(env, outputBuffer, NULL);
    result = lame_encode_buffer(gf, left, right, sampleSize, (unsigned char *) out,
                                (*env)->GetArrayLength(env, outputBuffer));
    (*env)->ReleaseShortArrayElements(env, leftChannel, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, rightChannel, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outputBuffer, out, 0);
    return result;
}

/*
 * Writes the last frames and frees the encoder: Encoder.finish is the end of its use, and the
 * Java side has no other call that could release it. The handle is free for reuse afterwards.
 */
JNIEXPORT jint JNICALL
Java_com_obbevel_callrecorder_recording_libnative_lame_Encoder_flush(
        JNIEnv *env, jclass clazz, jint handle, jbyteArray outputBuffer)
{
    lame_global_flags *gf = lookup(handle);
    jbyte *out;
    jint result;

    if (gf == NULL)
        return -1;
    out = (*env)->GetByteArrayElements(env, outputBuffer, NULL);
    result = lame_encode_flush(gf, (unsigned char *) out,
                               (*env)->GetArrayLength(env, outputBuffer));
    (*env)->ReleaseByteArrayElements(env, outputBuffer, out, 0);

    pthread_mutex_lock(&encoders_lock);
    encoders[handle] = NULL;
    pthread_mutex_unlock(&encoders_lock);
    lame_close(gf);
    return result;
}
