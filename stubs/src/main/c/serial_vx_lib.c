/* Stand-in for the vendor's native library libserial-vx-lib.so (not served), which
 * cn.soldalix.vscreen.api.VxCpuSerial loads: getCPUSerial() returns the "Serial" value of
 * /proc/cpuinfo, or "" when there is none (as on most PCs). */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_cn_soldalix_vscreen_api_VxCpuSerial_getCPUSerial(JNIEnv *env, jobject thiz)
{
    char serial[128] = "";
    char line[512];
    FILE *f = fopen("/proc/cpuinfo", "r");
    (void) thiz;
    if (f != NULL) {
        while (fgets(line, sizeof line, f) != NULL) {
            size_t key = strcspn(line, " \t:");
            char *value;
            size_t n;
            if (key != 6 || strncmp(line, "Serial", 6) != 0 || (value = strchr(line, ':')) == NULL)
                continue;
            value++;
            value += strspn(value, " \t");
            n = strcspn(value, "\r\n");
            if (n >= sizeof serial)
                n = sizeof serial - 1;
            memcpy(serial, value, n);
            serial[n] = '\0';
            break;
        }
        fclose(f);
    }
    return (*env)->NewStringUTF(env, serial);
}
