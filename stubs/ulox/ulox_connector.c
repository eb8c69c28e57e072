/* Stand-in for the pod's native store (libulox_connector), not the real library: pods and their
 * items live in this process's memory, keyed by the signing seed, so a session opened again sees
 * them; no encryption is simulated. The capacity is the setting ULOX_CAPACITY_BYTES (0 unset). */
#include "ulox_connector.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    char *pod, *id, *name, *parent, *kind;
    unsigned char *data;
    size_t len;
    long size;
    long long updated;
} item;

static item *items;
static size_t n_items, next_id;
static char **sessions; /* handle - 1 -> seed of its pod; NULL once closed */
static long n_sessions;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int is_base64(const char *s) {
    size_t n = strlen(s), body = strspn(s, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
    return n > 0 && n % 4 == 0 && body + 2 >= n && strspn(s + body, "=") == n - body;
}

static const char *pod_of(long h) {
    return h > 0 && h <= n_sessions ? sessions[h - 1] : NULL;
}

static item *find(long h, const char *id) {
    const char *pod = pod_of(h);
    for (size_t i = 0; pod && i < n_items; i++)
        if (!strcmp(items[i].pod, pod) && !strcmp(items[i].id, id)) return &items[i];
    return NULL;
}

static void set_str(char **field, const char *value) {
    free(*field);
    *field = strdup(value);
}

static void set_data(item *it, const void *data, size_t size) {
    free(it->data);
    it->data = malloc(size ? size : 1);
    memcpy(it->data, data, size);
    it->len = size;
    it->size = (long)size;
    it->updated = now_ms();
}

long ulox_open(const char *wk_b64, const char *seed_b64) {
    if (!is_base64(wk_b64) || !is_base64(seed_b64)) return 0;
    sessions = realloc(sessions, (n_sessions + 1) * sizeof *sessions);
    sessions[n_sessions] = strdup(seed_b64);
    return ++n_sessions;
}

void ulox_close(long h) {
    if (pod_of(h)) {
        free(sessions[h - 1]);
        sessions[h - 1] = NULL;
    }
}

static void put_json_string(FILE *out, const char *s) {
    fputc('"', out);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') fprintf(out, "\\%c", *s);
        else if ((unsigned char)*s < 0x20) fprintf(out, "\\u%04x", *s);
        else fputc(*s, out);
    }
    fputc('"', out);
}

char *ulox_list_json(long h) {
    const char *pod = pod_of(h);
    if (!pod) return NULL;
    char *json;
    size_t len;
    FILE *out = open_memstream(&json, &len);
    const char *sep = "";
    fputc('[', out);
    for (size_t i = 0; i < n_items; i++) {
        item *it = &items[i];
        if (strcmp(it->pod, pod)) continue;
        fprintf(out, "%s{\"id\":", sep);
        put_json_string(out, it->id);
        fputs(",\"name\":", out);
        put_json_string(out, it->name);
        fputs(",\"parentId\":", out);
        put_json_string(out, it->parent);
        fputs(",\"kind\":", out);
        put_json_string(out, it->kind);
        fprintf(out, ",\"size\":%ld,\"updatedAt\":%lld}", it->size, it->updated);
        sep = ",";
    }
    fputc(']', out);
    fclose(out);
    return json;
}

const unsigned char *ulox_read(long h, const char *id, size_t *size) {
    item *it = find(h, id);
    if (!it) return NULL;
    *size = it->len;
    return it->data;
}

int ulox_write(long h, const char *id, const char *name, const char *parent,
               const void *data, size_t size) {
    item *it = find(h, id);
    if (!it) return 1;
    set_str(&it->name, name);
    set_str(&it->parent, parent);
    set_data(it, data, size);
    return 0;
}

const char *ulox_create(long h, const char *kind, const char *name, const char *parent,
                        const void *data, size_t size) {
    const char *pod = pod_of(h);
    if (!pod) return NULL;
    char id[32];
    snprintf(id, sizeof id, "i%zu", ++next_id);
    items = realloc(items, (n_items + 1) * sizeof *items);
    item *it = memset(&items[n_items++], 0, sizeof *items);
    it->pod = strdup(pod);
    it->id = strdup(id);
    it->name = strdup(name);
    it->parent = strdup(parent);
    it->kind = strdup(kind);
    set_data(it, data, size);
    return it->id;
}

int ulox_delete(long h, const char *id) {
    item *it = find(h, id);
    if (!it) return 1;
    char *gone = strdup(id);
    free(it->pod), free(it->id), free(it->name), free(it->parent), free(it->kind), free(it->data);
    *it = items[--n_items];
    /* A folder takes all it holds with it; each removal moves items, so the scan starts over. */
    for (size_t i = 0; i < n_items;) {
        if (!strcmp(items[i].parent, gone)) ulox_delete(h, items[i].id), i = 0;
        else i++;
    }
    free(gone);
    return 0;
}

int ulox_update_meta(long h, const char *id, const char *kind, const char *name,
                     const char *parent, long size) {
    item *it = find(h, id);
    if (!it) return 1;
    set_str(&it->kind, kind);
    set_str(&it->name, name);
    set_str(&it->parent, parent);
    it->size = size;
    it->updated = now_ms();
    return 0;
}

long ulox_capacity(long h) {
    const char *capacity = getenv("ULOX_CAPACITY_BYTES");
    return pod_of(h) && capacity ? atol(capacity) : 0;
}
