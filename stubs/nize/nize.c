/*
 * Stand-in for the native library "nize" (offline caller lookup), which cannot be had.
 * Exports OfflineDatabase.query(Context, String dbPath, String e164): reads the regional
 * database file written by the server replacement (stubs/server), one line per number,
 * "<E164>\t<query reply JSON>\n", and returns the JSON of the line whose number matches,
 * or NULL when the number is absent or the file cannot be read.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_galsatro_callerid_data_offline_OfflineDatabase_query(JNIEnv *env, jobject self,
        jobject context, jstring dbPath, jstring e164)
{
    const char *path;
    const char *number;
    FILE *file;
    char *line = NULL;
    size_t capacity = 0;
    ssize_t length;
    size_t numberLength;
    jstring result = NULL;

    (void) self;
    (void) context;
    if (dbPath == NULL || e164 == NULL)
        return NULL;

    path = (*env)->GetStringUTFChars(env, dbPath, NULL);
    if (path == NULL)
        return NULL;
    number = (*env)->GetStringUTFChars(env, e164, NULL);
    if (number == NULL) {
        (*env)->ReleaseStringUTFChars(env, dbPath, path);
        return NULL;
    }
    numberLength = strlen(number);

    file = fopen(path, "r");
    if (file != NULL) {
        while ((length = getline(&line, &capacity, file)) != -1) {
            if ((size_t) length > numberLength && strncmp(line, number, numberLength) == 0
                    && line[numberLength] == '\t') {
                while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r'))
                    line[--length] = '\0';
                result = (*env)->NewStringUTF(env, line + numberLength + 1);
                break;
            }
        }
        free(line);
        fclose(file);
    }

    (*env)->ReleaseStringUTFChars(env, e164, number);
    (*env)->ReleaseStringUTFChars(env, dbPath, path);
    return result;
}
