/*
 * Stand-in for the vendor's gt_20_util.dll, which can't be had on Linux.
 * It reads a plain form of waveform file: text, one line a time step (counted
 * from 0); a line begins with that step's encoder reading, a decimal integer,
 * and the rest of the line is that step's samples, copied untouched.
 * The id is the vendor library's work slot; nothing here needs it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* Copies steps begin <= t < end (end < 0: to the last) of file to out, if given,
 * keeping the last reading seen in *last; -1 when file can't be read. */
static int scan(JNIEnv *env, jstring file, FILE *out, int begin, int end, int *last)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *in = fopen(path, "r");
	char *line = NULL;
	size_t cap = 0;
	ssize_t n;
	int t, err;

	(*env)->ReleaseStringUTFChars(env, file, path);
	if (in == NULL)
		return -1;
	for (t = 0; (end < 0 || t < end) && (n = getline(&line, &cap, in)) != -1; t++) {
		if (t < begin)
			continue;
		*last = (int) strtol(line, NULL, 10);
		if (out != NULL) {
			fwrite(line, 1, n, out);
			if (line[n - 1] != '\n')
				fputc('\n', out);
		}
	}
	err = ferror(in);
	free(line);
	fclose(in);
	return err ? -1 : 0;
}

static FILE *create(JNIEnv *env, jstring file)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *out = fopen(path, "w");

	(*env)->ReleaseStringUTFChars(env, file, path);
	return out;
}

/* Closes dst; the reading on its last line, or -1 on any failure or when it has none. */
static jint finish(FILE *out, int err, int last)
{
	if (out == NULL || ferror(out) || fclose(out) != 0)
		err = -1;
	return err ? -1 : last;
}

JNIEXPORT void JNICALL Java_com_selrevex_gt20_util_WaveformFile_init(JNIEnv *env, jclass cls, jstring binPath)
{
}

JNIEXPORT jint JNICALL Java_com_selrevex_gt20_util_WaveformFile_getEncoder(JNIEnv *env, jclass cls, jstring fileName, jint id)
{
	int last = -1;

	return scan(env, fileName, NULL, 0, -1, &last) ? -1 : last;
}

JNIEXPORT jint JNICALL Java_com_selrevex_gt20_util_WaveformFile_merge(JNIEnv *env, jclass cls, jobjectArray fileNameList, jstring dstFilePath, jint id)
{
	FILE *out = create(env, dstFilePath);
	int last = -1, err = 0;
	jsize i;

	for (i = 0; out != NULL && !err && i < (*env)->GetArrayLength(env, fileNameList); i++)
		err = scan(env, (*env)->GetObjectArrayElement(env, fileNameList, i), out, 0, -1, &last);
	return finish(out, err, last);
}

JNIEXPORT jint JNICALL Java_com_selrevex_gt20_util_WaveformFile_clip(JNIEnv *env, jclass cls, jstring fileName, jstring dstFileName, jint begin, jint end, jint id)
{
	FILE *out = create(env, dstFileName);
	int last = -1, err = out == NULL || scan(env, fileName, out, begin, end, &last);

	return finish(out, err, last);
}
