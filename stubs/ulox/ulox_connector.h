/* Stand-in for the pod's native store (libulox_connector), not the real library: pods and their
 * items live in this process's memory, keyed by the signing seed; no encryption is simulated. */
#include <stddef.h>

long ulox_open(const char *wk_b64, const char *seed_b64);
void ulox_close(long h);
char *ulox_list_json(long h); /* malloc'd; the caller frees it */
const unsigned char *ulox_read(long h, const char *id, size_t *size);
int ulox_write(long h, const char *id, const char *name, const char *parent,
               const void *data, size_t size);
const char *ulox_create(long h, const char *kind, const char *name, const char *parent,
                        const void *data, size_t size);
int ulox_delete(long h, const char *id);
int ulox_update_meta(long h, const char *id, const char *kind, const char *name,
                     const char *parent, long size);
long ulox_capacity(long h);
