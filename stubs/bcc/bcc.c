/*
 * Stand-in for the native bolus calculator libraries BCC1 and BCC2, which can't be had here.
 * The Maven build compiles this file twice, into libBCC1.so and libBCC2.so, with JNI_CLASS naming
 * the binding class (BolusCalculatorJNI1 or BolusCalculatorJNI2). Each library keeps its own
 * records in static memory and computes from them for real. All arithmetic is float, built with
 * -ffp-contract=off, so results match Java's float arithmetic bit for bit.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define FN3(cls, name) Java_com_quanoto_reusable_application_##cls##_##name
#define FN2(cls, name) FN3(cls, name)
#define FN(name) FN2(JNI_CLASS, name)

/* LibraryErrorCode */
enum {
  BC_NO_ERRORS = 0, BC_SW_ERROR = 1, BC_DIV_BY_ZERO_CARB_SUG = 2, BC_DIV_BY_ZERO_CORR_BOLUS = 3,
  BC_DIV_BY_ZERO_MEAL_BOLUS = 4, BC_DIV_BY_ZERO_INS_HISTORY = 6, BC_INVALID_REC_TYPE_TOTAL_BOLUS = 7,
  BC_INVALID_REC_TYPE_CARB_SUG = 8, BC_CORRUPT_INPUT_REC_SET_ADV_REC = 10, BC_NEGATIVE_CARB_SUG = 11,
  BC_CORRUPT_HIST_REC_SET_HIST_REC = 14, BC_HISTORY_REC_OVERFLOW = 16, BC_HISTORY_REC_OUT_OF_ORDER = 17,
  BC_DLL_CRC_ERROR = 18, BC_INVALID_INPUT_DATA = 19, BC_DEACTIVE_HIST_REC_CORR_DELTA_BG = 20,
  BC_CURRENT_REC_OLDER_THAN_HIST_REC = 23
};

/* AdvRec_Or_HistoryRec_IN */
#define TEST_FLAG_METERS_RANGE_LO 0x04
#define TEST_FLAG_HYPO_RANGE 0x20
#define IN_CONCENTRATION 0x01
#define IN_CARB_AMOUNT 0x02
#define IN_HEALTH_PERCENTAGE 0x04
#define IN_CORRECTION_BOLUS_VALID 0x80

/* AdvRec_OUT */
#define OUT_RECOMMENDED_CORRECTION_BOLUS 0x0001
#define OUT_RECOMMENDED_MEAL_BOLUS 0x0002
#define OUT_RECOMMENDED_TOTAL_BOLUS 0x0004
#define OUT_CARB_SUGGESTION 0x0008
#define OUT_CURRENT_TARGET 0x0010
#define OUT_CORRECTION_MEAL_INCREASE 0x0020
#define OUT_CORRECTION_DELTA_BG 0x0040
#define OUT_CURRENTLY_ALLOWED_BG 0x0080
#define OUT_CURRENT_DELTA_BG 0x0100
#define OUT_MAX_ALLOWED_BG 0x0200

#define MAX_HISTORY 32

typedef struct {
  jbyte start_year, start_month, start_day, start_hours, start_minutes, test_flags;
  jshort record_contents;
  jfloat concentration, carb_amount, health_percentage, user_selected_correction_bolus,
      user_selected_meal_bolus, confirmed_correction_bolus, confirmed_meal_bolus, currently_allowed_bG,
      carb_ratio_insulin, carb_ratio_carb, insulin_sensitivity_insulin, insulin_sensitivity_bG, snack_limit,
      meal_rise;
  jshort acting_time, offset_time;
  jfloat bG_lower_target, bG_upper_target;
  jshort crc;
} in_rec;

typedef struct {
  jshort record_contents;
  jfloat recommended_correction_bolus, recommended_meal_bolus, recommended_total_bolus, carb_suggestion,
      current_target, correction_meal_increase, correction_delta_bG, currently_allowed_bG, current_delta_bG,
      max_allowed_bG;
  jshort crc;
} out_rec;

/* A Java field: name, JNI type letter and place in the C record; the order is buildByteArray's. */
typedef struct {
  const char *name;
  char type;
  size_t offset;
} field;

#define IN(name, type) {#name, type, offsetof(in_rec, name)}
static const field in_fields[] = {
    IN(start_year, 'B'), IN(start_month, 'B'), IN(start_day, 'B'), IN(start_hours, 'B'),
    IN(start_minutes, 'B'), IN(test_flags, 'B'), IN(record_contents, 'S'), IN(concentration, 'F'),
    IN(carb_amount, 'F'), IN(health_percentage, 'F'), IN(user_selected_correction_bolus, 'F'),
    IN(user_selected_meal_bolus, 'F'), IN(confirmed_correction_bolus, 'F'), IN(confirmed_meal_bolus, 'F'),
    IN(currently_allowed_bG, 'F'), IN(carb_ratio_insulin, 'F'), IN(carb_ratio_carb, 'F'),
    IN(insulin_sensitivity_insulin, 'F'), IN(insulin_sensitivity_bG, 'F'), IN(snack_limit, 'F'),
    IN(meal_rise, 'F'), IN(acting_time, 'S'), IN(offset_time, 'S'), IN(bG_lower_target, 'F'),
    IN(bG_upper_target, 'F'), IN(crc, 'S')};

#define OUT(name, type) {#name, type, offsetof(out_rec, name)}
static const field out_fields[] = {
    OUT(record_contents, 'S'), OUT(recommended_correction_bolus, 'F'), OUT(recommended_meal_bolus, 'F'),
    OUT(recommended_total_bolus, 'F'), OUT(carb_suggestion, 'F'), OUT(current_target, 'F'),
    OUT(correction_meal_increase, 'F'), OUT(correction_delta_bG, 'F'), OUT(currently_allowed_bG, 'F'),
    OUT(current_delta_bG, 'F'), OUT(max_allowed_bG, 'F'), OUT(crc, 'S')};

#define COUNT(a) (sizeof(a) / sizeof((a)[0]))

static in_rec current;
static in_rec history[MAX_HISTORY];
static int history_count;

static void read_fields(JNIEnv *env, jobject obj, const field *fields, size_t n, void *rec) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  for (size_t i = 0; i < n; i++) {
    char sig[2] = {fields[i].type, 0};
    jfieldID id = (*env)->GetFieldID(env, cls, fields[i].name, sig);
    char *p = (char *)rec + fields[i].offset;
    if (fields[i].type == 'B') *(jbyte *)p = (*env)->GetByteField(env, obj, id);
    else if (fields[i].type == 'S') *(jshort *)p = (*env)->GetShortField(env, obj, id);
    else *(jfloat *)p = (*env)->GetFloatField(env, obj, id);
  }
}

static void write_fields(JNIEnv *env, jobject obj, const field *fields, size_t n, const void *rec) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  for (size_t i = 0; i < n; i++) {
    char sig[2] = {fields[i].type, 0};
    jfieldID id = (*env)->GetFieldID(env, cls, fields[i].name, sig);
    const char *p = (const char *)rec + fields[i].offset;
    if (fields[i].type == 'S') (*env)->SetShortField(env, obj, id, *(const jshort *)p);
    else (*env)->SetFloatField(env, obj, id, *(const jfloat *)p);
  }
}

/* CRC-16/CCITT-FALSE over the fields before crc, each little-endian, as the Java records do. */
static jshort record_crc(const field *fields, size_t n, const void *rec) {
  uint16_t crc = 0xFFFF;
  for (size_t i = 0; i < n - 1; i++) {
    const char *p = (const char *)rec + fields[i].offset;
    uint32_t bits;
    size_t size = fields[i].type == 'B' ? 1 : fields[i].type == 'S' ? 2 : 4;
    if (size == 1) bits = (uint8_t)*(const jbyte *)p;
    else if (size == 2) bits = (uint16_t)*(const jshort *)p;
    else memcpy(&bits, p, 4);
    for (size_t b = 0; b < size; b++, bits >>= 8) {
      crc ^= (uint16_t)((bits & 0xFF) << 8);
      for (int k = 0; k < 8; k++) crc = crc & 0x8000 ? (uint16_t)((crc << 1) ^ 0x1021) : (uint16_t)(crc << 1);
    }
  }
  return (jshort)crc;
}

static int invalid_date(const in_rec *r) {
  return r->start_month < 1 || r->start_month > 12 || r->start_day < 1 || r->start_day > 31 ||
         r->start_hours < 0 || r->start_hours > 23 || r->start_minutes < 0 || r->start_minutes > 59;
}

static int leap(int year) { return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0; }

/* Minutes since 2000-01-01 00:00. */
static long record_time(const in_rec *r) {
  static const int month_days[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
  int year = 2000 + r->start_year;
  long days = r->start_day - 1;
  for (int y = 2000; y < year; y++) days += leap(y) ? 366 : 365;
  for (int m = 1; m < r->start_month; m++) days += month_days[m - 1] + (m == 2 && leap(year));
  return (days * 24 + r->start_hours) * 60 + r->start_minutes;
}

static int read_input(JNIEnv *env, jobject obj, in_rec *rec, int corrupt_code) {
  if (obj == NULL) return BC_SW_ERROR;
  read_fields(env, obj, in_fields, COUNT(in_fields), rec);
  if (rec->crc != record_crc(in_fields, COUNT(in_fields), rec)) return corrupt_code;
  if (invalid_date(rec)) return BC_INVALID_INPUT_DATA;
  return BC_NO_ERRORS;
}

/* Figures from the history records and the current record that both computations share. */
static int compute_common(out_rec *out) {
  const in_rec *c = &current;
  long now = record_time(c);
  for (int i = 0; i < history_count; i++) {
    const in_rec *h = &history[i];
    long age = now - record_time(h);
    if (age > h->offset_time + h->acting_time) return BC_DEACTIVE_HIST_REC_CORR_DELTA_BG;
    float f = age <= h->offset_time ? 1.0f : (h->offset_time + h->acting_time - age) / (float)h->acting_time;
    if (h->record_contents & IN_CORRECTION_BOLUS_VALID) {
      if (h->insulin_sensitivity_insulin == 0.0f) return BC_DIV_BY_ZERO_INS_HISTORY;
      out->correction_delta_bG +=
          h->confirmed_correction_bolus * h->insulin_sensitivity_bG / h->insulin_sensitivity_insulin * f;
    }
    if ((h->record_contents & IN_CARB_AMOUNT) && h->carb_amount > h->snack_limit)
      out->correction_meal_increase += h->meal_rise * f;
  }
  out->current_target = (c->bG_lower_target + c->bG_upper_target) / 2.0f;
  out->currently_allowed_bG = out->current_target + out->correction_meal_increase + out->correction_delta_bG;
  out->max_allowed_bG = out->currently_allowed_bG;
  if ((c->record_contents & IN_CARB_AMOUNT) && c->carb_amount > c->snack_limit)
    out->max_allowed_bG += c->meal_rise;
  return BC_NO_ERRORS;
}

static jshort finish(JNIEnv *env, jobject obj, out_rec *out) {
  out->crc = record_crc(out_fields, COUNT(out_fields), out);
  write_fields(env, obj, out_fields, COUNT(out_fields), out);
  return BC_NO_ERRORS;
}

JNIEXPORT void JNICALL FN(ResetBolusAdviceCurrentRecord)(JNIEnv *env, jobject self) {
  memset(&current, 0, sizeof current);
}

JNIEXPORT void JNICALL FN(ResetBolusAdviceHistoryRecords)(JNIEnv *env, jobject self) {
  history_count = 0;
}

JNIEXPORT jshort JNICALL FN(SetBolusAdviceCurrentRecord)(JNIEnv *env, jobject self, jobject obj) {
  in_rec rec;
  int rc = read_input(env, obj, &rec, BC_CORRUPT_INPUT_REC_SET_ADV_REC);
  if (rc != BC_NO_ERRORS) return rc;
  if (history_count > 0 && record_time(&history[history_count - 1]) > record_time(&rec))
    return BC_CURRENT_REC_OLDER_THAN_HIST_REC;
  current = rec;
  return BC_NO_ERRORS;
}

JNIEXPORT jshort JNICALL FN(SetBolusAdviceHistoryRecords)(JNIEnv *env, jobject self, jobject obj) {
  in_rec rec;
  int rc = read_input(env, obj, &rec, BC_CORRUPT_HIST_REC_SET_HIST_REC);
  if (rc != BC_NO_ERRORS) return rc;
  if (history_count == MAX_HISTORY) return BC_HISTORY_REC_OVERFLOW;
  if (history_count > 0 && record_time(&rec) < record_time(&history[history_count - 1]))
    return BC_HISTORY_REC_OUT_OF_ORDER;
  history[history_count++] = rec;
  return BC_NO_ERRORS;
}

JNIEXPORT jshort JNICALL FN(ComputeRecommendedTotalBolus)(JNIEnv *env, jobject self, jobject obj) {
  const in_rec *c = &current;
  out_rec out = {0};
  if (obj == NULL) return BC_SW_ERROR;
  if (c->test_flags & (TEST_FLAG_METERS_RANGE_LO | TEST_FLAG_HYPO_RANGE)) return BC_INVALID_REC_TYPE_TOTAL_BOLUS;
  int rc = compute_common(&out);
  if (rc != BC_NO_ERRORS) return rc;
  out.record_contents = OUT_RECOMMENDED_TOTAL_BOLUS | OUT_CURRENT_TARGET | OUT_CORRECTION_MEAL_INCREASE |
                        OUT_CORRECTION_DELTA_BG | OUT_CURRENTLY_ALLOWED_BG | OUT_MAX_ALLOWED_BG;
  if (c->record_contents & IN_CONCENTRATION) {
    float bG = c->concentration;
    if (c->insulin_sensitivity_bG == 0.0f) return BC_DIV_BY_ZERO_CORR_BOLUS;
    out.current_delta_bG = bG - out.currently_allowed_bG;
    if (bG < out.current_target)
      out.recommended_correction_bolus =
          (bG - out.current_target) * c->insulin_sensitivity_insulin / c->insulin_sensitivity_bG;
    else if (out.current_delta_bG > 0.0f)
      out.recommended_correction_bolus =
          out.current_delta_bG * c->insulin_sensitivity_insulin / c->insulin_sensitivity_bG;
    out.record_contents |= OUT_RECOMMENDED_CORRECTION_BOLUS | OUT_CURRENT_DELTA_BG;
  }
  if (c->record_contents & IN_CARB_AMOUNT) {
    if (c->carb_ratio_carb == 0.0f) return BC_DIV_BY_ZERO_MEAL_BOLUS;
    out.recommended_meal_bolus = c->carb_amount * c->carb_ratio_insulin / c->carb_ratio_carb;
    out.record_contents |= OUT_RECOMMENDED_MEAL_BOLUS;
  }
  if (c->record_contents & IN_HEALTH_PERCENTAGE) {
    out.recommended_meal_bolus = out.recommended_meal_bolus * (100.0f + c->health_percentage) / 100.0f;
    if (out.recommended_correction_bolus > 0.0f)
      out.recommended_correction_bolus =
          out.recommended_correction_bolus * (100.0f + c->health_percentage) / 100.0f;
  }
  out.recommended_total_bolus = out.recommended_meal_bolus + out.recommended_correction_bolus;
  if (out.recommended_total_bolus < 0.0f) out.recommended_total_bolus = 0.0f;
  return finish(env, obj, &out);
}

JNIEXPORT jshort JNICALL FN(ComputeCarbohydrateSuggestion)(JNIEnv *env, jobject self, jobject obj) {
  const in_rec *c = &current;
  out_rec out = {0};
  if (obj == NULL) return BC_SW_ERROR;
  if (!(c->test_flags & TEST_FLAG_HYPO_RANGE)) return BC_INVALID_REC_TYPE_CARB_SUG;
  if (c->insulin_sensitivity_bG == 0.0f || c->carb_ratio_insulin == 0.0f) return BC_DIV_BY_ZERO_CARB_SUG;
  int rc = compute_common(&out);
  if (rc != BC_NO_ERRORS) return rc;
  float bG = c->concentration;
  out.current_delta_bG = bG - out.currently_allowed_bG;
  out.carb_suggestion = (out.current_target - bG + out.correction_delta_bG) * c->insulin_sensitivity_insulin /
                        c->insulin_sensitivity_bG * c->carb_ratio_carb / c->carb_ratio_insulin;
  if (out.carb_suggestion < 0.0f) return BC_NEGATIVE_CARB_SUG;
  out.record_contents = OUT_CARB_SUGGESTION | OUT_CURRENT_TARGET | OUT_CORRECTION_MEAL_INCREASE |
                        OUT_CORRECTION_DELTA_BG | OUT_CURRENTLY_ALLOWED_BG | OUT_CURRENT_DELTA_BG |
                        OUT_MAX_ALLOWED_BG;
  return finish(env, obj, &out);
}

/* CRC32 of this library's own file, as java.util.zip.CRC32 computes it. */
JNIEXPORT jshort JNICALL FN(VerifyCodeSpaceCrc)(JNIEnv *env, jobject self, jobject crc) {
  if (crc == NULL) return BC_SW_ERROR;
  jclass cls = (*env)->GetObjectClass(env, crc);
  jint expected = (*env)->CallIntMethod(env, crc, (*env)->GetMethodID(env, cls, "intValue", "()I"));
  Dl_info info;
  FILE *file;
  if (!dladdr((void *)&record_time, &info) || (file = fopen(info.dli_fname, "rb")) == NULL)
    return BC_DLL_CRC_ERROR;
  uint32_t value = 0xFFFFFFFFu;
  int ch;
  while ((ch = fgetc(file)) != EOF) {
    value ^= (uint32_t)ch;
    for (int k = 0; k < 8; k++) value = value & 1 ? (value >> 1) ^ 0xEDB88320u : value >> 1;
  }
  fclose(file);
  return (jint)~value == expected ? BC_NO_ERRORS : BC_DLL_CRC_ERROR;
}
