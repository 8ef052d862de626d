/* Stand-in for the tunnel engine libaetherawg, which can't be had here: it opens a real UDP socket
 * to the config's [Peer] Endpoint and counts a datagram back from it as the handshake. No tunnel
 * crypto and no packets from the tun. */
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX 64
static struct { int used, tun, sock, family, shaken; } tunnels[MAX];

/* Connects a UDP socket to "Endpoint = host:port" of [Peer], an IPv6 host in brackets; -1 when
 * there is none or it can't be parsed. */
static int connect_endpoint(const char *conf, int *family) {
    char *copy = strdup(conf), *save, section[32] = "", key[32], host[300];
    int s = -1;
    for (char *l = strtok_r(copy, "\n", &save); l; l = strtok_r(0, "\n", &save)) {
        if (sscanf(l, " [%31[^]]", section) == 1) continue;
        if (strcasecmp(section, "peer") || sscanf(l, " %31[^= \t] = %299s", key, host) != 2
            || strcasecmp(key, "Endpoint")) continue;
        char *h = host, *port = strrchr(host, ':');
        if (!port) break;
        *port++ = 0;
        if (*h == '[') { h++; h[strcspn(h, "]")] = 0; } else if (strchr(h, ':')) break;
        struct addrinfo hints = {.ai_socktype = SOCK_DGRAM, .ai_flags = AI_NUMERICHOST}, *ai;
        if (getaddrinfo(h, port, &hints, &ai)) break;
        s = socket(ai->ai_family, SOCK_DGRAM, 0);
        if (s >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen)) { close(s); s = -1; }
        *family = ai->ai_family;
        freeaddrinfo(ai);
        break;
    }
    free(copy);
    return s;
}

int awg_turn_on(int tun, const char *conf) {
    int h = 0, family, s;
    while (h < MAX && tunnels[h].used) h++;
    if (tun < 0 || h == MAX || (s = connect_endpoint(conf, &family)) < 0) return -1;
    tunnels[h].used = 1; tunnels[h].tun = tun; tunnels[h].sock = s;
    tunnels[h].family = family; tunnels[h].shaken = 0;
    return h;
}

static int live(int h) { return h >= 0 && h < MAX && tunnels[h].used; }

void awg_turn_off(int h) {
    if (!live(h)) return;
    close(tunnels[h].sock);
    close(tunnels[h].tun);
    tunnels[h].used = 0;
}

/* Sends to the endpoint; 1 once a datagram from it has come back. */
int awg_handshake(int h) {
    char b[64];
    if (!live(h)) return 0;
    send(tunnels[h].sock, "handshake", 9, MSG_DONTWAIT);
    if (recv(tunnels[h].sock, b, sizeof b, MSG_DONTWAIT) >= 0) tunnels[h].shaken = 1;
    return tunnels[h].shaken;
}

int awg_socket(int h, int family) {
    return live(h) && tunnels[h].family == family ? tunnels[h].sock : -1;
}
