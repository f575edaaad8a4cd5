/*
 * Stand-in for the scanner's native library, libscaninputjni: the barcode
 * scanner device and the device's adbd are not on this machine.
 * The scanner reads one scanned code a line from the file named by the
 * environment variable SCANINPUT_CODES; adbd's "shell:CMD" service runs CMD
 * with /bin/sh and hands back a pipe of its output, after OKAY.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

static FILE *codes = NULL;

JNIEXPORT jstring JNICALL
Java_com_briderex_utils_Native_native_1scaninput_1scan(JNIEnv *env, jclass cls)
{
    char line[4096];
    const char *path = getenv("SCANINPUT_CODES");

    if (codes == NULL && path != NULL)
        codes = fopen(path, "r");
    if (codes == NULL || fgets(line, sizeof line, codes) == NULL)
        return (*env)->NewStringUTF(env, "");
    line[strcspn(line, "\r\n")] = '\0';
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL
Java_com_briderex_utils_Native_native_1scaninput_1close_1scanner(JNIEnv *env, jclass cls)
{
    if (codes != NULL)
        fclose(codes);
    codes = NULL;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_briderex_utils_Native_native_1scaninput_1connect(JNIEnv *env, jclass cls, jstring service)
{
    int fds[2];
    pid_t pid;
    const char *name = (*env)->GetStringUTFChars(env, service, NULL);
    int shell = strncmp(name, "shell:", 6) == 0;

    if (pipe(fds) < 0) {
        (*env)->ReleaseStringUTFChars(env, service, name);
        return -1;
    }
    if (write(fds[1], shell ? "OKAY" : "FAIL", 4) == 4 && shell) {
        /* the grandchild runs the command, so that the child is reaped here */
        pid = fork();
        if (pid == 0) {
            if (fork() == 0) {
                close(fds[0]);
                dup2(fds[1], 1);
                dup2(fds[1], 2);
                execl("/bin/sh", "sh", "-c", name + 6, (char *) NULL);
            }
            _exit(0);
        }
        if (pid > 0)
            waitpid(pid, NULL, 0);
    }
    (*env)->ReleaseStringUTFChars(env, service, name);
    close(fds[1]);
    return fds[0];
}

JNIEXPORT jstring JNICALL
Java_com_briderex_utils_Native_native_1scaninput_1read(JNIEnv *env, jclass cls, jint fd)
{
    char buf[4097];
    ssize_t n;

    if (fd < 0) {
        close(-fd);
        return (*env)->NewStringUTF(env, ":EOF:");
    }
    n = read(fd, buf, sizeof buf - 1);
    if (n <= 0)
        return (*env)->NewStringUTF(env, ":EOF:");
    buf[n] = '\0';
    return (*env)->NewStringUTF(env, buf);
}
