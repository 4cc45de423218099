/* JNI library behind install.Main.probe_linux64(): true when the running kernel's machine is x86_64. */
#include <jni.h>
#include <string.h>
#include <sys/utsname.h>

JNIEXPORT jboolean JNICALL Java_install_Main_probe_1linux64(JNIEnv *env, jclass cls)
{
	struct utsname name;
	return uname(&name) == 0 && strcmp(name.machine, "x86_64") == 0 ? JNI_TRUE : JNI_FALSE;
}
