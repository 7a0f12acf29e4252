/*
 * Stands in for the native SIP and media library (libpjsipua, built on pjsip) that the app's
 * org.pjsip.pjmedia.pjsipJNI and pjmediaJNI bind to: a device-side library that cannot be had.
 * Own code, written from the Java callers: util/EM2PhoneSubject and the call screens
 * (EmCallOutActivity, EmInComingActivity, EmAudioActivity, EmAudioInComingActivity).
 *
 * There is no network and no audio here. What it keeps is the events the Java side waits for:
 *  - Login answers OnLogin(0), or OnLogin(401) without a user or password; Logout answers
 *    OnLoginOut(0);
 *  - Call rings (OnRing) and the far end answers a moment later (OnAccept); without a login the
 *    call fails (OnCallFailed(403));
 *  - Accept answers OnAccept; HangUp answers OnHangUp and drops what the call still had pending;
 *  - SendDTMF and both Mute calls are accepted;
 *  - getLocalSdp() gives an offer, getLocalSdp(offer) an answer to the given offer's audio line,
 *    setRemoteSdp keeps the given text, StartNegotiate answers OnNegotiateComplete.
 * No incoming call ever starts here (OnCall, OnReject and OnTimeOut are never sent).
 *
 * Events never come back inside the call that caused them: EmCallOutActivity calls Login before
 * its handler exists. A thread of this library delivers them a little later, in order, to the
 * observer set at that moment.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LOGIN_MS 300
#define LOGOUT_MS 100
#define RING_MS 300
#define ANSWER_MS 1500 /* after the ring */
#define ACCEPT_MS 100
#define HANGUP_MS 100
#define NEGOTIATE_MS 100

enum kind { EV_LOGIN, EV_LOGOUT, EV_RING, EV_ACCEPT, EV_HANGUP, EV_CALLFAILED, EV_NEGOTIATED };
enum call_state { CALL_NONE, CALL_RINGING, CALL_ACTIVE };

struct event {
	enum kind kind;
	int arg;
	int of_call; /* dropped when the call ends first */
	long long due;
	struct event *next;
};

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake;
static int worker_started;
static struct event *queue;

static jobject phone_observer; /* EM2PHONEObserver, global ref */
static jobject media_observer; /* EM2EMObserver, global ref */
static int registered;
static enum call_state call_state;
static int local_sdp_made;
static char *remote_sdp;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void deliver(JNIEnv *env, jobject obs, const struct event *ev)
{
	const char *name = NULL;
	int with_arg = 1;
	jclass cls;
	jmethodID m;

	switch (ev->kind) {
	case EV_LOGIN: name = "OnLogin"; break;
	case EV_LOGOUT: name = "OnLoginOut"; break;
	case EV_RING: name = "OnRing"; with_arg = 0; break;
	case EV_ACCEPT: name = "OnAccept"; with_arg = 0; break;
	case EV_HANGUP: name = "OnHangUp"; with_arg = 0; break;
	case EV_CALLFAILED: name = "OnCallFailed"; break;
	case EV_NEGOTIATED: name = "OnNegotiateComplete"; break;
	}
	/* looked up on the object itself: app classes are not visible to FindClass on this thread */
	cls = (*env)->GetObjectClass(env, obs);
	m = (*env)->GetMethodID(env, cls, name, with_arg ? "(I)V" : "()V");
	if (m != NULL) {
		if (with_arg)
			(*env)->CallVoidMethod(env, obs, m, (jint)ev->arg);
		else
			(*env)->CallVoidMethod(env, obs, m);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, cls);
}

static void *worker(void *unused)
{
	JNIEnv *env;
	struct event *ev;
	jobject obs;

	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	pthread_mutex_lock(&lock);
	for (;;) {
		if (queue == NULL) {
			pthread_cond_wait(&wake, &lock);
			continue;
		}
		if (queue->due > now_ms()) {
			struct timespec until;
			until.tv_sec = queue->due / 1000;
			until.tv_nsec = (queue->due % 1000) * 1000000;
			pthread_cond_timedwait(&wake, &lock, &until);
			continue;
		}
		ev = queue;
		queue = ev->next;
		if (ev->kind == EV_ACCEPT && call_state == CALL_RINGING)
			call_state = CALL_ACTIVE; /* the far end answered */
		obs = ev->kind == EV_NEGOTIATED ? media_observer : phone_observer;
		obs = obs != NULL ? (*env)->NewLocalRef(env, obs) : NULL;
		/* the observer may call back into this library, so the lock is not held over Java */
		pthread_mutex_unlock(&lock);
		if (obs != NULL) {
			deliver(env, obs, ev);
			(*env)->DeleteLocalRef(env, obs);
		}
		free(ev);
		pthread_mutex_lock(&lock);
	}
	return NULL;
}

/* with the lock held */
static void post(enum kind kind, int arg, int of_call, int delay_ms)
{
	struct event *ev = malloc(sizeof *ev);
	struct event **at = &queue;
	pthread_t t;

	ev->kind = kind;
	ev->arg = arg;
	ev->of_call = of_call;
	ev->due = now_ms() + delay_ms;
	while (*at != NULL && (*at)->due <= ev->due)
		at = &(*at)->next;
	ev->next = *at;
	*at = ev;
	if (!worker_started && pthread_create(&t, NULL, worker, NULL) == 0) {
		pthread_detach(t);
		worker_started = 1;
	}
	pthread_cond_signal(&wake);
}

enum drop { DROP_CALL, DROP_SIP, DROP_MEDIA };

/* with the lock held: what a call, the SIP side or the media side still had pending */
static void drop_pending(enum drop which)
{
	struct event **at = &queue;

	while (*at != NULL) {
		struct event *ev = *at;
		int media = ev->kind == EV_NEGOTIATED;

		if (which == DROP_CALL ? ev->of_call : which == DROP_MEDIA ? media : !media) {
			*at = ev->next;
			free(ev);
		} else {
			at = &ev->next;
		}
	}
}

static void set_observer(JNIEnv *env, jobject *slot, jobject observer)
{
	pthread_mutex_lock(&lock);
	if (*slot != NULL)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = observer != NULL ? (*env)->NewGlobalRef(env, observer) : NULL;
	pthread_mutex_unlock(&lock);
}

static int is_empty(JNIEnv *env, jstring s)
{
	return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	pthread_condattr_t attr;

	vm = jvm;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&wake, &attr);
	pthread_condattr_destroy(&attr);
	return JNI_VERSION_1_6;
}

/* ---- org.pjsip.pjmedia.pjsipJNI: SIP calls to phones ---- */

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_init(JNIEnv *env, jobject self)
{
	return 0;
}

/* the library stops: nothing pending of the SIP side is delivered any more */
JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_deinit(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	drop_pending(DROP_SIP);
	registered = 0;
	call_state = CALL_NONE;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL Java_org_pjsip_pjmedia_pjsipJNI_SetSipServer(JNIEnv *env, jobject self,
		jstring ip, jint port)
{
	/* there is no server to reach */
}

JNIEXPORT void JNICALL Java_org_pjsip_pjmedia_pjsipJNI_SetLocalPort(JNIEnv *env, jobject self,
		jint port)
{
}

JNIEXPORT void JNICALL Java_org_pjsip_pjmedia_pjsipJNI_setOberver(JNIEnv *env, jobject self,
		jobject observer)
{
	set_observer(env, &phone_observer, observer);
}

/* the registration is answered later through OnLogin, as a server's answer would be */
JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_Login(JNIEnv *env, jobject self,
		jstring user, jstring password)
{
	int ok = !is_empty(env, user) && !is_empty(env, password);

	pthread_mutex_lock(&lock);
	registered = ok;
	post(EV_LOGIN, ok ? 0 : 401, 0, LOGIN_MS);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_Logout(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (!registered) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	registered = 0;
	drop_pending(DROP_CALL);
	call_state = CALL_NONE;
	post(EV_LOGOUT, 0, 0, LOGOUT_MS);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_Call(JNIEnv *env, jobject self,
		jstring number)
{
	pthread_mutex_lock(&lock);
	if (call_state != CALL_NONE) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	if (!registered) {
		post(EV_CALLFAILED, 403, 0, RING_MS);
		pthread_mutex_unlock(&lock);
		return -1;
	}
	call_state = CALL_RINGING;
	post(EV_RING, 0, 1, RING_MS);
	post(EV_ACCEPT, 0, 1, RING_MS + ANSWER_MS);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_Accept(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (call_state == CALL_ACTIVE) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	drop_pending(DROP_CALL);
	call_state = CALL_ACTIVE;
	post(EV_ACCEPT, 0, 1, ACCEPT_MS);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* always answered with OnHangUp, a call or not: the call screens close on it */
JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_HangUp(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	drop_pending(DROP_CALL);
	call_state = CALL_NONE;
	post(EV_HANGUP, 0, 0, HANGUP_MS);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_SendDTMF(JNIEnv *env, jobject self,
		jchar dtmf, jint method)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjsipJNI_Mute(JNIEnv *env, jobject self,
		jboolean send, jboolean recv)
{
	return 0;
}

/* ---- org.pjsip.pjmedia.pjmediaJNI: media of EM-to-EM calls, set up by SDP offer and answer */

/* The first of PCMU (0) and PCMA (8) in the audio line of sdp, or -1. */
static int pick_codec(const char *sdp)
{
	const char *m = sdp;
	char line[512];
	size_t n;
	char *tok, *rest;
	int field = 0;

	if (sdp == NULL)
		return -1;
	while ((m = strstr(m, "m=audio ")) != NULL && m != sdp && m[-1] != '\n')
		m++;
	if (m == NULL)
		return -1;
	n = strcspn(m, "\r\n");
	if (n >= sizeof line)
		n = sizeof line - 1;
	memcpy(line, m, n);
	line[n] = '\0';
	/* m=audio <port> <proto> <payload>... */
	for (tok = strtok_r(line, " ", &rest); tok != NULL;
			tok = strtok_r(NULL, " ", &rest), field++) {
		if (field >= 3 && (strcmp(tok, "0") == 0 || strcmp(tok, "8") == 0))
			return atoi(tok);
	}
	return -1;
}

static jstring make_sdp(JNIEnv *env, const char *payloads, int codec)
{
	char sdp[512];
	long long id = (long long)time(NULL);

	snprintf(sdp, sizeof sdp,
			"v=0\r\n"
			"o=- %lld %lld IN IP4 127.0.0.1\r\n"
			"s=pjmedia\r\n"
			"c=IN IP4 127.0.0.1\r\n"
			"t=0 0\r\n"
			"m=audio 4000 RTP/AVP %s\r\n"
			"%s%s"
			"a=sendrecv\r\n",
			id, id, payloads,
			codec != 8 ? "a=rtpmap:0 PCMU/8000\r\n" : "",
			codec != 0 ? "a=rtpmap:8 PCMA/8000\r\n" : "");
	return (*env)->NewStringUTF(env, sdp);
}

static void keep_remote(const char *sdp)
{
	free(remote_sdp);
	remote_sdp = sdp != NULL ? strdup(sdp) : NULL;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_init(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_deinit(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	drop_pending(DROP_MEDIA);
	local_sdp_made = 0;
	keep_remote(NULL);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_setOberver(JNIEnv *env, jobject self,
		jobject observer)
{
	set_observer(env, &media_observer, observer);
}

/* the offer of a caller */
JNIEXPORT jstring JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_getLocalSdp__(JNIEnv *env,
		jobject self)
{
	pthread_mutex_lock(&lock);
	local_sdp_made = 1;
	pthread_mutex_unlock(&lock);
	return make_sdp(env, "0 8", -1);
}

/* the answer to the caller's offer (the Java side passes the remote SDP): null if it has no
 * audio line with a codec of ours */
JNIEXPORT jstring JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_getLocalSdp__Ljava_lang_String_2(
		JNIEnv *env, jobject self, jstring offer)
{
	const char *text = offer != NULL ? (*env)->GetStringUTFChars(env, offer, NULL) : NULL;
	int codec = pick_codec(text);

	pthread_mutex_lock(&lock);
	keep_remote(text);
	local_sdp_made = codec >= 0;
	pthread_mutex_unlock(&lock);
	if (text != NULL)
		(*env)->ReleaseStringUTFChars(env, offer, text);
	if (codec < 0)
		return NULL;
	return make_sdp(env, codec == 8 ? "8" : "0", codec);
}

/* keeps the callee's answer; 0 when it has an audio line with a codec of ours */
JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_setRemoteSdp(JNIEnv *env, jobject self,
		jstring sdp)
{
	const char *text = sdp != NULL ? (*env)->GetStringUTFChars(env, sdp, NULL) : NULL;
	int codec = pick_codec(text);

	pthread_mutex_lock(&lock);
	keep_remote(text);
	pthread_mutex_unlock(&lock);
	if (text != NULL)
		(*env)->ReleaseStringUTFChars(env, sdp, text);
	return codec >= 0 ? 0 : -1;
}

/* answered through OnNegotiateComplete: 0 once both sides' SDP agree on a codec, else -1 */
JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_StartNegotiate(JNIEnv *env, jobject self)
{
	int status;

	pthread_mutex_lock(&lock);
	status = local_sdp_made && pick_codec(remote_sdp) >= 0 ? 0 : -1;
	post(EV_NEGOTIATED, status, 0, NEGOTIATE_MS);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_Mute(JNIEnv *env, jobject self,
		jboolean mute)
{
	return 0;
}

JNIEXPORT void JNICALL Java_org_pjsip_pjmedia_pjmediaJNI_stopSession(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	drop_pending(DROP_MEDIA);
	local_sdp_made = 0;
	keep_remote(NULL);
	pthread_mutex_unlock(&lock);
}
