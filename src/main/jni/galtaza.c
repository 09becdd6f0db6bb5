/*
 * libgaltaza: the uninstall watcher behind com.galtaza.service.uninstall.UninstallReceiverService.
 *
 * init forks a watcher process that outlives the app. Once the app's data folder (the dataDir of
 * the receiver's mContext) is gone, the watcher sends the receiver's request (its field Req) to
 * destIP on port DestPort, with the uid that initConfig last stored in the folder, and ends.
 * fileuser is the user serial (or null), which the watcher does not need.
 */
#include <jni.h>
#include <fcntl.h>
#include <netdb.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define UID_FILE "galtaza_uid"

static void uid_file(char *out, size_t n, const char *folder)
{
	snprintf(out, n, "%s/" UID_FILE, folder);
}

/* Copies req to out, with the value of its uid parameter replaced by uid when one is given. */
static void with_uid(char *out, size_t n, const char *req, const char *uid)
{
	const char *at = strstr(req, "&uid=");
	const char *end = at ? strstr(at, " HTTP/") : NULL;
	if (uid[0] == '\0' || end == NULL) {
		snprintf(out, n, "%s", req);
	} else {
		snprintf(out, n, "%.*s%s%s", (int) (at + 5 - req), req, uid, end);
	}
}

static void send_request(const char *host, int port, const char *req)
{
	struct addrinfo hints, *addr;
	char service[16], reply[512];
	struct timeval timeout = { 10, 0 };
	size_t done = 0, len = strlen(req);
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &addr) != 0)
		return;
	int fd = socket(addr->ai_family, SOCK_STREAM, 0);
	if (fd >= 0) {
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
		if (connect(fd, addr->ai_addr, addr->ai_addrlen) == 0) {
			ssize_t n = 0;
			while (done < len && (n = send(fd, req + done, len - done, MSG_NOSIGNAL)) > 0)
				done += n;
			/* the reply is read to its end so the server has handled the request */
			while (read(fd, reply, sizeof reply) > 0)
				;
		}
		close(fd);
	}
	freeaddrinfo(addr);
}

static void watch(const char *folder, const char *host, int port, const char *req)
{
	char path[4096], uid[256] = "", out[8192];
	struct stat st;
	uid_file(path, sizeof path, folder);
	while (stat(folder, &st) == 0) {
		int fd = open(path, O_RDONLY);
		if (fd >= 0) {
			ssize_t n = read(fd, uid, sizeof uid - 1);
			uid[n > 0 ? n : 0] = '\0';
			close(fd);
		}
		sleep(1);
	}
	with_uid(out, sizeof out, req, uid);
	send_request(host, port, out);
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

/* the app's data folder: mContext.getApplicationInfo().dataDir of the receiver */
static jstring data_dir(JNIEnv *env, jobject thiz)
{
	jobject context = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env,
			(*env)->GetObjectClass(env, thiz), "mContext", "Landroid/content/Context;"));
	jobject info = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, context), "getApplicationInfo",
			"()Landroid/content/pm/ApplicationInfo;"));
	return (jstring) (*env)->GetObjectField(env, info, (*env)->GetFieldID(env,
			(*env)->GetObjectClass(env, info), "dataDir", "Ljava/lang/String;"));
}

JNIEXPORT jint JNICALL Java_com_galtaza_service_uninstall_UninstallReceiverService_init(JNIEnv *env,
		jobject thiz, jstring fileuser, jstring destIP, jstring mac, jstring channelID,
		jstring meiId, jstring uid)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jstring reqString = (jstring) (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, cls, "Req", "Ljava/lang/String;"));
	int port = (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, cls, "DestPort", "I"));
	jstring dir = data_dir(env, thiz);
	const char *folder = chars(env, dir), *host = chars(env, destIP), *req = chars(env, reqString);
	pid_t pid = -1;
	if (folder != NULL && host != NULL && req != NULL) {
		pid = fork();
		if (pid == 0) {
			/* the watcher keeps none of the app's files, sockets or pipes open, */
			int null = open("/dev/null", O_RDWR);
			dup2(null, 0);
			dup2(null, 1);
			dup2(null, 2);
			for (int fd = sysconf(_SC_OPEN_MAX) - 1; fd > 2; fd--)
				close(fd);
			/* nor the JVM's signal handlers, which would ignore a plain kill */
			sigset_t none;
			sigemptyset(&none);
			sigprocmask(SIG_SETMASK, &none, NULL);
			for (int sig = 1; sig < NSIG; sig++)
				signal(sig, SIG_DFL);
			setsid();
			watch(folder, host, port, req);
			_exit(0);
		}
	}
	if (folder != NULL)
		(*env)->ReleaseStringUTFChars(env, dir, folder);
	if (host != NULL)
		(*env)->ReleaseStringUTFChars(env, destIP, host);
	if (req != NULL)
		(*env)->ReleaseStringUTFChars(env, reqString, req);
	return pid;
}

JNIEXPORT jint JNICALL Java_com_galtaza_service_uninstall_UninstallReceiverService_initConfig(
		JNIEnv *env, jobject thiz, jstring fileuser, jstring uid)
{
	jstring dir = data_dir(env, thiz);
	const char *folder = chars(env, dir), *value = chars(env, uid);
	char path[4096];
	int rtn = -1;
	if (folder != NULL && value != NULL) {
		uid_file(path, sizeof path, folder);
		FILE *f = fopen(path, "w");
		if (f != NULL) {
			fputs(value, f);
			rtn = fclose(f);
		}
	}
	if (folder != NULL)
		(*env)->ReleaseStringUTFChars(env, dir, folder);
	if (value != NULL)
		(*env)->ReleaseStringUTFChars(env, uid, value);
	return rtn;
}
