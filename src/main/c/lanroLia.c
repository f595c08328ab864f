/*
 * Native side of LanroLiaJavaDecoder and LanroLiaJavaEncoder over OpenJPEG: raw J2K codestreams in
 * and out of the coder's own fields. No global state: every call keeps its state on its stack.
 * Negative codes: -1 no stream, -2 unreadable header, -3 decoding failed, -4 result does not
 * match the settings, -5 image buffer missing or too short, -6 encoding failed.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openjpeg.h>

#define FIELD(name, sig) (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig)
#define GET_INT(name) (*env)->GetIntField(env, obj, FIELD(name, "I"))
#define GET_BOOL(name) (*env)->GetBooleanField(env, obj, FIELD(name, "Z"))
#define GET_OBJECT(name, sig) (*env)->GetObjectField(env, obj, FIELD(name, sig))

/* a codestream in memory, read from the Java array or written to a growing buffer */
typedef struct {
	unsigned char *data;
	OPJ_SIZE_T len, pos, cap;
} mem_t;

/* the coder whose logError receives OpenJPEG's error messages */
typedef struct {
	JNIEnv *env;
	jobject obj;
} log_t;

static OPJ_SIZE_T mem_read(void *buf, OPJ_SIZE_T n, void *user)
{
	mem_t *m = user;
	if (m->pos >= m->len)
		return (OPJ_SIZE_T)-1;
	if (n > m->len - m->pos)
		n = m->len - m->pos;
	memcpy(buf, m->data + m->pos, n);
	m->pos += n;
	return n;
}

static OPJ_SIZE_T mem_write(void *buf, OPJ_SIZE_T n, void *user)
{
	mem_t *m = user;
	if (m->pos + n > m->cap) {
		unsigned char *grown = realloc(m->data, (m->pos + n) * 2);
		if (!grown)
			return (OPJ_SIZE_T)-1;
		m->data = grown;
		m->cap = (m->pos + n) * 2;
	}
	memcpy(m->data + m->pos, buf, n);
	m->pos += n;
	if (m->pos > m->len)
		m->len = m->pos;
	return n;
}

static OPJ_OFF_T mem_skip(OPJ_OFF_T n, void *user)
{
	((mem_t *)user)->pos += n;
	return n;
}

static OPJ_BOOL mem_seek(OPJ_OFF_T n, void *user)
{
	((mem_t *)user)->pos = n;
	return OPJ_TRUE;
}

static opj_stream_t *open_stream(mem_t *m, OPJ_BOOL isInput)
{
	opj_stream_t *stream = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, isInput);
	opj_stream_set_read_function(stream, mem_read);
	opj_stream_set_write_function(stream, mem_write);
	opj_stream_set_skip_function(stream, mem_skip);
	opj_stream_set_seek_function(stream, mem_seek);
	opj_stream_set_user_data(stream, m, NULL);
	opj_stream_set_user_data_length(stream, m->len);
	return stream;
}

static void on_error(const char *msg, void *user)
{
	JNIEnv *env = ((log_t *)user)->env;
	jobject obj = ((log_t *)user)->obj;
	jmethodID logError = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "logError",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, obj, logError, (*env)->NewStringUTF(env, msg));
}

/* a sample of the Java buffer cut to the precision, its sign taken from the top bit when signed */
static OPJ_INT32 sample(jint v, int bits, int sgnd)
{
	v &= (1 << bits) - 1;
	return (sgnd && (v >> (bits - 1))) ? v - (1 << bits) : v;
}

/*
 * Copies between the image's components and the buffer that the Java allocators choose for the
 * settings (image8, image16 or image24), into Java when toJava is set. Returns 0 or -5.
 */
static jint transfer(JNIEnv *env, jobject obj, opj_image_t *img, int toJava)
{
	int nc = img->numcomps, bits = img->comps[0].prec, sgnd = img->comps[0].sgnd;
	OPJ_INT32 *c0 = img->comps[0].data, *c1 = img->comps[nc == 3 ? 1 : 0].data, *c2 = img->comps[nc - 1].data;
	jsize n = (jsize)(img->comps[0].w * img->comps[0].h), i;
	jarray buf = nc == 3 ? GET_OBJECT("image24", "[I") : bits > 8 ? GET_OBJECT("image16", "[S")
			: GET_OBJECT("image8", "[B");
	void *p;
	if (!buf || (*env)->GetArrayLength(env, buf) < n)
		return -5;
	p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
	for (i = 0; i < n; i++) {
		if (nc == 3 && toJava)
			((jint *)p)[i] = (c0[i] & 0xff) << 16 | (c1[i] & 0xff) << 8 | (c2[i] & 0xff);
		else if (nc == 3) {
			c0[i] = sample(((jint *)p)[i] >> 16, 8, sgnd);
			c1[i] = sample(((jint *)p)[i] >> 8, 8, sgnd);
			c2[i] = sample(((jint *)p)[i], 8, sgnd);
		} else if (bits > 8 && toJava)
			((jshort *)p)[i] = (jshort)c0[i];
		else if (toJava)
			((jbyte *)p)[i] = (jbyte)c0[i];
		else
			c0[i] = sample(bits > 8 ? ((jshort *)p)[i] : ((jbyte *)p)[i], bits, sgnd);
	}
	(*env)->ReleasePrimitiveArrayCritical(env, buf, p, toJava ? 0 : JNI_ABORT);
	return 0;
}

static jint decode(JNIEnv *env, jobject obj, mem_t *m)
{
	opj_dparameters_t params;
	opj_image_t *img = NULL;
	opj_codec_t *codec = opj_create_decompress(OPJ_CODEC_J2K);
	opj_stream_t *stream = open_stream(m, OPJ_TRUE);
	log_t log = { env, obj };
	jint rc;
	OPJ_UINT32 i;
	opj_set_default_decoder_parameters(&params);
	params.cp_reduce = GET_INT("nofSkippedResolutions");
	params.cp_layer = GET_INT("maxDecodedLayers");
	opj_set_error_handler(codec, on_error, &log);
	if (!opj_setup_decoder(codec, &params) || !opj_read_header(stream, codec, &img))
		rc = -2;
	else if (GET_BOOL("decodeOnlyHeader")) {
		(*env)->SetIntField(env, obj, FIELD("width", "I"), (jint)img->comps[0].w);
		(*env)->SetIntField(env, obj, FIELD("height", "I"), (jint)img->comps[0].h);
		(*env)->SetIntField(env, obj, FIELD("nofComp", "I"), (jint)img->numcomps);
		(*env)->SetIntField(env, obj, FIELD("bitsPerComp", "I"), (jint)img->comps[0].prec);
		(*env)->SetBooleanField(env, obj, FIELD("isSignedData", "Z"), img->comps[0].sgnd != 0);
		rc = 0;
	} else if (!opj_decode(codec, stream, img) || !opj_end_decompress(codec, stream))
		rc = -3;
	else {
		rc = img->numcomps == (OPJ_UINT32)GET_INT("nofComp") ? 0 : -4;
		for (i = 0; rc == 0 && i < img->numcomps; i++) {
			int matches = img->comps[i].w == (OPJ_UINT32)GET_INT("width")
					&& img->comps[i].h == (OPJ_UINT32)GET_INT("height")
					&& img->comps[i].prec == (OPJ_UINT32)GET_INT("bitsPerComp");
			rc = matches ? 0 : -4;
		}
		if (rc == 0)
			rc = transfer(env, obj, img, 1);
	}
	opj_stream_destroy(stream);
	opj_destroy_codec(codec);
	opj_image_destroy(img);
	return rc;
}

JNIEXPORT jint JNICALL Java_org_lanroLia_LanroLiaJavaDecoder_internalDecodeJ2KtoImage(JNIEnv *env,
		jobject obj, jobjectArray options)
{
	jbyteArray array = GET_OBJECT("compressedStream", "[B");
	jsize len = array ? (*env)->GetArrayLength(env, array) : 0;
	jint rc = -1;
	if (len > 0) {
		jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
		mem_t m = { (unsigned char *)bytes, (OPJ_SIZE_T)len, 0, (OPJ_SIZE_T)len };
		rc = decode(env, obj, &m);
		(*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
	}
	(*env)->SetLongField(env, obj, FIELD("compressedStreamLength", "J"), rc == 0 ? len : rc);
	return rc;
}

JNIEXPORT jlong JNICALL Java_org_lanroLia_LanroLiaJavaEncoder_internalEncodeImageToJ2K(JNIEnv *env,
		jobject obj, jobjectArray options)
{
	int nc = GET_INT("nofComp"), i;
	opj_image_cmptparm_t comps[3];
	opj_cparameters_t params;
	opj_image_t *img;
	opj_codec_t *codec;
	opj_stream_t *stream;
	mem_t m = { NULL, 0, 0, 0 };
	log_t log = { env, obj };
	jbyteArray out;
	jfloatArray ratios = GET_OBJECT("ratioLayers", "[F");
	int ok;
	memset(comps, 0, sizeof comps);
	for (i = 0; i < nc; i++) {
		comps[i].dx = comps[i].dy = 1;
		comps[i].w = GET_INT("width");
		comps[i].h = GET_INT("height");
		comps[i].prec = GET_INT("bitsPerComp");
		comps[i].sgnd = GET_BOOL("isSignedData");
	}
	img = opj_image_create(nc, comps, nc == 3 ? OPJ_CLRSPC_SRGB : OPJ_CLRSPC_GRAY);
	if (!img)
		return -6;
	img->x1 = comps[0].w;
	img->y1 = comps[0].h;
	if (transfer(env, obj, img, 0) != 0) {
		opj_image_destroy(img);
		return -5;
	}
	opj_set_default_encoder_parameters(&params);
	params.numresolution = GET_INT("nofResolutions");
	params.tcp_mct = nc == 3;
	params.cp_disto_alloc = 1;
	params.tcp_numlayers = 1;
	if (GET_BOOL("isLossyEncoding")) {
		params.irreversible = 1;
		params.tcp_numlayers = (*env)->GetArrayLength(env, ratios);
		(*env)->GetFloatArrayRegion(env, ratios, 0, params.tcp_numlayers, params.tcp_rates);
	}
	codec = opj_create_compress(OPJ_CODEC_J2K);
	opj_set_error_handler(codec, on_error, &log);
	stream = open_stream(&m, OPJ_FALSE);
	ok = opj_setup_encoder(codec, &params, img) && opj_start_compress(codec, img, stream)
			&& opj_encode(codec, stream) && opj_end_compress(codec, stream);
	opj_stream_destroy(stream);
	opj_destroy_codec(codec);
	opj_image_destroy(img);
	out = GET_OBJECT("compressedStream", "[B");
	if (ok && (!out || (*env)->GetArrayLength(env, out) < (jsize)m.len)) {
		out = (*env)->NewByteArray(env, (jsize)m.len);
		(*env)->SetObjectField(env, obj, FIELD("compressedStream", "[B"), out);
	}
	if (ok)
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)m.len, (jbyte *)m.data);
	free(m.data);
	return ok ? (jlong)m.len : -6;
}
